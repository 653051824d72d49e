package jo.mod.animationblock.model;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * One scanned model folder. A file that is missing is null, while every resource location is
 * filled in, so callers check the file before using its resource.
 */
public record RuntimeModelDefinition(
        String id,
        Path directory,
        @Nullable Path modelFile,
        @Nullable Path textureFile,
        @Nullable Path textureMetaFile,
        @Nullable Path animationFile,
        @Nullable Path glowmaskFile,
        ResourceLocation modelResource,
        ResourceLocation textureResource,
        ResourceLocation animationResource,
        ResourceLocation glowmaskResource,
        List<TextureVariant> textureVariants,
        List<SoundVariant> soundVariants) {

    /**
     * resource names the variant, and file is where it is on disk.
     */
    public record TextureVariant(String displayName, Path file, ResourceLocation resource) {}

    /**
     * Variants that share a resource play the first file that was registered for it.
     */
    public record SoundVariant(String displayName, Path file, ResourceLocation resource) {}
}
