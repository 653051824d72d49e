package jo.mod.animationblock.client;

import java.util.List;

import jo.mod.animationblock.entity.ModelEntity;
import jo.mod.animationblock.model.RuntimeModelDefinition;
import jo.mod.animationblock.model.RuntimeModelRegistry;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Plays a model entity's interaction sound on the client when a player uses it.
 */
@OnlyIn(Dist.CLIENT)
public final class InteractionSoundPlayer {
    private InteractionSoundPlayer() {}

    /**
     * The index is a sound variant of the entity's model, -1 a random one and -2 none. A model with
     * no variants, or an index past the end, plays nothing.
     */
    public static void playInteractionSound(int entityId, int soundIndex) {
        Minecraft mc = Minecraft.getInstance();
        // The check soundIndex < -1 drops -2 ("none") and every other negative value. The entity
        // may also not be loaded on this client.
        if (mc.level == null || soundIndex < -1 || !(mc.level.getEntity(entityId) instanceof ModelEntity me)) return;
        // This client may not have scanned the models folder yet.
        RuntimeModelRegistry.ensureScanned();
        RuntimeModelDefinition def = RuntimeModelRegistry.getModel(me.getModelId());
        if (def == null || def.soundVariants().isEmpty()) return;
        List<RuntimeModelDefinition.SoundVariant> variants = def.soundVariants();
        // nextInt cannot fail here because the empty list was rejected above.
        int index = soundIndex == -1 ? mc.level.random.nextInt(variants.size()) : soundIndex;
        // The index is the server's setting and can exceed this client's variants; for example,
        // index 3 with two variants plays nothing.
        if (index >= variants.size()) return;
        RuntimeModelDefinition.SoundVariant variant = variants.get(index);
        mc.getSoundManager().play(new ProximitySoundPlayer.RuntimeSoundInstance(
                variant.resource(), ProximitySoundPlayer.register(variant), me.getX(), me.getY(), me.getZ()));
    }
}
