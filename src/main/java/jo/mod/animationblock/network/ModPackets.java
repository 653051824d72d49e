/*
 * Registers the mod's network payloads with NeoForge: eleven client-to-server payloads, each
 * handed to its own static handleServer, and four server-to-client payloads. register is meant to
 * receive the RegisterPayloadHandlersEvent. The server-to-client half splits on the physical side:
 * a client gets the real handlers from ClientPayloadHandler, while a dedicated server registers
 * the same four types with a handler that does nothing. Both sides thus know every payload type
 * and codec, and client-only code stays out of the server's path.
 */
package jo.mod.animationblock.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModPackets {
    private ModPackets() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both ends register under this version string; changing it makes builds with different
        // values unable to agree on these payloads.
        PayloadRegistrar registrar = event.registrar("1");

        // --- Server-executed (C2S) ---
        registrar.playToServer(
                UpdateModelEntityPayload.TYPE,
                UpdateModelEntityPayload.STREAM_CODEC,
                (payload, ctx) -> UpdateModelEntityPayload.handleServer(payload, ctx));

        registrar.playToServer(
                DeleteModelEntityPayload.TYPE,
                DeleteModelEntityPayload.STREAM_CODEC,
                (payload, ctx) -> DeleteModelEntityPayload.handleServer(payload, ctx));

        registrar.playToServer(
                TransformModelEntityPayload.TYPE,
                TransformModelEntityPayload.STREAM_CODEC,
                (payload, ctx) -> TransformModelEntityPayload.handleServer(payload, ctx));

        registrar.playToServer(
                ResetModelEntityPayload.TYPE,
                ResetModelEntityPayload.STREAM_CODEC,
                (payload, ctx) -> ResetModelEntityPayload.handleServer(payload, ctx));

        registrar.playToServer(
                ResizeHitboxPayload.TYPE,
                ResizeHitboxPayload.STREAM_CODEC,
                (payload, ctx) -> ResizeHitboxPayload.handleServer(payload, ctx));

        registrar.playToServer(
                ResetHitboxPayload.TYPE,
                ResetHitboxPayload.STREAM_CODEC,
                (payload, ctx) -> ResetHitboxPayload.handleServer(payload, ctx));

        registrar.playToServer(
                SetWaypointPayload.TYPE,
                SetWaypointPayload.STREAM_CODEC,
                (payload, ctx) -> SetWaypointPayload.handleServer(payload, ctx));

        registrar.playToServer(
                MoveWaypointPayload.TYPE,
                MoveWaypointPayload.STREAM_CODEC,
                (payload, ctx) -> MoveWaypointPayload.handleServer(payload, ctx));

        registrar.playToServer(
                SaveModelDefaultsPayload.TYPE,
                SaveModelDefaultsPayload.STREAM_CODEC,
                (payload, ctx) -> SaveModelDefaultsPayload.handleServer(payload, ctx));

        registrar.playToServer(
                DeleteModelDefaultsPayload.TYPE,
                DeleteModelDefaultsPayload.STREAM_CODEC,
                (payload, ctx) -> DeleteModelDefaultsPayload.handleServer(payload, ctx));

        registrar.playToServer(
                SetSkinModePayload.TYPE,
                SetSkinModePayload.STREAM_CODEC,
                (payload, ctx) -> SetSkinModePayload.handleServer(payload, ctx));

        // --- Client-handled (S2C) ---
        // The real handlers live in ClientPayloadHandler and are only registered on the
        // physical client; a dedicated server registers the same payloads with no-op handlers.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // ClientPayloadHandler is referenced only inside this branch, so a dedicated server
            // never needs to load that client-only class.
            ClientPayloadHandler.registerClientPayloads(registrar);
        } else {
            // Registering the types here keeps their codecs known on the server, which is what
            // lets it encode and send these payloads to clients.
            registrar.playToClient(OpenEntityEditScreenPayload.TYPE, OpenEntityEditScreenPayload.STREAM_CODEC,
                    ModPackets::noop);
            registrar.playToClient(InteractModelEntityPayload.TYPE, InteractModelEntityPayload.STREAM_CODEC,
                    ModPackets::noop);
            registrar.playToClient(SyncWaypointsPayload.TYPE, SyncWaypointsPayload.STREAM_CODEC,
                    ModPackets::noop);
            registrar.playToClient(SnapEntityPayload.TYPE, SnapEntityPayload.STREAM_CODEC,
                    ModPackets::noop);
        }
    }

    /**
     * Generic so one method fits every payload type's handler slot; it does nothing because a
     * server never handles these payloads itself.
     */
    private static <T extends CustomPacketPayload> void noop(T payload, IPayloadContext ctx) {}
}
