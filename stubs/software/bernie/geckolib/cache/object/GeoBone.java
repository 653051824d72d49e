// Stand-in for GeckoLib's GeoBone (GeckoLib is not served here): a baked bone.
package software.bernie.geckolib.cache.object;

import java.util.List;

public record GeoBone(String name, List<GeoBone> childBones) {
}
