// Stand-in for GeckoLib's Animation (GeckoLib is not served here): an animation's name.
package software.bernie.geckolib.animation;

public record Animation(String name) {
}
