/*
 * Builds the YMK_Makeup_Stay_Time event, version "1". It starts from the map versionParams
 * returns, puts the exit Button's wire string under "button", and then hands the map to
 * addCommonParams.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.Map;

/**
 * YMK_Makeup_Stay_Time: the user left the makeup camera, and with which button.
 */
public class YMKMakeupStayTimeEvent extends FlurryEvent {
    public enum Button {
        BACK("back"),
        ;

        private final String name;

        Button(String name) {
            this.name = name;
        }
    }

    public YMKMakeupStayTimeEvent(final Button button) {
        super("YMK_Makeup_Stay_Time", "1");
        final Map<String, String> params = versionParams();
        params.put("button", button.name);
        addCommonParams(params);
    }
}
