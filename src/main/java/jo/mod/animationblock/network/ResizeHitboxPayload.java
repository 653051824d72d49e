/*
 * Server handler that gives an entity's hitbox a custom size. The lookup and change run on the
 * main thread through enqueueWork. After this change the entity's size comes from the new
 * dimensions for every pose instead of from the entity type.
 */
package jo.mod.animationblock.network;

import jo.mod.animationblock.entity.ModelEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: gives the entity's hitbox this size.
 */
public record ResizeHitboxPayload(int entityId, float width, float height) implements CustomPacketPayload {

    public static final Type<ResizeHitboxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("animationblock", "resize_hitbox"));

    /**
     * Entity id, then width, then height, each read back in that order.
     */
    public static final StreamCodec<FriendlyByteBuf, ResizeHitboxPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeInt(p.entityId());
                buf.writeFloat(p.width());
                buf.writeFloat(p.height());
            },
            buf -> new ResizeHitboxPayload(buf.readInt(), buf.readFloat(), buf.readFloat())
    );

    @Override
    public Type<ResizeHitboxPayload> type() { return TYPE; }

    public static void handleServer(ResizeHitboxPayload p, IPayloadContext context) {
        context.enqueueWork(() -> {
            ModelEntity me = ModelEntity.getEditable(context.player(), p.entityId());
            // A scalable size can still be scaled by the game; width 2 and height 3 give a box 2
            // wide and 3 tall, with the entity's position in the middle of its bottom face.
            if (me != null) me.setHitbox(EntityDimensions.scalable(p.width(), p.height()));
        });
    }
}
