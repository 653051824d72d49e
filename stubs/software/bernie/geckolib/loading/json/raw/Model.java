// Stand-in for GeckoLib's Model (GeckoLib is not served here): a raw geo file.
package software.bernie.geckolib.loading.json.raw;

import com.google.gson.annotations.SerializedName;

public record Model(@SerializedName("minecraft:geometry") MinecraftGeometry[] minecraftGeometry) {
}
