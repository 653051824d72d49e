/*
 * Shows a runtime model picked by id. The id sits in synced entity data so clients see it, while
 * settings, waypoints, scale and hitbox are plain fields that the mod's payloads keep in step. On
 * the server a use by a sneaking player with the edit permission sends that player the editor
 * payload with the known model ids and the current settings. Any other use sends the interaction
 * sound payload to the entity's trackers. Payload handlers reach the entity through getEditable,
 * which checks the permission and the entity lookup together. Settings is the wire format shared
 * by the editor payloads, and its codec order has to match its constructor order.
 */
package jo.mod.animationblock.entity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import jo.mod.animationblock.animationblock;
import jo.mod.animationblock.model.RuntimeModelRegistry;
import jo.mod.animationblock.network.InteractModelEntityPayload;
import jo.mod.animationblock.network.OpenEntityEditScreenPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.permission.PermissionAPI;

/**
 * An entity that shows a runtime model. Operators edit it in ModelEditScreen; the edits come back
 * through the mod's payloads.
 */
public class ModelEntity extends Entity {

    /** Synced, so clients know which model to load and which sounds it has. */
    private static final EntityDataAccessor<String> DATA_MODEL_ID =
            SynchedEntityData.defineId(ModelEntity.class, EntityDataSerializers.STRING);

    /**
     * Records are immutable, so a change replaces the whole value through setSettings; setSettings
     * sends nothing to clients by itself.
     */
    private Settings settings = Settings.DEFAULT;
    /**
     * Mutable and owned by this entity: server handlers edit it in place, and syncWaypoints
     * refills it on a client.
     */
    private final List<BlockPos> waypoints = new ArrayList<>();
    /**
     * 1.0 is also the value ResetModelEntityPayload restores when its byte is 0.
     */
    private float scale = 1.0f;
    /** Null while the hitbox has its entity type's size. */
    @Nullable private EntityDimensions hitbox;

    /**
     * Matches the factory shape EntityType.Builder.of expects, which lets the type be registered
     * as ModelEntity::new.
     */
    public ModelEntity(EntityType<? extends ModelEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Every synced id has to be defined here before entityData can get or set it. The empty
        // string stays until setModelId is called.
        builder.define(DATA_MODEL_ID, "");
    }

