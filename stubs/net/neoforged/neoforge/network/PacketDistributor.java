// Stand-in for NeoForge's PacketDistributor (NeoForge is not served here). One process plays both
// sides, so the client's player is also its server player, and only that player's client is here.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        PayloadRegistrar.deliver(payload, Minecraft.getInstance().player, false);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Other players' clients run elsewhere; nothing here receives for them.
        if (player == Minecraft.getInstance().player) PayloadRegistrar.deliver(payload, player, true);
    }

    /**
     * Every server player in the level receives here; NeoForge sends only to players tracking the
     * entity.
     */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) {
        for (Player player : entity.level().players()) {
            if (player instanceof ServerPlayer serverPlayer) sendToPlayer(serverPlayer, payload);
        }
    }
}
