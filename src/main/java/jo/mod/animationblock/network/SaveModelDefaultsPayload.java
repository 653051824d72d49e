/*
 * Server handler that stores editor settings as a model's defaults, and also home to the defaults
 * file code that DeleteModelDefaultsPayload uses. Each save loads the whole file, puts this
 * model's entry, and writes the whole file back, all on the main thread through enqueueWork. The
 * file maps model ids to Settings. Reading falls back to an empty map, and write failures are only
 * logged.
 */
package jo.mod.animationblock.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import jo.mod.animationblock.entity.ModelEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * C2S: stores the editor's settings as a model's defaults, which an entity takes when it switches to
 * that model. All defaults live in one JSON file in the config folder, keyed by model id.
 */
public record SaveModelDefaultsPayload(String modelId, ModelEntity.Settings settings)
        implements CustomPacketPayload {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing keeps the defaults file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static final Type<SaveModelDefaultsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("animationblock", "save_model_defaults"));

    /**
     * Model id first, then the Settings codec's encoding.
     */
    public static final StreamCodec<FriendlyByteBuf, SaveModelDefaultsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUtf(p.modelId());
                ModelEntity.Settings.STREAM_CODEC.encode(buf, p.settings());
            },
            buf -> new SaveModelDefaultsPayload(buf.readUtf(), ModelEntity.Settings.STREAM_CODEC.decode(buf))
    );

    /** The editor passes the settings one by one, in the order of ModelEntity.Settings. */
    public SaveModelDefaultsPayload(String modelId,
            String animationId, String proximityAnimId, float proximityDistance, int transitionTicks,
            int textureIndex, int soundIndex, float soundProximityDistance, int soundFadeInTicks,
            int soundFadeOutTicks, boolean soundLoop, String interactionAnimId, int interactionSoundIndex,
            float walkSpeed, float rotationSpeed, boolean pushable, int collidable, boolean knockbackEnabled,
            boolean gravity, boolean interactionStop, int interactionStopTicks, int moveTriggerTicks,
            boolean interactionReverse, boolean proximityStop, boolean proximityReverse,
            boolean interactionTimedMode, boolean waypointPingPong) {
        // Builds the record in the order the parameters come in, which must stay the order of
        // ModelEntity.Settings.
        this(modelId, new ModelEntity.Settings(
                animationId, proximityAnimId, proximityDistance, transitionTicks,
                textureIndex, soundIndex, soundProximityDistance, soundFadeInTicks,
                soundFadeOutTicks, soundLoop, interactionAnimId, interactionSoundIndex,
                walkSpeed, rotationSpeed, pushable, collidable, knockbackEnabled,
                gravity, interactionStop, interactionStopTicks, moveTriggerTicks,
                interactionReverse, proximityStop, proximityReverse,
                interactionTimedMode, waypointPingPong));
    }

    @Override
    public Type<SaveModelDefaultsPayload> type() { return TYPE; }

    public static void handleServer(SaveModelDefaultsPayload p, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Checked on the server, since the client's own check decides nothing here.
            if (!ModelEntity.canEdit(context.player())) return;
            Map<String, ModelEntity.Settings> defaults = loadDefaults();
            // put replaces an existing entry for the id; in a LinkedHashMap that entry keeps its
            // place in the file.
            defaults.put(p.modelId(), p.settings());
            writeDefaults(defaults);
        });
    }

    // ── Defaults file ────────────────────────────────────────────────────────

    private static Path defaultsFile() {
        // In the config folder itself, not under the models folder.
        return FMLPaths.CONFIGDIR.get().resolve("animationblock_defaults.json");
    }

    /** A missing or unreadable file counts as no defaults. */
    static Map<String, ModelEntity.Settings> loadDefaults() {
        Path file = defaultsFile();
        // A fresh mutable map, so callers can put and remove without a special case.
        if (!Files.isRegularFile(file)) return new LinkedHashMap<>();
        try {
            // Keys are model ids and values are decoded as Settings records; the LinkedHashMap
            // type keeps the file's order.
            Map<String, ModelEntity.Settings> defaults = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                    new TypeToken<LinkedHashMap<String, ModelEntity.Settings>>() {}.getType());
            // Gson returns null for an empty file, which counts as no defaults.
            return defaults != null ? defaults : new LinkedHashMap<>();
        } catch (Exception e) {
            LOGGER.error("Cannot read model defaults: {}", file, e);
            return new LinkedHashMap<>();
        }
    }

    static void writeDefaults(Map<String, ModelEntity.Settings> defaults) {
        Path file = defaultsFile();
        try {
            // Creates the config folder if it is missing and does nothing if it exists.
            Files.createDirectories(file.getParent());
            // Replaces the whole file with the map as it is now.
            Files.writeString(file, GSON.toJson(defaults), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The client hears nothing of a failed write; the change exists only in the log
            // message.
            LOGGER.error("Cannot write model defaults: {}", file, e);
        }
    }
}
