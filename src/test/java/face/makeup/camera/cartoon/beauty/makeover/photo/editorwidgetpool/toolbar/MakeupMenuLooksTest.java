package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuDownloadTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivityTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExtraDownloadActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExtraDownloadCategoryActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeshadow.EyeShadowPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.lipstick.LipstickPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MakeupMenuLooksTest {
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** The menu's Looks entry leaves the feature panel (lipstick, opened first) for the Looks room and its looks row. */
    @Test
    public void looksEntrySwitchesToLooks() throws Exception {
        EditViewActivity activity = EditViewActivityTest.openWithPhoto(EditViewActivity.class, new Intent());
        MakeupMenuBottomToolbar menu = (MakeupMenuBottomToolbar) activity.getSupportFragmentManager().findFragmentById(R.id.editViewBottomToolbar);
        menu.enterPanelByMode(MakeupMode.LOOKS, BeautyMode.UNDEFINED);
        for (int i = 0; i < 1000 && StatusManager.getInstance().getMakeupMode() != MakeupMode.LOOKS; i++) {
            PanelOpener.idle();
        }
        PanelOpener.idle();
        assertEquals(MakeupMode.LOOKS, StatusManager.getInstance().getMakeupMode());
        assertEquals(BeautyMode.UNDEFINED, StatusManager.getInstance().getBeautyMode());
        assertTrue(activity.getCurrentPanel() instanceof MakeupLooksBottomToolbar);
    }

    /**
     * Looks downloaded from the look store are listed in the Looks room; a tap makes one the photo's current look at
     * full strength, and its strength slider, a finger's height, puts the look tapped last on at the strength a drag
     * along it picks.
     */
    @Test
    public void downloadedLookIsListedAndTapApplies() throws Exception {
        EditViewActivity activity = downloadFreshDayAndOpenLooks();
        MakeupLooksBottomToolbar looks = (MakeupLooksBottomToolbar) activity.getCurrentPanel();
        SeekBar strength = looks.getView().findViewById(R.id.seek_bar_unit_looks).findViewById(R.id.unitSeekBar);
        tapLook(looks, "look-fresh-day");
        waitFor(strength::isShown);
        assertEquals(100, strength.getProgress());
        assertTrue(strength.getHeight() >= 40 * strength.getResources().getDisplayMetrics().density);
        float[] at = dragDown(activity, strength);

        tapLook(looks, "look-rose-office");
        waitFor(() -> strength.getProgress() == 100);
        PanelOpener.touch(activity, at[0] - strength.getWidth() / 4f, at[1], at[0], at[1], at[0] + strength.getWidth() / 4f, at[1]);
        waitFor(() -> strength.getProgress() > 60 && StatusManager.getInstance().getDataEditor().getLevel() == strength.getProgress()
                && "look-rose-office".equals(StatusManager.getInstance().getDataEditor().getLookGuid()));
    }

    /** A look tapped and set to a strength is still marked, its slider at that strength, when the room is entered again from another room. */
    @Test
    public void appliedLookMarkedOnReturn() throws Exception {
        EditViewActivity activity = downloadFreshDayAndOpenLooks();
        MakeupLooksBottomToolbar looks = (MakeupLooksBottomToolbar) activity.getCurrentPanel();
        SeekBar strength = looks.getView().findViewById(R.id.seek_bar_unit_looks).findViewById(R.id.unitSeekBar);
        tapLook(looks, "look-rose-office");
        waitFor(strength::isShown);
        dragDown(activity, strength);
        int level = strength.getProgress();

        PanelOpener.enter(activity, BeautyMode.LIP_STICK, LipstickPanel.class);
        MakeupLooksBottomToolbar back = PanelOpener.enter(activity, BeautyMode.UNDEFINED, MakeupLooksBottomToolbar.class);
        int roseOffice = back.getLooksAdapter().getPositionOf("look-rose-office");
        waitFor(() -> back.looksList.findViewHolderForAdapterPosition(roseOffice) != null);
        assertTrue(back.looksList.findViewHolderForAdapterPosition(roseOffice).itemView.isSelected());
        SeekBar again = back.getView().findViewById(R.id.seek_bar_unit_looks).findViewById(R.id.unitSeekBar);
        assertTrue(again.isShown());
        assertEquals(level, again.getProgress());
    }

    /** Drags the strength slider down from its middle, waits for the look's level to follow, and gives the middle. */
    private static float[] dragDown(EditViewActivity activity, SeekBar strength) throws Exception {
        float[] at = PanelOpener.centre(strength);
        PanelOpener.touch(activity, at[0], at[1], at[0] - strength.getWidth() / 4f, at[1]);
        waitFor(() -> strength.getProgress() < 40 && StatusManager.getInstance().getDataEditor().getLevel() == strength.getProgress());
        return at;
    }

    private static void tapLook(MakeupLooksBottomToolbar looks, String guid) throws Exception {
        int position = looks.getLooksAdapter().getPositionOf(guid);
        looks.looksList.scrollToPosition(position);
        PanelOpener.idle();
        View row = looks.looksList.findViewHolderForAdapterPosition(position).itemView;
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> guid.equals(StatusManager.getInstance().getDataEditor().getLookGuid()));
    }

    /**
     * After the app's start (its SKUs), a look from the store shows the button of what its products
     * offer (its blush shops): Shopping cart opens the product's shopping link; the row's last
     * entry opens the look store on its natural looks.
     */
    @Test
    public void lookProductButtonAndMoreEntry() throws Exception {
        SkuDownloadTest.startAppAndAwaitSkus();
        EditViewActivity activity = downloadFreshDayAndOpenLooks();
        MakeupLooksBottomToolbar looks = (MakeupLooksBottomToolbar) activity.getCurrentPanel();
        int freshDay = looks.getLooksAdapter().getPositionOf("look-fresh-day");
        waitFor(() -> looks.looksList.findViewHolderForAdapterPosition(freshDay).itemView.findViewById(R.id.item_shopping_cart_button).isShown());
        View row = looks.looksList.findViewHolderForAdapterPosition(freshDay).itemView;
        assertEquals(View.GONE, row.findViewById(R.id.item_free_sample_button).getVisibility());
        row.findViewById(R.id.item_shopping_cart_button).performClick();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertTrue(String.valueOf(shop), shop.getDataString().contains("p-9003"));

        RecyclerView.Adapter<?> rows = looks.looksList.getAdapter();
        looks.looksList.scrollToPosition(rows.getItemCount() - 1);
        PanelOpener.idle();
        looks.looksList.findViewHolderForAdapterPosition(rows.getItemCount() - 1).itemView.performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExtraDownloadCategoryActivity.class.getName(), more.getComponent().getClassName());
        RecyclerView moreList = Robolectric.buildActivity(ExtraDownloadCategoryActivity.class, more).setup().get().findViewById(R.id.extraDownloadList);
        waitFor(() -> moreList.getChildCount() > 0);
    }

    /**
     * From the app's start, after a lipstick shade: the Looks room's "More" opens the store's natural looks, and a look
     * downloaded there (a lipstick and a blush shade of two products, an eye shadow and a brow), tapped in the room on
     * return, puts its own shades on at its strengths, each as its room reads it, and is the room's selection; the eye
     * shadow and brow rooms entered next hold its shades, the brow room at the look's strength.
     */
    @Test
    public void storeLookFromMorePutsOnItsShades() throws Exception {
        ActivityController<EditViewActivity> editor = PanelOpener.editorFromStart();
        LipstickPanel lipstick = PanelOpener.enter(editor.get(), BeautyMode.LIP_STICK, LipstickPanel.class);
        RecyclerView shades = lipstick.getView().findViewById(R.id.colorGridView);
        waitFor(() -> shades.getAdapter().getItemCount() == 4);
        shades.findViewHolderForAdapterPosition(2).itemView.performClick();
        waitFor(() -> "pal-lip-nude".equals(StatusManager.getInstance().getDataEditor().getLipstick().getPaletteGuid()));

        EditViewActivity activity = editor.get();
        ((MakeupMenuBottomToolbar) activity.getSupportFragmentManager().findFragmentById(R.id.editViewBottomToolbar))
                .enterPanelByMode(MakeupMode.LOOKS, BeautyMode.UNDEFINED);
        waitFor(() -> activity.getCurrentPanel() instanceof MakeupLooksBottomToolbar && activity.getCurrentPanel().isResumed());
        MakeupLooksBottomToolbar looks = (MakeupLooksBottomToolbar) activity.getCurrentPanel();
        waitFor(() -> looks.looksList.getAdapter().getItemCount() > 1);
        looks.looksList.scrollToPosition(looks.looksList.getAdapter().getItemCount() - 1);
        PanelOpener.idle();
        looks.looksList.findViewHolderForAdapterPosition(looks.looksList.getAdapter().getItemCount() - 1).itemView.performClick();
        editor.pause();
        ExtraDownloadCategoryActivity store = Robolectric.buildActivity(ExtraDownloadCategoryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView storeList = store.findViewById(R.id.extraDownloadList);
        waitFor(() -> storeList.getChildCount() > 1);
        for (int i = 0; i < storeList.getChildCount(); i++) {
            if ("Coral Glow".contentEquals(((TextView) storeList.getChildAt(i)).getText())) {
                storeList.getChildAt(i).performClick();
            }
        }
        waitFor(store::isFinishing);
        editor.resume();

        waitFor(() -> looks.getLooksAdapter().getPositionOf("look-coral-glow") > 0);
        int coralGlow = looks.getLooksAdapter().getPositionOf("look-coral-glow");
        looks.looksList.scrollToPosition(coralGlow);
        PanelOpener.idle();
        View row = looks.looksList.findViewHolderForAdapterPosition(coralGlow).itemView;
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> "look-coral-glow".equals(StatusManager.getInstance().getDataEditor().getLookGuid()));
        DataEditCenter edit = StatusManager.getInstance().getDataEditor();
        assertEquals("pal-lip-coral", edit.getLipstick().getPaletteGuid());
        assertEquals(60, edit.getLipstick().getIntensity(), 0);
        assertEquals("pal-blush-rose", edit.getBlush().getPaletteGuid());
        assertEquals("pal-eye-gold", edit.getEyeShadow().getPaletteGuid());
        assertEquals(70, edit.getEyeShadow().getColors().get(1).getIntensity());
        assertEquals("pat-brow-arch", edit.getEyebrow().getPatternGuid());
        assertEquals("pal-brow-taupe", edit.getEyebrow().getPaletteGuid());
        assertEquals("sku-brow-powder", edit.getEyebrow().getSkuGuid());
        assertEquals(45, edit.getEyebrow().getColorIntensity(), 0);
        assertTrue(looks.looksList.findViewHolderForAdapterPosition(coralGlow).itemView.isSelected());
        assertEquals("pal-eye-gold", PanelOpener.enter(activity, BeautyMode.EYE_SHADOW, EyeShadowPanel.class).getSessionData().getEyeShadow().getPaletteGuid());
        EyebrowsPanel brow = PanelOpener.enter(activity, BeautyMode.EYE_BROW, EyebrowsPanel.class);
        assertEquals("pal-brow-taupe", brow.getSessionData().getEyebrow().getPaletteGuid());
        // The brow room opens on the look's strength, not its product's (60), and leaves the step so.
        PanelOpener.idle();
        assertEquals(45, ((SeekBar) brow.getView().findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar)).getProgress());
        assertEquals(45, StatusManager.getInstance().getDataEditor().getEyebrow().getColorIntensity(), 0);
    }

    /** With promotions on (the default), the menu lists the promotion of the photo editor app. */
    @Test
    public void promotionIsListed() throws Exception {
        EditViewActivity activity = EditViewActivityTest.openWithPhoto(EditViewActivity.class, new Intent());
        RecyclerView menu = activity.findViewById(R.id.makeupMenu);
        String promotion = activity.getString(R.string.makeup_ycp_promotion);
        menu.scrollToPosition(menu.getAdapter().getItemCount() - 1);
        PanelOpener.idle();
        boolean listed = false;
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView title = menu.getChildAt(i).findViewById(R.id.makeup_menu_item_title);
            listed |= title != null && promotion.contentEquals(title.getText());
        }
        assertTrue(listed);
    }

    /** A look put on top of an edit has its own copy of a setting the look leaves: adjusting it leaves that edit (a history step's) as it was. */
    @Test
    public void adjustingLookOnTopLeavesTheEditBelow() {
        DataEditCenter current = new DataEditCenter();
        current.setBlush(new DataEditCenter.ColorItem(null, "pat-blush", "pal-blush-rose", Collections.emptyList(), 40, "", 0, 0));
        DataEditCenter.getLook(null, current).getBlush().setIntensity(80);
        assertEquals(40, current.getBlush().getIntensity(), 0);
    }

    /** Downloads the first two looks of the store's Natural category (Fresh Day, Rose Office), then opens the editor's Looks room with it listed. */
    private static EditViewActivity downloadFreshDayAndOpenLooks() throws Exception {
        Intent store = new Intent(RuntimeEnvironment.getApplication(), ExtraDownloadActivity.class).putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", 101L);
        for (int i = 0; i < 2; i++) {
            ExtraDownloadActivity storeActivity = Robolectric.buildActivity(ExtraDownloadActivity.class, store).setup().get();
            RecyclerView storeList = storeActivity.findViewById(R.id.extraDownloadList);
            int look = i;
            waitFor(() -> storeList.getChildCount() > look);
            storeList.getChildAt(look).performClick();
            waitFor(storeActivity::isFinishing);
        }

        EditViewActivity activity = EditViewActivityTest.openWithPhoto(EditViewActivity.class, new Intent());
        ((MakeupMenuBottomToolbar) activity.getSupportFragmentManager().findFragmentById(R.id.editViewBottomToolbar))
                .enterPanelByMode(MakeupMode.LOOKS, BeautyMode.UNDEFINED);
        waitFor(() -> activity.getCurrentPanel() instanceof MakeupLooksBottomToolbar
                && ((MakeupLooksBottomToolbar) activity.getCurrentPanel()).getLooksAdapter().getPositionOf("look-fresh-day") > 0);
        return activity;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            PanelOpener.idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
