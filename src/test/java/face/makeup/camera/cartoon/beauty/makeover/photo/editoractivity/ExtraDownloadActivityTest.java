package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.DatabaseOpenHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateFileInfoDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DataCleaner;
import com.pf.ymk.model.YMKPrimitiveData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/** The download page of a category lists the server's looks; tapping one downloads it into the database. */
@RunWith(RobolectricTestRunner.class)
public class ExtraDownloadActivityTest {
    /**
     * The template database's helpers are static and keep the context of the first test that made
     * them, while each test has its own data folder: they are pointed at this test's, and closed.
     */
    @Before
    public void templateDatabaseInThisTestsFolder() {
        for (String child : new String[]{"builtInHelper", "liveHelper"}) {
            ReflectionHelpers.setField(SQLiteOpenHelper.class, ReflectionHelpers.getField(DatabaseOpenHelper.UnionDatabaseHelper.INSTANCE, child),
                    "mContext", RuntimeEnvironment.getApplication());
        }
        DatabaseAccessor.closeDatabase();
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    @Test
    public void listsServerLooksAndStoresTheTappedOne() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtraDownloadActivity.class)
                .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", 101L)
                .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", "Natural");
        ExtraDownloadActivity activity = Robolectric.buildActivity(ExtraDownloadActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.extraDownloadList);
        CameraActivityTest.waitFor(() -> list.getChildCount() > 0);
        assertEquals("Fresh Day", ((TextView) list.getChildAt(0)).getText().toString());
        assertTrue(String.valueOf(ContentServer.requests()),
                ContentServer.requests().stream().anyMatch(r -> r.startsWith("/service/V2/getMakeupItemList?") && r.contains("categoryId=101")));

        list.getChildAt(0).performClick();
        CameraActivityTest.waitFor(activity::isFinishing);
        assertNotEquals(YMKPrimitiveData.PrimitiveKind.NONE, PanelDataCenter.getLookById("look-fresh-day"));
        // The store gives no category; the look's template row reads back all the same.
        assertNotNull(TemplateFileInfoDao.findByGuid(DatabaseAccessor.getReadableDatabase3(), "look-fresh-day"));
    }

    /**
     * From the app's start: a downloaded look is restored from its folder when the Live database is
     * made anew, and after the test settings' clear data the store and favourites work again.
     */
    @Test
    public void liveRecreatedRestoresLooksAndClearDataLeavesTheDatabaseUsable() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        Start.open("", null, null, null);
        download("Fresh Day");
        DatabaseAccessor.closeDatabase();
        assertNotEquals(YMKPrimitiveData.PrimitiveKind.NONE, PanelDataCenter.getLookById("look-fresh-day"));

        DataCleaner.clearAllData();
        download("Rose Office");
        YMKPrimitiveData.PrimitiveKind look = PanelDataCenter.getLookById("look-rose-office");
        PanelDataCenter.setLookFavorite(look, true);
        assertTrue(PanelDataCenter.hasFavoriteLooks().blockingGet());
        PanelDataCenter.setLookFavorite(look, false);
        assertFalse(PanelDataCenter.hasFavoriteLooks().blockingGet());
    }

    private static void download(String name) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtraDownloadActivity.class)
                .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", 101L);
        ExtraDownloadActivity activity = Robolectric.buildActivity(ExtraDownloadActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.extraDownloadList);
        CameraActivityTest.waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.contentEquals(((TextView) list.getChildAt(i)).getText())) {
                list.getChildAt(i).performClick();
            }
        }
        CameraActivityTest.waitFor(activity::isFinishing);
    }

    @Test
    public void serverStoppedHidesProgressAndSaysNoNetwork() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        ContentServer.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtraDownloadActivity.class)
                .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", 101L);
        ExtraDownloadActivity activity = Robolectric.buildActivity(ExtraDownloadActivity.class, intent).setup().get();
        CameraActivityTest.waitFor(() -> activity.findViewById(R.id.extraDownloadProgress).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.network_not_available), String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.extraDownloadList)).getChildCount());
    }
}
