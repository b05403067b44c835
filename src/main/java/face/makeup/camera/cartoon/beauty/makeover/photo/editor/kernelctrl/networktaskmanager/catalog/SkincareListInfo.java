/*
 * Carries the skincare list modification time from the reply parsed by
 * NetworkRequests.getSkincareListParser. It is 0 when the JSON omits the key.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog;

import com.pf.common.annotation.GsonModel;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;

@GsonModel
public final class SkincareListInfo extends ApiResponse {
    private final long skincareListLastModified;

    public SkincareListInfo() {
        skincareListLastModified = 0L;
    }

    public long getSkincareListLastModified() {
        return skincareListLastModified;
    }
}
