// Stand-in for Minecraft's Component (Minecraft is not served here): plain text.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
