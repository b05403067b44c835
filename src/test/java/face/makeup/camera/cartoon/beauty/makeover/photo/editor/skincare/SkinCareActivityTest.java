package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.activity.DeepLinkActivity;
import com.cyberlink.beautycircle.controller.activity.PostActivity;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.ProductMenuAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.GpuBenchmarkActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SplashActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SkinCareActivityTest {
    /** A well framed face's half width, as a share of the frame's shorter side. */
    static final float FACE = 0.35f;

    /** The diary keeps its records for the process: a check stored here leaves with the test. */
    @After
    public void forgetStoredChecks() {
        for (SkinCareDaily.SkinRecord record : SkinCareDaily.getRecords(SkinCareDaily.Period.TITLE_1W).values()) {
            record.isDeleted = true;
            SkinCareDaily.updateRecord(record);
        }
    }

    /**
     * After the splash, the skin camera opens and first measures the GPU; back from the
     * benchmark it shows the live preview (no result yet); its acne button opens the acne check.
     */
    @Test
    public void skinCameraOpensAndLeadsToTheAcneCheck() throws Exception {
        ActivityController<SkinCareActivity> screen = open(SkinCareActivity.class, new Intent());
        SkinCareActivity activity = screen.get();
        passBenchmark(screen);
        assertTrue(activity.findViewById(R.id.cameraGLSurfaceView).isShown());
        assertFalse("no result before a check", activity.findViewById(R.id.detail_image).isShown());
        activity.findViewById(R.id.dectecAcneBtn).performClick();
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && !AcneCamActivity.class.getName().equals(next.getComponent().getClassName()));
        assertEquals(AcneCamActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SkinCareActivity.class, next.getSerializableExtra(activity.getString(R.string.BACK_TARGET_CLASS)));
        assertTrue(activity.isFinishing());
    }

    /**
     * A face held in front of the camera is measured; once it has been well framed for
     * the countdown the check is taken, its scores are shown, and the diary button stores them.
     */
    @Test
    public void faceCheckShowsScoresAndStoresThemInTheDiary() throws Exception {
        SkinCareActivity activity = checkFace();
        assertTrue("the check's result shows", activity.findViewById(R.id.detail_image).isShown());
        int total = Integer.parseInt(((TextView) activity.findViewById(R.id.totalScore)).getText().toString());
        int age = Integer.parseInt(((TextView) activity.findViewById(R.id.skinAge)).getText().toString());
        assertTrue(total > 0 && age > 0);
        assertTrue("the scores and the diary button are on the screen", activity.findViewById(R.id.totalScore).getHeight() > 0
                && activity.findViewById(R.id.skinDiaryBtn).isShown() && activity.findViewById(R.id.skinDiaryBtn).getHeight() > 0);

        assertNotNull("the diary opens", openDiary(activity));
        SkinCareDaily.SkinRecord record = SkinCareDaily.getRecords(SkinCareDaily.Period.TITLE_1W).lastEntry().getValue();
        assertEquals(total, record.totalScore);
        assertEquals(age, record.skinAge);
    }

    /**
     * The check's diary suggests the products of the content server's skin-care brand
     * that suit its scores; a first tap on one opens the row, a second puts a buyable one in the cart.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void checkSuggestsProductsInTheDiary() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        try {
            Intent diary = openDiary(checkFace());
            SkinCareDailyActivity activity = Robolectric.buildActivity(SkinCareDailyActivity.class, diary).setup().get();
            RecyclerView products = activity.findViewById(R.id.productGridView);
            for (int i = 0; i < 1000 && products.getChildCount() == 0; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            ScrollView page = activity.findViewById(R.id.skinDetailListView);
            page.scrollTo(0, page.getChildAt(0).getHeight());
            assertTrue("the products show", products.getGlobalVisibleRect(new Rect()) && products.getChildCount() == 3);
            int cream = 0;
            while (!"Daily Moisture Cream".equals(((ProductMenuAdapter) products.getAdapter()).getItem(cream).getProduct().getName())) {
                cream++;
            }
            products.getChildAt(cream).performClick();
            ShadowLooper.idleMainLooper();
            products.getChildAt(cream).performClick();
            for (int i = 0; i < 1000 && !"1".contentEquals(((TextView) activity.findViewById(R.id.cartCount)).getText()); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            assertEquals(activity.getString(R.string.skin_add_to_cart), ShadowToast.getTextOfLatestToast());
            assertEquals("1", ((TextView) activity.findViewById(R.id.cartCount)).getText().toString());
        } finally {
            ContentServer.stop();
        }
    }

    /** The chosen score, first the overall skin health, is framed; the frame moves with a tap on another score. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void chosenScoreIsFramed() throws Exception {
        SkinCareActivity activity = checkFace();
        View health = activity.findViewById(R.id.skinHealth), spot = activity.findViewById(R.id.skin_care_spot), wrinkle = activity.findViewById(R.id.skin_care_wrinkle);
        assertTrue(framed(health) && !framed(spot) && spot.getGlobalVisibleRect(new Rect()));
        touch(activity, spot);
        assertTrue(framed(spot) && !framed(health) && !framed(wrinkle));
        touch(activity, wrinkle);
        assertTrue(framed(wrinkle) && !framed(spot));
    }

    /** The camera's Help, shown for the server's skin-care tutorial, opens the community's post screen of that post. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void helpOpensTheTutorialPost() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        try {
            ActivityController<SkinCareActivity> screen = open(SkinCareActivity.class, new Intent());
            SkinCareActivity activity = screen.get();
            passBenchmark(screen);
            View help = activity.findViewById(R.id.cameraHelpButton);
            PanelOpener.await(help::isShown);
            touch(activity, help);
            Intent link = shadowOf(activity).getNextStartedActivity();
            assertEquals(new ComponentName(activity, DeepLinkActivity.class), link.getComponent());
            Intent post = shadowOf(Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get()).getNextStartedActivity();
            assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
            assertEquals(7003L, post.getLongExtra(PostActivity.EXTRA_POST_ID, 0));
        } finally {
            ContentServer.stop();
        }
    }

    /** A finger's tap on the view's centre, a second after the last (the check's rendering done meanwhile). */
    private static void touch(Activity activity, View view) throws Exception {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        float[] at = PanelOpener.centre(view);
        PanelOpener.touch(activity, at[0], at[1], at[0], at[1]);
        ShadowLooper.idleMainLooper();
    }

    /** A score tile's background shows the chosen frame (a shape), not its plain see-through state. */
    private static boolean framed(View tile) {
        return tile.getBackground().getCurrent() instanceof GradientDrawable;
    }

    /** The skin camera's check of a well framed face, from the app's start: the screen showing its result. */
    private static SkinCareActivity checkFace() throws Exception {
        ActivityController<SkinCareActivity> screen = open(SkinCareActivity.class, new Intent());
        SkinCareActivity activity = screen.get();
        passBenchmark(screen);
        Camera camera = awaitCamera(activity.getSupportFragmentManager().getFragments().get(0), "skinCareCtrl");
        byte[] face = frame(camera, FACE, 0, 0);
        for (int i = 0; i < 1000 && !activity.findViewById(R.id.detail_image).isShown(); i++) {
            shadowOf(camera).invokePreviewCallback(face.clone());
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return activity;
    }

    /** The diary that the result's Skin diary button opens (null if none). */
    private static Intent openDiary(SkinCareActivity activity) throws Exception {
        activity.findViewById(R.id.skinDiaryBtn).performClick();
        for (int i = 0; i < 2000 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && !SkinCareDailyActivity.class.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /** Framing hints: no face, a face too far and a turned face each get their hint, and none is checked. */
    @Test
    public void badlyFramedFaceGetsAHintAndNoCheck() throws Exception {
        ActivityController<SkinCareActivity> screen = open(SkinCareActivity.class, new Intent());
        SkinCareActivity activity = screen.get();
        passBenchmark(screen);
        Camera camera = awaitCamera(activity.getSupportFragmentManager().getFragments().get(0), "skinCareCtrl");
        TextView hint = activity.findViewById(R.id.faceCenterWaringText);
        byte[][] frames = {frame(camera, 0, 0, 0), frame(camera, FACE / 3, 0, 0), frame(camera, FACE, 0.5f, 0)};
        int[] hints = {R.string.skin_care_keep_your_face_inside_the_circle, R.string.skin_care_too_far_away, R.string.skin_care_frontal_face_warning};
        for (int k = 0; k < frames.length; k++) {
            for (int i = 0; i < 20; i++) {
                shadowOf(camera).invokePreviewCallback(frames[k].clone());
                ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            }
            assertEquals(activity.getString(hints[k]), hint.getText().toString());
            assertFalse("no check", activity.findViewById(R.id.detail_image).isShown());
        }
    }

    /** Back from the GPU benchmark the skin camera resumes. */
    static void passBenchmark(ActivityController<SkinCareActivity> screen) throws Exception {
        SkinCareActivity activity = screen.get();
        ShadowActivity.IntentForResult benchmark = shadowOf(activity).getNextStartedActivityForResult();
        GpuBenchmarkActivity gpu = Robolectric.buildActivity(GpuBenchmarkActivity.class, benchmark.intent).setup().get();
        for (int i = 0; i < 2000 && !gpu.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        shadowOf(activity).receiveResult(benchmark.intent, Activity.RESULT_OK, null);
        screen.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    /** The camera the screen's control opens once its surface is there. */
    static Camera awaitCamera(Object fragment, String ctrlField) throws Exception {
        Object ctrl = ReflectionHelpers.getField(fragment, ctrlField);
        Camera camera = null;
        for (int i = 0; i < 1000 && camera == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            camera = ReflectionHelpers.getField(ctrl, "camera");
        }
        assertNotNull("the camera opens", camera);
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return camera;
    }

    /**
     * A camera frame (NV21) of a face: a skin-toned oval (its half width the given share of the
     * frame's shorter side) with dark eyes and a mouth, its features
     * moved sideways by the given share of the face's half width (a turned head), with the given
     * number of red spots on the cheeks.
     */
    static byte[] frame(Camera camera, float face, float turn, int spots) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        int[] pixels = new int[w * h];
        float cx = w / 2f, cy = h / 2f, rx = Math.min(w, h) * face, ry = rx * 1.3f;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = (x - cx) / rx, dy = (y - cy) / ry;
                int color = Color.rgb(70, 90, 120);
                if (dx * dx + dy * dy <= 1) {
                    color = Color.rgb(224, 172, 140);
                    float fx = dx - turn;
                    for (int side = -1; side <= 1; side += 2) {
                        float ex = (fx - side * 0.35f) / 0.14f, ey = (dy + 0.25f) / 0.07f;
                        if (ex * ex + ey * ey <= 1) {
                            color = Color.rgb(40, 30, 30);
                        }
                    }
                    float mx = fx / 0.35f, my = (dy - 0.5f) / 0.06f;
                    if (mx * mx + my * my <= 1) {
                        color = Color.rgb(180, 60, 70);
                    }
                    for (int k = 0; k < spots; k++) {
                        float sx = x - (cx + rx * (k % 2 == 0 ? -0.5f : 0.5f)), sy = y - (cy + ry * (0.1f + 0.08f * (k / 2)));
                        if (sx * sx + sy * sy <= 4) {
                            color = Color.rgb(210, 50, 50);
                        }
                    }
                }
                pixels[y * w + x] = color;
            }
        }
        return nv21(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
    }

    private static byte[] nv21(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x], r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                out[y * w + x] = (byte) Math.round(0.299f * r + 0.587f * g + 0.114f * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = w * h + (y / 2) * w + x;
                    out[uv] = (byte) Math.max(0, Math.min(255, Math.round(0.5f * r - 0.419f * g - 0.081f * b + 128)));
                    out[uv + 1] = (byte) Math.max(0, Math.min(255, Math.round(-0.169f * r - 0.331f * g + 0.5f * b + 128)));
                }
            }
        }
        return out;
    }

    /** Opens a skin-care screen as a person would: after the splash, with the camera allowed. */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ActivityController<T> activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup();
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return activity;
    }
}
