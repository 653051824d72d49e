// Stand-in for Minecraft's EditBox (Minecraft is not served here): a text field whose filter decides
// what text it takes, typed or set.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private Predicate<String> filter = text -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setValue(String text) {
        // No 32-character default cap here, unlike the game's box.
        if (filter.test(text)) value = text;
    }

    public String getValue() { return value; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    /** Typed text goes in at the end, where the cursor stands after setValue. */
    public void insertText(String text) {
        setValue(value + text);
    }
}
