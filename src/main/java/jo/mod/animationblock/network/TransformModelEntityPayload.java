/*
 * Handles a client request that places, turns and resizes an entity in one step. The server
 * applies position, yaw and scale to the entity it finds for the sender. It then sends a snap
 * packet, built from the entity after those changes, to every player tracking it.
 */
package jo.mod.animationblock.network;

import jo.mod.animationblock.entity.ModelEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: moves, turns and scales the entity.
 */
public record TransformModelEntityPayload(int entityId, double x, double y, double z, float yRot, float scale)
        implements CustomPacketPayload {

    public static final Type<TransformModelEntityPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("animationblock", "transform_model_entity"));

    /**
     * 36 bytes: the int id, three 8-byte doubles, then yaw and scale as 4-byte floats, read back
     * in that order.
     */
    public static final StreamCodec<FriendlyByteBuf, TransformModelEntityPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeInt(p.entityId());
                buf.writeDouble(p.x());
                buf.writeDouble(p.y());
                buf.writeDouble(p.z());
                buf.writeFloat(p.yRot());
                buf.writeFloat(p.scale());
            },
            buf -> new TransformModelEntityPayload(
                    buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat())
    );

    @Override
    public Type<TransformModelEntityPayload> type() { return TYPE; }

    public static void handleServer(TransformModelEntityPayload p, IPayloadContext context) {
        context.enqueueWork(() -> {
            ModelEntity me = ModelEntity.getEditable(context.player(), p.entityId());
            // A missing or non-editable entity ends the work with no change and no reply.
            if (me == null) return;
            // The snap packet is built after these three setters, so it carries the position as
            // the entity now holds it.
            me.setPos(p.x(), p.y(), p.z());
            me.setYRot(p.yRot());
            me.setScale(p.scale());
            // Clients would otherwise glide to the new position.
            PacketDistributor.sendToPlayersTrackingEntity(me, SnapEntityPayload.of(me));
        });
    }
}
