// Stand-in for NeoForge's PermissionType (NeoForge is not served here): the value kind of a node.
package net.neoforged.neoforge.server.permission.nodes;

public record PermissionType<T>(Class<T> typeToken) {}
