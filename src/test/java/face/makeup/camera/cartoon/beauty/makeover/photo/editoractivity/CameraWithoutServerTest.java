/*
 * A Robolectric test that runs the app from a splash whose content server address no longer
 * answers, then uses CameraActivityTest's static helpers to open the camera's MAKEUP menu and its
 * eye shadow list. The list is measured and laid out by hand so its rows exist as child views.
 * Each row's colour swatch is then checked, and a tap on one row must set the eye shadow palette
 * guid in MakeupSpecManager.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivityTest.currentPanel;
import static face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivityTest.openCamera;
import static face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivityTest.openMenuCategory;
import static face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivityTest.tapCategory;
import static face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivityTest.waitFor;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;

import w.RoundedColorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The live camera in a process whose start reached no content server. */
@RunWith(RobolectricTestRunner.class)
public class CameraWithoutServerTest {
    /**
     * Started with the content server out of reach (no SKU downloaded), the MAKEUP menu's eye shadow
     * lists the built-in palettes, each row with its palette's colours, and a tap on a row puts that
     * palette on.
     */
    @Test
    public void eyeShadowWithoutServerListsBuiltInPalettes() throws Exception {
        // Starting and at once stopping a server gives an address that nothing answers on, so
        // startup can fetch nothing from it.
        String unreachable = ContentServer.start(0);
        ContentServer.stop();
        Start.pointAtServer(unreachable);
        // Start.open is called with an empty string and nulls for its other arguments.
        Activity splash = Start.open("", null, null, null);
        // Three seconds of looper time let the splash finish and start its next activity.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The intent the splash started is used to build a LauncherActivity, from which openCamera
        // reaches the CameraActivity.
        CameraActivity activity = openCamera(Robolectric.buildActivity(LauncherActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get());
        tapCategory(activity.findViewById(R.id.categoryRecyclerView), "MAKEUP");
        openMenuCategory(activity, "Eye shadow");
        RecyclerView list = currentPanel(activity).getView().findViewById(R.id.livePanelMainMenuRecyclerView);
        // More than one item is required because the loop below skips row 0 and checks rows from
        // 1.
        waitFor(() -> list.getAdapter().getItemCount() > 1);
        // Measured and laid out at 1080 by 200 px so the RecyclerView creates child views; only
        // rows that fit in that area are checked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 200);
        for (int row = 1; row < list.getChildCount(); row++) {
            View swatch = list.getChildAt(row).findViewById(R.id.colorChooser1);
            assertTrue(swatch.isShown());
            // A transparent colour would mean the row's swatch got no palette colour.
            assertNotEquals(Color.TRANSPARENT, ((RoundedColorView) swatch.findViewById(R.id.colorView)).getColor());
        }
        // Child index 2 counts laid-out views, and that row must carry the "eyeshadow_sea" palette
        // for the wait below to pass.
        list.getChildAt(2).performClick();
        waitFor(() -> "eyeshadow_sea".equals(MakeupSpecManager.getInstance().getPaletteGuid(BeautyMode.EYE_SHADOW)));
    }

}
