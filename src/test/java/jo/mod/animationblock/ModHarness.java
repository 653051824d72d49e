/*
 * Test base that starts the mod once in a static initializer and gives every test the same level
 * and operator player. That player is also the client's player. The helpers work the open screen
 * the way a user would, by matching widget labels, clicking inside widgets and typing one
 * character at a time. They also write model folders, images and .bbmodel files into the models
 * root. awaitClient and awaitRescans run the client task queue so that work queued by packets or
 * background threads lands before the assertions. After each test, the shared client state goes
 * back to the operator with no screen open.
 */
package jo.mod.animationblock;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.lang.reflect.RecordComponent;
import java.nio.file.Path;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import jo.mod.animationblock.client.screen.ModelEditScreen;
import jo.mod.animationblock.entity.ModelEntity;
import jo.mod.animationblock.model.RuntimeModelRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;

import org.junit.jupiter.api.AfterEach;

/**
 * Loads the mod once per test run as NeoForge does, on a physical client of a single-player game:
 * one level, one operator who is also the client's player. Tests extend it.
 */
public abstract class ModHarness {
    /**
     * Shared by every test. Helpers set and reset its level, player and screen.
     */
    protected static final Minecraft MC = Minecraft.getInstance();
    /**
     * The one level that the operator and every spawned entity join.
     */
    protected static final Level LEVEL = new Level(false);
    protected static final ServerPlayer OP = new ServerPlayer(LEVEL, 4);
    /**
     * Assigned last in the static block, after the game paths and the mod are set up.
     */
    protected static final Path MODELS;

    static {
        try {
            // A fresh temporary directory serves as the game directory for each run, so model
            // folders written by tests start empty.
            FMLPaths.loadAbsolutePaths(Files.createTempDirectory("animationblock-game"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Set before the mod is constructed, so any dist check the constructor makes sees a
        // client.
        FMLEnvironment.dist = Dist.CLIENT;
        IEventBus modBus = BusBuilder.builder().build();
        new animationblock(modBus);
        // Posted after construction so the payload handlers subscribed on modBus get registered.
        modBus.post(new RegisterPayloadHandlersEvent());
        PermissionAPI.initializePermissionAPI();
        LEVEL.addFreshEntity(OP);
        MODELS = RuntimeModelRegistry.getModelsRoot();
    }

    @AfterEach
    void backToTheOperator() throws InterruptedException {
        // Rescans are joined first, so tasks they queue run in this test rather than in the next
        // one.
        awaitRescans();
        MC.level = LEVEL;
        MC.player = OP;
        MC.setScreen(null);
        OP.setShiftKeyDown(false);
    }

    /** As /summon animationblock:model_entity does. */
    protected static ModelEntity spawn() {
        MC.level = LEVEL;
        MC.player = OP;
        var type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("animationblock:model_entity"));
        // The cast fails if the registered type creates anything other than a ModelEntity.
        ModelEntity entity = (ModelEntity) type.create(LEVEL);
        LEVEL.addFreshEntity(entity);
        return entity;
    }

    /** The operator sneaks and uses the entity; the client opens the editor. */
    protected static ModelEditScreen openEditor(ModelEntity entity) {
        OP.setShiftKeyDown(true);
        entity.interact(OP, InteractionHand.MAIN_HAND);
        // Sneaking is released right after the use, so later interactions in the test are plain
        // ones.
        OP.setShiftKeyDown(false);
        // Runs the client tasks the interaction queued. The editor only appears in MC.screen after
        // this.
        MC.runAllTasks();
        return (ModelEditScreen) MC.screen;
    }

    /** Runs client work until the condition holds. */
    protected static void awaitClient(BooleanSupplier condition) {
        // A 10-second limit (10,000,000,000 ns). fail throws, so the loop ends either by the
        // condition or by that throw.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // The condition is checked after each drain of the task queue, so a condition that is
            // already true still needs one drain.
            MC.runAllTasks();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > deadline) fail("client condition not met in time");
            Thread.onSpinWait();
        }
    }

