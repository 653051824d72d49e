// Stand-in for Minecraft's InteractionResult (Minecraft is not served here).
package net.minecraft.world;

public enum InteractionResult { SUCCESS, PASS }
