/*
 * Checks what RuntimeModelRegistry.rescan makes of the files under MODELS: model ids and folders,
 * texture and sound variants, Blockbench .bbmodel files converted into a .cache folder, and skin
 * images turned into texture variants. Each test first writes its files through the ModHarness
 * helpers, then rescans, then reads the result back through getModel and the folder queries. The
 * conversion test rewrites its inputs between rescans to show when the cache is rebuilt. The last
 * test calls SkinConverter on its own, with no registry.
 */
package jo.mod.animationblock.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import jo.mod.animationblock.ModHarness;

import org.junit.jupiter.api.Test;

class RuntimeModelRegistryTest extends ModHarness {
    /**
     * The skin tests put one pixel of this colour on a transparent image, so a moved arm column
     * can be found by its colour.
     */
    private static final int RED = 0xFFFF0000;

    @Test
    void scanFindsModelsCategoriesAndVariants() throws IOException {
        // The lamp gets one extra texture, a glowmask and two sounds; the fan beside it and the
        // chair one level up are bare models, and skins/steve.png sits at the top of MODELS.
        Path lamp = writeModel("scan/props/lamp", "");
        write(image(16, 16, 0xFF00FF00), lamp.resolve("red.png"));
        // glowmask.png is expected as the glowmask file only, not as a texture variant: the
        // variants below are BASE and red alone.
        write(image(16, 16, 0), lamp.resolve("glowmask.png"));
        Files.write(lamp.resolve("click.ogg"), new byte[0]);
        // Upper-case Bell sorts ahead of click in the expected sound list, and its resource path
        // comes out lower-cased as bell.
        Files.write(lamp.resolve("Bell.ogg"), new byte[0]);
        writeModel("scan/props/fan", "");
        writeModel("scan/chair", "");
        write(image(64, 64, RED), MODELS.resolve("skins/steve.png"));

        RuntimeModelRegistry.rescan();

        // Folder queries take a prefix ending in a slash and give direct children only: props is a
        // folder under scan/, while chair, which holds a model, is listed as a model id rather
        // than a folder.
        assertEquals(List.of("props"), RuntimeModelRegistry.getSubFolders("scan/"));
        assertEquals(List.of("scan/chair"), RuntimeModelRegistry.getModelIdsInFolder("scan/"));
        assertEquals(List.of("scan/props/fan", "scan/props/lamp"), RuntimeModelRegistry.getModelIdsInFolder("scan/props/"));
        // The skins folder at the top of MODELS must show as neither a folder nor a model id.
        assertFalse(RuntimeModelRegistry.getSubFolders("").contains("skins"));
        assertFalse(RuntimeModelRegistry.getModelIds().contains("skins"));

        RuntimeModelDefinition def = RuntimeModelRegistry.getModel("scan/props/lamp");
        assertEquals(List.of("BASE", "red"), def.textureVariants().stream().map(RuntimeModelDefinition.TextureVariant::displayName).toList());
        assertEquals("textures/runtime/scan/props/lamp/extra_red.png", def.textureVariants().get(1).resource().getPath());
        assertEquals(List.of("Bell", "click"), def.soundVariants().stream().map(RuntimeModelDefinition.SoundVariant::displayName).toList());
        // Sounds map to sounds/runtime/<model id>/<lower-cased name>, with no extension.
        assertEquals("sounds/runtime/scan/props/lamp/bell", def.soundVariants().get(0).resource().getPath());
        assertEquals(lamp.resolve("glowmask.png"), def.glowmaskFile());
        assertNull(def.textureMetaFile());
    }

