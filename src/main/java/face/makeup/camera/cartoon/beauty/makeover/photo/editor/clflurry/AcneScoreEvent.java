/*
 * Reports an acne score as one analytics event named "YMK_Acne_Score" at version "1". The
 * constructor turns a grade and the pimple, blackhead and mark counts for the left, front and
 * right face regions into decimal strings. It adds them to the version map and hands that map to
 * addCommonParams, which adds session fields and stores it as the event's parameters.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.Map;

public class AcneScoreEvent extends FlurryEvent {
    public AcneScoreEvent(int partsGrade, int partsLeftPimples, int partsLeftBlackheads, int partsLeftMarks, int partsFrontPimples, int partsFrontBlackheads, int partsFrontMarks, int partsRightPimples, int partsRightBlackheads, int partsRightMarks) {
        super("YMK_Acne_Score", "1");
        final Map<String, String> params = versionParams();
        params.put("gea_grade", String.valueOf(partsGrade));
        params.put("left_pimples", String.valueOf(partsLeftPimples));
        params.put("left_blackheads", String.valueOf(partsLeftBlackheads));
        params.put("left_marks", String.valueOf(partsLeftMarks));
        params.put("front_pimples", String.valueOf(partsFrontPimples));
        params.put("front_blackheads", String.valueOf(partsFrontBlackheads));
        params.put("front_marks", String.valueOf(partsFrontMarks));
        params.put("right_pimples", String.valueOf(partsRightPimples));
        params.put("right_blackheads", String.valueOf(partsRightBlackheads));
        params.put("right_marks", String.valueOf(partsRightMarks));
        addCommonParams(params);
    }
}
