/*
 * Server handler that discards a model entity on request. The permission check, the entity lookup
 * and the removal all run on the main thread through enqueueWork.
 */
package jo.mod.animationblock.network;

import jo.mod.animationblock.entity.ModelEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: removes the entity from the world.
 */
public record DeleteModelEntityPayload(int entityId) implements CustomPacketPayload {

    public static final Type<DeleteModelEntityPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("animationblock", "delete_model_entity"));

    public static final StreamCodec<FriendlyByteBuf, DeleteModelEntityPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeInt(p.entityId()),
            buf -> new DeleteModelEntityPayload(buf.readInt())
    );

    @Override
    public Type<DeleteModelEntityPayload> type() { return TYPE; }

    public static void handleServer(DeleteModelEntityPayload p, IPayloadContext context) {
        // Moved to the main thread, where reading the player's level and removing entities is
        // done.
        context.enqueueWork(() -> {
            // Null for a missing entity, another entity type or a player without the edit
            // permission, and any of these drops the request.
            ModelEntity me = ModelEntity.getEditable(context.player(), p.entityId());
            // Removes the entity on the server; tracking clients stop seeing it through the normal
            // entity removal.
            if (me != null) me.discard();
        });
    }
}
