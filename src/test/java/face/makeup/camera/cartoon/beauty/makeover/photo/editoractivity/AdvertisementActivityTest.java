package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementActivityTest {
    /** The ad info page lists each placement under its name with the id the app asks ads for, one row under another. */
    @Test
    public void listsEachPlacementWithItsId() {
        AdvertisementActivity activity = Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
        ViewGroup list = activity.findViewById(R.id.list_ad_info);
        assertEquals(6, list.getChildCount());
        ViewGroup backKey = (ViewGroup) list.getChildAt(0);
        assertEquals(activity.getString(R.string.ad_back_key), ((TextView) backKey.getChildAt(1)).getText().toString());
        assertTrue(((TextView) backKey.getChildAt(2)).getText().toString().contains("ymk_android_leaveapp_ad5"));
        ViewGroup tile = (ViewGroup) list.getChildAt(5);
        assertEquals(activity.getString(R.string.ad_launcher_tile), ((TextView) tile.getChildAt(1)).getText().toString());
        assertTrue(((TextView) tile.getChildAt(2)).getText().toString().contains("ymk_android_launcher_tile_ad4"));
        // The rows stack down the screen, each as wide as the list, with its name and its ids shown.
        assertEquals(list.getWidth(), backKey.getWidth());
        assertTrue(((TextView) backKey.getChildAt(2)).getWidth() > 0);
        assertTrue("the placement's name is shown", ((TextView) backKey.getChildAt(1)).getWidth() > 0);
        assertTrue(list.getChildAt(1).getTop() >= backKey.getBottom());
    }
}
