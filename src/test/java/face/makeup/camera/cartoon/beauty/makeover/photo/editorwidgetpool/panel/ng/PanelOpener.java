package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuDownloadTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.albumpage.AlbumView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photopage.PhotoView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivityTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LibraryPickerActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LibraryPickerActivityTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.PhotoFixture;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.MakeupMenuBottomToolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Opens the editor on the test's photo, then a feature panel the way the bottom makeup menu
 * enters it (MakeupMenuBottomToolbar: the feature's group is selected and its item's click
 * handler runs); waits (bounded) until the panel is up and its resume work has run.
 */
public final class PanelOpener {
    private PanelOpener() {
    }

    public static <T extends Fragment> T open(BeautyMode mode, Class<T> panelType) throws Exception {
        return enter(EditViewActivityTest.openWithPhoto(EditViewActivity.class, new Intent()), mode, panelType);
    }

    /**
     * As a person goes: the app's start (waiting for the SKU download it requests), the home
     * screen's Photo entry, the picker's album and photo, the editor, then the feature's panel.
     */
    public static <T extends Fragment> T openFromStart(BeautyMode mode, Class<T> panelType) throws Exception {
        return enter(editorFromStart().get(), mode, panelType);
    }

    /** The editor as a person reaches it from the app's start (see openFromStart). */
    public static ActivityController<EditViewActivity> editorFromStart() throws Exception {
        PhotoFixture.install(RuntimeEnvironment.getApplication());
        // As in a new process, no photo is current and the engine holds no image for none (-1):
        // the status and the engine are static, so what an earlier test left would stay.
        StatusManager.getInstance().setCurrentImageId(-1L);
        ViewEngine.getInstance().clearCache(-1L);
        Activity home = SkuDownloadTest.startAppAndAwaitSkus();
        home.findViewById(R.id.launcherPhotoMakeupBtn).performClick();
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        View screen = picker.getWindow().getDecorView();
        LibraryPickerActivityTest.clickFirstItem(LibraryPickerActivityTest.find(screen, AlbumView.class), 0);
        LibraryPickerActivityTest.clickFirstItem(LibraryPickerActivityTest.find(screen, PhotoView.class), 0);
        Intent toEditor = shadowOf(picker).getNextStartedActivity();
        return Robolectric.buildActivity(EditViewActivity.class, toEditor).setup();
    }

    public static <T extends Fragment> T enter(EditViewActivity activity, BeautyMode mode, Class<T> panelType) throws Exception {
        MakeupMenuBottomToolbar menu = (MakeupMenuBottomToolbar) activity.getSupportFragmentManager().findFragmentById(R.id.editViewBottomToolbar);
        // The editor enters its first room itself once the photo is shown and its face scan is done; the feature's room is entered after that.
        for (int i = 0; i < 3 && activity.getCurrentPanel() == null; i++) {
            await(() -> activity.getCurrentPanel() != null);
        }
        if (!panelType.isInstance(activity.getCurrentPanel())) {
            menu.enterPanelByMode(mode == BeautyMode.UNDEFINED ? MakeupMode.LOOKS : mode.getMakeupMode(), mode);
        }
        await(() -> panelType.isInstance(activity.getCurrentPanel()) && activity.getCurrentPanel().isResumed());
        for (int i = 0; i < 20; i++) {
            idle();
        }
        return panelType.cast(activity.getCurrentPanel());
    }

    /**
     * A finger on the screen, put down at the first window point, moved through the others and
     * lifted at the last; the events go through the window (an activity's or a dialog's), as a person's touch does.
     */
    public static void touch(Window.Callback window, float... points) {
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, points[i], points[i + 1], 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The window point at the view's centre. */
    public static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** The row of the product chooser (a panel's SKU list) that shows the product's name. */
    public static View productRow(RecyclerView products, String name) {
        for (int i = 0; i < products.getChildCount(); i++) {
            View row = products.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.skuItemVendorName)).getText())) {
                return row;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** The colour at the centre of a pattern row's template image (its thumbnail); needs native graphics. */
    public static int thumbnailColor(android.support.v7.widget.RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        idle();
        android.widget.ImageView image = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.panel_beautify_template_button_image);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        image.getDrawable().setBounds(0, 0, 8, 8);
        image.getDrawable().draw(new android.graphics.Canvas(bitmap));
        return bitmap.getPixel(4, 4);
    }

    /** Idles the main looper (bounded: 100 rounds and at least 20 s, for a loaded machine) until the condition holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 120_000;
        for (int i = 0; (i < 100 || System.currentTimeMillis() < until) && !done.getAsBoolean(); i++) {
            idle();
        }
    }

    public static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(50);
    }
}
