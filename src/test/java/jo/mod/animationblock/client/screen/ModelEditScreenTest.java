/*
 * End-to-end tests of the model editor screen. Each test drives the editor by label and checks
 * what the server-side entity, the files under the models root or the reopened editor then show.
 * The cases are: a full edit, a background rescan that adds a model while the editor is open, the
 * skin conversion toggle, saved per-model defaults, and the reset and delete buttons.
 */
package jo.mod.animationblock.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import jo.mod.animationblock.ModHarness;
import jo.mod.animationblock.entity.ModelEntity;
import jo.mod.animationblock.model.RuntimeModelRegistry;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.world.entity.EntityDimensions;

import org.junit.jupiter.api.Test;

class ModelEditScreenTest extends ModHarness {

    @Test
    void operatorEditsAnEntityAndTheEditorShowsTheNewSettings() throws Exception {
        // red.png is only a second texture variant; its pixels are not checked.
        Path lamp = writeModel("editor/lamp", "\"idle\":{\"animation_length\":1}");
        write(image(16, 16, 0xFF00FF00), lamp.resolve("red.png"));
        // An empty bell.ogg is enough for the Sounds tab to list "bell".
        Files.write(lamp.resolve("bell.ogg"), new byte[0]);
        RuntimeModelRegistry.rescan();
        ModelEntity entity = spawn();

        ModelEditScreen editor = openEditor(entity);
        assertEquals("Model Editor", editor.getTitle().getString());
        // A new entity starts with "(nothing)" selected, which the "> " marker shows.
        assertEquals("> (nothing)", widget("(nothing)").getMessage().getString());
        // Models only appear for selection once the client has loaded them.
        awaitClient(() -> RuntimeModelRegistry.isClientModelLoaded("editor/lamp"));
        click("[editor]", "lamp", "red");
        click("Animations", "idle");
        type("ProxDist", "2.5x");
        // Toggle buttons show the current state, so clicking "Pushable: OFF" turns it on. The
        // assertions below show which fields each click sets.
        click("Waypoints", "Waypoints: Loop", "No stopping");
        click("Sounds", "bell", "Loop: OFF");
        click("Settings", "Pushable: OFF");
        // Closing sends the editor's values to the server. The assertions that follow read the
        // entity after that.
        editor.onClose();

        assertNull(MC.screen);
        assertEquals("editor/lamp", entity.getModelId());
        ModelEntity.Settings s = entity.getSettings();
        // "red" is variant index 1.
        assertEquals(1, s.textureIndex());
        assertEquals("idle", s.animationId());
        assertEquals(2.5f, s.proximityDistance(), "the box's filter drops the x");
        assertTrue(s.waypointPingPong());
        assertTrue(s.interactionStop());
        assertEquals(0, s.soundIndex());
        assertTrue(s.soundLoop());
        assertTrue(s.pushable());

        // The reopened editor shows the values the entity now holds.
        openEditor(entity);
        assertEquals("> red", widget("red").getMessage().getString());
        click("Settings");
        assertTrue(shows("Pushable: ON"));
        click("Waypoints");
        assertTrue(shows("Waypoints: Ping-Pong"));
        assertTrue(shows("Stop moving on:"));
        click("Animations");
        assertEquals("2.5", ((EditBox) widget("ProxDist")).getValue());
    }

    @Test
    void editorOpensAtOnceAndRefreshesAfterTheBackgroundRescan() throws Exception {
        writeModel("editor/first", "");
        RuntimeModelRegistry.rescan();
        ModelEntity entity = spawn();
        // Written after the last rescan, so only the editor's background rescan can find "late".
        writeModel("editor/late", "");

        // Holding the registry's lock keeps the editor's background rescan waiting.
        synchronized (RuntimeModelRegistry.class) {
            // Inside the lock, the editor still opens and lists what the earlier scan found.
            openEditor(entity);
            click("[editor]");
            assertTrue(shows("first"));
            assertFalse(shows("late"));
        }
        // Leaving the lock lets the rescan run. awaitRescans then applies the refresh it queued.
        awaitRescans();
        assertTrue(shows("late"));
    }

    @Test
    void skinModeButtonWritesTheSidecarAndRescans() throws Exception {
        Path dir = Files.createDirectories(MODELS.resolve("editor/robot"));
        Files.writeString(dir.resolve("robot.bbmodel"), bbmodel(image(64, 64, 0xFF808080)));
        write(image(64, 64, 0xFF00FF00), dir.resolve("alex.png"));
        RuntimeModelRegistry.rescan();

        openEditor(spawn());
        // The skin button writes alex.skin_mode and triggers a conversion, whose cache entry ends
        // in ":1".
        click("[editor]", "robot", "alex", "Skin: No convert");

        assertEquals("1", Files.readString(dir.resolve("alex.skin_mode")));
        assertTrue(Files.readString(dir.resolve(".cache/.bbmodel_hash_c_alex_png")).endsWith(":1"), "converted again");
        assertTrue(shows("Skin: Slim -> Wide"));
    }

    @Test
    void savedDefaultsApplyWhenAnEntitySwitchesToTheirModel() throws Exception {
        writeModel("editor/fan", "");
        RuntimeModelRegistry.rescan();
        // The defaults file sits in the parent folder of the models root.
        Path file = MODELS.getParent().resolve("animationblock_defaults.json");

        openEditor(spawn());
        // The default is saved with pushable turned on.
        click("[editor]", "fan", "Settings", "Pushable: OFF", "Save as Default");
        assertTrue(Files.readString(file).contains("\"editor/fan\""));

        ModelEntity second = spawn();
        openEditor(second);
        click("[editor]", "fan");
        // The editor sent pushable off for this entity, but the server swapped in the saved
        // defaults because the model changed.
        MC.screen.onClose();
        assertTrue(second.getSettings().pushable(), "the defaults, not the editor's values");

        openEditor(second);
        // Same model again, so the knockback value sent by the editor is kept.
        click("Settings", "Knockback: OFF");
        MC.screen.onClose();
        assertTrue(second.getSettings().knockbackEnabled(), "the same model keeps what the editor sent");

        openEditor(second);
        click("Settings", "Delete Default");
        assertFalse(Files.readString(file).contains("editor/fan"));
        ModelEntity third = spawn();
        openEditor(third);
        click("[editor]", "fan");
        MC.screen.onClose();
        // With the default deleted, the editor's own pushable value of off is what gets stored.
        assertFalse(third.getSettings().pushable());
    }

    @Test
    void resetsAndDeleteFromTheSettingsTab() {
        ModelEntity entity = spawn();
        // The reset buttons are checked against non-default position, yaw, scale and a 2×3 hitbox.
        entity.setPos(1.7, 64, 2.2);
        entity.setYRot(90);
        entity.setScale(3);
        entity.setHitbox(EntityDimensions.scalable(2, 3));

        openEditor(entity);
        click("Settings", "Reset Scale", "Reset Rotation", "Reset Position", "Reset Hitbox");

        assertEquals(1.0f, entity.getScale());
        assertEquals(0.0f, entity.getYRot());
        // Reset Position centres x and z in their block (1.7 to 1.5, 2.2 to 2.5) and leaves y at
        // 64.
        assertEquals(1.5, entity.getX());
        assertEquals(64, entity.getY());
        assertEquals(2.5, entity.getZ());
        assertEquals(1.0f, entity.getBbWidth());
        assertEquals(1.0f, entity.getBbHeight());

        // Deleting removes the entity and closes the editor.
        click("Delete Entity");
        assertTrue(entity.isRemoved());
        assertNull(MC.screen);
    }
}
