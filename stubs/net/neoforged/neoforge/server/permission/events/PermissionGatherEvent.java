// Stand-in for NeoForge's PermissionGatherEvent (NeoForge is not served here).
package net.neoforged.neoforge.server.permission.events;

import java.util.HashSet;
import java.util.Set;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public abstract class PermissionGatherEvent extends Event {
    /** Posted when the server starts, to collect every mod's permission nodes. */
    public static class Nodes extends PermissionGatherEvent {
        private final Set<PermissionNode<?>> nodes = new HashSet<>();

        public void addNodes(PermissionNode<?>... toAdd) {
            nodes.addAll(Set.of(toAdd));
        }

        public Set<PermissionNode<?>> getNodes() { return nodes; }
    }
}
