// Stand-in for GeckoLib's BakedGeoModel (GeckoLib is not served here): a baked model.
package software.bernie.geckolib.cache.object;

import java.util.List;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
}
