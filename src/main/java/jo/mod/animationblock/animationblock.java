/*
 * Sets up the mod when NeoForge constructs it with the mod event bus. It attaches the deferred
 * entity register to that bus and hands payload registration to ModPackets.register. It adds the
 * edit permission node when NeoForge gathers nodes, and on a physical client advances runtime
 * model animations after every client tick. The holders and the permission node are static, so
 * they exist before the constructor runs, but the entity type is only bound once the register has
 * been attached here.
 */
package jo.mod.animationblock;

import jo.mod.animationblock.entity.ModelEntity;
import jo.mod.animationblock.model.RuntimeModelRegistry;
import jo.mod.animationblock.network.ModPackets;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * The mod class NeoForge constructs with the mod event bus.
 */
@Mod(animationblock.MODID)
public class animationblock {
    /**
     * Namespace of the entity register and the permission node; the payload types spell the same
     * namespace out as a literal string.
     */
    public static final String MODID = "animationblock";

    /**
     * Editing entities and skins is for operators by default; a permission handler may grant it to
     * others.
     */
    public static final PermissionNode<Boolean> EDIT_PERMISSION = new PermissionNode<>(
            MODID, "edit", PermissionTypes.BOOLEAN,
            (player, playerUUID, context) -> player != null && player.hasPermissions(2));

    /**
     * Entries added to this register are only queued; they reach the entity type registry once
     * register(modEventBus) has run in the constructor.
     */
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, MODID);

    /**
     * Resolves only after registration has fired. The 1 by 1 size set here is what
     * ModelEntity.getDimensions falls back to while no custom hitbox is set.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ModelEntity>> MODEL_ENTITY = ENTITY_TYPES.register(
            "model_entity",
            () -> EntityType.Builder.of(ModelEntity::new, MobCategory.MISC).sized(1.0f, 1.0f).build("model_entity"));

    public animationblock(IEventBus modEventBus) {
        // Without this call the queued entity type is never registered and MODEL_ENTITY stays
        // unbound.
        ENTITY_TYPES.register(modEventBus);
        // Registered on the mod bus rather than the game bus, so ModPackets.register receives its
        // event through the bus passed in here.
        modEventBus.addListener(ModPackets::register);
        // The node has to be added during this gather event for the permission handler to know it;
        // ModelEntity.canEdit queries it on every edit.
        NeoForge.EVENT_BUS.addListener(
                (PermissionGatherEvent.Nodes event) -> event.addNodes(EDIT_PERMISSION));
        // Checks the physical side, so a dedicated server never registers the tick listener.
        if (FMLEnvironment.dist.isClient()) {
            // Animated model textures advance one step per client tick.
            NeoForge.EVENT_BUS.addListener(
                    (ClientTickEvent.Post event) -> RuntimeModelRegistry.tickClientAnimations());
        }
    }
}
