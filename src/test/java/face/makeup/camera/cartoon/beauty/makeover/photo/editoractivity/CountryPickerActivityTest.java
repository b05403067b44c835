/*
 * Checks the country picker end to end against a content server that is started before the test
 * and stopped after it. The test finds the list, searches it for Albania and clicks that row. It
 * then presses OK in the confirmation dialog and polls until the picker finishes before reading
 * the app's country code. A recursive view search, find, locates both the list in the activity's
 * window and the OK text in the dialog's window, matching by type and optionally by exact text.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CountryPickerActivityTest {
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** Tap a country, confirm with OK: the app's country becomes it and the picker closes. */
    @Test
    public void pickedCountryIsApplied() throws Exception {
        CountryPickerActivity activity = Robolectric.buildActivity(CountryPickerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // A null text makes find return the first ListView met in a depth-first walk of the decor
        // view.
        ListView list = find(activity.getWindow().getDecorView(), ListView.class, null);
        int albania = -1;
        // The loop stops at the first match, since albania then becomes non-negative. A row
        // matches when its item's string form contains Albania, or when the child view at that
        // index is a TextView whose text is exactly Albania; getChildAt counts only the child
        // views the list has laid out.
        for (int i = 0; i < list.getCount() && albania < 0; i++) {
            if (String.valueOf(list.getItemAtPosition(i)).contains("Albania")
                    || (list.getChildAt(i) instanceof TextView && "Albania".contentEquals(((TextView) list.getChildAt(i)).getText()))) {
                albania = i;
            }
        }
        // A value of -1 here means no position passed either test.
        assertTrue(albania >= 0);
        list.performItemClick(list.getChildAt(albania), albania, list.getItemIdAtPosition(albania));
        ShadowLooper.idleMainLooper();
        // The latest dialog is the confirmation that the item click opened.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // OK is matched by its string resource rather than by a fixed word, and the match works on
        // a Button too, since Button extends TextView.
        find(confirm.getWindow().getDecorView(), TextView.class, activity.getString(R.string.dialog_Ok)).performClick();

        // Up to 2000 rounds of 50 ms, about 100 seconds, drain the main looper and give posted
        // work time to land. The loop ends early once the picker is finishing.
        for (int i = 0; i < 2000 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // AL is the country code the picker is expected to store for Albania.
        assertEquals("AL", AppIdentity.getCountry());
        assertTrue(activity.isFinishing());
    }

    /**
     * Searches depth first and in pre-order: the view itself is tested before its children, and
     * the first match in child order wins. Returns null when nothing matches. With non-null text,
     * the cast to TextView needs type to be a TextView subtype, otherwise a ClassCastException is
     * thrown.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
