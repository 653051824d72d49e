package jo.mod.animationblock.client;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jo.mod.animationblock.model.RuntimeModelDefinition;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Holds the client's registrations of runtime sounds. A sound variant is registered the first time it
 * is played, tying its resource to its .ogg file in the models folder, from which the sound manager
 * streams it.
 */
@OnlyIn(Dist.CLIENT)
public final class ProximitySoundPlayer {
    /** Written from the rescan thread as well as the client thread. */
    private static final Map<ResourceLocation, Path> REGISTERED = new ConcurrentHashMap<>();

    private ProximitySoundPlayer() {}

    /** Returns the file registered for the variant's resource, registering it on first use. */
    public static Path register(RuntimeModelDefinition.SoundVariant variant) {
        // The first file stays registered for a resource until clearRegistered. A later variant
        // with the same resource therefore gets the older path back.
        return REGISTERED.computeIfAbsent(variant.resource(), resource -> variant.file());
    }

    /** Registrations refer to the definitions of one scan, so each rescan drops them. */
    public static void clearRegistered() {
        REGISTERED.clear();
    }

    /** A runtime sound played at a position, streamed from its registered file. */
    public static final class RuntimeSoundInstance extends AbstractSoundInstance {
        /**
         * The sound manager streams from this path instead of from a resource pack.
         */
        public final Path file;

        public RuntimeSoundInstance(ResourceLocation resource, Path file, double x, double y, double z) {
            // Volume follows the neutral sound category.
            super(resource, SoundSource.NEUTRAL, RandomSource.create());
            this.file = file;
            // The position is fixed at construction, so the sound stays where the entity was when
            // it was used.
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
