// Stand-in for Minecraft's FastColor (Minecraft is not served here): channel access on packed colours.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {}

    public static final class ABGR32 {
        private ABGR32() {}

        public static int alpha(int color) { return color >>> 24; }
    }
}
