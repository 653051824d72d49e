/*
 * Sound trigger sent by ModelEntity.interact to the entity's trackers. It has no handler of its
 * own here; its two fields match the arguments of InteractionSoundPlayer.playInteractionSound.
 */
package jo.mod.animationblock.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C: a player used the entity; clients play its interaction sound (a variant index, -1 random,
 * -2 none).
 */
public record InteractModelEntityPayload(int entityId, int soundIndex) implements CustomPacketPayload {

    public static final Type<InteractModelEntityPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("animationblock", "interact_model_entity"));

    /**
     * Two ints, entity id first, then sound index; the reader reads them back in that same order.
     */
    public static final StreamCodec<FriendlyByteBuf, InteractModelEntityPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeInt(p.entityId());
                buf.writeInt(p.soundIndex());
            },
            buf -> new InteractModelEntityPayload(buf.readInt(), buf.readInt())
    );

    @Override
    public Type<InteractModelEntityPayload> type() { return TYPE; }
}
