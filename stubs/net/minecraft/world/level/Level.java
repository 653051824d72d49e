// Stand-in for Minecraft's Level (Minecraft is not served here): the entities of one world. One
// level may serve the client and the server of a single-player game.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Holds entities in one map by id rather than in chunks as Minecraft does; removed entities stay
 * in the map and lookups skip them.
 */
public class Level {
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();

    public Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    /**
     * Always returns true, where Minecraft may refuse an entity.
     */
    public boolean addFreshEntity(Entity entity) {
        entities.put(entity.getId(), entity);
        return true;
    }

    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (!entity.isRemoved() && type.isInstance(entity) && entity.getBoundingBox().intersects(area)
                    && filter.test(type.cast(entity))) {
                result.add(type.cast(entity));
            }
        }
        return result;
    }

    public List<Player> players() {
        List<Player> result = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof Player player && !player.isRemoved()) result.add(player);
        }
        return result;
    }
}
