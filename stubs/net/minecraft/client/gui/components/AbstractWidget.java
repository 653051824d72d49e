// Stand-in for Minecraft's AbstractWidget (Minecraft is not served here): a labelled area that takes
// clicks while active.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean active = true;
    private final int x, y, width, height;
    private final Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() { return message; }

    public int getX() { return x; }

    public int getY() { return y; }

    /**
     * Takes any button, unlike the game, which accepts only left clicks and plays a sound.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!active || mouseX < x || mouseY < y || mouseX >= x + width || mouseY >= y + height) return false;
        onClick(mouseX, mouseY);
        return true;
    }

    public void onClick(double mouseX, double mouseY) {}
}
