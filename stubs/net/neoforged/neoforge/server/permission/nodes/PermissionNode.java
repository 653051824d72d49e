// Stand-in for NeoForge's PermissionNode (NeoForge is not served here): a named permission with the
// resolver that answers when no permission handler says otherwise.
package net.neoforged.neoforge.server.permission.nodes;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.context.PermissionDynamicContext;

public final class PermissionNode<T> {
    private final String nodeName;
    private final PermissionResolver<T> defaultResolver;

    /**
     * Ignores type, unlike NeoForge, whose node keeps it for getType.
     */
    public PermissionNode(String modID, String nodeName, PermissionType<T> type, PermissionResolver<T> defaultResolver) {
        this.nodeName = modID + "." + nodeName;
        this.defaultResolver = defaultResolver;
    }

    public String getNodeName() { return nodeName; }

    public PermissionResolver<T> getDefaultResolver() { return defaultResolver; }

    @FunctionalInterface
    public interface PermissionResolver<T> {
        T resolve(@Nullable ServerPlayer player, UUID playerUUID, PermissionDynamicContext<?>... context);
    }
}
