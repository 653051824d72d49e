// Stand-in for Minecraft's AbstractTexture (Minecraft is not served here).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {}
