/*
 * Robolectric tests of the face paint panel against a content server that each test starts itself
 * and the after-method stops. The first test downloads a look through the store activity, then
 * opens the panel from the app's start and checks that the panel lists the look, shows its
 * thumbnail, applies it and records it in the image's history step. The second test opens the wig,
 * earrings and face art panels in turn in one editor. For each, a shared helper taps More and
 * checks that the store was started for that panel's category type.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facepaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;

import contentserver.ContentServer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExtraDownloadActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.accessory.EarringsPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.wig.WigPanel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Face paint (8n): the face-art item of the editor's face menu opens its panel on a photo. */
@RunWith(RobolectricTestRunner.class)
public class FacePaintPanelTest {
    /**
     * Each test starts its own server, so it is stopped here after every test, including one that
     * failed an assertion.
     */
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /**
     * A face-art look downloaded from the panel's store category is listed by the panel, opened from the app's start; a tap
     * puts its pattern on the photo, and the image's current history step reports it as its face art effect.
     */
    @Test
    public void downloadedFaceArtIsListedAndApplied() throws Exception {
        // The app must point at the server before any activity is built, since both the store and
        // the app's start load from it.
        Start.pointAtServer(ContentServer.start(0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtraDownloadActivity.class)
                .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", 7420137L);
        // setup() takes the store through create, start and resume so that its list begins
        // loading.
        ExtraDownloadActivity store = Robolectric.buildActivity(ExtraDownloadActivity.class, intent).setup().get();
        RecyclerView looks = store.findViewById(R.id.extraDownloadList);
        PanelOpener.await(() -> looks.getChildCount() > 0);
        assertEquals("Star", ((TextView) looks.getChildAt(0)).getText().toString());
        // Tapping the look makes the store finish. Waiting for that before opening the panel lets
        // the panel find the downloaded look.
        looks.getChildAt(0).performClick();
        PanelOpener.await(store::isFinishing);
        assertTrue(store.isFinishing());

        FacePaintPanel panel = PanelOpener.openFromStart(BeautyMode.FACE_ART, FacePaintPanel.class);
        assertTrue(panel.getView().isShown());
        assertEquals(BeautyMode.FACE_ART, StatusManager.getInstance().getBeautyMode());
        RecyclerView patterns = panel.getView().findViewById(R.id.patternRecyclerView);
        // The "none" entry, then the downloaded look's pattern.
        assertEquals(2, patterns.getAdapter().getItemCount());
        assertEquals("fa-star", ((FacePaintPatternAdapter) patterns.getAdapter()).getItem(1).getGuid());
        // Its row shows the pattern's own thumbnail.
        ImageView thumbnail = patterns.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.panel_beautify_template_button_image);
        assertNotNull(thumbnail.getDrawable());
        // assertSame checks identity. It holds only if loading the item's thumbnail through
        // BitmapLoader yields the very drawable the row shows.
        assertSame(BitmapLoader.with(thumbnail).load(((FacePaintPatternAdapter) patterns.getAdapter()).getItem(1).getThumbnail()), thumbnail.getDrawable());
        patterns.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Applying happens asynchronously. The wait ends once the guid appears, and the next line
        // checks that it is the only pattern.
        PanelOpener.await(() -> panel.getSessionData().getTextureItem().getPatternGuids().contains("fa-star"));
        assertEquals(Collections.singletonList("fa-star"), panel.getSessionData().getTextureItem().getPatternGuids());
        // The history step is checked in a separate wait, since it need not change at the same
        // moment as the session data.
        PanelOpener.await(() -> StatusManager.getInstance().getCurrentImageState().getEditInfo().getDataEditCenter().getTextureItem() != null);
        DataEditCenter step = StatusManager.getInstance().getCurrentImageState().getEditInfo().getDataEditCenter();
        assertTrue(step.hasEffect(BeautyMode.FACE_ART));
        assertTrue(step.getBeautyModes().contains(BeautyMode.FACE_ART));
    }

    /**
     * From the app's start at a phone's size, the wig, earrings and face art rooms each show More,
     * and a tap on it opens the store on the room's category.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void moreOpensTheRoomsStore() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        // A single editor hosts all three rooms. Each enter call switches the editor to the next
        // panel before More is tapped.
        EditViewActivity activity = PanelOpener.editorFromStart().get();
        tapMoreOpensStore(activity, PanelOpener.enter(activity, BeautyMode.WIG, WigPanel.class), CategoryType.WIGS);
        tapMoreOpensStore(activity, PanelOpener.enter(activity, BeautyMode.EARRINGS, EarringsPanel.class), CategoryType.EARRINGS);
        tapMoreOpensStore(activity, PanelOpener.enter(activity, BeautyMode.FACE_ART, FacePaintPanel.class), CategoryType.FACE_PAINT);
    }

    private static void tapMoreOpensStore(EditViewActivity activity, Fragment panel, CategoryType category) {
        View more = panel.getView().findViewById(R.id.moreButtonView);
        assertTrue(more.isShown());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // past the click guard's interval
        float[] at = PanelOpener.centre(more);
        // The test sends a real touch at the button's centre rather than calling performClick, so
        // the tap lands on whatever view lies on top at that point.
        PanelOpener.touch(activity, at[0], at[1], at[0], at[1]);
        // Running the queued click handlers lets the store's start intent be recorded before it is
        // read.
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes the intent it returns, so each room's check sees only the
        // intent from its own tap.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExtraDownloadActivity.class.getName(), store.getComponent().getClassName());
        // The store opened from a room is identified by a category type extra, while the first
        // test opened it with a category id extra.
        assertEquals(category, store.getSerializableExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE"));
    }
}