    /** Waits for the editor's background rescans, then runs what they queued. */
    protected static void awaitRescans() throws InterruptedException {
        // Only threads alive at this moment are joined. A rescan thread started after the snapshot
        // is not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("animblock-rescan")) thread.join();
        }
        MC.runAllTasks();
    }

    // ── The open screen, as a player sees it ────────────────────────────────

    @Nullable
    protected static AbstractWidget find(String label) {
        for (AbstractWidget w : MC.screen.children()) {
            // One leading "> " or two-space marker is stripped, so "> red" and "  red" both match
            // "red". The first match in child order wins.
            if (w.getMessage().getString().replaceFirst("^(> |  )", "").equals(label)) return w;
        }
        return null;
    }

    protected static AbstractWidget widget(String label) {
        AbstractWidget w = find(label);
        if (w == null) throw new AssertionError("No widget '" + label + "' on the screen");
        return w;
    }

    protected static boolean shows(String label) {
        return find(label) != null;
    }

    protected static void click(String... labels) {
        for (String label : labels) click(widget(label));
    }

    protected static void click(AbstractWidget w) {
        // Presses the left button one pixel inside the widget's top-left corner. The assertion
        // fails if the screen reports the click as unhandled.
        assertTrue(MC.screen.mouseClicked(w.getX() + 1, w.getY() + 1, 0), "'" + w.getMessage().getString() + "' took no click");
    }

    protected static void type(String box, String text) {
        EditBox editBox = (EditBox) widget(box);
        editBox.setValue("");
        // Each character is inserted on its own, as typing does, so the box's filter can reject
        // single characters. "2.5x" leaves "2.5".
        for (char c : text.toCharArray()) editBox.insertText(String.valueOf(c));
    }

    // ── Model folders ────────────────────────────────────────────────────────

    /** A model folder with model.json (bones root and head), texture.png and animation.json. */
    protected static Path writeModel(String id, String animations) throws IOException {
        // A slash in the id makes nested folders: "editor/lamp" becomes MODELS/editor/lamp.
        Path dir = Files.createDirectories(MODELS.resolve(id));
        Files.writeString(dir.resolve("model.json"), "{\"format_version\":\"1.12.0\",\"minecraft:geometry\":[{\"bones\":["
                + "{\"name\":\"head\",\"parent\":\"root\"},{\"name\":\"root\"}]}]}");
        write(image(16, 16, 0xFFFF0000), dir.resolve("texture.png"));
        // The animations text goes inside the animations object. An empty string gives a model
        // with no animations.
        Files.writeString(dir.resolve("animation.json"), "{\"format_version\":\"1.8.0\",\"animations\":{" + animations + "}}");
        return dir;
    }

    protected static BufferedImage image(int width, int height, int argb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, argb);
        return image;
    }

    protected static void write(BufferedImage image, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "PNG", file.toFile());
    }

    protected static byte[] pngBytes(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", out);
        return out.toByteArray();
    }

    /** A .bbmodel: group "body" with one cube, one embedded texture named npc_skin.png, animation "wave". */
    protected static String bbmodel(BufferedImage texture) throws IOException {
        // The texture goes in as a base64 PNG data URI. The wave keyframes are listed with time
        // 0.75 before time 0.
        return """
            {"meta":{"format_version":"4.5"},
             "elements":[{"uuid":"c1","type":"cube","from":[-4,0,-2],"to":[4,12,2],
               "faces":{"north":{"uv":[4,4,12,16],"texture":0},"up":{"uv":[4,0,12,4],"texture":0}}}],
             "outliner":[{"uuid":"g1","name":"body","origin":[0,12,0],"children":["c1"]}],
             "textures":[{"name":"npc_skin.png","source":"data:image/png;base64,%s"}],
             "animations":[{"name":"wave","loop":"loop","length":1.5,"animators":{"g1":{"name":"body","type":"bone",
               "keyframes":[{"channel":"rotation","time":0.75,"data_points":[{"x":0,"y":0,"z":45}]},
                            {"channel":"rotation","time":0,"data_points":[{"x":0,"y":0,"z":0}]}]}}}]}
            """.formatted(Base64.getEncoder().encodeToString(pngBytes(texture)));
    }

    /** The settings with one of them changed. */
    protected static ModelEntity.Settings with(ModelEntity.Settings settings, String name, Object value)
            throws ReflectiveOperationException {
        // Rebuilds the record through its canonical constructor, using the component types in
        // declaration order. The new value must be of the component's type, boxed for primitives
        // (a Boolean for a boolean). An unknown name returns an equal copy.
        RecordComponent[] parts = ModelEntity.Settings.class.getRecordComponents();
        Object[] values = new Object[parts.length];
        Class<?>[] types = new Class<?>[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = parts[i].getName().equals(name) ? value : parts[i].getAccessor().invoke(settings);
            types[i] = parts[i].getType();
        }
        return ModelEntity.Settings.class.getDeclaredConstructor(types).newInstance(values);
    }
}
