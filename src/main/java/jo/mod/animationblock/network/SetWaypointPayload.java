/*
 * Handles a client request to add one block position to an entity's waypoint path. The server runs
 * the change on its own work queue, looks up the entity the sender may edit, appends the position
 * and sends the whole updated list to every player tracking the entity.
 */
package jo.mod.animationblock.network;

import net.minecraft.core.BlockPos;
import jo.mod.animationblock.entity.ModelEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: appends a waypoint to the entity's path.
 */
public record SetWaypointPayload(int entityId, BlockPos pos) implements CustomPacketPayload {

    public static final Type<SetWaypointPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("animationblock", "set_waypoint"));

    /**
     * The reader must take fields in the order the writer puts them: a 4-byte int, then the
     * BlockPos.
     */
    public static final StreamCodec<FriendlyByteBuf, SetWaypointPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeInt(p.entityId());
                buf.writeBlockPos(p.pos());
            },
            buf -> new SetWaypointPayload(buf.readInt(), buf.readBlockPos())
    );

    @Override
    public Type<SetWaypointPayload> type() { return TYPE; }

    public static void handleServer(SetWaypointPayload p, IPayloadContext context) {
        // The lookup and list change run as queued work rather than on the network thread.
        context.enqueueWork(() -> {
            ModelEntity me = ModelEntity.getEditable(context.player(), p.entityId());
            // With no editable entity for this player and id, the packet is dropped and nothing is
            // sent back.
            if (me == null) return;
            me.getWaypoints().add(p.pos());
            // The whole list is sent, not just the new position, so clients replace their copy
            // instead of adding to it.
            PacketDistributor.sendToPlayersTrackingEntity(me, SyncWaypointsPayload.of(me));
        });
    }
}