    @Test
    void bbmodelIsConvertedAndSkippedWhileUnchanged() throws IOException {
        // The folder holds only robot.bbmodel, so the model, texture and animation are all
        // expected as files that the conversion writes into .cache.
        Path dir = Files.createDirectories(MODELS.resolve("convert/robot"));
        Files.writeString(dir.resolve("robot.bbmodel"), bbmodel(image(64, 64, RED)));
        Path cache = dir.resolve(".cache");

        RuntimeModelRegistry.rescan();

        RuntimeModelDefinition def = RuntimeModelRegistry.getModel("convert/robot");
        assertEquals(cache.resolve("model.json"), def.modelFile());
        assertEquals(cache.resolve("texture.png"), def.textureFile());
        assertEquals(cache.resolve("animation.json"), def.animationFile());
        JsonObject bone = JsonParser.parseString(Files.readString(def.modelFile())).getAsJsonObject()
                .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones").get(0).getAsJsonObject();
        assertEquals("body", bone.get("name").getAsString());
        JsonObject cube = bone.getAsJsonArray("cubes").get(0).getAsJsonObject();
        // Blockbench's X is mirrored; up faces start at the far corner with a negative size.
        assertEquals("[-4,0,-2]", cube.get("origin").toString());
        assertEquals("[8,12,4]", cube.get("size").toString());
        // The cube is 8 wide and 4 deep, which gives the up face its uv_size of [-8,-4].
        assertEquals("{\"uv\":[12,4],\"uv_size\":[-8,-4]}", cube.getAsJsonObject("uv").get("up").toString());
        JsonObject wave = JsonParser.parseString(Files.readString(def.animationFile())).getAsJsonObject()
                .getAsJsonObject("animations").getAsJsonObject("wave");
        // loop stays a JSON boolean, and the keyframe at 0.75 seconds falls halfway through the
        // 1.5 second animation.
        assertEquals("true", wave.get("loop").toString());
        assertEquals(1.5, wave.get("animation_length").getAsDouble());
        assertEquals("{\"0.0\":[0,0,0],\"0.75\":[0,0,45]}",
                wave.getAsJsonObject("bones").getAsJsonObject("body").get("rotation").toString());

        // Overwriting the cached model with {} marks it: any rescan that converted again would
        // replace the marker.
        Files.writeString(def.modelFile(), "{}");
        RuntimeModelRegistry.rescan();
        assertEquals("{}", Files.readString(def.modelFile()), "unchanged inputs are not converted again");

        // A blue texture changes the bbmodel's contents, so this rescan has to convert again.
        Files.writeString(dir.resolve("robot.bbmodel"), bbmodel(image(64, 64, 0xFF0000FF)));
        RuntimeModelRegistry.rescan();
        assertFalse(Files.readString(def.modelFile()).equals("{}"), "a changed bbmodel is converted again");

        // With the source gone, the files already in .cache are still used for the model.
        Files.delete(dir.resolve("robot.bbmodel"));
        RuntimeModelRegistry.rescan();
        assertEquals(cache.resolve("model.json"), RuntimeModelRegistry.getModel("convert/robot").modelFile(),
                "converted output alone is still read from .cache");
    }

    @Test
    void boxUvIsShiftedToItsTextureInTheAtlas() throws IOException {
        Path dir = Files.createDirectories(MODELS.resolve("convert/crate"));
        // Both textures are the same 16 by 16 image, so in the atlas the second starts 16 pixels
        // to the right of the first.
        String png = Base64.getEncoder().encodeToString(pngBytes(image(16, 16, RED)));
        // The cube uses box UV with offset [2,3], and its face points at texture index 1, the
        // second texture.
        Files.writeString(dir.resolve("crate.bbmodel"), """
            {"meta":{"format_version":"4.5"},
             "elements":[{"uuid":"c1","from":[0,0,0],"to":[2,2,2],"box_uv":true,"uv_offset":[2,3],
               "faces":{"north":{"uv":[0,0,2,2],"texture":1}}}],
             "outliner":[{"uuid":"g1","name":"lid","children":["c1"]}],
             "textures":[{"name":"a.png","source":"data:image/png;base64,%1$s"},
                         {"name":"b.png","source":"data:image/png;base64,%1$s"}]}
            """.formatted(png));

        RuntimeModelRegistry.rescan();

        JsonObject cube = JsonParser.parseString(Files.readString(RuntimeModelRegistry.getModel("convert/crate").modelFile()))
                .getAsJsonObject().getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones")
                .get(0).getAsJsonObject().getAsJsonArray("cubes").get(0).getAsJsonObject();
        // The offset's u of 2 plus the 16-pixel shift gives 18; v stays 3.
        assertEquals("[18,3]", cube.get("uv").toString(), "the second texture sits 16 pixels right");
    }

