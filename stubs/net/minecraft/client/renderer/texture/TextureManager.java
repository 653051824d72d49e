// Stand-in for Minecraft's TextureManager (Minecraft is not served here): textures by id.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new ConcurrentHashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        textures.put(id, texture);
    }

    public AbstractTexture getTexture(ResourceLocation id) {
        return textures.get(id);
    }
}
