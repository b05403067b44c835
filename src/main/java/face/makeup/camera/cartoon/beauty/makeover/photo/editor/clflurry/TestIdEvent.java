/*
 * Logs an A/B test assignment as the "YMK_test_id" event, keyed by test name with the group value,
 * version "1". The Builder picks the pair, and send logs only when a real group was given.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.util.Pair;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.abtest.ABTestController;

import java.util.HashMap;
import java.util.Map;

public class TestIdEvent extends FlurryEvent {
    /**
     * Sentinel for an undefined group; it is compared by reference, so only this instance, not an
     * equal ("", "") pair, suppresses sending.
     */
    private static final Pair<String, String> EMPTY_PAIR = new Pair<>("", "");

    public static final class Builder {

        private final Pair<String, String> pair;

        public Builder(ABTestController.ABTestSkinCareIntro abTestSkinCareIntro) {
            if (abTestSkinCareIntro == ABTestController.ABTestSkinCareIntro.UNDEFINED) {
                this.pair = EMPTY_PAIR;
            } else {
                this.pair = new Pair<>("skincare_tutorial", abTestSkinCareIntro.getValue());
            }
        }

        public void send() {
            // UNDEFINED leaves pair as EMPTY_PAIR, so send returns without creating an event.
            if (pair != EMPTY_PAIR) {
                new TestIdEvent(this.pair).log();
            }
        }

    }

    private TestIdEvent(Pair<String, String> index) {
        super("YMK_test_id");

        Map<String, String> params = new HashMap<>();
        params.put("ver", "1");
        params.put(index.first, index.second);

        addCommonParams(params);
    }
}
