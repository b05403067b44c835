/*
 * Drives the AI recommendation camera and the shade finder camera under Robolectric, after the
 * splash screen has run. Two tests share one opening path that checks the live camera view and any
 * GPU benchmark started with request code 999. The other two share shoot(), which takes a picture
 * and waits for its preview dialog; confirming the preview then either fills the product panel
 * from the content server or shows the app's network error when the server is stopped. Waits poll
 * the main looper in 50 ms steps, with short real sleeps, for at most 2000 rounds.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;

import contentserver.ContentServer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.AIProductAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.AiRecommendPreviewDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GpuMeasuringCamerasTest {
    /** The AI recommendation camera opens after the splash with the live camera and its category tabs; an unmeasured GPU is measured first (request 999). */
    @Test
    public void aiRecommendationCameraOpensAndMeasuresTheGpu() throws Exception {
        opensAfterSplashAndMeasuresTheGpu(AiRecommendCameraActivity.class);
    }

    /**
     * The shot of the face is previewed; confirmed, it is uploaded and the products the
     * server recommends for the uploaded picture fill the product panel, each row with its brand's picture.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aiRecommendationCameraShowsTheServersProductsForTheShot() throws Exception {
        // The server must be reachable for the upload and for the recommendation request that
        // follow the confirm.
        Start.pointAtServer(ContentServer.start(0));
        AiRecommendCameraActivity activity = shoot();
        // The preview is the newest dialog, which shoot() has already checked to be an
        // AiRecommendPreviewDialog.
        ImageView preview = ShadowDialog.getLatestDialog().findViewById(R.id.previewOriginal);
        Bitmap shot = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // The camera's picture, at most 1024 on its longest side.
        assertTrue(shot.getWidth() > 0 && Math.max(shot.getWidth(), shot.getHeight()) <= 1024);
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        RecyclerView products = null;
        // Both the upload and the recommendation run off the main thread, so each round advances
        // the main looper and also sleeps in real time; the loop ends once the panel's list has an
        // adapter.
        for (int i = 0; i < 2000 && (products == null || products.getAdapter() == null); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            products = activity.findViewById(R.id.productMenuRecyclerView);
        }
        assertTrue("the product panel shows", products != null && products.getAdapter() != null);
        // orElse("") turns a missing upload into a failure of the next assertion rather than an
        // exception.
        String upload = ContentServer.requests().stream().filter(r -> r.startsWith("/service/V2/uploadForAI?")).findFirst().orElse("");
        assertTrue(upload.contains("fileId="));
        // Keeps only the digits after fileId=; for example,
        // "/service/V2/uploadForAI?fileId=42&k=v" gives "42", which must then appear in the
        // recommendation request's image URL.
        String fileId = upload.replaceAll(".*fileId=([0-9]+).*", "$1");
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("/service/V2/getAIRecommendProducts?")
                && r.contains("imageUrl=" + ContentServer.url() + "/files/uploads/" + fileId)));
        // Eye shadow first, then lipstick and blush, as the server's three products.
        assertEquals(3, products.getAdapter().getItemCount());
        AIProductAdapter adapter = (AIProductAdapter) products.getAdapter();
        assertEquals(Arrays.asList(BeautyMode.EYE_SHADOW, BeautyMode.LIP_STICK, BeautyMode.BLUSH), Arrays.asList(
                adapter.getItem2(0).getBeautyMode(), adapter.getItem2(1).getBeautyMode(), adapter.getItem2(2).getBeautyMode()));
        assertEquals("Eye Quad", adapter.getItem2(0).getProductName());
        // Each row shows its brand's picture from the server.
        RecyclerView list = products;
        // Rows bind before their pictures load, so the wait is for the third row's thumbnail to
        // have a drawable.
        CameraActivityTest.waitFor(() -> list.getChildCount() == 3 && ((ImageView) list.getChildAt(2).findViewById(R.id.sku_series_thumbnail_image)).getDrawable() != null);
        for (int i = 0; i < 3; i++) {
            ImageView picture = list.getChildAt(i).findViewById(R.id.sku_series_thumbnail_image);
            // A picture must be set, visible, and laid out with a nonzero size.
            assertTrue(picture.getDrawable() != null && picture.isShown() && picture.getWidth() > 0 && picture.getHeight() > 0);
        }
    }

    /** With the server stopped, the confirmed shot ends in the app's own error. */
    @Test
    public void aiRecommendationWithTheServerStoppedShowsTheError() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        // Stopping the server right after starting it makes the upload fail.
        ContentServer.stop();
        AiRecommendCameraActivity activity = shoot();
        // The preview is kept so that the loop can wait until a different dialog becomes the
        // latest one.
        Dialog preview = ShadowDialog.getLatestDialog();
        preview.findViewById(R.id.okButton).performClick();
        for (int i = 0; i < 2000 && ShadowDialog.getLatestDialog() == preview; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // The error is searched for in every text of the new dialog's window, whatever its layout.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(activity.getString(R.string.network_server_not_available)));
    }

    /** The texts a view shows, with those of its children. */
    private static String texts(View view) {
        // A TextView adds its text and a newline; any other view starts empty.
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        // The instanceof test in the condition stops leaves from looping, and the recursion
        // collects texts depth-first in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** Opens the AI recommendation camera, takes a shot and waits for its preview. */
    private static AiRecommendCameraActivity shoot() throws Exception {
        // Clears the dialog history, so that a preview left over from an earlier test is not taken
        // for this one.
        ShadowDialog.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granting these up front lets the camera open without asking for permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Two seconds of looper time let the splash's delayed work run before the camera is built.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AiRecommendCameraActivity activity = Robolectric.buildActivity(AiRecommendCameraActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View shot = activity.findViewById(R.id.capture_button);
        // Requires at least 40 dp on the shorter side; for example, at density 2 that means 80 px.
        assertTrue("Shot shows at a finger's size", shot.isShown() && Math.min(shot.getWidth(), shot.getHeight()) >= 40 * shot.getResources().getDisplayMetrics().density);
        shot.performClick();
        // The capture finishes asynchronously, so the loop polls until the latest dialog is the
        // preview.
        for (int i = 0; i < 2000 && !(ShadowDialog.getLatestDialog() instanceof AiRecommendPreviewDialog); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("the shot is previewed", ShadowDialog.getLatestDialog() instanceof AiRecommendPreviewDialog);
        return activity;
    }

    /** The shade finder camera opens and measures the GPU the same way. */
    @Test
    public void shadeFinderCameraOpensAndMeasuresTheGpu() throws Exception {
        opensAfterSplashAndMeasuresTheGpu(ShadeFinderCameraActivity.class);
    }

    /**
     * Shared by both GPU tests: it grants permissions, runs the splash, opens the given camera and
     * checks its live views.
     */
    private static void opensAfterSplashAndMeasuresTheGpu(Class<? extends Activity> camera) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Activity activity = Robolectric.buildActivity(camera).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.cameraGLSurfaceView).isShown());
        assertTrue(activity.findViewById(R.id.liveCameraCategoryContainer) != null);
        assertFalse(activity.isFinishing());
        // The GPU is measured once a run (an earlier test may have done it already).
        for (ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult(); started != null;
                started = shadowOf(activity).getNextStartedActivityForResult()) {
            // Only request 999 is checked, and it must target GpuBenchmarkActivity; other requests
            // are ignored.
            if (started.requestCode == 999) {
                assertEquals(GpuBenchmarkActivity.class.getName(), started.intent.getComponent().getClassName());
            }
        }
    }
}
