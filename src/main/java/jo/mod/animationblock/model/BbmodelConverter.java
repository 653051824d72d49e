/*
 * Turns a Blockbench project JSON into GeckoLib geometry, texture and animation files, and skips
 * the work when a SHA-256 digest of the inputs matches the one stored beside the outputs. Both
 * public entry points hash their inputs, compare the result with a hash file in the output
 * directory, and on a mismatch run either the full convert pipeline or the texture-only path. The
 * new hash is written only after that run returns. The full pipeline decodes the embedded base64
 * textures, packs them into one strip atlas, and hands the flat placements array to the cube
 * compiler so face UVs move into atlas coordinates. It then walks the outliner tree into a flat
 * bone list and groups each animation's keyframes by channel and time. Coordinates pass through
 * round6 and cleanNum, so whole values are written as JSON integers.
 */
package jo.mod.animationblock.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;
import com.mojang.logging.LogUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;

/**
 * Converts a Blockbench .bbmodel file into GeckoLib-format files, skipping the
 * conversion when a SHA-256 hash of the inputs is unchanged:
 *
 *   output/model.json     — geo.json format_version 1.12.0
 *   output/texture.png    — the single texture, or all textures packed into a power-of-2 atlas
 *   output/animation.json — format_version 1.8.0, only if the model has animations;
 *                           geckolib_format_version 2 when bezier keyframes are used
 *
 * Animation features supported:
 *   - loop: hold → "hold_on_last_frame" / loop → true
 *   - override_previous_animation
 *   - anim_time_update, blend_weight, start_delay, loop_delay
 *   - per-keyframe easing, easingArgs, catmullrom
 *   - multi-data_point keyframes (pre/post)
 *   - rotation_global → relative_to entity + [0,0,0.01]
 *   - bone-level mirror
 */
public final class BbmodelConverter {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Only static methods are offered, so no instances are made.
     */
    private BbmodelConverter() {}

