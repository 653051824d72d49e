// Stand-in for NeoForge's PermissionTypes (NeoForge is not served here).
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionTypes {
    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>(Boolean.class);

    private PermissionTypes() {}
}
