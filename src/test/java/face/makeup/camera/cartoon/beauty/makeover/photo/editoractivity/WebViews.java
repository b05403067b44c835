package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/** Finds the web view of a screen, for the tests of the web-page screens. */
final class WebViews {
    private WebViews() {
    }

    static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
