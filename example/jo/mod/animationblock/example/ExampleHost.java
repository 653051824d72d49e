// Plays the host's part, as NeoForge and Minecraft would, so the mod can be started here (see README).
package jo.mod.animationblock.example;

import java.nio.file.Path;

import jo.mod.animationblock.animationblock;
import jo.mod.animationblock.entity.ModelEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;

/**
 * Loads the mod on a physical client, has an operator sneak and use a model entity, and prints what
 * the editor shows. The argument is the game directory; its config/animationmodels is the models
 * folder.
 */
public final class ExampleHost {
    private ExampleHost() {}

    public static void main(String[] args) {
        // A run with no argument uses the current directory as the game directory. The paths are
        // set first because the defaults file is resolved from the config directory.
        FMLPaths.loadAbsolutePaths(Path.of(args.length > 0 ? args[0] : "."));
        // This must be set before the mod is constructed, since the constructor adds the client
        // tick listener only on a client.
        FMLEnvironment.dist = Dist.CLIENT;

        IEventBus modBus = BusBuilder.builder().build();
        new animationblock(modBus);
        // This has to follow the mod constructor, which is what adds ModPackets::register as a
        // listener for this event.
        modBus.post(new RegisterPayloadHandlersEvent());
        // This also comes after the constructor, whose listener adds EDIT_PERMISSION to the
        // gathered nodes that canEdit queries.
        PermissionAPI.initializePermissionAPI();

        // A single-player game: one level and one operator, who is the client's player too.
        Level level = new Level(false);
        ServerPlayer player = new ServerPlayer(level, 4);
        level.addFreshEntity(player);
        Minecraft mc = Minecraft.getInstance();
        mc.level = level;
        mc.player = player;

        // As /summon animationblock:model_entity would.
        Entity entity = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("animationblock:model_entity")).create(level);
        level.addFreshEntity(entity);

        // With sneaking and edit permission, interact sends the editor payload instead of the
        // interaction sound.
        player.setShiftKeyDown(true);
        entity.interact(player, InteractionHand.MAIN_HAND);
        // The server's payload is handled as queued work, so mc.screen is only set after these
        // tasks run.
        mc.runAllTasks();
        Screen editor = mc.screen;
        System.out.println("Editor: " + editor.getTitle().getString());
        for (AbstractWidget widget : editor.children()) {
            System.out.println("  [" + widget.getMessage().getString() + "]");
        }
        editor.onClose();
        System.out.println("Model id: \"" + ((ModelEntity) entity).getModelId() + "\"");
    }
}
