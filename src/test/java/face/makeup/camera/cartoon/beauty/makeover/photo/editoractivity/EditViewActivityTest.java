package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageViewer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.face.FaceDataUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BaseItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.FaceSwitcherDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.accessory.HatPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeshadow.EyeShadowPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider.SliderPanelsTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.wig.WigPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.MakeupMenuBottomToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditViewActivityTest {
    /** Opened as the picker opens it: the photo shows in the viewer and the makeup menu is up. */
    @Test
    public void opensPickedPhoto() throws Exception {
        EditViewActivity activity = openWithPhoto(EditViewActivity.class, new Intent());
        Bitmap shown = ((ImageViewer) activity.findViewById(R.id.panZoomViewer)).getCurrentImage();
        assertEquals(64, shown.getWidth());
        assertEquals(48, shown.getHeight());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.editViewBottomToolbar) instanceof MakeupMenuBottomToolbar);
    }

    /**
     * Two edits (two wig styles, then a hat) are two history steps: a room's styles replace one
     * another in its step. Undo and redo step through them. With a tall panel open (lipstick), the
     * photo lies above it: holding Compare on the screen shows the original, and a double tap and
     * drag on the photo zooms it.
     */
    @Test
    public void undoRedoStepThroughTwoEditsAndCompareAndZoomTakeTouchesAboveATallPanel() throws Exception {
        WigPanel wig = PanelOpener.open(BeautyMode.WIG, WigPanel.class);
        EditViewActivity activity = (EditViewActivity) wig.getActivity();
        View undo = activity.findViewById(R.id.editViewUndoBtn);
        View redo = activity.findViewById(R.id.editViewRedoBtn);
        tap(wig, R.id.patternGridView, "patten_wig_05");
        tap(wig, R.id.patternGridView, "patten_wig_07");
        HatPanel hat = (HatPanel) SliderPanelsTest.openFeature(activity, BeautyMode.HAT, ItemSubType.NONE);
        tap(hat, R.id.patternRecyclerView, "161019_hats_05");
        PanelOpener.await(undo::isEnabled);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        click(undo);
        PanelOpener.await(() -> hatOf(hat).isEmpty() && undo.isEnabled());
        assertEquals("patten_wig_07", wigOf(hat));
        click(undo);
        PanelOpener.await(() -> wigOf(hat).isEmpty() && redo.isEnabled());
        assertEquals("", wigOf(hat));
        click(redo);
        PanelOpener.await(() -> "patten_wig_07".equals(wigOf(hat)) && redo.isEnabled());
        click(redo);
        PanelOpener.await(() -> !hatOf(hat).isEmpty() && !redo.isEnabled());
        assertEquals("161019_hats_05", hatOf(hat));
        assertEquals("patten_wig_07", wigOf(hat));

        SliderPanelsTest.openFeature(activity, BeautyMode.LIP_STICK, ItemSubType.NONE);
        float[] compare = PanelOpener.centre(activity.findViewById(R.id.EditViewComparePanel));
        PanelOpener.touch(activity, compare);
        ImageView original = (ImageView) ((ViewGroup) activity.findViewById(R.id.compareView)).getChildAt(0);
        PanelOpener.await(() -> ((BitmapDrawable) original.getDrawable()).getBitmap() != null);
        assertEquals(64, ((BitmapDrawable) original.getDrawable()).getBitmap().getWidth());
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, compare[0], compare[1], 0));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.compareView)).getChildCount());

        ImageViewer photo = activity.findViewById(R.id.panZoomViewer);
        float fitted = photo.getInfo().viewState.minScale;
        float[] at = PanelOpener.centre(photo);
        PanelOpener.touch(activity, at[0], at[1], at[0], at[1]);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        PanelOpener.touch(activity, at[0], at[1], at[0], at[1] + 30, at[0], at[1] + 60, at[0], at[1] + 60);
        float[] matrix = new float[9];
        photo.getInfo().viewState.matrix.getValues(matrix);
        assertTrue(matrix[android.graphics.Matrix.MSCALE_X] > fitted * 1.2f);
    }

    /**
     * From the app's start, the top bar shows Back, Undo, Redo and Save at a finger's size above
     * the wig room (whose overlay lies over the photo), and neither shows a word that a tap does
     * nothing on: a tap on Undo takes the wig off, one on Save opens the result page.
     */
    @Test
    public void topBarButtonsTakeTapsFromTheStart() throws Exception {
        WigPanel wig = PanelOpener.openFromStart(BeautyMode.WIG, WigPanel.class);
        EditViewActivity activity = (EditViewActivity) wig.getActivity();
        assertEquals("", wordsTapsMiss(activity.findViewById(R.id.editViewToolbarArea)) + wordsTapsMiss(wig.getView()));
        tap(wig, R.id.patternGridView, "patten_wig_05");
        View undo = activity.findViewById(R.id.editViewUndoBtn);
        PanelOpener.await(undo::isEnabled);
        float finger = 40 * activity.getResources().getDisplayMetrics().density;
        for (int id : new int[]{R.id.editViewBackBtn, R.id.editViewUndoBtn, R.id.editViewRedoBtn, R.id.editViewSaveBtn}) {
            View button = activity.findViewById(id);
            assertTrue(button.isShown() && button.getWidth() >= finger && button.getHeight() >= finger);
        }
        tapOnScreen(activity, undo);
        PanelOpener.await(() -> wigOf(wig).isEmpty());
        assertEquals("", wigOf(wig));
        tapOnScreen(activity, activity.findViewById(R.id.editViewSaveBtn));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SharePageDialog"));
    }

    /**
     * At a phone's size, from the app's start, the eye shadow room's palette row and slider lie
     * above the room menu and on the screen, and the photo keeps the room above the panel.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void eyeShadowRoomFitsAbovePhoneMenu() throws Exception {
        EyeShadowPanel room = PanelOpener.openFromStart(BeautyMode.EYE_SHADOW, EyeShadowPanel.class);
        EditViewActivity activity = (EditViewActivity) room.getActivity();
        int menuTop = screenRect(activity.findViewById(R.id.editViewBottomToolbar)).top;
        for (int id : new int[]{R.id.paletteRecyclerView, R.id.unitSeekBar}) {
            android.graphics.Rect rect = screenRect(room.getView().findViewById(id));
            assertTrue(rect.toShortString(), rect.height() > 0 && rect.top >= 0 && rect.bottom <= menuTop);
        }
        android.graphics.Rect photo = screenRect(activity.findViewById(R.id.editViewImageArea));
        assertTrue(photo.toShortString(), photo.height() >= 120 && photo.bottom <= screenRect(activity.findViewById(R.id.editViewPanelArea)).top);
    }

    private static android.graphics.Rect screenRect(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** The shown words (numbers aside) under the view that no click listener, on them or around them, takes. */
    private static String wordsTapsMiss(View view) {
        String missed = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                missed += wordsTapsMiss(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().matches("(?s).*[^0-9].*")) {
            View listening = view;
            while (listening != null && !listening.hasOnClickListeners()) {
                listening = listening.getParent() instanceof View ? (View) listening.getParent() : null;
            }
            missed += listening == null ? ((TextView) view).getText() + "; " : "";
        }
        return missed;
    }

    private static void tapOnScreen(EditViewActivity activity, View button) {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // past the click guard's interval
        float[] at = PanelOpener.centre(button);
        PanelOpener.touch(activity, at[0], at[1], at[0], at[1]);
        ShadowLooper.idleMainLooper();
    }

    private static void click(View button) {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // past the click guard's interval
        button.performClick();
    }

    private static String wigOf(EditingSessionPanel panel) {
        return panel.getSessionData().getWigSetting() == null ? "" : panel.getSessionData().getWigSetting().getPatternGuid();
    }

    private static String hatOf(HatPanel panel) {
        return panel.getSessionData().getHatData() == null ? "" : panel.getSessionData().getHatData().getPatternGuid();
    }

    /**
     * The faces are found on the photo's pixels: with two, the editor offers both (the larger is
     * edited first) and a tap on the other makes it the edited face.
     */
    @Test
    public void photoWithTwoFacesOffersBoth() throws Exception {
        EditViewActivity activity = openWithPhoto(EditViewActivity.class, new Intent(), PhotoFixture.twoFaces());
        PanelOpener.await(() -> switcher() != null);
        assertEquals(2, FaceDataUnit.getUiFaceList().size());
        assertEquals(0, FaceDataUnit.getCurrentIndex());
        assertEquals(90, FaceDataUnit.getCurrentUiFace().getFaceRect().getLeft());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editViewFaceSwitchBtn).getVisibility());

        // A tap in the middle of the left face.
        FaceSwitcherDialog switcher = switcher();
        assertTrue(switcher.isShowing());
        ImageView photo = (ImageView) ((ViewGroup) switcher.findViewById(android.R.id.content)).getChildAt(0);
        float[] middle = {35, 47};
        photo.getImageMatrix().mapPoints(middle);
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, middle[0] + photo.getPaddingLeft(), middle[1] + photo.getPaddingTop(), 0));
        PanelOpener.await(() -> FaceDataUnit.getCurrentIndex() == 1);
        assertFalse(switcher.isShowing());
        assertEquals(1, FaceDataUnit.getCurrentIndex());
        assertEquals(15, FaceDataUnit.getCurrentUiFace().getFaceRect().getLeft());
    }

    private static FaceSwitcherDialog switcher() {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof FaceSwitcherDialog) {
                return (FaceSwitcherDialog) dialog;
            }
        }
        return null;
    }

    /** A photo with no face is not edited: the user is told, and no feature room is entered. */
    @Test
    public void photoWithNoFaceIsNotEdited() throws Exception {
        Bitmap wall = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        wall.eraseColor(Color.rgb(30, 40, 90));
        EditViewActivity activity = openWithPhoto(EditViewActivity.class, new Intent(), wall);
        PanelOpener.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No face was found in this photo.", ShadowToast.getTextOfLatestToast());
        assertTrue(FaceDataUnit.getUiFaceList().isEmpty());
        assertNull(activity.getCurrentPanel());
    }

    /** Taps the panel's item of the guid and waits for its render. */
    private static void tap(Fragment panel, int listId, String guid) throws Exception {
        RecyclerView list = panel.getView().findViewById(listId);
        PanelOpener.await(() -> list.getAdapter() != null && ((BaseItemAdapter<?, ?>) list.getAdapter()).indexOf(guid) >= 0);
        int position = ((BaseItemAdapter<?, ?>) list.getAdapter()).indexOf(guid);
        list.scrollToPosition(position);
        PanelOpener.idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        PanelOpener.await(() -> !BeautifierTaskManager.getInstance().isBusy());
        for (int i = 0; i < 10; i++) {
            PanelOpener.idle();
        }
    }

    /**
     * The test's photo in the media store and the library, chosen as the picker chooses it
     * (LibraryPickerActivity.openAlbum); then the editor opens with the intent and the viewer
     * finishes loading (bounded wait).
     */
    public static <T extends EditViewActivity> T openWithPhoto(Class<T> type, Intent intent) throws Exception {
        return openWithPhoto(type, intent, null);
    }

    /** As above, with the given photo (the fixture's close-up for null). */
    static <T extends EditViewActivity> T openWithPhoto(Class<T> type, Intent intent, Bitmap photo) throws Exception {
        if (photo == null) {
            PhotoFixture.install(RuntimeEnvironment.getApplication());
        } else {
            PhotoFixture.install(RuntimeEnvironment.getApplication(), photo);
        }
        Start.splashOnce();
        MediaData.getBookmarkStore().queryAlbums(true);
        Globals.resetState();
        StatusManager.getInstance().setCurrentImageId(PhotoFixture.IMAGE_ID);
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        ImageViewer viewer = activity.findViewById(R.id.panZoomViewer);
        for (int i = 0; i < 2000 && !(viewer.getLoadFuture().isDone() && viewer.getCurrentImage() != null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertNotNull("no photo shown", viewer.getCurrentImage());
        return activity;
    }
}
