/*
 * Holds a list of guid strings filled by reflective JSON mapping.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonModel;

import java.util.Collections;
import java.util.List;

@JsonModel
public class GuidListResponse extends ApiResponse {

    private final String message;
    private final List<String> guids;

    public GuidListResponse() {
        message = "";
        guids = Collections.emptyList();
    }

    public List<String> getGuids() {
        // A null list reads as empty; otherwise callers get a read-only view.
        return guids == null ? Collections.<String>emptyList() : Collections.unmodifiableList(guids);
    }

}
