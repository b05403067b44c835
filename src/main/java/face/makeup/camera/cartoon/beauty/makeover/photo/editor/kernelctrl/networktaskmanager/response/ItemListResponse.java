/*
 * Holds item entries (guid, type, last-modified time) behind an unmodifiable view; the entry's
 * no-arg constructor sets empty strings and 0, so every field has a value.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.VendorLabel;

import java.util.Collections;
import java.util.List;

@VendorLabel
public final class ItemListResponse extends ApiResponse {

    private final List<ItemEntry> result = Collections.emptyList();

    public List<ItemEntry> getResult() {
        // Any change attempted through the returned list throws UnsupportedOperationException.
        return Collections.unmodifiableList(result);
    }

    @VendorLabel
    static public final class ItemEntry {

        public final String guid;
        public final String type;
        public final long lastModified;

        public ItemEntry() {
            this.guid = "";
            this.type = "";
            this.lastModified = 0L;
        }
    }
}
