/*
 * Loads the model geometry, animations and textures named by runtime model definitions from disk,
 * then installs them into GeckoLib's caches and Minecraft's texture manager. ensureLoaded builds a
 * fingerprint from file times and sizes and compares it with the last one installed. It queues a
 * load only when the fingerprint differs or a cached entry is missing, and loadingInProgress
 * allows one load per id at a time. JSON parsing and image decoding run on a two-thread daemon
 * pool, and the results are handed to Minecraft.execute for registration on the client thread,
 * where the fingerprint is then recorded. tick advances animated textures, each of which copies
 * cells from a sprite sheet into one registered DynamicTexture.
 */
package jo.mod.animationblock.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.FastColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.loading.json.raw.Model;
import software.bernie.geckolib.loading.json.typeadapter.KeyFramesAdapter;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.loading.object.BakedModelFactory;
import software.bernie.geckolib.loading.object.GeometryTree;

/**
 * Static holder whose state uses concurrent collections, because callers, the loader pool and the
 * client thread all read or change it.
 */
@OnlyIn(Dist.CLIENT)
public final class RuntimeModelClientLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Fingerprint of the last load finished on the client thread, keyed by model id. isLoaded
     * requires an entry here, and a differing fingerprint makes ensureLoaded reload.
     */
    private static final Map<String, String> loadedFingerprints = new ConcurrentHashMap<>();
    /**
     * Animated textures keyed by definition id; tick advances each one, and uploadTexture closes
     * and replaces any previous one on reload.
     */
    private static final Map<String, AnimatedTexture> animatedTextures = new ConcurrentHashMap<>();
    /**
     * Animation names in file order, stored on the client thread after parsing and used as a
     * fallback by getPreferredAnimationName.
     */
    private static final Map<String, List<String>> animationNames = new ConcurrentHashMap<>();
    /**
     * Ids with a submitted load not yet finished; add returning false makes a second ensureLoaded
     * call a no-op until a success or failure path removes the id.
     */
    private static final Set<String> loadingInProgress = ConcurrentHashMap.newKeySet();
    /**
     * At most two loads run at once, and daemon threads do not keep the JVM alive at exit.
     */
    private static final ExecutorService LOADER_POOL = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "animblock-model-loader");
        t.setDaemon(true);
        return t;
    });

    private RuntimeModelClientLoader() {
    }

    /**
     * Returns at once for a null or unregistered id, or when nothing changed and the baked entries
     * exist; otherwise it queues one background load. The result appears only after a later
     * client-thread task runs, so isLoaded stays false right after this call.
     */
    public static void ensureLoaded(@Nullable String modelId) {
        if (modelId == null) {
            return;
        }

        RuntimeModelDefinition definition = RuntimeModelRegistry.getModel(modelId);
        if (definition == null) {
            return;
        }

        // The fingerprint reads file metadata on the calling thread; an unreadable file yields
        // "unknown", which differs from any earlier real fingerprint and so counts as a change.
        String newFingerprint = buildFingerprint(definition);
        String oldFingerprint = loadedFingerprints.get(modelId);
        boolean changed = !newFingerprint.equals(oldFingerprint);

        // An absent file counts as ready; otherwise the baked entry must still be in GeckoLib's
        // cache, so a removed entry triggers a reload even when the fingerprint matches.
        boolean modelReady = definition.modelFile() == null || GeckoLibCache.getBakedModels().containsKey(definition.modelResource());
        boolean animationReady = definition.animationFile() == null || GeckoLibCache.getBakedAnimations().containsKey(definition.animationResource());

        if (!changed && modelReady && animationReady) {
            return;
        }

        // The fingerprint was captured before this point, so a file edited during a load gives a
        // new fingerprint on a later call and is loaded again then.
        if (!loadingInProgress.add(modelId)) {
            return;
        }

        LOADER_POOL.submit(() -> {
            try {
                // 1. 后台线程：读取文件 + 解析模型结构（纯 CPU，无 GL 调用）
                BakedGeoModel bakedModel = null;
                BakedAnimations bakedAnimations = null;
                List<String> names = null;
                LoadedTextureData textureData = null;

                // Each part is parsed only if its file is set; any exception here skips the
                // client-thread step entirely, so nothing partial reaches the caches and the old
                // fingerprint stays.
                if (definition.modelFile() != null) {
                    bakedModel = parseModel(definition);
                }
                // The animation file is read and parsed twice: once into GeckoLib's baked form and
                // once for the key order of its "animations" object.
                if (definition.animationFile() != null) {
                    bakedAnimations = parseAnimation(definition);
                    names = parseAnimationNames(definition);
                }
                if (definition.textureFile() != null) {
                    textureData = readTextureData(definition);
                }

                // 2. 主线程：所有 GL 操作（纹理上传）
                BakedGeoModel finalModel = bakedModel;
                // Effectively final copies so the client-thread lambda can capture them.
                BakedAnimations finalAnimations = bakedAnimations;
                List<String> finalNames = names;
                LoadedTextureData finalTexture = textureData;

                // Registration and texture upload happen here on the client thread. The
                // fingerprint is stored last, so an upload failure leaves the old fingerprint and
                // the next ensureLoaded tries again.
                Minecraft.getInstance().execute(() -> {
                    try {
                        if (finalModel != null) {
                            GeckoLibCache.getBakedModels().put(definition.modelResource(), finalModel);
                        }
                        if (finalAnimations != null) {
                            GeckoLibCache.getBakedAnimations().put(definition.animationResource(), finalAnimations);
                        }
                        if (finalNames != null) {
                            animationNames.put(modelId, finalNames);
                        }
                        if (finalTexture != null) {
                            uploadTexture(definition, finalTexture);
                        }
                        loadedFingerprints.put(modelId, newFingerprint);
                    } catch (Exception e) {
                        LOGGER.error("Failed to upload runtime model '{}' on main thread", modelId, e);
                    } finally {
                        // Cleared in finally so that both success and upload failure let the next
                        // ensureLoaded act.
                        loadingInProgress.remove(modelId);
                    }
                });

            } catch (Exception e) {
                LOGGER.error("Failed to load runtime model '{}'", modelId, e);
                // A background failure never queues the client-thread task, so the flag is cleared
                // here; the fingerprint is not stored, so the next call retries.
                loadingInProgress.remove(modelId);
            }
        });
    }

    /**
     * True only when each declared model and animation file has its baked cache entry and a load
     * has completed at least once; it does not check whether the files changed since then.
     */
    public static boolean isLoaded(String modelId) {
        RuntimeModelDefinition def = RuntimeModelRegistry.getModel(modelId);
        if (def == null) return false;
        if (def.modelFile() != null && !GeckoLibCache.getBakedModels().containsKey(def.modelResource())) return false;
        if (def.animationFile() != null && !GeckoLibCache.getBakedAnimations().containsKey(def.animationResource()))
            return false;
        return loadedFingerprints.containsKey(modelId);
    }

    /**
     * Picks "idle" when present, otherwise the first name. The baked map is consulted first,
     * taking its first key in that map's own iteration order; then the names kept in file order;
     * "idle" when neither has names.
     */
    public static String getPreferredAnimationName(@Nullable String modelId) {
        if (modelId == null) return "idle";

        // 首先尝试从 GeckoLib 的已烘焙动画缓存获取
        RuntimeModelDefinition def = RuntimeModelRegistry.getModel(modelId);
        if (def != null) {
            BakedAnimations bakedAnimations = GeckoLibCache.getBakedAnimations().get(def.animationResource());
            if (bakedAnimations != null) {
                Map<String, ?> animMap = bakedAnimations.animations();
                if (animMap != null && !animMap.isEmpty()) {
                    // 优先使用 "idle"，否则使用第一个动画
                    if (animMap.containsKey("idle")) return "idle";
                    return animMap.keySet().iterator().next();
                }
            }
        }

        // 回退到缓存的名称（如果已通过 parseAnimationNames 获取）
        List<String> names = animationNames.get(modelId);
        if (names == null || names.isEmpty()) return "idle";
        return names.contains("idle") ? "idle" : names.get(0);
    }

    /**
     * 获取指定模型的所有动画名称列表
     */
    public static List<String> getAnimationNames(@Nullable String modelId) {
        if (modelId == null || modelId.isEmpty()) return List.of();
        List<String> names = animationNames.get(modelId);
        return names != null ? new ArrayList<>(names) : List.of();
    }

    /**
     * Advances each animated texture by one step; frame durations from the metadata are counted in
     * calls to this method, and a frame change uploads to GL.
     */
    public static void tick() {
        for (AnimatedTexture t : animatedTextures.values()) t.tick();
    }

    /**
     * Joins the modification time and size of each present file, with -1 for absent ones, so
     * editing, adding or removing a file changes the string. For example, only a model file at
     * 1000 ms with 200 bytes gives "1000:-1:-1:-1:-1:200:-1:-1:-1:-1". Each variant that is not
     * the base texture appends its own time and size.
     */
    private static String buildFingerprint(RuntimeModelDefinition def) {
        try {
            long mt = def.modelFile() != null ? Files.getLastModifiedTime(def.modelFile()).toMillis() : -1;
            long tt = def.textureFile() != null ? Files.getLastModifiedTime(def.textureFile()).toMillis() : -1;
            long tmt = def.textureMetaFile() != null ? Files.getLastModifiedTime(def.textureMetaFile()).toMillis() : -1;
            long at = def.animationFile() != null ? Files.getLastModifiedTime(def.animationFile()).toMillis() : -1;
            long gt = def.glowmaskFile() != null ? Files.getLastModifiedTime(def.glowmaskFile()).toMillis() : -1;
            long ms = def.modelFile() != null ? Files.size(def.modelFile()) : -1;
            long ts = def.textureFile() != null ? Files.size(def.textureFile()) : -1;
            long tms = def.textureMetaFile() != null ? Files.size(def.textureMetaFile()) : -1;
            long animSize = def.animationFile() != null ? Files.size(def.animationFile()) : -1;
            long gs = def.glowmaskFile() != null ? Files.size(def.glowmaskFile()) : -1;
            StringBuilder sb = new StringBuilder();
            sb.append(mt).append(':').append(tt).append(':').append(tmt).append(':').append(at).append(':').append(gt)
                    .append(':').append(ms).append(':').append(ts).append(':').append(tms).append(':').append(animSize)
                    .append(':').append(gs);
            // The variant that is the base texture is skipped because its time and size are
            // already counted above.
            for (var v : def.textureVariants()) {
                if (def.textureFile() != null && v.file().equals(def.textureFile())) {
                    continue;
                }
                sb.append(':').append(Files.getLastModifiedTime(v.file()).toMillis()).append(':')
                        .append(Files.size(v.file()));
            }
            return sb.toString();
        } catch (IOException e) {
            LOGGER.warn("Unable to build fingerprint for '{}'", def.id(), e);
            return "unknown";
        }
    }

    /**
     * Runs on the loader thread: decodes the geometry JSON with GeckoLib's Gson, builds the bone
     * tree and bakes it with the factory registered for the resource's namespace.
     */
    private static BakedGeoModel parseModel(RuntimeModelDefinition def) throws IOException {
        String json = Files.readString(def.modelFile(), StandardCharsets.UTF_8);
        Model parsedModel = KeyFramesAdapter.GEO_GSON.fromJson(json, Model.class);
        GeometryTree geometryTree = GeometryTree.fromModel(parsedModel);
        return BakedModelFactory.getForNamespace(def.modelResource().getNamespace()).constructGeoModel(geometryTree);
    }

    /**
     * Requires a top-level "animations" object; a missing one throws JsonParseException and aborts
     * the whole load.
     */
    private static BakedAnimations parseAnimation(RuntimeModelDefinition def) throws IOException {
        String json = Files.readString(def.animationFile(), StandardCharsets.UTF_8);
        JsonObject root = KeyFramesAdapter.GEO_GSON.fromJson(json, JsonObject.class);
        JsonElement animationsElement = root != null ? root.get("animations") : null;
        if (animationsElement == null || !animationsElement.isJsonObject()) {
            throw new JsonParseException("animation.json must contain object field 'animations'");
        }
        return KeyFramesAdapter.GEO_GSON.fromJson(animationsElement, BakedAnimations.class);
    }

    /**
     * Returns an empty list rather than throwing when "animations" is absent; in ensureLoaded it
     * runs only after parseAnimation succeeded. Names come out in the order the file lists them.
     */
    private static List<String> parseAnimationNames(RuntimeModelDefinition def) throws IOException {
        String json = Files.readString(def.animationFile(), StandardCharsets.UTF_8);
        JsonObject root = KeyFramesAdapter.GEO_GSON.fromJson(json, JsonObject.class);
        JsonElement animationsElement = root != null ? root.get("animations") : null;
        List<String> names = new ArrayList<>();
        if (animationsElement != null && animationsElement.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : animationsElement.getAsJsonObject().entrySet())
                names.add(entry.getKey());
        }
        return names;
    }

    /**
     * Decodes every image on the loader thread, so the client thread only registers them. The
     * mcmeta "animation" entry is kept only when it is a JSON object. Variant 0 is treated as the
     * base texture, so variants are read from index 1 and stored shifted down by one.
     */
    private static LoadedTextureData readTextureData(RuntimeModelDefinition def) throws IOException {
        NativeImage baseImage = null;
        JsonObject animationMeta = null;

        if (def.textureMetaFile() != null) {
            JsonObject metaRoot = KeyFramesAdapter.GEO_GSON.fromJson(Files.readString(def.textureMetaFile(), StandardCharsets.UTF_8), JsonObject.class);
            animationMeta = metaRoot != null && metaRoot.has("animation") && metaRoot.get("animation").isJsonObject() ? metaRoot.getAsJsonObject("animation") : null;
        }

        // The base image is read before the guarded block, so if it fails no native image has been
        // allocated yet.
        try (InputStream stream = Files.newInputStream(def.textureFile())) {
            baseImage = NativeImage.read(stream);
        }

        List<NativeImage> variantImages = new ArrayList<>();
        NativeImage glowImage = null;
        try {
            for (int i = 1; i < def.textureVariants().size(); i++) {
                try (InputStream stream = Files.newInputStream(def.textureVariants().get(i).file())) {
                    variantImages.add(NativeImage.read(stream));
                }
            }

            if (def.glowmaskFile() != null) {
                try (InputStream stream = Files.newInputStream(def.glowmaskFile())) {
                    glowImage = NativeImage.read(stream);
                }
                // Any glow-mask pixel with zero alpha is overwritten with zero, so fully
                // transparent texels carry no color.
                sanitizeTransparentPixels(glowImage);
            }
        } catch (IOException | RuntimeException e) {
            // The images read so far are freed, so a failed load leaks none of them on each retry.
            new LoadedTextureData(baseImage, animationMeta, variantImages, glowImage).close();
            throw e;
        }

        return new LoadedTextureData(baseImage, animationMeta, variantImages, glowImage);
    }

    /**
     * Runs on the client thread. Any earlier animated texture for this id is removed and closed
     * before anything new is registered.
     */
    private static void uploadTexture(RuntimeModelDefinition def, LoadedTextureData data) throws IOException {
        TextureManager textureManager = Minecraft.getInstance().getTextureManager();

        AnimatedTexture old = animatedTextures.remove(def.id());
        if (old != null) old.close();

        // Metadata turns the base image into a sprite-sheet animation; without metadata the image
        // is registered as a plain DynamicTexture.
        if (data.animationMeta() != null && data.baseImage() != null) {
            AnimatedTexture animatedTexture;
            try {
                animatedTexture = buildAnimatedTexture(data.baseImage(), data.animationMeta());
            } catch (IOException | RuntimeException e) {
                // Nothing is registered yet, so every image read for this load is freed.
                data.close();
                throw e;
            }
            // The manager gets the one-frame texture; the full sheet stays in AnimatedTexture for
            // later frame copies.
            textureManager.register(def.textureResource(), animatedTexture.texture);
            animatedTextures.put(def.id(), animatedTexture);
        } else if (data.baseImage() != null) {
            textureManager.register(def.textureResource(), new DynamicTexture(data.baseImage()));
        }

        List<NativeImage> variantImages = data.variantImages();
        // Variant image i belongs to definition variant i + 1, matching how readTextureData
        // skipped index 0.
        for (int i = 0; i < variantImages.size(); i++) {
            var v = def.textureVariants().get(i + 1);
            textureManager.register(v.resource(), new DynamicTexture(variantImages.get(i)));
        }

        if (data.glowImage() != null) {
            textureManager.register(def.glowmaskResource(), new DynamicTexture(data.glowImage()));
        }
    }

    /**
     * Walks every pixel row by row and zeroes the whole value, color channels included, wherever
     * alpha is zero.
     */
    private static void sanitizeTransparentPixels(NativeImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgba = image.getPixelRGBA(x, y);
                if (FastColor.ABGR32.alpha(rgba) == 0) {
                    image.setPixelRGBA(x, y, 0);
                }
            }
        }
    }

    /**
     * Validates the frame size and builds the playback order from "frames", or from every cell in
     * row-major order. It then copies the first entry into a new image wrapped in a
     * DynamicTexture. The returned object keeps the source sheet for later copies.
     */
    private static AnimatedTexture buildAnimatedTexture(NativeImage source, JsonObject animation) throws IOException {
        if (animation == null) throw new JsonParseException("texture.png.mcmeta must contain 'animation' object");
        // Frame width falls back to the full sheet width and frame height to the frame width, so a
        // missing "height" assumes square frames. For example, a 16x64 sheet yields four 16x16
        // frames.
        int frameWidth = animation.has("width") ? Math.max(1, animation.get("width").getAsInt()) : source.getWidth();
        int frameHeight = animation.has("height") ? Math.max(1, animation.get("height").getAsInt())
                : frameWidth;
        // A frame larger than the sheet in either dimension is rejected with JsonParseException.
        if (source.getWidth() < frameWidth || source.getHeight() < frameHeight) {
            source.close();
            throw new JsonParseException("Invalid animation frame size in texture.png.mcmeta");
        }
        // Cells are counted by integer division, so leftover pixels at the right or bottom edge
        // are ignored. Example: a 40x64 sheet with 16x16 frames gives 2 columns and 4 rows, frames
        // 0 to 7.
        int columns = Math.max(1, source.getWidth() / frameWidth);
        int rows = Math.max(1, source.getHeight() / frameHeight);
        int maxFrameIndex = columns * rows - 1;
        if (maxFrameIndex < 0) {
            source.close();
            throw new JsonParseException("No animation frames");
        }
        // Durations are in ticks and at least 1; the default applies to plain-number entries and
        // to objects without "time".
        int defaultFrameTime = animation.has("frametime") ? Math.max(1, animation.get("frametime").getAsInt()) : 1;
        List<Integer> frameIndices = new ArrayList<>();
        List<Integer> frameDurations = new ArrayList<>();
        // An entry is either a frame number or an object with "index" and an optional "time".
        // Out-of-range indices are clamped to 0..maxFrameIndex instead of rejected, and entries of
        // other JSON types are skipped.
        if (animation.has("frames") && animation.get("frames").isJsonArray()) {
            for (JsonElement el : animation.getAsJsonArray("frames")) {
                if (el.isJsonPrimitive()) {
                    frameIndices.add(clamp(el.getAsInt(), maxFrameIndex));
                    frameDurations.add(defaultFrameTime);
                } else if (el.isJsonObject()) {
                    JsonObject fo = el.getAsJsonObject();
                    frameIndices.add(clamp(fo.get("index").getAsInt(), maxFrameIndex));
                    frameDurations
                            .add(fo.has("time") ? Math.max(1, fo.get("time").getAsInt()) : defaultFrameTime);
                }
            }
        }
        // Without a usable "frames" list, every cell plays once in order at the default duration.
        if (frameIndices.isEmpty()) {
            for (int i = 0; i <= maxFrameIndex; i++) {
                frameIndices.add(i);
                frameDurations.add(defaultFrameTime);
            }
        }
        // Filled at once with the first sequence entry so the texture shows a valid frame before
        // the first tick.
        NativeImage currentFrame = new NativeImage(frameWidth, frameHeight, true);
        copyFrame(source, currentFrame, frameWidth, frameHeight, columns, frameIndices.get(0));
        return new AnimatedTexture(new DynamicTexture(currentFrame), source, currentFrame, frameWidth, frameHeight,
                columns,
                frameIndices, frameDurations);
    }

    /**
     * Bounds a value to 0..max inclusive; with max 7, 9 gives 7 and -2 gives 0.
     */
    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    /**
     * Cells are numbered row by row; with 2 columns and 16x16 frames, index 5 starts at x 16, y
     * 32.
     */
    private static void copyFrame(NativeImage src, NativeImage dst, int fw, int fh, int cols, int idx) {
        int sx = (idx % cols) * fw;
        int sy = (idx / cols) * fh;
        for (int y = 0; y < fh; y++)
            for (int x = 0; x < fw; x++)
                dst.setPixelRGBA(x, y, src.getPixelRGBA(sx + x, sy + y));
    }

    /**
     * Holds the sprite sheet, the one-frame image behind the registered texture, and playback
     * state. tickInFrame counts ticks at the current position, and currentFrame is a position in
     * frameIndices, not a cell number.
     */
    private static final class AnimatedTexture {
        final DynamicTexture texture;
        final NativeImage sourceImage;
        final NativeImage currentFrameImage;
        final int frameWidth, frameHeight, columns;
        final List<Integer> frameIndices, frameDurations;
        int tickInFrame = 0, currentFrame = 0;

        AnimatedTexture(DynamicTexture t, NativeImage s, NativeImage c, int fw, int fh, int cols, List<Integer> fi,
                List<Integer> fd) {
            texture = t;
            sourceImage = s;
            currentFrameImage = c;
            frameWidth = fw;
            frameHeight = fh;
            columns = cols;
            frameIndices = fi;
            frameDurations = fd;
        }

        /**
         * Once the current entry's duration is reached, moves to the next entry, wrapping to the
         * start, then copies that cell and re-uploads. Example: durations [2,1] show entry 0 for
         * two ticks, entry 1 for one, then repeat.
         */
        void tick() {
            if (frameIndices.isEmpty()) return;
            if (++tickInFrame >= frameDurations.get(currentFrame)) {
                tickInFrame = 0;
                currentFrame = (currentFrame + 1) % frameIndices.size();
                copyFrame(sourceImage, currentFrameImage, frameWidth, frameHeight, columns,
                        frameIndices.get(currentFrame));
                texture.upload();
            }
        }

        /**
         * Frees the sprite sheet kept for frame copies.
         */
        void close() {
            sourceImage.close();
        }
    }

    /**
     * Carries decoded images from the loader thread to the client thread; close frees every image
     * it holds and runs on the failure paths before registration.
     */
    private record LoadedTextureData(@Nullable NativeImage baseImage,
                                     @Nullable JsonObject animationMeta,
                                     List<NativeImage> variantImages,
                                     @Nullable NativeImage glowImage) {
        void close() {
            if (baseImage != null) baseImage.close();
            variantImages.forEach(NativeImage::close);
            if (glowImage != null) glowImage.close();
        }
    }
}
