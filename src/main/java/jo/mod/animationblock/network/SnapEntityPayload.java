/*
 * Carries an entity id and an exact position from the server to clients. The of factory reads the
 * entity's coordinates when it is called, and the codec sends them as an int followed by three
 * doubles.
 */
package jo.mod.animationblock.network;

import jo.mod.animationblock.entity.ModelEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C: puts the entity at this position at once, with no interpolation.
 */
public record SnapEntityPayload(int entityId, double x, double y, double z) implements CustomPacketPayload {

    public static final Type<SnapEntityPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("animationblock", "snap_entity"));

    /**
     * 28 bytes on the wire: 4 for the id and 8 for each coordinate, read back in the same order.
     */
    public static final StreamCodec<FriendlyByteBuf, SnapEntityPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeInt(p.entityId());
                buf.writeDouble(p.x());
                buf.writeDouble(p.y());
                buf.writeDouble(p.z());
            },
            buf -> new SnapEntityPayload(buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble())
    );

    /** The entity's current position. */
    public static SnapEntityPayload of(ModelEntity entity) {
        return new SnapEntityPayload(entity.getId(), entity.getX(), entity.getY(), entity.getZ());
    }

    @Override
    public Type<SnapEntityPayload> type() { return TYPE; }
}
