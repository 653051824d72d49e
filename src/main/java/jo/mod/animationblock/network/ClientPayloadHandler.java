/*
 * Carries out, on the client's main game thread, the effects of four server-to-client messages:
 * opening the model edit screen, playing an interaction sound, applying waypoints to a model
 * entity and snapping an entity to a position. registerClientPayloads binds each payload's type
 * and codec to one handler here. Every handler only queues its work through ctx.enqueueWork, so
 * nothing touches the level or screens from the network thread. The edit-screen and waypoint
 * handlers share RuntimeModelRegistry, always calling ensureScanned before ensureClientLoaded.
 */
package jo.mod.animationblock.network;

import jo.mod.animationblock.client.InteractionSoundPlayer;
import jo.mod.animationblock.client.screen.ModelEditScreen;
import jo.mod.animationblock.entity.ModelEntity;
import jo.mod.animationblock.model.RuntimeModelRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Handles incoming payloads on the CLIENT side only.
 *
 * Kept separate from ModPackets, which registers these handlers only when
 * running on the physical client.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientPayloadHandler {

    private ClientPayloadHandler() {}

    /** Registers all client-handled payloads into the given registrar. */
    public static void registerClientPayloads(PayloadRegistrar registrar) {
        registrar.playToClient(
                OpenEntityEditScreenPayload.TYPE,
                OpenEntityEditScreenPayload.STREAM_CODEC,
                ClientPayloadHandler::handleOpenEditScreen);
        registrar.playToClient(
                InteractModelEntityPayload.TYPE,
                InteractModelEntityPayload.STREAM_CODEC,
                ClientPayloadHandler::handleInteractModelEntity);
        registrar.playToClient(
                SyncWaypointsPayload.TYPE,
                SyncWaypointsPayload.STREAM_CODEC,
                ClientPayloadHandler::handleSyncWaypoints);
        registrar.playToClient(
                SnapEntityPayload.TYPE,
                SnapEntityPayload.STREAM_CODEC,
                ClientPayloadHandler::handleSnapEntity);
    }

    public static void handleOpenEditScreen(OpenEntityEditScreenPayload p, IPayloadContext ctx) {
        // Everything inside runs later on the main thread, which is the only thread allowed to
        // open screens.
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // Synchronously ensure the known models are loaded so the screen
            // opens immediately with whatever is available.
            RuntimeModelRegistry.ensureScanned();
            // Loads every model the server offered, so the screen can build its list without
            // waiting for the rescan below.
            p.modelIds().forEach(RuntimeModelRegistry::ensureClientLoaded);

            // Arguments are positional and must follow ModelEditScreen's constructor order
            // exactly; swapping two values of the same type, such as two ints or two booleans,
            // would still compile but mix up the settings.
            var screen = new ModelEditScreen(
                    p.entityId(),
                    p.modelIds(), p.selectedModelId(), p.selectedAnimationId(),
                    p.proximityAnimId(), p.proximityDistance(), p.transitionTicks(),
                    p.textureIndex(),
                    p.soundIndex(), p.soundProximityDistance(), p.soundFadeInTicks(), p.soundFadeOutTicks(),
                    p.soundLoop(),
                    p.interactionAnimId(), p.interactionSoundIndex(),
                    p.walkSpeed(), p.rotationSpeed(),
                    p.pushable(), p.collidable(), p.knockbackEnabled(), p.gravity(),
                    p.interactionStop(), p.interactionStopTicks(), p.moveTriggerTicks(),
                    p.interactionReverse(), p.proximityStop(), p.proximityReverse(),
                    p.interactionTimedMode(), p.waypointPingPong());
            mc.setScreen(screen);

            // Rescan models in the background, then tell the screen to refresh
            // its entry list if it is still open.
            Thread t = new Thread(() -> {
                // The rescan runs on the new thread, not the game thread, so a slow model scan
                // does not freeze the client.
                RuntimeModelRegistry.rescan();
                // Refreshing hops back to the main thread, and the identity check skips it if the
                // player has closed or replaced this screen meanwhile.
                mc.execute(() -> { if (mc.screen == screen) screen.refresh(); });
            }, "animblock-rescan");
            // As a daemon thread it cannot keep the game process alive if the client exits during
            // a scan.
            t.setDaemon(true);
            t.start();
        });
    }

    public static void handleInteractModelEntity(InteractModelEntityPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> InteractionSoundPlayer.playInteractionSound(p.entityId(), p.soundIndex()));
    }

    public static void handleSyncWaypoints(SyncWaypointsPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // An empty model id skips model loading, but the waypoints are still applied below.
            if (!p.modelId().isEmpty()) {
                RuntimeModelRegistry.ensureScanned();
                RuntimeModelRegistry.ensureClientLoaded(p.modelId());
            }
            var level = Minecraft.getInstance().level;
            // With no level loaded, for example outside a world, the payload is dropped.
            if (level == null) return;
            Entity entity = level.getEntity(p.entityId());
            // An unknown entity id, or an entity that is not a ModelEntity, is ignored.
            if (entity instanceof ModelEntity me) me.syncWaypoints(p.waypoints());
        });
    }

    public static void handleSnapEntity(SnapEntityPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            var e = Minecraft.getInstance().level.getEntity(p.entityId());
            // The entity may not exist on this client, for example when out of tracking range; the
            // snap is then dropped.
            if (e == null) return;
            // Interpolate over a single step so the position is applied immediately.
            e.lerpTo(p.x(), p.y(), p.z(), e.getYRot(), e.getXRot(), 1);
            // Setting the position as well as the lerp target puts the entity at the target at
            // once and keeps both values in agreement.
            e.setPos(p.x(), p.y(), p.z());
        });
    }
}
