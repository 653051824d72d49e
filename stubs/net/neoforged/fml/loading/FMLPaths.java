// Stand-in for NeoForge's FMLPaths (NeoForge is not served here): folders under the game directory,
// which the host part sets (the working directory otherwise).
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    static {
        loadAbsolutePaths(Path.of(""));
    }

    public static void loadAbsolutePaths(Path rootPath) {
        for (FMLPaths path : values()) path.absolute = rootPath.resolve(path.relative).toAbsolutePath().normalize();
    }

    public Path get() {
        return absolute;
    }
}
