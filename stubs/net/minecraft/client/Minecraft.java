// Stand-in for Minecraft's client (Minecraft is not served here): its level, player and screen, the
// queue of work for the client thread, textures and sounds. The host part sets level and player and
// runs the queued work.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Minecraft {
    /** The GUI-scaled size of an 854x480 window at scale 2. */
    private static final int GUI_WIDTH = 427, GUI_HEIGHT = 240;
    private static final Minecraft INSTANCE = new Minecraft();

    @Nullable public Level level;
    @Nullable public Player player;
    @Nullable public Screen screen;
    public final Font font = new Font();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(@Nullable Screen screen) {
        this.screen = screen;
        // The size is fixed here, while the game passes its window's GUI-scaled size.
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the work queued for the client thread, as each frame of the game does. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }
}
