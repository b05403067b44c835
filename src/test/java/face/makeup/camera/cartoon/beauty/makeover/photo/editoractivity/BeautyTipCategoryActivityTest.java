/*
 * Checks BeautyTipCategoryActivity against a local content server. The first test opens one
 * category and waits until the grid fills from the server's reply. It then checks the item count,
 * the first item's description and the category request. The second test checks that a notice
 * reply with an error status parses to an empty list.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.VendorLabel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.NoticeListResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A beauty-tip category lists the server's films of that category. */
@RunWith(RobolectricTestRunner.class)
public class BeautyTipCategoryActivityTest {
    @After
    public void stopServer() {
        // Runs after each test so the server is always stopped.
        ContentServer.stop();
    }

    @Test
    public void listsTheCategorysFilmsFromTheServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeautyTipCategoryActivity.class)
                .putExtra("CategoryId", 301L).putExtra("Title", "Brows");
        BeautyTipCategoryActivity activity = Robolectric.buildActivity(BeautyTipCategoryActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.beautyTipCategoryGrid);
        // Polls for up to 2000 rounds of 50 ms while the adapter is still empty.
        for (int i = 0; i < 2000 && grid.getAdapter().getCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The assertion message is the list of requests made, so a failure shows what the app
        // asked the server.
        assertEquals(String.valueOf(ContentServer.requests()), 2, grid.getAdapter().getCount());
        // Grid items are VendorLabel objects, and the first one carries the description shown.
        assertEquals("Everyday brows in five minutes", ((VendorLabel) grid.getAdapter().getItem(0)).getDescription());
        assertTrue(String.valueOf(ContentServer.requests()), ContentServer.requests().stream()
                .anyMatch(r -> r.startsWith("/service/V2/getCategoryContent?") && r.contains("categoryId=301")));
    }

    /** A notice page that the server answers with an error status reads as no notices. */
    @Test
    public void aNoticePageAnsweredWithAnErrorHoldsNoNotices() throws Exception {
        // A reply whose status is "error" must give an empty list, not null or an exception.
        assertTrue(new NoticeListResponse("{\"status\":\"error\"}").getNotices().isEmpty());
    }
}