    /**
     * Converts the bbmodel, notifying the caller if regeneration was skipped.
     *
     * @param bbmodelPath  Path to the source .bbmodel file.
     * @param outputDir    Directory to write model.json, texture.png, animation.json.
     * @param skinOverride If non-null and the file exists, this PNG is used for all
     *                     textures whose name is "npc_skin.png" or "npc_skin_1__replaceable.png",
     *                     bypassing the skin already embedded in the bbmodel file.
     * @return true if the conversion ran (output was regenerated),
     *         false if it was skipped (inputs unchanged and outputs present) or failed.
     */
    public static boolean convertIfChanged(Path bbmodelPath, Path outputDir,
                                           Path skinOverride) {
        // Fast path: if the source file hasn't changed, skip re-conversion
        String currentHash = hashInputs(bbmodelPath, skinOverride);
        // The hash file sits in the output directory itself, so deleting that directory also
        // forces a fresh conversion.
        Path hashFile = outputDir.resolve(".bbmodel_hash");
        // An empty stored hash never matches, because hashInputs never returns an empty string (it
        // returns 64 hex chars, "mtime:size" or "unknown"). A missing or unreadable hash file
        // therefore always leads to conversion.
        String storedHash = "";
        if (Files.isRegularFile(hashFile)) {
            // trim() drops any trailing newline, so a hash file edited by hand still compares
            // equal.
            try { storedHash = Files.readString(hashFile, StandardCharsets.UTF_8).trim(); }
            catch (IOException ignored) {}
        }

        // Only model.json and texture.png are checked. animation.json is written only when the
        // model has animations, so its absence cannot mean stale output.
        if (currentHash.equals(storedHash)
                && Files.isRegularFile(outputDir.resolve("model.json"))
                && Files.isRegularFile(outputDir.resolve("texture.png"))) {
            return false;
        }

        // Slow path: hash changed or output missing — do the conversion
        try {
            // The directory must exist before convert, because convert writes straight into it
            // without creating parents.
            Files.createDirectories(outputDir);
            convert(bbmodelPath, outputDir, skinOverride);
            // The hash is written only after convert returns normally, so a run that throws does
            // not record the new hash.
            Files.writeString(hashFile, currentHash, StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            // SLF4J treats a trailing Throwable argument as the exception to log, so the stack
            // trace is printed after the two placeholders are filled.
            LOGGER.error("Failed to convert bbmodel '{}': {}", bbmodelPath, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Like {@link #convertIfChanged} but writes only the texture atlas, to a custom filename
     * with a custom skin mode.
     *
     * @param bbmodelPath     Path to the source .bbmodel file.
     * @param outputDir       Directory to write the texture.
     * @param skin            PNG skin to apply.
     * @param outputPngName   Filename to write (e.g. "texture.png").
     * @param skinMode        Skin conversion mode passed to SkinConverter.
     * @return true if regenerated, false if skipped or failed.
     */
    public static boolean convertIfChangedWithSkin(Path bbmodelPath, Path outputDir,
                                                   Path skin, String outputPngName,
                                                   int skinMode) {
        // Appending the mode makes a change of skinMode alone force regeneration, even when both
        // files are byte-identical: for example "ab12…:1" versus "ab12…:2".
        String currentHash = hashInputs(bbmodelPath, skin) + ":" + skinMode;
        // Each output name gets its own hash file, for example "skin_a.png" →
        // ".bbmodel_hash_skin_a_png". Several skins written into one directory therefore don't
        // overwrite each other's hashes, or the hash used by convertIfChanged.
        Path hashFile = outputDir.resolve(".bbmodel_hash_" + outputPngName.replace('.', '_'));
        String storedHash = "";
        if (Files.isRegularFile(hashFile)) {
            try { storedHash = Files.readString(hashFile, StandardCharsets.UTF_8).trim(); }
            catch (IOException ignored) {}
        }

        // Only the requested PNG has to exist. model.json and animation.json play no part in this
        // path.
        if (currentHash.equals(storedHash)
                && Files.isRegularFile(outputDir.resolve(outputPngName))) {
            return false;
        }

        try {
            Files.createDirectories(outputDir);
            convertTextureOnly(bbmodelPath, outputDir.resolve(outputPngName),
                              skin, skinMode);
            Files.writeString(hashFile, currentHash, StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to convert bbmodel texture with skin '{}': {}",
                         skin.getFileName(), e.getMessage(), e);
            return false;
        }
    }

    /**
     * Feeds the bbmodel bytes and then, if present, the skin bytes into one digest, so a change to
     * either file changes the result. A missing skin file is simply left out.
     */
    private static String hashInputs(Path bbmodelPath, Path skinOverride) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            feedFile(md, bbmodelPath);
            if (skinOverride != null && Files.isRegularFile(skinOverride)) {
                feedFile(md, skinOverride);
            }
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder(64);
            // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest gives a
            // 64-character string.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // Fallback when hashing fails: the bbmodel's modification time and size, for example
            // "1700000000000:20480". The skin plays no part here.
            try {
                long mt = Files.getLastModifiedTime(bbmodelPath).toMillis();
                long sz = Files.size(bbmodelPath);
                return mt + ":" + sz;
            } catch (IOException ex) {
                // A constant value, so it equals a previously stored "unknown". In that case the
                // skip decision depends only on whether the outputs exist.
                return "unknown";
            }
        }
    }

    private static void feedFile(MessageDigest md, Path file) throws IOException {
        // The whole file is read into memory before it is hashed.
        md.update(Files.readAllBytes(file));
    }

    private static void convertTextureOnly(Path bbmodelPath, Path outputPng,
                                          Path skinOverride, int skinMode)
            throws Exception {
        // Parses the full project, but only the "textures" array is used here. getAsJsonObject
        // throws if the root is not an object, and the caller catches that.
        String json = Files.readString(bbmodelPath, StandardCharsets.UTF_8);
        JsonObject model = JsonParser.parseString(json).getAsJsonObject();

        BufferedImage skinImg = null;
        if (skinOverride != null && Files.isRegularFile(skinOverride)) {
            // An unreadable or non-image skin makes ImageIO return null, so skinImg stays null and
            // the embedded textures are used unchanged.
            BufferedImage loaded = ImageIO.read(skinOverride.toFile());
            if (loaded != null) {
                loaded = toRGBA(loaded);
                // The size check comes after toRGBA, so the written PNG and SkinConverter always
                // receive a TYPE_INT_ARGB image.
                if (!isMcSkin(loaded)) {
                    // Not a Minecraft skin: write the image as is
                    ImageIO.write(loaded, "PNG", outputPng.toFile());
                    return;
                }
                // Minecraft skin: convert it with the requested mode
                skinImg = SkinConverter.convert(loaded, skinMode);
            }
        }

        JsonArray texturesRaw = model.has("textures") ? model.getAsJsonArray("textures") : new JsonArray();
        List<BufferedImage> images = new ArrayList<>();
        for (var te : texturesRaw) {
            JsonObject tex = te.getAsJsonObject();
            String texName = tex.has("name") ? tex.get("name").getAsString() : "";
            BufferedImage img;
            // Only the two exact, case-sensitive NPC skin names are replaced. Every other texture
            // is decoded from its embedded source.
            if (skinImg != null && isNpcSkinName(texName)) {
                img = skinImg;
            } else {
                img = decodeTexture(tex);
            }
            // A 16×16 magenta placeholder takes the place of any texture that failed to decode, so
            // list positions stay aligned with the texture indexes that faces refer to.
            if (img == null) {
                img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(0xFF, 0x00, 0xFF));
                g.fillRect(0, 0, 16, 16);
                g.dispose();
            }
            images.add(img);
        }

        BufferedImage atlas;
        // The atlas choice mirrors convert: a transparent 16×16 image when there are no textures,
        // the image itself when there is one, and a packed strip otherwise.
        if (images.isEmpty()) {
            atlas = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        } else if (images.size() == 1) {
            atlas = images.get(0);
        } else {
            // The placements are filled by packTextures but not used further, since this path
            // writes only the image.
            int[][] pl = new int[images.size()][2];
            atlas = packTextures(images, pl);
        }

        ImageIO.write(atlas, "PNG", outputPng.toFile());
    }

    /** True if the image has Minecraft player skin dimensions (64 wide, 64 or 32 tall). */
    private static boolean isMcSkin(BufferedImage img) {
        return img.getWidth() == 64 && (img.getHeight() == 64 || img.getHeight() == 32);
    }

    // ── Entry point ───────────────────────────────────────────────────────────

    private static void convert(Path bbmodelPath, Path outputDir, Path skinOverride) throws Exception {
        // The file is parsed whole. Exceptions from reading or parsing propagate to
        // convertIfChanged, which logs them and returns false.
        String json = Files.readString(bbmodelPath, StandardCharsets.UTF_8);
        JsonObject model = JsonParser.parseString(json).getAsJsonObject();

        // The major version picks where group data comes from: the top-level "groups" array from 5
        // upward, or the outliner nodes themselves below that.
        int fmtMajor = getFormatMajor(model);

        // Load skin override image if provided and valid (always RGBA)
        BufferedImage skinImg = null;
        // Unlike the texture-only path, any readable image is used as is here, with no size check
        // and no SkinConverter step.
        if (skinOverride != null && Files.isRegularFile(skinOverride)) {
            BufferedImage loaded = ImageIO.read(skinOverride.toFile());
            if (loaded != null) {
                skinImg = toRGBA(loaded);
            }
        }

        // ── 1. Build texture atlas ─────────────────────────────────────────────

        JsonArray texturesRaw = model.has("textures") ? model.getAsJsonArray("textures") : new JsonArray();
        List<BufferedImage> images = new ArrayList<>();
        for (var te : texturesRaw) {
            JsonObject tex = te.getAsJsonObject();
            String texName = tex.has("name") ? tex.get("name").getAsString() : "";
            BufferedImage img;
            if (skinImg != null && isNpcSkinName(texName)) {
                img = skinImg;
            } else {
                img = decodeTexture(tex);
            }
            // The placeholder keeps later texture indexes pointing at the right atlas slot even
            // when an earlier texture is broken.
            if (img == null) {
                img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(0xFF, 0x00, 0xFF));
                g.fillRect(0, 0, 16, 16);
                g.dispose();
            }
            images.add(img);
        }

        BufferedImage atlas;
        int[] placements;
        int texW, texH;

        // With no textures, placements is empty, so compileCube applies no atlas offset to any
        // face.
        if (images.isEmpty()) {
            atlas = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            placements = new int[0];
            texW = texH = 16;
        } else if (images.size() == 1) {
            // Single texture: use natively, no atlas
            atlas = images.get(0);
            // A single texture sits at (0,0), and the model's texture size is the image's own
            // size, so face UVs pass through unshifted.
            placements = new int[]{0, 0};
            texW = atlas.getWidth();
            texH = atlas.getHeight();
        } else {
            // Multiple textures: pack into atlas
            int[][] pl = new int[images.size()][2];
            atlas = packTextures(images, pl);
            // Flattens to x0,y0,x1,y1,… so texture i reads its offset at 2i and 2i+1. For two
            // 64-wide images this gives {0,0,64,0}.
            placements = new int[images.size() * 2];
            for (int i = 0; i < images.size(); i++) {
                placements[i * 2]     = pl[i][0];
                placements[i * 2 + 1] = pl[i][1];
            }
            texW = atlas.getWidth();
            texH = atlas.getHeight();
        }

        // texture.png is written before the geometry is built, so a later failure can leave a new
        // texture beside an old model.json.
        ImageIO.write(atlas, "PNG", outputDir.resolve("texture.png").toFile());

        // ── 2. Build element and group lookup maps ─────────────────────────────

        Map<String, JsonObject> elementMap = new LinkedHashMap<>();
        // Elements are indexed by uuid. An element without one cannot be reached from the
        // outliner, which lists children by uuid.
        if (model.has("elements")) {
            for (var el : model.getAsJsonArray("elements")) {
                JsonObject obj = el.getAsJsonObject();
                if (obj.has("uuid")) elementMap.put(obj.get("uuid").getAsString(), obj);
            }
        }

        Map<String, JsonObject> groupMap = new LinkedHashMap<>();
        // From format 5 upward the outliner holds only references, and the group data lives in
        // "groups". Older files keep the data inline, which collectGroups gathers by walking the
        // whole tree.
        if (fmtMajor >= 5 && model.has("groups")) {
            for (var g : model.getAsJsonArray("groups")) {
                JsonObject obj = g.getAsJsonObject();
                if (obj.has("uuid")) groupMap.put(obj.get("uuid").getAsString(), obj);
            }
        } else {
            JsonArray outliner = model.has("outliner") ? model.getAsJsonArray("outliner") : new JsonArray();
            collectGroups(outliner, groupMap);
        }

        // ── 3. Convert outliner tree → GeckoLib bones ──────────────────────────

        List<JsonObject> bones = new ArrayList<>();
        List<JsonObject> looseElements = new ArrayList<>();
        JsonArray outliner = model.has("outliner") ? model.getAsJsonArray("outliner") : new JsonArray();
        for (var node : outliner) {
            // Bare uuid strings at the outliner root are elements outside any group. They are
            // collected into a synthetic bone.
            if (node.isJsonPrimitive()) {
                JsonObject el = elementMap.get(node.getAsString());
                if (el != null && exportFlag(el)) looseElements.add(el);
            } else if (node.isJsonObject()) {
                // compileGroup returns the group and all its descendants as one flat list, parents
                // before children.
                bones.addAll(compileGroup(node.getAsJsonObject(), null, elementMap, groupMap,
                        placements, texW, texH, fmtMajor));
            }
        }
        if (!looseElements.isEmpty()) {
            JsonArray cubes = new JsonArray();
            for (JsonObject el : looseElements) {
                JsonObject cube = compileCube(el, false, placements, texW, texH);
                if (cube != null) cubes.add(cube);
            }
            if (cubes.size() > 0) {
                JsonObject bbMain = new JsonObject();
                bbMain.addProperty("name", "bb_main");
                bbMain.add("pivot", vec3(0, 0, 0));
                bbMain.add("cubes", cubes);
                // bb_main goes first, with a zero pivot and no parent, so it comes before every
                // group bone.
                bones.add(0, bbMain);
            }
        }

        JsonArray bonesArray = new JsonArray();
        for (JsonObject b : bones) bonesArray.add(b);

        // ── 4. Build model.json ────────────────────────────────────────────────

        JsonObject description = new JsonObject();
        // The geometry identifier comes from the file name: "robot.bbmodel" → "geometry.robot".
        description.addProperty("identifier", "geometry." + bbmodelPath.getFileName().toString().replace(".bbmodel", ""));
        description.addProperty("texture_width",  texW);
        description.addProperty("texture_height", texH);
        // These defaults are kept unless "visible_box" is an array with at least three numbers
        // (width, height, Y offset).
        double vbWidth = 4, vbHeight = 4.5, vbOffsetY = 1.5;
        if (model.has("visible_box") && model.get("visible_box").isJsonArray()) {
            JsonArray vb = model.getAsJsonArray("visible_box");
            if (vb.size() >= 3) {
                vbWidth = vb.get(0).getAsDouble();
                vbHeight = vb.get(1).getAsDouble();
                vbOffsetY = vb.get(2).getAsDouble();
            }
        }
        description.addProperty("visible_bounds_width", vbWidth);
        description.addProperty("visible_bounds_height", vbHeight);
        description.add("visible_bounds_offset", vec3(0.0, vbOffsetY, 0.0));

        JsonObject geoDef = new JsonObject();
        geoDef.add("description", description);
        geoDef.add("bones", bonesArray);

        JsonArray geometryArray = new JsonArray();
        geometryArray.add(geoDef);

        JsonObject geo = new JsonObject();
        geo.addProperty("format_version", "1.12.0");
        geo.add("minecraft:geometry", geometryArray);

        writeJson(outputDir.resolve("model.json"), geo);

        // ── 5. Build animation.json ────────────────────────────────────────────

        JsonArray animationsRaw = model.has("animations") ? model.getAsJsonArray("animations") : new JsonArray();
        // animation.json is written only when the project has at least one animation.
        if (animationsRaw.size() > 0) {
            JsonObject animsOut = new JsonObject();
            boolean hasBezier = false;

            for (var ae : animationsRaw) {
                JsonObject anim = ae.getAsJsonObject();
                String name = anim.has("name") ? anim.get("name").getAsString() : "unknown";
                // Animations are keyed by name, and JsonObject.add replaces an existing key, so a
                // later animation with the same name replaces the earlier one.
                animsOut.add(name, compileAnimation(anim));
                // Check for bezier interpolation
                if (anim.has("animators")) {
                    for (Map.Entry<String, JsonElement> entry :
                            anim.getAsJsonObject("animators").entrySet()) {
                        JsonObject animator = entry.getValue().getAsJsonObject();
                        if (animator.has("keyframes")) {
                            for (var kfe : animator.getAsJsonArray("keyframes")) {
                                JsonObject kf = kfe.getAsJsonObject();
                                String interp = kf.has("interpolation") ? kf.get("interpolation").getAsString() : "";
                                String easing = kf.has("easing") ? kf.get("easing").getAsString() : "";
                                if ("bezier".equals(interp) || "bezier".equals(easing))
                                    hasBezier = true;
                            }
                        }
                    }
                }
            }

            JsonObject animJson = new JsonObject();
            animJson.addProperty("format_version", "1.8.0");
            animJson.add("animations", animsOut);
            if (hasBezier) {
                animJson.addProperty("geckolib_format_version", 2);
            }

            writeJson(outputDir.resolve("animation.json"), animJson);
        }
    }

    // ── Texture utilities ─────────────────────────────────────────────────────

    private static BufferedImage decodeTexture(JsonObject tex) {
        // Embedded sources are data URLs. Everything up to and including the first comma (the
        // "data:…;base64" header) is cut before the base64 decode.
        String source = tex.has("source") ? tex.get("source").getAsString() : "";
        if (source.isEmpty()) return null;
        if (source.contains(",")) source = source.substring(source.indexOf(',') + 1);
        try {
            byte[] bytes = Base64.getDecoder().decode(source);
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            // ImageIO returns null for bytes it cannot read as an image. That null, like an empty
            // source, sends the caller to the placeholder.
            return img != null ? toRGBA(img) : null;
        } catch (Exception e) {
            String name = tex.has("name") ? tex.get("name").getAsString() : "?";
            LOGGER.warn("[BbmodelConverter] Cannot decode texture '{}': {}", name, e.getMessage());
        }
        return null;
    }

    private static BufferedImage toRGBA(BufferedImage img) {
        // An image that is already INT_ARGB is returned as the same instance. Any other type is
        // drawn onto a new ARGB image of the same size.
        if (img.getType() == BufferedImage.TYPE_INT_ARGB) return img;
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return out;
    }

    private static int nextPow2(int n) {
        // Smallest power of two that is at least n: 100 → 128, 64 → 64, and 0 or 1 → 1.
        int p = 1;
        while (p < n) p <<= 1;
        return p;
    }

    /**
     * Horizontal-strip packer: images are placed side-by-side (never overlapping).
     * Each image keeps its raw pixel coordinates — no per-face UV rescaling needed.
     * placements[i] = {pixelX, pixelY} (always 0 for the y component).
     */
    private static BufferedImage packTextures(List<BufferedImage> images, int[][] placements) {
        // Worked example: widths 64 and 32 with heights 64 and 32 give totalW 96 → 128 and maxH 64
        // → 64. The result is a 128×64 atlas with placements {0,0} and {64,0}, and the unused area
        // stays transparent.
        int totalW = 0, maxH = 0;
        for (BufferedImage img : images) {
            totalW += img.getWidth();
            maxH = Math.max(maxH, img.getHeight());
        }
        int atlasW = nextPow2(totalW);
        int atlasH = nextPow2(maxH);
        BufferedImage atlas = new BufferedImage(atlasW, atlasH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        int px = 0;
        for (int i = 0; i < images.size(); i++) {
            // Images are drawn in list order, so the atlas order matches the texture indexes used
            // by faces.
            g.drawImage(images.get(i), px, 0, null);
            placements[i][0] = px;
            placements[i][1] = 0;
            px += images.get(i).getWidth();
        }
        g.dispose();
        return atlas;
    }

    // ── NPC skin replacement ──────────────────────────────────────────────────

    private static boolean isNpcSkinName(String name) {
        // Exact, case-sensitive comparison against the two names the skin override may replace.
        return "npc_skin.png".equals(name) || "npc_skin_1__replaceable.png".equals(name);
    }

    // ── Geometry compiler ─────────────────────────────────────────────────────

    /**
     * Converts a Blockbench cube to a GeckoLib cube.
     *
     * Blockbench block-space: X right, Y up, Z toward-viewer.
     * Entity-model-space:     X left,  Y up, Z toward-viewer  (model faces south).
     * Conversion: negate X from block-space to entity-space.
     */
    private static JsonObject compileCube(JsonObject element, boolean boneMirrorUv,
                                          int[] placements, int texWidth, int texHeight) {
        // Non-cube elements return null, and both callers drop null results.
        String type = element.has("type") ? element.get("type").getAsString() : "cube";
        if (!"cube".equals(type)) return null;

        double[] frm  = vec3d(element, "from");
        double[] to   = vec3d(element, "to");
        double[] size = {to[0] - frm[0], to[1] - frm[1], to[2] - frm[2]};
        double inflate = element.has("inflate") && !element.get("inflate").isJsonNull()
                ? element.get("inflate").getAsDouble() : 0.0;

        // Mirrored X: the entity-space origin starts at -(from.x + size.x)
        double[] origin   = { round6(-(frm[0] + size[0])), round6(frm[1]), round6(frm[2]) };
        double[] absSize  = { round6(size[0]), round6(size[1]), round6(size[2]) };

        JsonObject template = new JsonObject();
        template.add("origin", vec3Json(origin));
        template.add("size", vec3Json(absSize));
        // inflate is left out when it is zero. A JSON null inflate counts as zero.
        if (inflate != 0) template.addProperty("inflate", cleanNum(inflate));

        // Cube-level rotation / pivot
        double[] rot = vec3d(element, "rotation");
        // Pivot and rotation are written only when some rotation axis is non-zero. The element
        // origin defaults to zeros when it is absent.
        if (rot[0] != 0 || rot[1] != 0 || rot[2] != 0) {
            double[] elOrigin = vec3d(element, "origin");
            template.add("pivot", vec3Json(new double[]{
                    round6(-elOrigin[0]), round6(elOrigin[1]), round6(elOrigin[2])}));
            // bb-space to entity-space: negate rx and ry (= -(rx_b), -(ry_b))
            template.add("rotation", vec3Json(new double[]{
                    round6(-rot[0]), round6(-rot[1]), round6(rot[2])}));
        }

        // Per-face UV
        boolean boxUv = element.has("box_uv") && element.get("box_uv").getAsBoolean();
        // Box UV needs only a single offset. For example uv_offset [0,0] on a texture packed at x
        // 64 becomes [64,0].
        if (boxUv) {
            double[] uvOffset = element.has("uv_offset")
                    ? arr2d(element.getAsJsonArray("uv_offset")) : new double[]{0, 0};
            // The offset is shifted by the atlas position of the first texture its faces use.
            JsonObject boxFaces = element.has("faces") ? element.getAsJsonObject("faces") : new JsonObject();
            for (String key : boxFaces.keySet()) {
                JsonElement t = boxFaces.getAsJsonObject(key).get("texture");
                // Faces with no texture or a negative index are passed over. The loop stops at the
                // first face with a usable index, even if that index is beyond placements and so
                // adds nothing.
                if (t == null || !t.isJsonPrimitive() || t.getAsInt() < 0) continue;
                int texIdx = t.getAsInt();
                if (texIdx * 2 + 1 < placements.length) {
                    uvOffset[0] += placements[texIdx * 2];
                    uvOffset[1] += placements[texIdx * 2 + 1];
                }
                break;
            }
            JsonArray uvArr = new JsonArray();
            uvArr.add(cleanNum(uvOffset[0]));
            uvArr.add(cleanNum(uvOffset[1]));
            template.add("uv", uvArr);
            boolean mirrorUv = element.has("mirror_uv") && element.get("mirror_uv").getAsBoolean();
            // mirror is written only where the cube's own setting differs from the owning bone's.
            // Loose cubes compare against false.
            if (mirrorUv != boneMirrorUv) template.addProperty("mirror", mirrorUv);
        } else {
            JsonObject facesRaw = element.has("faces") ? element.getAsJsonObject("faces") : new JsonObject();
            JsonObject faceUvs  = new JsonObject();
            // Faces are visited in this fixed order, so the output face order does not depend on
            // the order in the source.
            for (String key : new String[]{"north", "south", "east", "west", "up", "down"}) {
                if (!facesRaw.has(key)) continue;
                JsonObject face = facesRaw.getAsJsonObject(key);
                JsonElement faceTexture = face.has("texture") ? face.get("texture") : JsonNull.INSTANCE;
                // Faces with a null or −1 texture are left out, as are faces whose uv is missing
                // or does not have exactly four numbers.
                if (faceTexture.isJsonNull() || (faceTexture.isJsonPrimitive() && faceTexture.getAsInt() == -1)) continue;
                JsonElement uvEl = face.has("uv") ? face.get("uv") : null;
                if (uvEl == null || !uvEl.isJsonArray() || uvEl.getAsJsonArray().size() != 4) continue;

                JsonArray rawUv = uvEl.getAsJsonArray();
                double u0 = rawUv.get(0).getAsDouble(), v0 = rawUv.get(1).getAsDouble();
                double u1 = rawUv.get(2).getAsDouble(), v1 = rawUv.get(3).getAsDouble();

                // faceTexture cannot be null at this point, so the index is the face's own texture
                // number.
                int texIdx = faceTexture.isJsonNull() ? 0 : faceTexture.getAsInt();
                double ax = 0, ay = 0;
                // A negative or out-of-range index leaves the face unshifted, at offset 0,0.
                if (placements.length > 0 && texIdx >= 0 && texIdx * 2 + 1 < placements.length) {
                    ax = placements[texIdx * 2];
                    ay = placements[texIdx * 2 + 1];
                }
                u0 += ax; u1 += ax; v0 += ay; v1 += ay;

                // Example: uv [0,0,8,8] on a texture at atlas x 64 gives u0=64, u1=72. The face is
                // written as uv [64,0] with uv_size [8,8].
                double uvU = round6(u0), uvV = round6(v0);
                double uvW = round6(u1 - u0), uvH = round6(v1 - v0);
                // Up/down faces: start at the opposite corner with negated size
                if ("up".equals(key) || "down".equals(key)) {
                    // Example: uv [64,0] with size [8,8] becomes uv [72,8] with size [−8,−8].
                    uvU += uvW; uvV += uvH; uvW = -uvW; uvH = -uvH;
                }
                JsonObject faceEntry = new JsonObject();
                JsonArray uvArr = new JsonArray();
                uvArr.add(cleanNum(uvU));
                uvArr.add(cleanNum(uvV));
                faceEntry.add("uv", uvArr);
                JsonArray uvSizeArr = new JsonArray();
                uvSizeArr.add(cleanNum(uvW));
                uvSizeArr.add(cleanNum(uvH));
                faceEntry.add("uv_size", uvSizeArr);
                // A face rotation of 0 is left out. Any other value is copied unchanged as
                // uv_rotation.
                if (face.has("rotation") && face.get("rotation").getAsInt() != 0)
                    faceEntry.addProperty("uv_rotation", face.get("rotation").getAsInt());
                if (face.has("material_name") && !face.get("material_name").getAsString().isEmpty())
                    faceEntry.addProperty("material_instance", face.get("material_name").getAsString());
                faceUvs.add(key, faceEntry);
            }
            template.add("uv", faceUvs);
        }

        return template;
    }

    // ── Group (bone) compiler ─────────────────────────────────────────────────

    private static List<JsonObject> compileGroup(JsonObject groupNode, String parentName,
                                                 Map<String, JsonObject> elementMap,
                                                 Map<String, JsonObject> groupMap,
                                                 int[] placements, int texW, int texH, int fmtMajor) {
        // Returns this bone followed by its descendants in depth-first order. When the group is
        // not exported or is named hitbox, the list stays empty and its whole subtree is dropped
        // too.
        List<JsonObject> bones = new ArrayList<>();
        String uuid = groupNode.has("uuid") ? groupNode.get("uuid").getAsString() : "";
        // In format 5+ the data comes from the groups map. If the uuid is not in the map, the
        // outliner node itself is used.
        JsonObject gdata = (fmtMajor >= 5 && groupMap.containsKey(uuid))
                ? groupMap.get(uuid) : groupNode;

        if (gdata.has("export") && !gdata.get("export").getAsBoolean()) return bones;
        // A group without a name is named after the first eight characters of its uuid.
        String name = gdata.has("name") ? gdata.get("name").getAsString()
                : (uuid.length() >= 8 ? uuid.substring(0, 8) : uuid);

        // Hitbox groups are not exported as bones
        if ("hitbox".equalsIgnoreCase(name)) return bones;

        double[] origin = vec3d(gdata, "origin");
        double[] rot    = vec3d(gdata, "rotation");
        // The bone's mirror flag is also passed to each child cube, so a cube writes mirror only
        // when it differs from this flag.
        boolean  mirror = gdata.has("mirror_uv") && gdata.get("mirror_uv").getAsBoolean();

        JsonObject bone = new JsonObject();
        bone.addProperty("name", name);
        // Children refer to their parent by name, not uuid, so the name chosen above is what links
        // the hierarchy.
        if (parentName != null) bone.addProperty("parent", parentName);
        // Negate X for entity-space
        bone.add("pivot", vec3Json(new double[]{round6(-origin[0]), round6(origin[1]), round6(origin[2])}));
        if (rot[0] != 0 || rot[1] != 0 || rot[2] != 0)
            // bb-space to entity-space: negate rx and ry
            bone.add("rotation", vec3Json(new double[]{round6(-rot[0]), round6(-rot[1]), round6(rot[2])}));
        if (mirror) bone.addProperty("mirror", true);

        JsonArray cubesArr = new JsonArray();
        List<JsonObject> childGroups = new ArrayList<>();
        // Children are always read from the outliner node, even when the bone's other data comes
        // from the groups map.
        JsonArray children = groupNode.has("children") ? groupNode.getAsJsonArray("children") : new JsonArray();
        for (var child : children) {
            if (child.isJsonPrimitive()) {
                JsonObject el = elementMap.get(child.getAsString());
                if (el != null && exportFlag(el)) {
                    JsonObject cube = compileCube(el, mirror, placements, texW, texH);
                    if (cube != null) cubesArr.add(cube);
                }
            } else if (child.isJsonObject()) {
                childGroups.add(child.getAsJsonObject());
            }
        }
        // cubes is left out for bones whose children are all groups, or whose elements are all
        // filtered out.
        if (cubesArr.size() > 0) bone.add("cubes", cubesArr);
        bones.add(bone);

        // Child groups are compiled after this bone is added, which keeps every parent ahead of
        // its children in the final bones array.
        for (JsonObject childGroup : childGroups)
            bones.addAll(compileGroup(childGroup, name, elementMap, groupMap, placements, texW, texH, fmtMajor));

        return bones;
    }

    // ── Animation compiler ────────────────────────────────────────────────────

    private static JsonElement compileKeyframe(JsonObject kf, String channel) {
        // Produces one of four shapes: a catmullrom object, a pre/post object, a vector object
        // carrying easing, or a bare [x,y,z] array.
        String interp = kf.has("interpolation") ? kf.get("interpolation").getAsString() : "linear";
        JsonArray dps = kf.has("data_points") ? kf.getAsJsonArray("data_points") : new JsonArray();
        String easing = kf.has("easing") ? kf.get("easing").getAsString() : null;
        JsonElement easingArgs = kf.has("easingArgs") ? kf.get("easingArgs") : null;

        // With catmullrom, a keyframe with one data point uses it for both pre and post, so "pre"
        // is left out. With no data points, the vector is [0,0,0].
        if ("catmullrom".equals(interp)) {
            double[] pre, post;
            if (dps.size() >= 2) {
                pre  = dpVec(dps.get(0).getAsJsonObject());
                post = dpVec(dps.get(1).getAsJsonObject());
            } else {
                post = dps.size() > 0 ? dpVec(dps.get(0).getAsJsonObject()) : new double[]{0, 0, 0};
                pre  = post;
            }
            JsonObject result = new JsonObject();
            JsonObject postObj = new JsonObject();
            postObj.add("vector", cleanVecJson(post));
            result.add("post", postObj);
            result.addProperty("lerp_mode", "catmullrom");
            if (!Arrays.equals(pre, post)) {
                JsonObject preObj = new JsonObject();
                preObj.add("vector", cleanVecJson(pre));
                result.add("pre", preObj);
            }
            return result;
        }

        // Only the first two data points are used, as pre and post. Easing and easingArgs are
        // copied as they are.
        if (dps.size() >= 2) {
            double[] pre  = dpVec(dps.get(0).getAsJsonObject());
            double[] post = dpVec(dps.get(1).getAsJsonObject());
            JsonObject result = new JsonObject();
            result.add("pre",  cleanVecJson(pre));
            result.add("post", cleanVecJson(post));
            if (easing != null)    result.addProperty("easing", easing);
            if (easingArgs != null) result.add("easingArgs", easingArgs);
            return result;
        }

        // A keyframe with no data points falls back to [0,0,0].
        double[] vec = dps.size() > 0 ? dpVec(dps.get(0).getAsJsonObject()) : new double[]{0, 0, 0};
        if (easing != null) {
            JsonObject result = new JsonObject();
            result.add("vector", cleanVecJson(vec));
            result.addProperty("easing", easing);
            if (easingArgs != null) result.add("easingArgs", easingArgs);
            return result;
        }
        return cleanVecJson(vec);
    }

    private static JsonObject compileAnimation(JsonObject anim) {
        JsonObject aniTag = new JsonObject();
        // getAsString means a missing "loop" is treated as "once".
        String loopRaw = anim.has("loop") ? anim.get("loop").getAsString() : "once";
        double length  = anim.has("length") ? anim.get("length").getAsDouble() : 0.0;

        // Mapping: "hold" → "hold_on_last_frame"; "loop", or a zero length, → true; "once" with a
        // length leaves loop unset.
        if ("hold".equals(loopRaw))
            aniTag.addProperty("loop", "hold_on_last_frame");
        else if ("loop".equals(loopRaw) || length == 0.0)
            aniTag.addProperty("loop", true);
        // The length is rounded to four decimals: 1.23456 → 1.2346. A zero length is left out.
        if (length != 0.0) aniTag.addProperty("animation_length", Math.round(length * 10000.0) / 10000.0);
        if (anim.has("override") && anim.get("override").getAsBoolean())
            aniTag.addProperty("override_previous_animation", true);

        // Optional animation fields, copied when non-empty
        for (String field : new String[]{"anim_time_update", "blend_weight", "start_delay", "loop_delay"}) {
            // Each field is copied as its original JSON element and left out only when its string
            // form is empty. getAsString also accepts numbers, so numeric values pass through.
            if (anim.has(field) && !anim.get(field).getAsString().isEmpty())
                aniTag.add(field, anim.get(field));
        }

        JsonObject bonesTag = new JsonObject();
        if (anim.has("animators")) {
            for (Map.Entry<String, JsonElement> entry : anim.getAsJsonObject("animators").entrySet()) {
                JsonObject animator = entry.getValue().getAsJsonObject();
                // Animators without a name use the first eight characters of their key as the bone
                // name.
                String boneName = animator.has("name") ? animator.get("name").getAsString() : entry.getKey().substring(0, Math.min(8, entry.getKey().length()));
                String animType = animator.has("type") ? animator.get("type").getAsString() : "bone";
                // Only bone animators are exported. Every other type is skipped.
                if (!"bone".equals(animType)) continue;

                JsonArray keyframes = animator.has("keyframes") ? animator.getAsJsonArray("keyframes") : new JsonArray();

                // Skip bones with no keyframes and no rotation_global flag
                boolean rotationGlobal = animator.has("rotation_global")
                        && animator.get("rotation_global").getAsBoolean();
                if (keyframes.size() == 0 && !rotationGlobal) continue;

                JsonObject boneTag = new JsonObject();

                // rotation_global → relative_to.rotation: "entity" + tiny rotation
                if (rotationGlobal) {
                    JsonObject relTo = new JsonObject();
                    relTo.addProperty("rotation", "entity");
                    boneTag.add("relative_to", relTo);
                    JsonArray rot001 = new JsonArray();
                    // This placeholder rotation is replaced if the animator also has rotation
                    // keyframes, because the later add under "rotation" replaces this key.
                    rot001.add(0); rot001.add(0); rot001.add(0.01);
                    boneTag.add("rotation", rot001);
                }

                // Group keyframes by channel
                Map<String, List<JsonObject>> byChannel = new LinkedHashMap<>();
                for (var kfe : keyframes) {
                    JsonObject kf = kfe.getAsJsonObject();
                    // Keyframes without a channel count as rotation.
                    String ch = kf.has("channel") ? kf.get("channel").getAsString() : "rotation";
                    byChannel.computeIfAbsent(ch, k -> new ArrayList<>()).add(kf);
                }
                for (List<JsonObject> list : byChannel.values())
                    list.sort(Comparator.comparingDouble(k -> k.has("time") ? k.get("time").getAsDouble() : 0.0));

                for (String channel : new String[]{"rotation", "position", "scale"}) {
                    if (!byChannel.containsKey(channel)) continue;
                    List<JsonObject> channelKfs = byChannel.get(channel);

                    JsonObject channelTag = new JsonObject();
                    for (JsonObject kf : channelKfs) {
                        double t = kf.has("time") ? kf.get("time").getAsDouble() : 0.0;
                        String timecode;
                        // Examples: 2 → "2.0"; 0.5 → "0.5000" → "0.5"; 0.125 → "0.125"; 0.33333 →
                        // "0.3333". Two keyframes that give the same string share one key, and the
                        // later one replaces the earlier.
                        if (t == (long) t) {
                            timecode = ((long) t) + ".0";
                        } else {
                            String s = String.format(Locale.ROOT, "%.4f", t);
                            s = s.replaceAll("0+$", "");
                            if (s.endsWith(".")) s += "0";
                            timecode = s;
                        }
                        // Channels are written in the order rotation, position, scale. Any other
                        // channel name is grouped above but never output.
                        channelTag.add(timecode, compileKeyframe(kf, channel));
                    }

                    // Collapse a single-keyframe channel to a single value
                    List<String> timecodes = new ArrayList<>();
                    channelTag.keySet().forEach(timecodes::add);
                    // The first keyframe in time order decides whether to collapse. A missing
                    // data_points counts as one point, and catmullrom keyframes always stay keyed
                    // by time.
                    if (timecodes.size() == 1) {
                        JsonObject kf0 = channelKfs.get(0);
                        int dpCount = kf0.has("data_points") ? kf0.getAsJsonArray("data_points").size() : 1;
                        String interp0 = kf0.has("interpolation") ? kf0.get("interpolation").getAsString() : "linear";
                        if (dpCount == 1 && !"catmullrom".equals(interp0)) {
                            JsonElement val = channelTag.get(timecodes.get(0));
                            // A bare array is wrapped as {"vector": …}. An object (one that
                            // carries easing) is written as is.
                            if (val.isJsonArray()) {
                                JsonObject wrapped = new JsonObject();
                                wrapped.add("vector", val);
                                boneTag.add(channel, wrapped);
                                continue;
                            } else {
                                boneTag.add(channel, val);
                                continue;
                            }
                        }
                    }
                    boneTag.add(channel, channelTag);
                }

                // A bone with no output channel is left out of the animation.
                if (boneTag.size() > 0) bonesTag.add(boneName, boneTag);
            }
        }
        aniTag.add("bones", bonesTag);
        return aniTag;
    }

    // ── Utility helpers ───────────────────────────────────────────────────────

    private static int getFormatMajor(JsonObject model) {
        try {
            // For example "4.10" → 4 and "5.0" → 5. A missing meta gives 4, and any other failure
            // (no format_version, or non-numeric text) also returns 4.
            String fv = model.has("meta") ? model.getAsJsonObject("meta").get("format_version").getAsString() : "4.0";
            return Integer.parseInt(fv.split("\\.")[0]);
        } catch (Exception e) { return 4; }
    }

    private static void collectGroups(JsonArray nodes, Map<String, JsonObject> groupMap) {
        // Recurses through nested children. Bare uuid strings, which are element references, are
        // skipped.
        for (var node : nodes) {
            if (node.isJsonObject()) {
                JsonObject obj = node.getAsJsonObject();
                if (obj.has("uuid")) groupMap.put(obj.get("uuid").getAsString(), obj);
                if (obj.has("children")) collectGroups(obj.getAsJsonArray("children"), groupMap);
            }
        }
    }

    private static boolean exportFlag(JsonObject el) {
        // export defaults to true when absent.
        return !el.has("export") || el.get("export").getAsBoolean();
    }

    private static double[] vec3d(JsonObject obj, String key) {
        // A missing key gives zeros. A present key must hold an array of at least three numbers.
        if (!obj.has(key)) return new double[]{0, 0, 0};
        JsonArray a = obj.getAsJsonArray(key);
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
    }

    private static double[] arr2d(JsonArray a) {
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble()};
    }

    /**
     * Each missing axis is 0. Gson's getAsDouble also parses numeric strings.
     */
    private static double[] dpVec(JsonObject dp) {
        return new double[]{
                dp.has("x") ? dp.get("x").getAsDouble() : 0,
                dp.has("y") ? dp.get("y").getAsDouble() : 0,
                dp.has("z") ? dp.get("z").getAsDouble() : 0
        };
    }

    /**
     * Rounds to six decimals, which removes float noise: 0.1+0.2 → 0.3.
     */
    private static double round6(double v) { return Math.round(v * 1_000_000.0) / 1_000_000.0; }

    private static Number cleanNum(double v) {
        // Rounds to five decimals, then returns a Long for whole values so Gson writes "2" rather
        // than "2.0". For example 1.234567 → 1.23457.
        double r = Math.round(v * 100000.0) / 100000.0;
        if (r == (long) r) return (long) r;
        return r;
    }

    /**
     * Every component goes through cleanNum, so whole values are written as integers.
     */
    private static JsonArray vec3(double a, double b, double c) {
        JsonArray arr = new JsonArray();
        arr.add(cleanNum(a));
        arr.add(cleanNum(b));
        arr.add(cleanNum(c));
        return arr;
    }

    private static JsonArray vec3Json(double[] v) { return vec3(v[0], v[1], v[2]); }

    /**
     * Builds the same array as vec3, from a three-element array.
     */
    private static JsonArray cleanVecJson(double[] v) {
        JsonArray arr = new JsonArray();
        arr.add(cleanNum(v[0]));
        arr.add(cleanNum(v[1]));
        arr.add(cleanNum(v[2]));
        return arr;
    }

    private static void writeJson(Path path, JsonObject obj) throws IOException {
        // The JsonWriter from newJsonWriter takes on pretty printing. setIndent then swaps the
        // default indent for a tab.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // The writer indents with tabs, so spaces inside names stay as they are
        StringWriter pretty = new StringWriter();
        JsonWriter writer = gson.newJsonWriter(pretty);
        writer.setIndent("\t");
        gson.toJson(obj, writer);
        // The file is written as UTF-8 and any existing file is replaced.
        Files.writeString(path, pretty.toString(), StandardCharsets.UTF_8);
    }
}
