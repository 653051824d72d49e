/*
 * Carries an entity's model id and waypoint list to clients. The of factory takes a snapshot of
 * both, and the codec writes the id, the model id as a string, and the positions as a counted
 * collection.
 */
package jo.mod.animationblock.network;

import java.util.List;

import jo.mod.animationblock.entity.ModelEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C: the entity's model id and waypoints, after the server changed either.
 */
public record SyncWaypointsPayload(int entityId, String modelId, List<BlockPos> waypoints)
        implements CustomPacketPayload {

    public static final Type<SyncWaypointsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("animationblock", "sync_waypoints"));

    public static final StreamCodec<FriendlyByteBuf, SyncWaypointsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeInt(p.entityId());
                buf.writeUtf(p.modelId());
                // writeCollection writes the element count first, and readList reads that count to
                // know how many positions follow.
                buf.writeCollection(p.waypoints(), FriendlyByteBuf::writeBlockPos);
            },
            buf -> new SyncWaypointsPayload(buf.readInt(), buf.readUtf(), buf.readList(FriendlyByteBuf::readBlockPos))
    );

    /** The entity's current model id and waypoints, as the server holds them. */
    public static SyncWaypointsPayload of(ModelEntity entity) {
        // List.copyOf gives an unmodifiable snapshot, so changes to the entity's list after this
        // call don't alter the packet.
        return new SyncWaypointsPayload(entity.getId(), entity.getModelId(), List.copyOf(entity.getWaypoints()));
    }

    @Override
    public Type<SyncWaypointsPayload> type() { return TYPE; }
}
