// Stand-in for Minecraft's GuiGraphics (Minecraft is not served here): a renderer, so it draws nothing.
package net.minecraft.client.gui;

public class GuiGraphics {
    public void drawCenteredString(Font font, String text, int x, int y, int color) {}

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        // Returns x here; the game returns where the text ends.
        return x;
    }
}
