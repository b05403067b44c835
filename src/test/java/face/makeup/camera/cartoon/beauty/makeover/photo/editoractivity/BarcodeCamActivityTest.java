/*
 * Checks that a product barcode seen by BarcodeCamActivity leads to the camera for that product.
 * The test draws an EAN-13 code into an NV21 preview frame and feeds it through the camera's
 * preview callback. It then waits for a CameraActivity intent whose SKU and store extras match the
 * server's answer, and checks that the barcode lookup request was sent.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import contentserver.ContentServer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BarcodeCamActivityTest {
    @After
    public void stopServer() {
        // Runs after each test so the server started inside it is always stopped.
        ContentServer.stop();
    }

    /** A product barcode in the camera frame is looked up on the server and opens the camera to try that product. */
    @Test
    public void scannedBarcodeOpensTheProductInTheCamera() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // The "StoreID" extra must travel through to the camera intent checked at the end.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BarcodeCamActivity.class).putExtra("format", "EAN_13").putExtra("StoreID", "store-7");
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        BarcodeCamActivity activity = Robolectric.buildActivity(BarcodeCamActivity.class, intent).setup().get();
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The window makes the scanner's own surface, and the camera's preview shows in it.
        SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.barcode_cam_camera_view)).getChildAt(0);
        // The surface callbacks are invoked by hand; this is what makes the scanner attach the
        // camera preview to this holder.
        shadowOf(preview).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceCreated(preview.getHolder()));
        // Reads the view's private "camera" field by reflection to reach the camera it opened.
        Camera camera = ReflectionHelpers.getField(activity.findViewById(R.id.barcode_cam_camera_view), "camera");
        assertSame(preview.getHolder(), shadowOf(camera).getPreviewDisplay());
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Encodes the barcode at three quarters of the preview width and half its height, leaving
        // a white margin around it. For a 640x480 preview this gives a 480x240 code.
        BitMatrix code = new MultiFormatWriter().encode("4710000000011", BarcodeFormat.EAN_13, size.width * 3 / 4, size.height / 2);
        // An NV21 frame is a full-size luma plane followed by half as many bytes of interleaved
        // chroma: 640x480 needs 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // A value of 128 is neutral chroma, so the frame is grey-scale once the luma is written.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // The offsets centre the code in the frame: with 640x480 and a 480x240 code, cx =
                // x - 80 and cy = y - 120.
                int cx = x - (size.width - code.getWidth()) / 2, cy = y - (size.height - code.getHeight()) / 2;
                boolean black = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                // Only the luma plane is written: 0 for a black module and 255 for everything
                // else, including the margin.
                nv21[y * size.width + x] = (byte) (black ? 0 : 255);
            }
        }
        // Delivers the frame to the scanner as if the camera had produced it.
        shadowOf(camera).invokePreviewCallback(nv21);
        Intent next = null;
        // Polls for about 100 seconds and skips any started intent that is not for CameraActivity.
        for (int i = 0; i < 2000 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            next = shadowOf(activity).getNextStartedActivity();
            while (next != null && !CameraActivity.class.getName().equals(next.getComponent().getClassName())) {
                next = shadowOf(activity).getNextStartedActivity();
            }
        }
        assertNotNull("the product's camera opens", next);
        assertEquals("sku-lip-velvet", next.getStringExtra("SkuGuid"));
        assertEquals("store-7", next.getStringExtra("StoreID"));
        assertTrue(ContentServer.requests().stream().anyMatch(r -> r.startsWith("/service/V2/getBarcode?") && r.contains("4710000000011")));
    }
}
