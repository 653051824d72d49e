/*
 * Drives the mod's network payloads through the harness and checks their effect on a server
 * ModelEntity, on its client copy and on the model folder. Requests sent with sendToServer are
 * expected to act on the server entity at once. Whatever reaches the client, whether a moved
 * position, waypoints or a sound, shows only after MC.runAllTasks drains the client work queue.
 * The helpers build a client copy that shares the server entity's id, an entity whose model has
 * the given sound files, and a guest player without the edit permission. A rescan between two
 * plays is covered, and so are refused and out-of-range requests.
 */
package jo.mod.animationblock.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jo.mod.animationblock.ModHarness;
import jo.mod.animationblock.client.ProximitySoundPlayer.RuntimeSoundInstance;
import jo.mod.animationblock.entity.ModelEntity;
import jo.mod.animationblock.model.RuntimeModelRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class ModPacketsTest extends ModHarness {

    /** The client's own copy of a server entity, as the game spawns it on a client. */
    private static ModelEntity clientCopy(ModelEntity server) {
        Level clientLevel = new Level(true);
        ModelEntity copy = (ModelEntity) server.getType().create(clientLevel);
        // The copy takes the server entity's id, so payloads that name that id find it on the
        // client.
        copy.setId(server.getId());
        copy.setModelId(server.getModelId());
        clientLevel.addFreshEntity(copy);
        // Client handling is pointed at this level through MC.level, so the copy must be made
        // before the later runAllTasks.
        MC.level = clientLevel;
        return copy;
    }

    /** An entity showing a new model with these sound files; what the sound manager played is cleared. */
    private static ModelEntity entityWithSounds(String id, String... oggs) throws Exception {
        Path dir = writeModel(id, "");
        for (String ogg : oggs) Files.write(dir.resolve(ogg), new byte[0]);
        // The rescan comes before setModelId, so the new model and its sounds are known when the
        // entity takes the id.
        RuntimeModelRegistry.rescan();
        ModelEntity entity = spawn();
        entity.setModelId(id);
        MC.getSoundManager().played.clear();
        return entity;
    }

    private static ServerPlayer guest() {
        ServerPlayer guest = new ServerPlayer(LEVEL, 0);
        LEVEL.addFreshEntity(guest);
        // The guest also becomes MC.player, so requests sent after this go out as the guest until
        // MC.player is set back.
        MC.player = guest;
        return guest;
    }

    @Test
    void transformMovesTheEntityAndSnapsItOnClientsAndTheHitboxResizes() {
        ModelEntity entity = spawn();
        ModelEntity client = clientCopy(entity);

        // The fields are id, x, y, z, yaw and scale, as the assertions below read them back.
        PacketDistributor.sendToServer(new TransformModelEntityPayload(entity.getId(), 3.5, 70, -2.25, 45, 2));
        assertEquals(List.of(3.5, 70.0, -2.25), List.of(entity.getX(), entity.getY(), entity.getZ()));
        assertEquals(45, entity.getYRot());
        assertEquals(2, entity.getScale());
        MC.runAllTasks();
        assertEquals(List.of(3.5, 70.0, -2.25), List.of(client.getX(), client.getY(), client.getZ()));

        PacketDistributor.sendToServer(new ResizeHitboxPayload(entity.getId(), 2, 3));
        assertEquals(List.of(2f, 3f), List.of(entity.getBbWidth(), entity.getBbHeight()));
        // Resetting gives back the 1 by 1 box, whatever size was set before.
        PacketDistributor.sendToServer(new ResetHitboxPayload(entity.getId()));
        assertEquals(List.of(1f, 1f), List.of(entity.getBbWidth(), entity.getBbHeight()));
    }

    @Test
    void waypointsAreAddedMovedAndSyncedToTheEditor() {
        ModelEntity entity = spawn();
        ModelEntity client = clientCopy(entity);

        // The two SetWaypoint calls append in order; MoveWaypoint at index 0 then replaces
        // (1,64,1) with (2,65,2), which leaves the list expected below.
        PacketDistributor.sendToServer(new SetWaypointPayload(entity.getId(), new BlockPos(1, 64, 1)));
        PacketDistributor.sendToServer(new SetWaypointPayload(entity.getId(), new BlockPos(5, 64, 1)));
        PacketDistributor.sendToServer(new MoveWaypointPayload(entity.getId(), 0, new BlockPos(2, 65, 2)));

        List<BlockPos> expected = List.of(new BlockPos(2, 65, 2), new BlockPos(5, 64, 1));
        assertEquals(expected, entity.getWaypoints());
        MC.runAllTasks();
        assertEquals(expected, client.getWaypoints());
        // With waypoints set, the Settings tab shows the Collidable button as inactive.
        openEditor(entity);
        click("Settings");
        assertFalse(widget("Collidable: OFF").active, "waypoints lock the collidable button");
    }

    @Test
    void usingAnEntityPlaysItsInteractionSoundOnClients() throws Exception {
        // ding and dong are expected as sound variants 0 and 1, so index 1 below picks dong.
        ModelEntity entity = entityWithSounds("channel/bell", "ding.ogg", "dong.ogg");
        entity.setPos(4, 65, 4);
        List<?> played = MC.getSoundManager().played;

        entity.interact(OP, InteractionHand.MAIN_HAND);
        MC.runAllTasks();
        assertTrue(played.isEmpty(), "a new entity has no interaction sound");

        entity.setSettings(with(entity.getSettings(), "interactionSoundIndex", 1));
        entity.interact(OP, InteractionHand.MAIN_HAND);
        MC.runAllTasks();
        RuntimeSoundInstance sound = (RuntimeSoundInstance) played.get(0);
        assertEquals("sounds/runtime/channel/bell/dong", sound.getLocation().getPath());
        // The played sound points at the ogg file under MODELS and sits at the entity's position,
        // 4, 65, 4.
        assertEquals(MODELS.resolve("channel/bell/dong.ogg"), sound.file);
        assertEquals(List.of(4.0, 65.0, 4.0), List.of(sound.getX(), sound.getY(), sound.getZ()));
        assertNull(MC.screen);
    }

    @Test
    void aRescanDropsSoundRegistrations() throws Exception {
        ModelEntity entity = entityWithSounds("channel/gong", "Gong.ogg");
        Path dir = MODELS.resolve("channel/gong");
        List<?> played = MC.getSoundManager().played;

        // Sending the interaction payload straight to OP's client plays sound variant 0, which at
        // this point is Gong.ogg.
        PacketDistributor.sendToPlayer(OP, new InteractModelEntityPayload(entity.getId(), 0));
        MC.runAllTasks();
        // The rename changes only the case, so the lower-cased resource path is the same before
        // and after; finding gong.ogg on the second play shows the rescan dropped the earlier
        // registration instead of reusing the old file.
        Files.move(dir.resolve("Gong.ogg"), dir.resolve("gong.ogg"));
        RuntimeModelRegistry.rescan();
        PacketDistributor.sendToPlayer(OP, new InteractModelEntityPayload(entity.getId(), 0));
        MC.runAllTasks();

        assertEquals(dir.resolve("Gong.ogg"), ((RuntimeSoundInstance) played.get(0)).file);
        assertEquals(dir.resolve("gong.ogg"), ((RuntimeSoundInstance) played.get(1)).file, "registered anew");
    }

    @Test
    void aPlayerWithoutPermissionGetsTheSoundAndNoEditor() throws Exception {
        ModelEntity entity = entityWithSounds("channel/horn", "toot.ogg");
        entity.setSettings(with(entity.getSettings(), "interactionSoundIndex", -1));
        List<?> played = MC.getSoundManager().played;
        ServerPlayer guest = guest();

        // The guest sneaks and lacks the permission; the test expects the model's sound to play
        // while no editor opens.
        guest.setShiftKeyDown(true);
        entity.interact(guest, InteractionHand.MAIN_HAND);
        MC.runAllTasks();
        guest.discard();

        assertNull(MC.screen);
        assertEquals("sounds/runtime/channel/horn/toot", ((RuntimeSoundInstance) played.get(0)).getLocation().getPath());
    }

    @Test
    void refusedAndInvalidRequestsChangeNothing() throws Exception {
        // The model folder holds just one skin, alex.png, for the skin mode requests below.
        Path skinned = Files.createDirectories(MODELS.resolve("channel/skinned"));
        write(image(64, 64, 0xFF00FF00), skinned.resolve("alex.png"));
        RuntimeModelRegistry.rescan();
        ModelEntity entity = spawn();
        // This position, scale and single waypoint are what the assertions after the refused
        // requests expect to find unchanged.
        entity.setPos(1.5, 64, 1.5);
        entity.setScale(3);
        entity.setModelId("channel/skinned");
        entity.getWaypoints().add(new BlockPos(1, 64, 1));
        int id = entity.getId();
        // changed sets pushable to true, so any update that got through would show as a pushable
        // entity.
        ModelEntity.Settings changed = with(ModelEntity.Settings.DEFAULT, "pushable", true);
        // The defaults file sits beside the MODELS folder; a refused save must not add
        // channel/refused to it.
        Path defaults = MODELS.getParent().resolve("animationblock_defaults.json");

        // A sender without the edit permission.
        ServerPlayer guest = guest();
        // Each request kind is tried once as the guest, and none of them may take effect.
        PacketDistributor.sendToServer(new UpdateModelEntityPayload(id, "channel/skinned", changed));
        PacketDistributor.sendToServer(new TransformModelEntityPayload(id, 9, 9, 9, 9, 9));
        PacketDistributor.sendToServer(new ResetModelEntityPayload(id, (byte) 0));
        PacketDistributor.sendToServer(new SetWaypointPayload(id, new BlockPos(9, 9, 9)));
        PacketDistributor.sendToServer(new SaveModelDefaultsPayload("channel/refused", changed));
        PacketDistributor.sendToServer(new SetSkinModePayload("channel/skinned", "alex.png", 1));
        PacketDistributor.sendToServer(new DeleteModelEntityPayload(id));
        // OP is made the sender again before the guest is removed, so the requests below come from
        // a permitted player.
        MC.player = OP;
        guest.discard();
        assertFalse(entity.isRemoved());
        assertFalse(entity.getSettings().pushable());
        assertEquals(1.5, entity.getX());
        assertEquals(3, entity.getScale());
        assertEquals(1, entity.getWaypointCount());
        // The file may not exist at all; if it does exist, it must not name the refused model.
        assertFalse(Files.exists(defaults) && Files.readString(defaults).contains("channel/refused"));

        // Ids that are no model entity, and values out of range.
        PacketDistributor.sendToServer(new DeleteModelEntityPayload(OP.getId()));
        // The delete above names OP's own id, which is no model entity, and -1 here matches no
        // entity at all.
        PacketDistributor.sendToServer(new TransformModelEntityPayload(-1, 9, 9, 9, 9, 9));
        // Reset kind 3 is out of range; the scale staying 3 shows that nothing was reset.
        PacketDistributor.sendToServer(new ResetModelEntityPayload(id, (byte) 3));
        // With one waypoint, index 1 and index -1 are both out of range.
        PacketDistributor.sendToServer(new MoveWaypointPayload(id, 1, new BlockPos(9, 9, 9)));
        PacketDistributor.sendToServer(new MoveWaypointPayload(id, -1, new BlockPos(9, 9, 9)));
        // Mode 3 is out of range and nobody.png does not exist, so neither request may write a
        // skin_mode sidecar.
        PacketDistributor.sendToServer(new SetSkinModePayload("channel/skinned", "alex.png", 3));
        PacketDistributor.sendToServer(new SetSkinModePayload("channel/skinned", "nobody.png", 1));
        assertFalse(OP.isRemoved());
        assertEquals(3, entity.getScale());
        assertEquals(List.of(new BlockPos(1, 64, 1)), entity.getWaypoints());
        assertFalse(Files.exists(skinned.resolve("alex.skin_mode")));
        assertFalse(Files.exists(skinned.resolve("nobody.skin_mode")));

        // A model id the registry does not know leaves the entity with no model.
        PacketDistributor.sendToServer(new UpdateModelEntityPayload(id, "channel/missing", changed));
        // The entity is kept, but its model id becomes the empty string.
        assertEquals("", entity.getModelId());
    }
}
