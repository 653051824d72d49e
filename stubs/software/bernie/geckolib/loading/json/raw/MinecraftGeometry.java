// Stand-in for GeckoLib's MinecraftGeometry (GeckoLib is not served here): one geometry of a geo file.
package software.bernie.geckolib.loading.json.raw;

public record MinecraftGeometry(Bone[] bones) {
}
