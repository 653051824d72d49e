// Stand-in for GeckoLib's GeometryTree (GeckoLib is not served here): bones linked by parent.
package software.bernie.geckolib.loading.object;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.loading.json.raw.Bone;
import software.bernie.geckolib.loading.json.raw.Model;

public record GeometryTree(Map<String, BoneStructure> topLevelBones) {
    public record BoneStructure(Bone self, Map<String, BoneStructure> children) {
    }

    /**
     * Every bone gets its node before linking, so a bone may come before its parent in the file.
     */
    public static GeometryTree fromModel(Model model) {
        Map<String, BoneStructure> all = new LinkedHashMap<>();
        for (Bone bone : model.minecraftGeometry()[0].bones()) {
            all.put(bone.name(), new BoneStructure(bone, new LinkedHashMap<>()));
        }
        Map<String, BoneStructure> topLevel = new LinkedHashMap<>();
        for (BoneStructure node : all.values()) {
            Bone bone = node.self();
            BoneStructure parent = bone.parent() == null ? null : all.get(bone.parent());
            (parent == null ? topLevel : parent.children()).put(bone.name(), node);
        }
        return new GeometryTree(topLevel);
    }
}
