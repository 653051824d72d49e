// Stand-in for GeckoLib's KeyFramesAdapter (GeckoLib is not served here): the shared geo Gson.
package software.bernie.geckolib.loading.json.typeadapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.loading.object.BakedAnimations;

/**
 * The animation adapter keeps only each animation's name and drops its data, unlike GeckoLib,
 * which parses length, loop and keyframes.
 */
public final class KeyFramesAdapter {
    /**
     * Gson reads the model records natively; only BakedAnimations needs an adapter.
     */
    public static final Gson GEO_GSON = new GsonBuilder()
            .registerTypeAdapter(BakedAnimations.class, (JsonDeserializer<BakedAnimations>) (json, type, context) -> {
                Map<String, Animation> animations = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    if (!entry.getValue().isJsonObject()) {
                        throw new JsonParseException("Animation " + entry.getKey() + " is not an object");
                    }
                    animations.put(entry.getKey(), new Animation(entry.getKey()));
                }
                return new BakedAnimations(animations);
            })
            .create();
}
