/*
 * Carries a model folder id, a skin file name and a render mode from client to server, where
 * handleServer stores the mode for the matching skin file. STREAM_CODEC writes two UTF strings and
 * then an int, and reads them back in that same order, so the two lambdas must change together.
 * All checks and the write run on the server's main thread via enqueueWork.
 */
package jo.mod.animationblock.network;

import java.nio.file.Files;
import java.nio.file.Path;

import jo.mod.animationblock.animationblock;
import jo.mod.animationblock.model.RuntimeModelRegistry;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.server.permission.PermissionAPI;

/**
 * C2S: sets the render mode of a skin file.
 * The server checks edit permission, accepts only modes 0 to 2 and requires
 * the resolved skin file to exist before applying the mode and rescanning.
 */
public record SetSkinModePayload(String modelFolderId, String skinFilename, int mode)
        implements CustomPacketPayload {

    public static final Type<SetSkinModePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("animationblock", "set_skin_mode"));

    public static final StreamCodec<FriendlyByteBuf, SetSkinModePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUtf(p.modelFolderId());
                buf.writeUtf(p.skinFilename());
                buf.writeInt(p.mode());
            },
            buf -> new SetSkinModePayload(buf.readUtf(), buf.readUtf(), buf.readInt())
    );

    @Override
    public Type<SetSkinModePayload> type() { return TYPE; }

    public static void handleServer(SetSkinModePayload p, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A sender that is not a ServerPlayer ends the work before any check.
            if (!(context.player() instanceof ServerPlayer sp)) return;
            if (!PermissionAPI.getPermission(sp, animationblock.EDIT_PERMISSION)) return;
            int mode = p.mode();
            // Out-of-range values such as -1 or 3 are dropped silently, with no reply to the
            // client.
            if (mode < 0 || mode > 2) return;
            Path skinPath = RuntimeModelRegistry.resolveSkinPath(p.modelFolderId(), p.skinFilename());
            // A null resolution or a path that is not a regular file, such as a missing file or a
            // directory, stops here.
            if (skinPath == null || !Files.isRegularFile(skinPath)) return;
            RuntimeModelRegistry.setSkinMode(skinPath, mode);
            // The rescan runs only after setSkinMode has returned.
            RuntimeModelRegistry.rescan();
        });
    }
}
