/*
 * Writes a look file where TemplateBuilder keeps the record "look1", then opens it through the
 * application's ContentResolver with the URI TemplateProvider builds for that name and checks the
 * bytes come back unchanged. It also checks that the names ".." and "missing" under the
 * details-image type make openFileDescriptor throw FileNotFoundException.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TemplateProviderTest {
    /** Another app reads a saved look file by its content URI; a name that climbs out of the folder or is absent is refused. */
    @Test
    public void servesSavedLookFileOnly() throws Exception {
        byte[] look = "look-zip".getBytes(StandardCharsets.UTF_8);
        File record = new File(TemplateBuilder.getRecordPath("look1"));
        // The record's folder may not exist yet; without mkdirs the FileOutputStream below would
        // throw.
        record.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(record)) {
            out.write(look);
        }
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = TemplateProvider.buildUri(TemplateProvider.FileType.CONTENT_ZIP, "look1");
        ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "rw");
        try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            byte[] read = new byte[look.length];
            // One read of look.length bytes (8 for "look-zip") is expected to fill the buffer; a
            // short read leaves zeros and fails the comparison.
            in.read(read);
            assertArrayEquals(look, read);
        }
        // ".." names the folder's parent, and "missing" has no file written, so each must be
        // refused; reaching fail reports which name was served.
        for (String name : new String[] {"..", "missing"}) {
            try {
                resolver.openFileDescriptor(TemplateProvider.buildUri(TemplateProvider.FileType.DETAILS_IMAGE, name), "r");
                fail(name + " was served");
            } catch (FileNotFoundException expected) {
                // refused
            }
        }
    }
}
