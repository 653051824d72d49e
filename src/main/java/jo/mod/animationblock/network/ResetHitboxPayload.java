/*
 * Server handler that drops an entity's custom hitbox, so its size comes from the entity type
 * again. The lookup and change run on the main thread through enqueueWork.
 */
package jo.mod.animationblock.network;

import jo.mod.animationblock.entity.ModelEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: gives the entity's hitbox back its entity type's size.
 */
public record ResetHitboxPayload(int entityId) implements CustomPacketPayload {

    public static final Type<ResetHitboxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("animationblock", "reset_hitbox"));

    public static final StreamCodec<FriendlyByteBuf, ResetHitboxPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeInt(p.entityId()),
            buf -> new ResetHitboxPayload(buf.readInt())
    );

    @Override
    public Type<ResetHitboxPayload> type() { return TYPE; }

    /**
     * Only the entity id comes from the client; there is no size to check.
     */
    public static void handleServer(ResetHitboxPayload p, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Returns null for a missing entity, another entity type or a player without the
            // permission, and the request is then ignored.
            ModelEntity me = ModelEntity.getEditable(context.player(), p.entityId());
            // Null makes getDimensions return the entity type's 1 by 1 size again, and setHitbox
            // refreshes the bounding box.
            if (me != null) me.setHitbox(null);
        });
    }
}
