/*
 * Robolectric tests that open the live-audience camera page and the post camera page against a
 * local content server, after the splash screen has run. Each test points Start at a freshly
 * started server, builds SplashActivity and advances the main looper by 1.1 s. It then builds a
 * camera activity with the "LiveCameraMode" extra and calls onLiveStarted or onLiveEnded on it.
 * Finally it checks the fragment in cameraPanelContainer, the MakeupSpecManager singleton, or the
 * visibility of the floating panel. The @After method stops the server each test started.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cyberlink.beautycircle.controller.activity.PostActivity;

import com.pf.makeupcam.camera.MakeupSpecManager;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraLipstickPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.LookPanel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraLiveAudienceActivityTest {
    /**
     * Runs after every test, failed ones included, so no test leaves its server running into the
     * next.
     */
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** After the splash, a live stream opened in camera mode, and a post, show the live try-on looks panel. */
    @Test
    public void liveStreamAndPostOpenTryOnLookPanel() throws Exception {
        // The address returned by the server is passed to Start before any activity is built, so
        // the splash's startup already uses it.
        Start.pointAtServer(ContentServer.start(0));
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Advances the paused main looper by 1100 ms so delayed tasks the splash posts within that
        // window run before the camera page is built.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraLiveAudienceActivity.class).putExtra("LiveCameraMode", true);
        CameraLiveAudienceActivity activity = Robolectric.buildActivity(CameraLiveAudienceActivity.class, intent).setup().get();
        // Drains tasks queued during setup so the panel fragment is in place before it is looked
        // up.
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        // String.valueOf puts the actual fragment in the failure message, or "null" if the
        // container is empty.
        assertTrue(String.valueOf(panel), panel instanceof LookPanel);

        // A community post runs the same camera page.
        CameraPostActivity post = Robolectric.buildActivity(CameraPostActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), CameraPostActivity.class)).setup().get();
        // The post page gets the same looper drain before its panel is read.
        ShadowLooper.idleMainLooper();
        assertTrue(post.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) instanceof LookPanel);
    }

    /** A look sent when a live stream starts its camera, and a SKU sent when a post does, reach the camera and its panel. */
    @Test
    public void lookOrSkuSentWithLiveOrPostReachesTheCamera() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        // Only this test registers a front camera before the splash runs.
        Start.addFrontCamera();
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // Clears any look left in the singleton by earlier work, so the wait below can pass only
        // through the look guid sent to onLiveStarted.
        MakeupSpecManager.getInstance().clearLook();
        CameraLiveAudienceActivity live = Robolectric.buildActivity(CameraLiveAudienceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraLiveAudienceActivity.class).putExtra("LiveCameraMode", true)).setup().get();
        live.onLiveStarted(new Intent().putExtra("LiveCameraMode", true).putExtra("SponsoredMode", true)
                .putExtra("extra_look_guid", "look-rose-office"));
        // Polled rather than asserted at once, so the look may be applied after onLiveStarted
        // returns.
        CameraActivityTest.waitFor(() -> "look-rose-office".equals(MakeupSpecManager.getInstance().getLookGuid()));

        CameraPostActivity post = Robolectric.buildActivity(CameraPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraPostActivity.class)).setup().get();
        post.onLiveStarted(new Intent().putExtra("LiveCameraMode", true).putExtra("SponsoredMode", true)
                .putExtra("extra_sku_type", "lipstick").putExtra("extra_sku_guid", "sku-lip-velvet"));
        // An SKU type of "lipstick" must end with the lipstick panel in the container, after which
        // the guid is read back under a different key.
        CameraActivityTest.waitFor(() -> post.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) instanceof CameraLipstickPanel);
        // The panel reads the SKU from the page's intent.
        assertEquals("sku-lip-velvet", post.getIntent().getStringExtra("SkuGuid"));
    }

    /** A sponsored stream that asks for the floating window shows it again after a stream that hid it. */
    @Test
    public void sponsoredStreamWithFloatingWindowShowsItAgain() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        CameraLiveAudienceActivity live = Robolectric.buildActivity(CameraLiveAudienceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraLiveAudienceActivity.class).putExtra("LiveCameraMode", true)).setup().get();
        // draggablePanel is a private field declared on PostActivity; reading it from the live
        // activity works because CameraLiveAudienceActivity is an instance of PostActivity.
        Field field = PostActivity.class.getDeclaredField("draggablePanel");
        field.setAccessible(true);
        View panel = (View) field.get(live);
        // A sponsored start carrying "LIVE_IS_BRAD_LIVE" must hide the panel.
        live.onLiveStarted(new Intent().putExtra("SponsoredMode", true).putExtra("LIVE_IS_BRAD_LIVE", true));
        assertEquals(View.GONE, panel.getVisibility());
        // The stream is ended between the two starts, so the second start begins from the hidden
        // state.
        live.onLiveEnded();
        // The second sponsored start carries "extra_enable_pip" instead and must make the same
        // panel visible again.
        live.onLiveStarted(new Intent().putExtra("SponsoredMode", true).putExtra("extra_enable_pip", true));
        assertEquals(View.VISIBLE, panel.getVisibility());
    }
}
