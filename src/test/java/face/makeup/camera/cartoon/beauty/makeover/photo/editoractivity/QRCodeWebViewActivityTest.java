/*
 * Drives the QR code web page screen through its JavaScript bridge. The test takes the object the
 * WebView's shadow holds under "control" and calls its action(String, String) by reflection. It
 * then reads back the last script the activity evaluated on the WebView. The calls run in order:
 * the QR code, the consultant's name, then back, which must finish the screen.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class QRCodeWebViewActivityTest {
    /** The page asks for the QR code and the consultant through the "control" bridge and gets them back; backToPreviousPage closes the screen. */
    @Test
    public void bridgeShowsQrCodeAndGoesBack() throws Exception {
        // QR_CODE_URL is what the showQRCode script must carry back, and CONSULTANT_NAME the name
        // setConsultant must get.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRCodeWebViewActivity.class)
                .putExtra("RedirectUrl", "http://127.0.0.1/qr.html")
                .putExtra("QR_CODE_URL", "http://127.0.0.1/photo-qr.png")
                .putExtra("CONSULTANT_NAME", "Ann");
        QRCodeWebViewActivity activity = Robolectric.buildActivity(QRCodeWebViewActivity.class, intent).setup().get();
        WebView web = WebViews.find(activity.getWindow().getDecorView());
        Object bridge = shadowOf(web).getJavascriptInterface("control");
        java.lang.reflect.Method action = bridge.getClass().getMethod("action", String.class, String.class);
        // Lets reflection call action even when the bridge's class is not public.
        action.setAccessible(true);

        // The second argument is a JSON object naming the page element by targetid.
        action.invoke(bridge, "showQRCode", "{\"targetid\":\"qr\"}");
        String script = null;
        // The shadow keeps only the latest evaluated script, so polling, up to 1000 rounds of 50
        // ms, waits for the one that carries the image file's name.
        for (int i = 0; i < 1000 && (script == null || !script.contains("photo-qr.png")); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            script = shadowOf(web).getLastEvaluatedJavascript();
        }
        assertTrue(String.valueOf(script), script != null && script.contains("showQRCode") && script.contains("photo-qr.png"));

        // The page asks for the consultant and gets the name through its setConsultant function.
        action.invoke(bridge, "setConsultant", "{\"targetid\":\"who\"}");
        // script is not null here, since the assertion above passed; String.valueOf in the loop
        // turns a later null into the text "null" instead of throwing.
        for (int i = 0; i < 1000 && !script.contains("Ann"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            script = String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
        }
        assertTrue(script, script.contains("setConsultant") && script.contains("Ann"));

        // backToPreviousPage takes no data, so an empty string is passed.
        action.invoke(bridge, "backToPreviousPage", "");
        ShadowLooper.idleMainLooper();
        // One idle is enough: the screen must be finishing by then.
        assertTrue(activity.isFinishing());
    }
}
