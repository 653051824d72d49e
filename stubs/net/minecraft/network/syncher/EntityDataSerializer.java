// Stand-in for Minecraft's EntityDataSerializer (Minecraft is not served here): the kind of a synced value.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {}
