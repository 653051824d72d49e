/*
 * Server handler that removes one model's entry from the shared defaults file. The permission
 * check and the file work run on the server's main thread through enqueueWork. The file is only
 * rewritten when an entry with that id was actually removed.
 */
package jo.mod.animationblock.network;

import java.util.Map;

import jo.mod.animationblock.entity.ModelEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: removes a model's saved defaults.
 */
public record DeleteModelDefaultsPayload(String modelId) implements CustomPacketPayload {

    public static final Type<DeleteModelDefaultsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("animationblock", "delete_model_defaults"));

    /**
     * A single UTF string, the model id used as the key in the defaults map.
     */
    public static final StreamCodec<FriendlyByteBuf, DeleteModelDefaultsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeUtf(p.modelId()),
            buf -> new DeleteModelDefaultsPayload(buf.readUtf())
    );

    @Override
    public Type<DeleteModelDefaultsPayload> type() { return TYPE; }

    public static void handleServer(DeleteModelDefaultsPayload p, IPayloadContext context) {
        // Network handlers are not on the main thread, and enqueueWork moves the permission check
        // and file access there.
        context.enqueueWork(() -> {
            if (!ModelEntity.canEdit(context.player())) return;
            Map<String, ModelEntity.Settings> defaults = SaveModelDefaultsPayload.loadDefaults();
            // remove returns null for an unknown id; an unreadable file also loads as an empty
            // map, so neither case touches the file.
            if (defaults.remove(p.modelId()) != null) SaveModelDefaultsPayload.writeDefaults(defaults);
        });
    }
}
