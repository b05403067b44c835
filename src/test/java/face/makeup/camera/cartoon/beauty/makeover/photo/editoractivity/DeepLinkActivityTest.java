package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.AdDialogBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static DeepLinkActivity open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra("SkuGuid", "sku_1");
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * A camera link opens the live camera with the link and the extras; the same link again within
     * 500 ms (the filter reads the wall clock) is dropped, and after 500 ms it opens again.
     */
    @Test
    public void linkOpensItsScreenAndRepeatWithin500msIsDropped() throws Exception {
        open("ymk://launcher");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        String link = "ymk://action/trymakeupcamlooks/?Guid=thumb_live_1";
        DeepLinkActivity first = open(link);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link, next.getDataString());
        assertEquals("sku_1", next.getStringExtra("SkuGuid"));

        DeepLinkActivity repeat = open(link);
        assertNull(shadowOf(repeat).getNextStartedActivity());
        assertTrue(repeat.isFinishing());

        Thread.sleep(500);
        DeepLinkActivity later = open(link);
        assertEquals(CameraActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    /** An unsupported link starts nothing and shows the error; OK closes the screen. */
    @Test
    public void unsupportedLinkShowsErrorAndFinishesOnOk() {
        DeepLinkActivity activity = open("ymk://no_such_host/page");
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.Message_Dialog_unsupported_deeplink),
            ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    /** A link for a newer app version offers the update; its action opens this app's store page. */
    @Test
    public void tooNewLinkOffersTheStorePage() {
        DeepLinkActivity activity = open("ymk://launcher?requiredAppVer=999.0");
        assertNull(shadowOf(activity).getNextStartedActivity());
        AdDialogBase dialog = (AdDialogBase) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup root = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup buttons = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        Button update = (Button) buttons.getChildAt(1);
        update.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getPackageName(), store.getData().getQueryParameter("id"));
        assertTrue(activity.isFinishing());
    }
}
