// Stand-in for Minecraft's SoundInstance (Minecraft is not served here).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();
}
