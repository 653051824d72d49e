// Stand-in for Minecraft's Player (Minecraft is not served here).
package net.minecraft.world.entity.player;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Defines no synced data of its own, unlike Minecraft's Player.
 */
public abstract class Player extends Entity {
    protected Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
}
