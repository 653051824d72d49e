// Stand-in for Minecraft's Pose (Minecraft is not served here).
package net.minecraft.world.entity;

public enum Pose { STANDING }
