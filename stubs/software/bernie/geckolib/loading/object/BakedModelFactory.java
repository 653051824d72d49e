// Stand-in for GeckoLib's BakedModelFactory (GeckoLib is not served here): bakes a bone tree.
package software.bernie.geckolib.loading.object;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public interface BakedModelFactory {
    /**
     * Recursion: each bone's children are baked as a sub-tree.
     */
    BakedModelFactory DEFAULT = tree -> new BakedGeoModel(tree.topLevelBones().values().stream()
            .map(bone -> new GeoBone(bone.self().name(),
                    BakedModelFactory.DEFAULT.constructGeoModel(new GeometryTree(bone.children())).topLevelBones()))
            .toList());

    BakedGeoModel constructGeoModel(GeometryTree geometryTree);

    static BakedModelFactory getForNamespace(String namespace) {
        // Namespace ignored; GeckoLib looks up registered factories first.
        return DEFAULT;
    }
}
