package jo.mod.animationblock.network;

import java.util.Objects;

import jo.mod.animationblock.entity.ModelEntity;
import jo.mod.animationblock.model.RuntimeModelRegistry;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: the editor's full settings for one entity, sent when the editor closes.
 */
public record UpdateModelEntityPayload(int entityId, String modelId, ModelEntity.Settings settings)
        implements CustomPacketPayload {

    public static final Type<UpdateModelEntityPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("animationblock", "update_model_entity"));

    /**
     * The settings come after the id and the model id and are encoded by Settings' own codec.
     * Decode reads in the same order.
     */
    public static final StreamCodec<FriendlyByteBuf, UpdateModelEntityPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeInt(p.entityId());
                buf.writeUtf(p.modelId());
                ModelEntity.Settings.STREAM_CODEC.encode(buf, p.settings());
            },
            buf -> new UpdateModelEntityPayload(buf.readInt(), buf.readUtf(), ModelEntity.Settings.STREAM_CODEC.decode(buf))
    );

    /** The editor passes the settings one by one, in the order of ModelEntity.Settings. */
    public UpdateModelEntityPayload(int entityId, String modelId,
            String animationId, String proximityAnimId, float proximityDistance, int transitionTicks,
            int textureIndex, int soundIndex, float soundProximityDistance, int soundFadeInTicks,
            int soundFadeOutTicks, boolean soundLoop, String interactionAnimId, int interactionSoundIndex,
            float walkSpeed, float rotationSpeed, boolean pushable, int collidable, boolean knockbackEnabled,
            boolean gravity, boolean interactionStop, int interactionStopTicks, int moveTriggerTicks,
            boolean interactionReverse, boolean proximityStop, boolean proximityReverse,
            boolean interactionTimedMode, boolean waypointPingPong) {
        // Arguments are passed by position. Swapping two neighbours of the same type, such as two
        // ints, still compiles but moves their values.
        this(entityId, modelId, new ModelEntity.Settings(
                animationId, proximityAnimId, proximityDistance, transitionTicks,
                textureIndex, soundIndex, soundProximityDistance, soundFadeInTicks,
                soundFadeOutTicks, soundLoop, interactionAnimId, interactionSoundIndex,
                walkSpeed, rotationSpeed, pushable, collidable, knockbackEnabled,
                gravity, interactionStop, interactionStopTicks, moveTriggerTicks,
                interactionReverse, proximityStop, proximityReverse,
                interactionTimedMode, waypointPingPong));
    }

    @Override
    public Type<UpdateModelEntityPayload> type() { return TYPE; }

    public static void handleServer(UpdateModelEntityPayload p, IPayloadContext context) {
        context.enqueueWork(() -> {
            ModelEntity me = ModelEntity.getEditable(context.player(), p.entityId());
            // If no entity is editable for this player and id, nothing changes.
            if (me == null) return;
            // resolveModelId below is only called once the registry has been scanned.
            RuntimeModelRegistry.ensureScanned();
            // An id the registry does not know leaves the entity with no model.
            String modelId = Objects.requireNonNullElse(RuntimeModelRegistry.resolveModelId(p.modelId()), "");
            // Saved defaults win only when the entity switches to their model; later edits of the same
            // model are kept as sent.
            ModelEntity.Settings defaults = modelId.equals(me.getModelId())
                    ? null : SaveModelDefaultsPayload.loadDefaults().get(modelId);
            // This must come after the defaults check. That comparison needs the old model id, and
            // if it saw the new one, defaults would never apply.
            me.setModelId(modelId);
            // When defaults apply, the editor's settings are dropped whole, not merged.
            me.setSettings(defaults != null ? defaults : p.settings());
            // Clients load the model when they get its id with the waypoints.
            PacketDistributor.sendToPlayersTrackingEntity(me, SyncWaypointsPayload.of(me));
        });
    }
}
