/*
 * Holds resource entries behind an unmodifiable view. Each entry has a purchase Payload, an expiry
 * date string, a guid, a type and a last-modified time.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.VendorLabel;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPWebStoreHelper;

import java.util.Collections;
import java.util.List;

@VendorLabel
public final class PayloadListResponse extends MakeupCollectionListResponse {

    private final List<ResourceEntry> result = Collections.emptyList();

    public List<ResourceEntry> getResult() {
        return Collections.unmodifiableList(result);
    }

    @VendorLabel
    static public final class ResourceEntry {

        public final IAPWebStoreHelper.Payload payload;
        public final String expiredDate;
        public final String guid;
        public final long lastModified;
        public final String type;

        /**
         * Gives every field a non-null value, including a fresh Payload, so readers need no null
         * checks on a default entry.
         */
        public ResourceEntry() {
            this.guid = "";
            this.type = "";
            this.payload = new IAPWebStoreHelper.Payload();
            this.expiredDate = "";
            this.lastModified = 0L;
        }
    }
}
