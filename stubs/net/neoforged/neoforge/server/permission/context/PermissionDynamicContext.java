// Stand-in for NeoForge's PermissionDynamicContext (NeoForge is not served here): extra context a
// resolver may be given; nobody here gives any.
package net.neoforged.neoforge.server.permission.context;

public final class PermissionDynamicContext<T> {
    private PermissionDynamicContext() {}
}
