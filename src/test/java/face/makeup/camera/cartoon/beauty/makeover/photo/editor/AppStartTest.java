/*
 * Checks that Robolectric, starting the app from its manifest, makes the running Application the
 * Globals instance, resolves the app name string and leaves the working directory on disk.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void manifestStartsGlobalsWithItsWorkingFolders() {
        assertSame(RuntimeEnvironment.getApplication(), Globals.getInstance());
        assertEquals("Makeup Editor", Globals.getAppContext().getString(R.string.app_name));
        // isDirectory is false both when the path is missing and when it names a plain file.
        assertEquals(true, new File(Globals.getWorkingDirectory()).isDirectory());
    }
}
