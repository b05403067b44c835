package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VideoConsultationUserActivityTest {
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** Signed out, the one-on-one page hides the account bar and asks the server for the brand list; it then shows tabs or a message. */
    @Test
    public void signedOutLoadsBrandList() throws Exception {
        VideoConsultationUserActivity activity = Robolectric.buildActivity(VideoConsultationUserActivity.class).setup().get();
        ViewPager pages = activity.findViewById(R.id.userPageViewPager);
        boolean answered = false;
        for (int i = 0; i < 200 && !answered; i++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            answered = pages.getAdapter() != null || (dialog != null && dialog.isShowing() && !activity.isFinishing()
                    && ContentServer.requests().toString().contains("/api/consult/brand/list?"));
            if (!answered) {
                Thread.sleep(50);
            }
        }
        assertTrue(ContentServer.requests().toString(), ContentServer.requests().toString().contains("/api/consult/brand/list?"));
        assertTrue(answered);
        assertFalse(activity.findViewById(R.id.balanceArea).isShown());
        assertFalse(activity.findViewById(R.id.checkoutCartArea).isShown());
    }
}
