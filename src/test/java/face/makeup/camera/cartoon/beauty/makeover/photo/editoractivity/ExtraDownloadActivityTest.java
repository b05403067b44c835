/*
 * Runs the extra download page under Robolectric against a local content server and checks both
 * outcomes: a reachable server whose looks fill the list, and an unreachable one. Each test passes
 * the address from ContentServer.start to Start.pointAtServer before building the activity, so
 * that the page's requests go to that server. The activity learns its category from intent extras.
 * The shared stopServer teardown leaves no server running for the next test.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import com.pf.ymk.model.YMKPrimitiveData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** The download page of a category lists the server's looks; tapping one downloads it into the database. */
@RunWith(RobolectricTestRunner.class)
public class ExtraDownloadActivityTest {
    @After
    public void stopServer() {
        // Runs after each test, so a later test's start call does not meet a server that is still
        // running.
        ContentServer.stop();
    }

    @Test
    public void listsServerLooksAndStoresTheTappedOne() throws Exception {
        // The address must be set before setup(), because setup() runs the activity's creation and
        // the list request it sends.
        Start.pointAtServer(ContentServer.start(0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtraDownloadActivity.class)
                .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", 101L)
                .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", "Natural");
        ExtraDownloadActivity activity = Robolectric.buildActivity(ExtraDownloadActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.extraDownloadList);
        // The rows arrive asynchronously, so the test waits on CameraActivityTest's polling helper
        // until the first row exists.
        CameraActivityTest.waitFor(() -> list.getChildCount() > 0);
        assertEquals("Fresh Day", ((TextView) list.getChildAt(0)).getText().toString());
        // The failure message prints every request the server saw, and the check confirms that
        // category id 101 from the extra reached the item-list query.
        assertTrue(String.valueOf(ContentServer.requests()),
                ContentServer.requests().stream().anyMatch(r -> r.startsWith("/service/V2/getMakeupItemList?") && r.contains("categoryId=101")));

        list.getChildAt(0).performClick();
        // The page finishes once the tapped look is stored, so finishing is what the test waits on
        // before reading the database.
        CameraActivityTest.waitFor(activity::isFinishing);
        assertNotEquals(YMKPrimitiveData.PrimitiveKind.NONE, PanelDataCenter.getLookById("look-fresh-day"));
    }

    @Test
    public void serverStoppedHidesProgressAndSaysNoNetwork() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        // Stopping right after starting leaves the app pointed at an address with nothing
        // listening, which makes the request fail.
        ContentServer.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtraDownloadActivity.class)
                .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", 101L);
        ExtraDownloadActivity activity = Robolectric.buildActivity(ExtraDownloadActivity.class, intent).setup().get();
        CameraActivityTest.waitFor(() -> activity.findViewById(R.id.extraDownloadProgress).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.network_not_available), String.valueOf(ShadowToast.getTextOfLatestToast()));
        // No rows means that the failed request put nothing into the list.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.extraDownloadList)).getChildCount());
    }
}
