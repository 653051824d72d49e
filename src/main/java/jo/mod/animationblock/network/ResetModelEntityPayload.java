/*
 * Server handler that resets one part of the entity's transform, chosen by a byte. The lookup and
 * change run on the main thread through enqueueWork. Only the position reset sends its own payload
 * to tracking clients.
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
 * C2S: resets one part of the entity's transform: 0 the scale, 1 the rotation, 2 the position to
 * the centre of the block it stands in. Any other value is ignored.
 */
public record ResetModelEntityPayload(int entityId, byte what) implements CustomPacketPayload {

    public static final Type<ResetModelEntityPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("animationblock", "reset_model_entity"));

    public static final StreamCodec<FriendlyByteBuf, ResetModelEntityPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeInt(p.entityId());
                // One byte is enough for the three reset kinds.
                buf.writeByte(p.what());
            },
            buf -> new ResetModelEntityPayload(buf.readInt(), buf.readByte())
    );

    @Override
    public Type<ResetModelEntityPayload> type() { return TYPE; }

    public static void handleServer(ResetModelEntityPayload p, IPayloadContext context) {
        context.enqueueWork(() -> {
            ModelEntity me = ModelEntity.getEditable(context.player(), p.entityId());
            if (me == null) return;
            switch (p.what()) {
                // Back to the same 1.0 a new entity starts with.
                case 0 -> me.setScale(1.0f);
                // Sets the yaw only; pitch is not touched.
                case 1 -> me.setYRot(0.0f);
                case 2 -> {
                    // blockPosition floors each coordinate: an entity at (10.3, 64.9, -4.7) stands
                    // in block (10, 64, -5).
                    BlockPos pos = me.blockPosition();
                    // Centres horizontally and keeps the block's floor height: the example goes to
                    // (10.5, 64.0, -4.5).
                    me.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
                    // Built after setPos, so trackers get the new position right away.
                    PacketDistributor.sendToPlayersTrackingEntity(me, SnapEntityPayload.of(me));
                }
                // Any other byte changes nothing.
                default -> {}
            }
        });
    }
}
