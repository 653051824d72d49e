/*
 * Finds model folders under the config directory's "animationmodels" folder and publishes them as
 * an unmodifiable id-to-definition map. rescan collects the shared skin PNGs and then hands off to
 * scanDirectory. scanDirectory walks sub-folders in case-insensitive name order. For each folder
 * it converts any .bbmodel files into its ".cache" folder, then records the model, texture,
 * animation, glowmask, extra texture and .ogg files, with resource locations built from a
 * sanitized id. Lookups read the volatile map without locking while rescan is synchronized, and
 * client-only calls reach RuntimeModelClientLoader only on the client dist.
 */
package jo.mod.animationblock.model;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import jo.mod.animationblock.client.ProximitySoundPlayer;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

import software.bernie.geckolib.loading.json.typeadapter.KeyFramesAdapter;

public final class RuntimeModelRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final Path MODELS_ROOT = FMLPaths.CONFIGDIR.get().resolve("animationmodels");

    private static final String MODEL_FILE_NAME = "model.json";
    private static final String TEXTURE_FILE_NAME = "texture.png";
    private static final String TEXTURE_META_FILE_NAME = "texture.png.mcmeta";
    private static final String ANIMATION_FILE_NAME = "animation.json";
    private static final String GLOWMASK_FILE_NAME = "glowmask.png";
    private static final String CACHE_DIR_NAME = ".cache";

    /**
     * Replaced as a whole by rescan, never mutated, so readers see either the old or the new
     * complete map. The LinkedHashMap built by the scan keeps depth-first, name-sorted discovery
     * order, which getModelIds and the folder queries inherit.
     */
    private static volatile Map<String, RuntimeModelDefinition> models = Collections.emptyMap();
    /**
     * Set only after a scan has published its map; if creating the root folder fails it stays
     * false, so the next ensureScanned tries again.
     */
    private static volatile boolean scannedAtLeastOnce = false;

    private static final String GLOBAL_SKINS_DIR_NAME = "skins";

    private RuntimeModelRegistry() {
    }

    /**
     * Synchronized so two scans cannot interleave their writes to the shared fields; returns the
     * freshly published map, or an empty one when the root folder cannot be created.
     */
    public static synchronized Map<String, RuntimeModelDefinition> rescan() {
        Map<String, RuntimeModelDefinition> discovered = new LinkedHashMap<>();

        try {
            Files.createDirectories(MODELS_ROOT);
        } catch (IOException e) {
            LOGGER.error("Cannot create model config folder: {}", MODELS_ROOT, e);
            models = Collections.emptyMap();
            return models;
        }

        // Only regular, non-hidden files ending in ".png" (any case) are taken, sorted by name; a
        // listing error is logged and the scan goes on with whatever was collected.
        List<Path> globalSkins = new ArrayList<>();
        Path globalSkinsDir = MODELS_ROOT.resolve(GLOBAL_SKINS_DIR_NAME);
        if (Files.isDirectory(globalSkinsDir)) {
            try (var s = Files.list(globalSkinsDir)) {
                s.filter(p -> {
                        String fn = p.getFileName().toString();
                        return fn.toLowerCase(Locale.ROOT).endsWith(".png")
                            && !fn.startsWith(".") && Files.isRegularFile(p);
                    })
                    .sorted(Comparator.comparing(p -> p.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                    .forEach(globalSkins::add);
            } catch (IOException e) {
                LOGGER.warn("Could not read global skins folder: {}", globalSkinsDir, e);
            }
        }

        scanDirectory(MODELS_ROOT, "", discovered, globalSkins);

        models    = Collections.unmodifiableMap(discovered);
        scannedAtLeastOnce = true;

        // Runs only after the new map is published, so any re-registration that follows already
        // sees the new definitions.
        if (FMLEnvironment.dist.isClient()) {
            ProximitySoundPlayer.clearRegistered();
        }

        return models;
    }

    /**
     * Recursive; prefix is the parent id plus a trailing slash, empty at the root. A folder named
     * "skins" is skipped at every depth, and a folder that cannot be listed drops its whole
     * subtree with an error log.
     */
    private static void scanDirectory(
        Path dir,
        String prefix,
        Map<String, RuntimeModelDefinition> discovered,
        List<Path> globalSkins
    ) {
        List<Path> children = new ArrayList<>();
        try (var stream = Files.list(dir)) {
            stream.filter(p -> Files.isDirectory(p) && !p.getFileName().toString().equals(GLOBAL_SKINS_DIR_NAME))
                  .forEach(children::add);
        } catch (IOException e) {
            LOGGER.error("Cannot list folders in {}", dir, e);
            return;
        }
        children.sort(Comparator.comparing(p -> p.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));

        for (Path directory : children) {
            String name = directory.getFileName().toString();
            String id = prefix + name;
            Path cacheDir = directory.resolve(CACHE_DIR_NAME);

            // Conversion runs before the file checks below, so cache output written now is found
            // in this same scan.
            convertBbmodelsIfPresent(directory, cacheDir, globalSkins);

            boolean hasBbmodelInFolder = false;
            try (var s = Files.list(directory)) {
                hasBbmodelInFolder = s.anyMatch(p ->
                    p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".bbmodel")
                    && Files.isRegularFile(p));
            } catch (IOException ignored) {}

            // Converted bbmodel output lives in the cache folder, and is still read from there once
            // the .bbmodel is gone and the folder holds no model of its own
            Path fileRoot = hasBbmodelInFolder || (!Files.isRegularFile(directory.resolve(MODEL_FILE_NAME))
                && Files.isRegularFile(cacheDir.resolve(MODEL_FILE_NAME))) ? cacheDir : directory;

            // Example: a folder holding only wolf.bbmodel reads from .cache; a folder with its own
            // model.json and no .bbmodel reads from itself even if .cache also has a model.json.
            Path modelFile     = fileRoot.resolve(MODEL_FILE_NAME);
            Path textureFile   = fileRoot.resolve(TEXTURE_FILE_NAME);
            Path animationFile = fileRoot.resolve(ANIMATION_FILE_NAME);
            boolean hasModel     = Files.isRegularFile(modelFile);
            boolean hasTexture   = Files.isRegularFile(textureFile);
            boolean hasAnimation = Files.isRegularFile(animationFile);

            // A folder counts as a model when it directly holds an .ogg, .png, .json or .bbmodel
            // file, or failing that any regular file in .cache; a folder with only sounds
            // therefore becomes an entry whose model file is null.
            boolean hasAnyFile = false;
            try (var s = Files.list(directory)) {
                hasAnyFile = s.anyMatch(p -> {
                    if (!Files.isRegularFile(p)) return false;
                    String fname = p.getFileName().toString().toLowerCase(Locale.ROOT);
                    return fname.endsWith(".ogg")
                        || fname.endsWith(".png")
                        || fname.endsWith(".json")
                        || fname.endsWith(".bbmodel");
                });
            } catch (IOException ignored) {}
            if (!hasAnyFile && Files.isDirectory(cacheDir)) {
                try (var s = Files.list(cacheDir)) {
                    hasAnyFile = s.anyMatch(Files::isRegularFile);
                } catch (IOException ignored) {}
            }

            // Folders without model files are treated as sub-folders and scanned recursively
            if (!hasAnyFile) {
                // Example: an "Animals" folder with no such files and a child "Wolf" yields the id
                // "Animals/Wolf".
                scanDirectory(directory, id + "/", discovered, globalSkins);
                continue;
            }

            Path textureMetaFile = fileRoot.resolve(TEXTURE_META_FILE_NAME);
            Path glowmaskFile    = fileRoot.resolve(GLOWMASK_FILE_NAME);

            // Lowercased and sanitized, so different ids can share resource paths: "My Wolf" and
            // "my_wolf" both become "my_wolf".
            String safePath = toSafePath(id);

            List<RuntimeModelDefinition.TextureVariant> textureVariants = new ArrayList<>();

            // The base texture, when present, is always the first variant.
            if (hasTexture) {
                textureVariants.add(new RuntimeModelDefinition.TextureVariant(
                    "BASE",
                    textureFile,
                    ResourceLocation.fromNamespaceAndPath(
                        "animationblock", "textures/runtime/" + safePath + "/" + TEXTURE_FILE_NAME)
                ));
            }

            // Listed from fileRoot, so when the cache is in use the "c_" skin outputs of
            // conversion show up here. The name is lowercased before the checks, so "Texture.PNG"
            // is excluded as well.
            List<Path> otherPngs = new ArrayList<>();
            if (Files.isDirectory(fileRoot)) {
                try (var pngStream = Files.list(fileRoot)) {
                    pngStream.filter(p -> {
                        String fname = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        if (!fname.endsWith(".png")) return false;
                        if (fname.equals(TEXTURE_FILE_NAME) || fname.equals(GLOWMASK_FILE_NAME)) return false;
                        if (!Files.isRegularFile(p)) return false;
                        return true;
                    }).forEach(otherPngs::add);
                } catch (IOException e) {
                    LOGGER.warn("Could not list extra textures in '{}'", id, e);
                }
            }
            otherPngs.sort(Comparator.comparing(p -> p.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
            for (Path png : otherPngs) {
                String fname = png.getFileName().toString();
                // Drops the four-character ".png". The display name loses a leading "c_" but the
                // location keeps it: "c_steve.png" shows as "steve" at ".../extra_c_steve.png".
                String baseName = fname.substring(0, fname.length() - 4);
                final String displayName = baseName.startsWith("c_") ? baseName.substring(2) : baseName;
                textureVariants.add(new RuntimeModelDefinition.TextureVariant(
                    displayName,
                    png,
                    ResourceLocation.fromNamespaceAndPath(
                        "animationblock", "textures/runtime/" + safePath + "/extra_" + toSafePath(baseName) + ".png")
                ));
            }

            List<RuntimeModelDefinition.SoundVariant> soundVariants = new ArrayList<>();
            List<Path> oggs = new ArrayList<>();
            // Sounds are always listed from the model folder itself, never the cache. Example:
            // "Roar 1.ogg" shows as "Roar 1" at "sounds/runtime/<safe id>/roar_1".
            try (var oggStream = Files.list(directory)) {
                oggStream.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".ogg")
                    && Files.isRegularFile(p)).forEach(oggs::add);
            } catch (IOException e) {
                LOGGER.warn("Could not list ogg files in '{}'", id, e);
            }
            oggs.sort(Comparator.comparing(p -> p.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
            for (Path ogg : oggs) {
                String fname = ogg.getFileName().toString();
                String displayName = fname.substring(0, fname.length() - 4);
                soundVariants.add(new RuntimeModelDefinition.SoundVariant(
                    displayName,
                    ogg,
                    ResourceLocation.fromNamespaceAndPath(
                        "animationblock", "sounds/runtime/" + safePath + "/" + toSafePath(displayName))
                ));
            }

            // Missing files are stored as null, but every resource location is built regardless;
            // the glowmask location uses the fixed name "texture_glowmask.png", not the file's own
            // name.
            discovered.put(id, new RuntimeModelDefinition(
                id,
                directory,
                hasModel     ? modelFile     : null,
                hasTexture   ? textureFile   : null,
                Files.isRegularFile(textureMetaFile) ? textureMetaFile : null,
                hasAnimation ? animationFile : null,
                Files.isRegularFile(glowmaskFile) ? glowmaskFile : null,
                ResourceLocation.fromNamespaceAndPath("animationblock", "geo/runtime/" + safePath + "/" + MODEL_FILE_NAME),
                ResourceLocation.fromNamespaceAndPath("animationblock", "textures/runtime/" + safePath + "/" + TEXTURE_FILE_NAME),
                ResourceLocation.fromNamespaceAndPath("animationblock", "animations/runtime/" + safePath + "/" + ANIMATION_FILE_NAME),
                ResourceLocation.fromNamespaceAndPath("animationblock", "textures/runtime/" + safePath + "/texture_glowmask.png"),
                textureVariants,
                soundVariants
            ));
        }
    }

    /**
     * The check is unlocked, so two threads can both call rescan; the lock serializes them and the
     * second simply repeats the scan.
     */
    public static void ensureScanned() {
        if (!scannedAtLeastOnce) {
            rescan();
        }
    }

    public static Map<String, RuntimeModelDefinition> getModels() {
        return models;
    }

    public static List<String> getModelIds() {
        // A copy, so callers may modify it without touching the published map.
        return new ArrayList<>(models.keySet());
    }

    /**
     * Plain prefix match, so folder should be "" or end in "/". With "animals/", the id
     * "animals/wolf" is returned but "animals/birds/crow" is not; "" returns top-level ids only.
     */
    public static List<String> getModelIdsInFolder(String folder) {
        List<String> result = new ArrayList<>();
        for (String id : models.keySet()) {
            if (!id.startsWith(folder)) continue;
            String rest = id.substring(folder.length());
            if (!rest.contains("/")) result.add(id);
        }
        return result;
    }

    /**
     * Returns each direct child folder name once, in map order. With "animals/", the id
     * "animals/birds/crow" contributes "birds".
     */
    public static List<String> getSubFolders(String folder) {
        Set<String> seen = new LinkedHashSet<>();
        for (String id : models.keySet()) {
            if (!id.startsWith(folder)) continue;
            String rest = id.substring(folder.length());
            int slash = rest.indexOf('/');
            if (slash >= 0) seen.add(rest.substring(0, slash));
        }
        return new ArrayList<>(seen);
    }

    @Nullable
    public static RuntimeModelDefinition getModel(String id) {
        return models.get(id);
    }

    @Nullable
    public static String resolveModelId(@Nullable String requestedId) {
        if (requestedId != null && models.containsKey(requestedId)) {
            return requestedId;
        }
        return null;
    }

    public static Path getModelsRoot() {
        return MODELS_ROOT;
    }

    public static void ensureClientLoaded(@Nullable String modelId) {
        if (FMLEnvironment.dist.isClient()) {
            RuntimeModelClientLoader.ensureLoaded(modelId);
        }
    }

    public static boolean isClientModelLoaded(String modelId) {
        if (!FMLEnvironment.dist.isClient()) {
            return false;
        }
        return RuntimeModelClientLoader.isLoaded(modelId);
    }

    /**
     * Off the client, the answer is always "idle", without checking the id.
     */
    public static String getPreferredAnimationName(@Nullable String modelId) {
        if (!FMLEnvironment.dist.isClient()) {
            return "idle";
        }
        return RuntimeModelClientLoader.getPreferredAnimationName(modelId);
    }

    public static void tickClientAnimations() {
        if (FMLEnvironment.dist.isClient()) {
            RuntimeModelClientLoader.tick();
        }
    }

    public static List<String> getAnimationNames(@Nullable String modelId) {
        if (!FMLEnvironment.dist.isClient()) {
            return Collections.emptyList();
        }
        return RuntimeModelClientLoader.getAnimationNames(modelId);
    }

    /**
     * Reads and parses the animation file from disk on every call. Every failure gives -1,
     * including a definition without an animation file, because the resulting exception is caught.
     * Seconds are rounded up to 20-per-second ticks: 1.01 s becomes 20.2, then 21.
     */
    public static int getAnimationDurationTicks(@Nullable String modelId, @Nullable String animName) {
        if (modelId == null || animName == null || animName.isEmpty()) return -1;
        RuntimeModelDefinition def = getModel(modelId);
        if (def == null) return -1;
        try {
            String json = Files.readString(def.animationFile(), StandardCharsets.UTF_8);
            JsonObject root = KeyFramesAdapter.GEO_GSON.fromJson(json, JsonObject.class);
            if (root == null || !root.has("animations")) return -1;
            JsonObject anims = root.getAsJsonObject("animations");
            if (!anims.has(animName)) return -1;
            JsonObject anim = anims.getAsJsonObject(animName);
            if (!anim.has("animation_length")) return -1;
            double seconds = anim.get("animation_length").getAsDouble();
            return (int) Math.ceil(seconds * 20.0);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Does nothing when the folder has no .bbmodel or cannot be listed. Local skins exclude hidden
     * files, texture.png, glowmask.png and names starting with "c_", the prefix given to
     * conversion outputs.
     */
    private static void convertBbmodelsIfPresent(Path directory, Path cacheDir, List<Path> globalSkins) {
        List<Path> bbmodels = new ArrayList<>();
        try (var s = Files.list(directory)) {
            s.filter(p -> {
                    String fn = p.getFileName().toString().toLowerCase(Locale.ROOT);
                    return fn.endsWith(".bbmodel") && Files.isRegularFile(p);
                })
             .forEach(bbmodels::add);
        } catch (IOException e) {
            return;
        }
        if (bbmodels.isEmpty()) return;

        List<Path> skinPngs = new ArrayList<>();
        try (var s = Files.list(directory)) {
            s.filter(p -> {
                    String fn = p.getFileName().toString();
                    String fnLower = fn.toLowerCase(Locale.ROOT);
                    return fnLower.endsWith(".png")
                        && !fn.startsWith(".")
                        && !fnLower.equals(TEXTURE_FILE_NAME)
                        && !fnLower.equals(GLOWMASK_FILE_NAME)
                        && !fnLower.startsWith("c_")
                        && Files.isRegularFile(p);
                })
             .forEach(skinPngs::add);
        } catch (IOException ignored) {}
        skinPngs.sort(Comparator.comparing(p -> p.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));

        for (Path bbmodel : bbmodels) {
            // Every .bbmodel in the folder converts into the same cacheDir. The log line appears
            // only when the converter reports that it produced new output.
            boolean converted = BbmodelConverter.convertIfChanged(bbmodel, cacheDir, null);
            if (converted) {
                LOGGER.info("[AnimationBlock] Converted bbmodel: {}", bbmodel.getFileName());
            }

            for (Path skin : skinPngs) {
                String skinFname = skin.getFileName().toString();
                // Example: skin "steve.png" produces output named "c_steve.png", which
                // scanDirectory later lists as an extra texture shown as "steve".
                String outName = "c_" + skinFname;
                int skinMode = readSkinMode(skin);
                boolean skinConverted = BbmodelConverter.convertIfChangedWithSkin(bbmodel, cacheDir, skin, outName, skinMode);
                if (skinConverted) {
                    LOGGER.info("[AnimationBlock] Converted bbmodel with skin '{}' (mode {}): {}", skinFname, skinMode, bbmodel.getFileName());
                }
            }

            // Local skins take precedence over global skins with the same file name
            Set<String> localSkinNames = new HashSet<>();
            // The name match is exact and case-sensitive, so a local "Wolf.png" does not hide a
            // global "wolf.png".
            for (Path s : skinPngs) localSkinNames.add(s.getFileName().toString());
            for (Path skin : globalSkins) {
                String skinFname = skin.getFileName().toString();
                if (localSkinNames.contains(skinFname)) continue;
                final String outName = "c_" + skinFname;
                int skinMode = readSkinMode(skin);
                boolean skinConverted = BbmodelConverter.convertIfChangedWithSkin(bbmodel, cacheDir, skin, outName, skinMode);
                if (skinConverted) {
                    LOGGER.info("[AnimationBlock] Converted bbmodel with global skin '{}' (mode {}): {}", skinFname, skinMode, bbmodel.getFileName());
                }
            }
        }
    }

    /**
     * The sidecar replaces the last extension: "steve.png" uses "steve.skin_mode" in the same
     * folder. A missing file, a read error or non-integer text gives OFF; the value is not
     * range-checked, and SkinConverter.convert returns an unshifted copy for unknown modes.
     */
    private static int readSkinMode(Path skinPng) {
        Path sidecar = skinPng.resolveSibling(skinPng.getFileName().toString().replaceAll("\\.[^.]+$", "") + ".skin_mode");
        if (!Files.isRegularFile(sidecar)) return SkinConverter.OFF;
        try {
            String text = Files.readString(sidecar, StandardCharsets.UTF_8).trim();
            return Integer.parseInt(text);
        } catch (Exception ignored) {
            return SkinConverter.OFF;
        }
    }

    /**
     * Writes the same sidecar path that readSkinMode reads, replacing earlier contents. Errors are
     * logged, not thrown. The new mode only affects output when a later conversion runs for that
     * skin.
     */
    public static void setSkinMode(Path skinPng, int mode) {
        Path sidecar = skinPng.resolveSibling(skinPng.getFileName().toString().replaceAll("\\.[^.]+$", "") + ".skin_mode");
        try {
            Files.writeString(sidecar, String.valueOf(mode), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Failed to write skin mode sidecar: {}", sidecar, e);
        }
    }

    @Nullable
    public static Path resolveSkinPath(String modelFolderId, String skinFilename) {
        Path local = MODELS_ROOT.resolve(modelFolderId).resolve(skinFilename);
        if (Files.isRegularFile(local)) return local;
        Path global = MODELS_ROOT.resolve(GLOBAL_SKINS_DIR_NAME).resolve(skinFilename);
        if (Files.isRegularFile(global)) return global;
        return null;
    }

    /**
     * Keeps a-z, 0-9, '_', '-', '/' and '.', and turns everything else into '_' after lowercasing:
     * "My Wolf!/A" becomes "my_wolf_/a", so nested ids keep their folder structure.
     */
    private static String toSafePath(String input) {
        String normalized = input.toLowerCase(Locale.ROOT).replace(' ', '_');
        StringBuilder sb = new StringBuilder(normalized.length());
        for (char ch : normalized.toCharArray()) {
            boolean safe = (ch >= 'a' && ch <= 'z')
                || (ch >= '0' && ch <= '9')
                || ch == '_' || ch == '-' || ch == '/' || ch == '.';
            sb.append(safe ? ch : '_');
        }
        return sb.toString();
    }
}
