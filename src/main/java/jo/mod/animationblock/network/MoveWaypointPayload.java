/*
 * Server handler that moves one existing waypoint. It can only replace a position and never adds
 * or removes one. After a change the whole list goes back to every tracking client.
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
 * C2S: moves one waypoint of the entity's path; an index out of range is ignored.
 */
public record MoveWaypointPayload(int entityId, int index, BlockPos pos) implements CustomPacketPayload {

    public static final Type<MoveWaypointPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("animationblock", "move_waypoint"));

    public static final StreamCodec<FriendlyByteBuf, MoveWaypointPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeInt(p.entityId());
                buf.writeInt(p.index());
                // BlockPos travels packed into a single long and is unpacked by readBlockPos.
                buf.writeBlockPos(p.pos());
            },
            buf -> new MoveWaypointPayload(buf.readInt(), buf.readInt(), buf.readBlockPos())
    );

    @Override
    public Type<MoveWaypointPayload> type() { return TYPE; }

    public static void handleServer(MoveWaypointPayload p, IPayloadContext context) {
        // Runs on the main thread, where the entity's waypoint list is changed.
        context.enqueueWork(() -> {
            ModelEntity me = ModelEntity.getEditable(context.player(), p.entityId());
            // Valid indices run from 0 to count minus 1, so with three waypoints an index of 3 or
            // -1 is ignored.
            if (me == null || p.index() < 0 || p.index() >= me.getWaypointCount()) return;
            // Changes the server's list in place through the reference getWaypoints returns.
            me.getWaypoints().set(p.index(), p.pos());
            // Trackers get a SyncWaypointsPayload built after the change, so it carries the new
            // position.
            PacketDistributor.sendToPlayersTrackingEntity(me, SyncWaypointsPayload.of(me));
        });
    }
}
