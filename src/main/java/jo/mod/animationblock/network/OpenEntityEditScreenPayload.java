/*
 * Carries everything the editor screen needs to open for one entity: its id, the model ids the
 * server knows, the model id it has now and its Settings. ModelEntity.interact builds it on the
 * server. The record wraps Settings whole for the wire and gives the editor flat accessors that
 * read its components.
 */
package jo.mod.animationblock.network;

import java.util.List;

import jo.mod.animationblock.entity.ModelEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C: opens ModelEditScreen for an entity with its current settings and the known model ids.
 */
public record OpenEntityEditScreenPayload(int entityId, List<String> modelIds, String selectedModelId,
                                          ModelEntity.Settings settings) implements CustomPacketPayload {

    public static final Type<OpenEntityEditScreenPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("animationblock", "open_entity_edit_screen"));

    /**
     * Order on the wire: entity id, the model id list, the selected id, then the nested Settings
     * encoding; decoding reads the same order.
     */
    public static final StreamCodec<FriendlyByteBuf, OpenEntityEditScreenPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeInt(p.entityId());
                // Written as a count followed by each id as a UTF string, which readList reads
                // back into a list.
                buf.writeCollection(p.modelIds(), FriendlyByteBuf::writeUtf);
                buf.writeUtf(p.selectedModelId());
                // Reuses the Settings codec, so any change to the Settings fields carries over to
                // this payload without edits here.
                ModelEntity.Settings.STREAM_CODEC.encode(buf, p.settings());
            },
            buf -> new OpenEntityEditScreenPayload(buf.readInt(), buf.readList(FriendlyByteBuf::readUtf), buf.readUtf(),
                    ModelEntity.Settings.STREAM_CODEC.decode(buf))
    );

    @Override
    public Type<OpenEntityEditScreenPayload> type() { return TYPE; }

    // The editor reads each setting by name.
    public String selectedAnimationId() { return settings.animationId(); }
    /**
     * Each of these returns the Settings component of the same name; only selectedAnimationId
     * above is named differently from its component, animationId.
     */
    public String proximityAnimId() { return settings.proximityAnimId(); }
    public float proximityDistance() { return settings.proximityDistance(); }
    public int transitionTicks() { return settings.transitionTicks(); }
    /**
     * -1 in the defaults, which the Settings defaults describe as a random texture.
     */
    public int textureIndex() { return settings.textureIndex(); }
    public int soundIndex() { return settings.soundIndex(); }
    public float soundProximityDistance() { return settings.soundProximityDistance(); }
    public int soundFadeInTicks() { return settings.soundFadeInTicks(); }
    public int soundFadeOutTicks() { return settings.soundFadeOutTicks(); }
    public boolean soundLoop() { return settings.soundLoop(); }
    public String interactionAnimId() { return settings.interactionAnimId(); }
    /**
     * Same index rules as the interaction sound payload: -1 picks a random variant, -2 none.
     */
    public int interactionSoundIndex() { return settings.interactionSoundIndex(); }
    public float walkSpeed() { return settings.walkSpeed(); }
    public float rotationSpeed() { return settings.rotationSpeed(); }
    public boolean pushable() { return settings.pushable(); }
    public int collidable() { return settings.collidable(); }
    public boolean knockbackEnabled() { return settings.knockbackEnabled(); }
    public boolean gravity() { return settings.gravity(); }
    public boolean interactionStop() { return settings.interactionStop(); }
    public int interactionStopTicks() { return settings.interactionStopTicks(); }
    public int moveTriggerTicks() { return settings.moveTriggerTicks(); }
    public boolean interactionReverse() { return settings.interactionReverse(); }
    public boolean proximityStop() { return settings.proximityStop(); }
    public boolean proximityReverse() { return settings.proximityReverse(); }
    public boolean interactionTimedMode() { return settings.interactionTimedMode(); }
    public boolean waypointPingPong() { return settings.waypointPingPong(); }
}
