// Stand-in for GeckoLib's Bone (GeckoLib is not served here): a raw bone.
package software.bernie.geckolib.loading.json.raw;

import javax.annotation.Nullable;

public record Bone(String name, @Nullable String parent) {
}
