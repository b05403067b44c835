/*
 * Maps a deep-link word to a makeup mode: "Look" in any letter case gives LOOKS, and other words
 * go through BeautyMode's deep-link lookup.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

public class MakeupModeHelper {
    public static MakeupMode parseMakeupMode(String word) {
        if (word.equalsIgnoreCase("Look"))
            return MakeupMode.LOOKS;

        return BeautyMode.valueOfDeepLinkType(word).getMakeupMode();
    }
}
