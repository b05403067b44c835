// Stand-in for the app's own interstitial-ad front; the ad service is not rebuilt, so it shows no ad and reports none loaded.
package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import android.content.Context;

/**
 * The ad front that feature and tile clicks call. Each call counts the click; as no ad is ever loaded,
 * nothing is shown.
 */
public class Meri_Add_Wali_Class {
    private final Context context;
    private int clicks;

    public Meri_Add_Wali_Class(Context context) {
        this.context = context;
    }

    /** Called on a click that may show an interstitial; none is loaded, so none is shown. */
    public void ADD_Chalao() {
        clicks++;
    }

    /** Like {@link #ADD_Chalao()}, for places that show an ad only on every third click. */
    public void ADD_Chalao_Counter3() {
        clicks++;
    }

    public boolean isLoaded() {
        return false;
    }

    public int getClickCount() {
        return clicks;
    }
}
