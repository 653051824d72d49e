// Stand-in for GeckoLib's BakedAnimations (GeckoLib is not served here): animations by name.
package software.bernie.geckolib.loading.object;

import java.util.Map;

import software.bernie.geckolib.animation.Animation;

public record BakedAnimations(Map<String, Animation> animations) {
}
