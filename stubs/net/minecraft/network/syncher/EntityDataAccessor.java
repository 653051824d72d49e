// Stand-in for Minecraft's EntityDataAccessor (Minecraft is not served here): the key of a synced value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {}
