// Stand-in for NeoForge's PermissionAPI (NeoForge is not served here): answers through each node's
// default resolver, and only for nodes gathered when the server started.
package net.neoforged.neoforge.server.permission;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.context.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static volatile Set<PermissionNode<?>> registered = Set.of();

    private PermissionAPI() {}

    /** Called as the server starts: gathers the nodes through PermissionGatherEvent.Nodes. */
    public static void initializePermissionAPI() {
        registered = Set.copyOf(NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes()).getNodes());
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (!registered.contains(node)) throw new IllegalStateException("Unregistered permission node " + node.getNodeName());
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }
}
