/*
 * Checks the photo QR code screen under Robolectric with native graphics, in two runs. The first
 * installs the fixture photo, opens the screen on its file URI and waits for the loading layout to
 * go, then checks the cached qr_ file and the shown image. The second opens the screen on a file
 * that does not exist and checks the error path twice, tapping the error each time. Each wait
 * idles the main looper and then sleeps, so work done off the main thread has time to post its
 * result back.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoQRCodeActivityTest {
    /**
     * Opened with a saved photo: a QR code image of it is written and shown, with no error; a
     * missing photo shows the error's message in place of the code, and a tap on it tries again.
     */
    @Test
    public void showsQrCodeOfPhoto() throws Exception {
        File photo = PhotoFixture.install(RuntimeEnvironment.getApplication());
        PhotoQRCodeActivity activity = Robolectric.buildActivity(PhotoQRCodeActivity.class,
                new Intent().putExtra("KEY_IMAGE_URI", Uri.fromFile(photo))).setup().get();
        View loading = activity.findViewById(R.id.photoQRCodeLoadingLayout);
        // Stops as soon as the loading layout is no longer visible; at most 2000 rounds of 50 ms,
        // about 100 seconds, before the assertion below fails.
        for (int i = 0; i < 2000 && loading.getVisibility() == View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(View.GONE, loading.getVisibility());
        // Only files whose names start with "qr_" count, so exactly one means this run wrote one
        // code image to the cache directory.
        File[] codes = RuntimeEnvironment.getApplication().getCacheDir().listFiles((dir, name) -> name.startsWith("qr_"));
        assertEquals(1, codes.length);
        // Reads the written file back, so the width check is on the stored PNG and not on the
        // view.
        Bitmap code = BitmapFactory.decodeFile(codes[0].getPath());
        assertEquals(512, code.getWidth());
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.photoQRCodeContentImage)).getDrawable());
        assertTrue("the code is shown", activity.findViewById(R.id.photoQRCodeContentImage).isShown());
        // A height above zero shows the image was laid out, not just marked visible.
        assertTrue(activity.findViewById(R.id.photoQRCodeContentImage).getHeight() > 0);
        assertFalse("no error with the code", activity.findViewById(R.id.photoQRCodeErrorLayout).isShown());

        // gone.png is never written beside the fixture photo, so loading this URI must fail.
        PhotoQRCodeActivity missing = Robolectric.buildActivity(PhotoQRCodeActivity.class,
                new Intent().putExtra("KEY_IMAGE_URI", Uri.fromFile(new File(photo.getParent(), "gone.png")))).setup().get();
        // The second round checks that the retry started by the first tap fails the same way
        // again.
        for (int attempt = 0; attempt < 2; attempt++) {
            for (int i = 0; i < 2000 && missing.findViewById(R.id.photoQRCodeContentLayout).getVisibility() != View.GONE; i++) {
                // This idle also moves the clock 100 ms, so delayed posts run as well as ones
                // already due.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
            // One more idle lets anything posted as the content layout went GONE run before the
            // checks.
            ShadowLooper.idleMainLooper();
            TextView error = missing.findViewById(R.id.photoQRCodeErrorLayout);
            assertTrue("the error's message is shown", error.isShown() && error.getHeight() > 0 && error.getText().length() > 0);
            assertEquals(View.GONE, missing.findViewById(R.id.photoQRCodeContentLayout).getVisibility());
            // A tap tries again: the code's place and its loading circle come back until it fails again.
            error.performClick();
            // Checked at once, without idling: the tap hides the error and shows the loading
            // layout straight away.
            assertFalse(error.isShown());
            assertTrue(missing.findViewById(R.id.photoQRCodeLoadingLayout).isShown());
        }
    }
}
