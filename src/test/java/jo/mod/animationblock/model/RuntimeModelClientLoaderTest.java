/*
 * Tests that loading a model folder on the client produces GeckoLib geometry and animations,
 * texture variants, a glowmask and an animated texture, and that the registry reports animation
 * names, preferred animation and lengths. load rescans, asks for each id to be loaded and waits
 * for all of them. pixels reads a loaded texture back as its pixel buffer.
 */
package jo.mod.animationblock.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import jo.mod.animationblock.ModHarness;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;

class RuntimeModelClientLoaderTest extends ModHarness {

    private static void load(String... ids) {
        RuntimeModelRegistry.rescan();
        for (String id : ids) RuntimeModelRegistry.ensureClientLoaded(id);
        // Waits up to awaitClient's 10-second limit for every id to finish loading.
        awaitClient(() -> List.of(ids).stream().allMatch(RuntimeModelRegistry::isClientModelLoaded));
    }

    private static NativeImage pixels(ResourceLocation texture) {
        // The cast assumes each loaded texture is registered as a DynamicTexture.
        return ((DynamicTexture) MC.getTextureManager().getTexture(texture)).getPixels();
    }

    @Test
    void loadsGeometryTexturesGlowmaskAndAnAnimatedTextureThatTicks() throws IOException {
        Path dir = writeModel("client/torch", "\"idle\":{\"animation_length\":1}");
        // A 16×32 sheet: red top half, blue bottom half. With the mcmeta file, that makes two
        // 16×16 frames.
        BufferedImage sheet = image(16, 32, 0xFFFF0000);
        for (int y = 16; y < 32; y++) for (int x = 0; x < 16; x++) sheet.setRGB(x, y, 0xFF0000FF);
        write(sheet, dir.resolve("texture.png"));
        Files.writeString(dir.resolve("texture.png.mcmeta"), "{\"animation\":{\"frametime\":2}}");
        write(image(16, 16, 0xFF112233), dir.resolve("green.png"));
        BufferedImage glow = image(16, 16, 0x00FFFFFF);
        glow.setRGB(0, 0, 0xFFFFFF00);
        write(glow, dir.resolve("glowmask.png"));

        load("client/torch");

        RuntimeModelDefinition def = RuntimeModelRegistry.getModel("client/torch");
        BakedGeoModel baked = GeckoLibCache.getBakedModels().get(def.modelResource());
        assertEquals("root", baked.topLevelBones().get(0).name());
        assertEquals("head", baked.topLevelBones().get(0).childBones().get(0).name());
        assertEquals(Set.of("idle"), GeckoLibCache.getBakedAnimations().get(def.animationResource()).animations().keySet());
        // getPixelRGBA returns ABGR order, so the ARGB 0xFF112233 written to green.png reads back
        // as 0xFF332211.
        assertEquals(0xFF332211, pixels(def.textureVariants().get(1).resource()).getPixelRGBA(0, 0));
        NativeImage glowmask = pixels(def.glowmaskResource());
        // The opaque yellow ARGB 0xFFFFFF00 pixel reads back as 0xFF00FFFF in ABGR.
        assertEquals(0xFF00FFFF, glowmask.getPixelRGBA(0, 0));
        // Pixel (1,1) was written as 0x00FFFFFF: transparent white, which reads back as 0.
        assertEquals(0, glowmask.getPixelRGBA(1, 1), "hidden colour of transparent pixels is cleared");

        NativeImage frame = pixels(def.textureResource());
        // Only one 16-pixel frame of the 32-pixel sheet is uploaded.
        assertEquals(16, frame.getHeight());
        // In ABGR, 0xFF0000FF is red, so the first frame is the top half.
        assertEquals(0xFF0000FF, frame.getPixelRGBA(0, 0));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // With frametime 2, one tick still shows the first frame.
        assertEquals(0xFF0000FF, frame.getPixelRGBA(0, 0), "a frame lasts its frametime");
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // After a second tick, 0xFFFF0000 in ABGR is blue, so the texture has moved on to the
        // bottom half.
        assertEquals(0xFFFF0000, frame.getPixelRGBA(0, 0));
    }

    @Test
    void animationNamesPreferredAnimationAndLength() throws IOException {
        // Runner lists run before walk and has no idle, so there is no idle to prefer.
        writeModel("client/walker", "\"walk\":{\"animation_length\":1.01},\"idle\":{\"animation_length\":2},\"run\":{}");
        writeModel("client/runner", "\"run\":{},\"walk\":{}");

        load("client/walker", "client/runner");

        // Names keep the order written in the file.
        assertEquals(List.of("walk", "idle", "run"), RuntimeModelRegistry.getAnimationNames("client/walker"));
        assertEquals("idle", RuntimeModelRegistry.getPreferredAnimationName("client/walker"));
        assertEquals("run", RuntimeModelRegistry.getPreferredAnimationName("client/runner"));
        // 1.01 s × 20 ticks per second = 20.2, reported as 21.
        assertEquals(21, RuntimeModelRegistry.getAnimationDurationTicks("client/walker", "walk"));
        // An animation with no animation_length and a name the model lacks both give -1.
        assertEquals(-1, RuntimeModelRegistry.getAnimationDurationTicks("client/walker", "run"));
        assertEquals(-1, RuntimeModelRegistry.getAnimationDurationTicks("client/walker", "jump"));
    }
}
