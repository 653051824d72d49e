// Stand-in for NeoForge's IPayloadContext (NeoForge is not served here).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** Runs the task on the main thread of the receiving side. */
    void enqueueWork(Runnable task);

    /** The sending player on the server, the client's own player on a client. */
    Player player();
}