    // ── Use ──────────────────────────────────────────────────────────────────

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // A client and any player that is not a ServerPlayer only get SUCCESS back; all effects
        // come from the server branch below.
        if (level().isClientSide || !(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        // A sneaking player without the permission falls through to the else branch and gets an
        // ordinary use with its sound.
        if (sp.isShiftKeyDown() && canEdit(sp)) {
            // Runs before getModelIds, whose list goes into the editor payload.
            RuntimeModelRegistry.ensureScanned();
            // Sent to the using player only, carrying the entity id that later edit payloads use
            // to find this entity again.
            PacketDistributor.sendToPlayer(sp, new OpenEntityEditScreenPayload(
                    getId(), RuntimeModelRegistry.getModelIds(), getModelId(), settings));
        } else {
            // Carries only the index; each client resolves the sound from its own copy of the
            // model. With the default of -2, clients play nothing.
            PacketDistributor.sendToPlayersTrackingEntity(this,
                    new InteractModelEntityPayload(getId(), settings.interactionSoundIndex()));
        }
        return InteractionResult.SUCCESS;
    }

    public static boolean canEdit(Player player) {
        // False for null and for any player that is not a ServerPlayer, so on a client this always
        // returns false.
        return player instanceof ServerPlayer sp && PermissionAPI.getPermission(sp, animationblock.EDIT_PERMISSION);
    }

    /** The model entity with this id in the player's level, when the player may edit it. */
    @Nullable
    public static ModelEntity getEditable(Player player, int entityId) {
        // Null when the player lacks the permission, the id is unknown in the player's level, or
        // the entity is some other type; the handlers treat null as a request to ignore.
        return canEdit(player) && player.level().getEntity(entityId) instanceof ModelEntity me ? me : null;
    }

    // ── State ────────────────────────────────────────────────────────────────

    public String getModelId() { return entityData.get(DATA_MODEL_ID); }

    /**
     * Written to synced data, so tracking clients get the new id through the entity data sync.
     */
    public void setModelId(String modelId) { entityData.set(DATA_MODEL_ID, modelId); }

    public Settings getSettings() { return settings; }

    public void setSettings(Settings settings) { this.settings = settings; }

    /** The server's list, which the waypoint payloads change in place. */
    public List<BlockPos> getWaypoints() { return waypoints; }

    /**
     * The bounds that MoveWaypointPayload checks its index against.
     */
    public int getWaypointCount() { return waypoints.size(); }

    /** On a client: takes the list the server sent. */
    public void syncWaypoints(List<BlockPos> serverWaypoints) {
        // Clearing first makes this a full replacement that keeps the server's order and any
        // duplicate positions.
        waypoints.clear();
        waypoints.addAll(serverWaypoints);
    }

    public float getScale() { return scale; }

    public void setScale(float scale) { this.scale = scale; }

    /** Null gives the hitbox back its entity type's size. */
    public void setHitbox(@Nullable EntityDimensions hitbox) {
        // Setting the field alone does not change the bounding box; refreshDimensions makes the
        // entity ask getDimensions again.
        this.hitbox = hitbox;
        refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // With no hitbox this is the entity type's 1 by 1 size; after ResizeHitboxPayload with
        // width 2 and height 3 it is 2 by 3 for every pose.
        return hitbox != null ? hitbox : super.getDimensions(pose);
    }

    // ── Settings ─────────────────────────────────────────────────────────────

    /** The settings the editor edits, in the order its payloads carry them. */
    public record Settings(
            String animationId, String proximityAnimId, float proximityDistance, int transitionTicks,
            int textureIndex, int soundIndex, float soundProximityDistance, int soundFadeInTicks,
            int soundFadeOutTicks, boolean soundLoop, String interactionAnimId, int interactionSoundIndex,
            float walkSpeed, float rotationSpeed, boolean pushable, int collidable, boolean knockbackEnabled,
            boolean gravity, boolean interactionStop, int interactionStopTicks, int moveTriggerTicks,
            boolean interactionReverse, boolean proximityStop, boolean proximityReverse,
            boolean interactionTimedMode, boolean waypointPingPong) {

        /** A new entity's settings: no animations, a random texture, no sounds, within the editor's bounds. */
        public static final Settings DEFAULT = new Settings(
                "", "", 5.0f, 10, -1, -2, 16.0f, 20, 20, false, "", -2, 0.1f, 10.0f,
                false, 0, false, false, false, 20, 20, false, false, false, false, false);

        /**
         * Writes all 26 components in declaration order: three strings as length-prefixed UTF-8,
         * four floats, nine ints and ten booleans, so 62 fixed bytes plus the strings. The reader
         * passes its reads straight as constructor arguments, which Java evaluates left to right,
         * so a new component must go into the record, DEFAULT, both lambdas and
         * SaveModelDefaultsPayload's constructor at the same position.
         */
        public static final StreamCodec<FriendlyByteBuf, Settings> STREAM_CODEC = StreamCodec.of(
                (buf, s) -> {
                    buf.writeUtf(s.animationId());
                    buf.writeUtf(s.proximityAnimId());
                    buf.writeFloat(s.proximityDistance());
                    buf.writeInt(s.transitionTicks());
                    buf.writeInt(s.textureIndex());
                    buf.writeInt(s.soundIndex());
                    buf.writeFloat(s.soundProximityDistance());
                    buf.writeInt(s.soundFadeInTicks());
                    buf.writeInt(s.soundFadeOutTicks());
                    buf.writeBoolean(s.soundLoop());
                    buf.writeUtf(s.interactionAnimId());
                    // An index into the model's sound variants, with -1 for a random one and -2
                    // for none, the same rules InteractionSoundPlayer applies.
                    buf.writeInt(s.interactionSoundIndex());
                    buf.writeFloat(s.walkSpeed());
                    buf.writeFloat(s.rotationSpeed());
                    buf.writeBoolean(s.pushable());
                    buf.writeInt(s.collidable());
                    buf.writeBoolean(s.knockbackEnabled());
                    buf.writeBoolean(s.gravity());
                    buf.writeBoolean(s.interactionStop());
                    buf.writeInt(s.interactionStopTicks());
                    buf.writeInt(s.moveTriggerTicks());
                    buf.writeBoolean(s.interactionReverse());
                    buf.writeBoolean(s.proximityStop());
                    buf.writeBoolean(s.proximityReverse());
                    buf.writeBoolean(s.interactionTimedMode());
                    buf.writeBoolean(s.waypointPingPong());
                },
                buf -> new Settings(
                        buf.readUtf(), buf.readUtf(), buf.readFloat(), buf.readInt(),
                        buf.readInt(), buf.readInt(), buf.readFloat(), buf.readInt(),
                        buf.readInt(), buf.readBoolean(), buf.readUtf(), buf.readInt(),
                        buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.readInt(), buf.readBoolean(),
                        buf.readBoolean(), buf.readBoolean(), buf.readInt(), buf.readInt(),
                        buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                        buf.readBoolean(), buf.readBoolean())
        );
    }
}
