/*
 * Builds the skin-care score event, version "1", turning six integer scores into decimal strings.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.Map;

public class SkincareScore extends FlurryEvent {
    public SkincareScore(int age, int skinHealth, int tone, int wrinkle, int texture, int uniformity) {
        super("YMK_Skincare_Score", "1");
        Map<String, String> params = versionParams();
        params.put("age", String.valueOf(age));
        params.put("skin_health", String.valueOf(skinHealth));
        // tone is sent under "spots" and, below, uniformity under "dark_circle"; these keys differ
        // from the parameter names.
        params.put("spots", String.valueOf(tone));
        params.put("wrinkles", String.valueOf(wrinkle));
        params.put("texture", String.valueOf(texture));
        params.put("dark_circle", String.valueOf(uniformity));
        addCommonParams(params);
    }
}
