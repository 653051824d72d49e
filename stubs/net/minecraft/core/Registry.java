// Stand-in for Minecraft's Registry (Minecraft is not served here): values by id.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class Registry<T> {
    private final Map<ResourceLocation, T> values = new ConcurrentHashMap<>();

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        // A repeated id replaces its value here; Minecraft throws on a duplicate key.
        registry.values.put(id, value);
        return value;
    }

    public T get(ResourceLocation id) {
        return values.get(id);
    }
}
