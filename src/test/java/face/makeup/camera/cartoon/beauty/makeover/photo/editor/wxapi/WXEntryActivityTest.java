/*
 * Checks, through Robolectric's package manager, that the activity under the package-prefixed
 * wxapi.WXEntryActivity name is exported and is this class, and that creating it finishes it at
 * once.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    /** WeChat calls back the exported <package>.wxapi.WXEntryActivity; with no WeChat here it closes at once. */
    @Test
    public void callbackEntryIsExportedAndCloses() throws Exception {
        // The name is built from the runtime package name, so it matches the test build's
        // application id. getActivityInfo throws NameNotFoundException when nothing is declared
        // under it, which fails the test before any assertion.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"), 0);
        assertTrue(info.exported);
        assertEquals(WXEntryActivity.class.getName(), info.name);
        // Only create() runs, so the activity must finish from onCreate alone, before any start or
        // resume.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).create().get().isFinishing());
    }
}
