// Stand-in for Minecraft's AbstractSoundInstance (Minecraft is not served here): a sound with its
// position.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation location;
    protected double x, y, z;

    /**
     * Source and random are dropped here; the game's sound instance keeps both.
     */
    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.location = location;
    }

    @Override
    public ResourceLocation getLocation() { return location; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }
}