    @Test
    void skinsAreConvertedWithTheirModeAndLocalSkinsWin() throws IOException {
        Path dir = Files.createDirectories(MODELS.resolve("convert/npc"));
        Files.writeString(dir.resolve("npc.bbmodel"), bbmodel(image(64, 64, 0xFF808080)));
        // One red pixel at column 55, row 20 shows where the arm column ends up after a
        // conversion.
        BufferedImage marked = image(64, 64, 0);
        marked.setRGB(55, 20, RED);
        write(marked, dir.resolve("alex.png"));
        // A sidecar named after the skin holds its mode; with this value the test expects the
        // local alex converted wide to slim.
        Files.writeString(dir.resolve("alex.skin_mode"), "2");
        write(marked, dir.resolve("bob.png"));
        Files.writeString(dir.resolve("bob.skin_mode"), "slim");
        // A blue alex.png under skins competes with the local red-marked one; finding the red
        // pixel in the cached alex shows the local file won.
        write(image(64, 64, 0xFF0000FF), MODELS.resolve("skins/alex.png"));
        write(marked, MODELS.resolve("skins/steve.png"));

        RuntimeModelRegistry.rescan();

        RuntimeModelDefinition def = RuntimeModelRegistry.getModel("convert/npc");
        // After BASE the skin names follow in order, with alex listed once although it exists in
        // both places.
        assertEquals(List.of("BASE", "alex", "bob", "steve"),
                def.textureVariants().stream().map(RuntimeModelDefinition.TextureVariant::displayName).toList());
        BufferedImage alex = ImageIO.read(dir.resolve(".cache/c_alex.png").toFile());
        // Wide to slim moves the marked pixel from column 55 to 53 and clears 55; converted skins
        // are cached as c_<name>.png.
        assertEquals(RED, alex.getRGB(53, 20), "the local skin, wide to slim");
        assertEquals(0, alex.getRGB(55, 20));
        // A mode that is not a number, or no sidecar at all, converts nothing.
        assertEquals(RED, ImageIO.read(dir.resolve(".cache/c_bob.png").toFile()).getRGB(55, 20));
        assertEquals(RED, ImageIO.read(dir.resolve(".cache/c_steve.png").toFile()).getRGB(55, 20));
    }

    @Test
    void skinConverterModesMoveArmColumns() {
        BufferedImage wide = image(64, 64, 0);
        wide.setRGB(55, 20, RED);

        // OFF hands back the same image object rather than a copy.
        assertSame(wide, SkinConverter.convert(wide, SkinConverter.OFF));
        // WIDE_TO_SLIM builds a new image in which column 55 moves two columns left, to 53.
        BufferedImage slim = SkinConverter.convert(wide, SkinConverter.WIDE_TO_SLIM);
        assertEquals(RED, slim.getRGB(53, 20));
        assertEquals(0, slim.getRGB(55, 20));
        assertEquals(RED, wide.getRGB(55, 20), "the source is left as it was");
        // SLIM_TO_WIDE moves the pixel from 53 back to 55 and leaves column 54 transparent.
        BufferedImage back = SkinConverter.convert(slim, SkinConverter.SLIM_TO_WIDE);
        assertEquals(RED, back.getRGB(55, 20));
        assertEquals(0, back.getRGB(54, 20));
    }
}
