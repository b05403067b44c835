package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyberlink.beautycircle.BcLib;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuDownloadTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as a person would: Robolectric creates the Application named in the manifest and
 * opens one activity with the given intent, then the screen's texts and view tree are printed and
 * a PNG of it is saved. Run: mvn -q test -Dtest=Start -Dactivity=CLASS [-Daction=A] [-Ddata=URI]
 * [-Dextras=k=v,k=v] [-Dpng=target/screen.png] [-Dqualifiers=w360dp-h640dp] (a value int:N is an int extra); with no activity, the manifest's launcher opens.
 * The content server stand-in runs on a loopback port and the app's server address points at it
 * (-Dserver=off leaves it stopped, to see the app's own error handling).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    @Test
    public void start() throws Exception {
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers")); // a screen size, e.g. w360dp-h640dp
        }
        if (!"off".equals(System.getProperty("server"))) {
            pointAtServer(ContentServer.start(0));
        }
        if (!System.getProperty("activity", "").isEmpty()) {
            // The app starts at its launcher (the splash initializes it), then the screen opens.
            open("", null, null, null);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        }
        Activity activity = open(System.getProperty("activity", ""), System.getProperty("action"),
            System.getProperty("data"), System.getProperty("extras"));
        // As a person would see it: a screen that hands on to another and closes (the splash)
        // is followed to the screen it opened.
        for (int hop = 0; hop < 3; hop++) {
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // past a deep link's delayed finish (4 s)
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (!activity.isFinishing() || next == null || next.getComponent() == null) {
                break;
            }
            System.out.println("Opened by " + activity.getClass().getSimpleName() + ": " + next.getComponent().getClassName());
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // A moment for the screen's own loads (server requests on background threads) to land.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        View root = activity.getWindow().getDecorView();
        print(root, "");
        File png = new File(System.getProperty("png", "target/screen.png"));
        save(root, png);
        System.out.println("Screen saved: " + png.getAbsolutePath());
    }

    /** Points the app's server address (and the community module's) at the given server. */
    public static void pointAtServer(String url) {
        System.setProperty("ymk.server", url);
        BcLib.setBcServer(url);
        System.out.println("Content server: " + url);
    }

    /**
     * Starts the app at its splash, as its own start has it (the content server, the SKUs it
     * downloads), unless a splash ran in this process: the screens reached after it need that.
     */
    public static void splashOnce() throws Exception {
        if (SplashActivity.isLaunchReady(RuntimeEnvironment.getApplication())) {
            return;
        }
        boolean running = ContentServer.url() != null;
        pointAtServer(ContentServer.start(0));
        SkuDownloadTest.awaitSkus(() -> Robolectric.buildActivity(SplashActivity.class).setup().get());
        if (!running) {
            ContentServer.stop();
        }
    }

    /**
     * Gives the host device a front camera (Robolectric's has none), which the live cameras open,
     * with a phone's preview sizes: Robolectric's camera offers only 4:3 ones (320x240, 640x480), a
     * phone's also 16:9 ones, its screen's shape.
     */
    public static void addFrontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Camera camera = Camera.open(0);
        camera.getParameters().set("preview-size-values", "1280x720,640x480,640x360,320x240");
        camera.release();
    }

    /** Opens the named activity (the manifest's launcher when the name is empty) and lets its looper run. */
    public static Activity open(String name, String action, String data, String extras) throws Exception {
        // The host device has its storage mounted (Robolectric's starts unmounted) and a camera.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        addFrontCamera();
        Intent intent = new Intent(action);
        if (name.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            name = intent.getComponent().getClassName();
        }
        intent.setClassName(RuntimeEnvironment.getApplication(), name);
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        if (extras != null && !extras.isEmpty()) {
            for (String pair : extras.split(",")) {
                String[] kv = pair.split("=", 2);
                if (kv.length > 1 && kv[1].startsWith("int:")) {
                    intent.putExtra(kv[0], Integer.parseInt(kv[1].substring(4)));
                } else {
                    intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static void print(View view, String indent) {
        String id = view.getId() > 0 ? safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + shown);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String safeName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }

    static void save(View root, File png) throws Exception {
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
