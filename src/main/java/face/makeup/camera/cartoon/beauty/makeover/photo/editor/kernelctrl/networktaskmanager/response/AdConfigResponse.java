package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonModel;

import java.util.Collections;
import java.util.List;

@JsonModel
public class AdConfigResponse extends ApiResponse {

    /**
     * A List initializer is never a compile-time constant, so reflective deserialization can
     * replace this empty default.
     */
    private final List<AdUnit> result = Collections.emptyList();

    public List<AdUnit> getResult() {
        return result;
    }

    @JsonModel
    public static final class AdUnit {
        private final String adUnitID;
        private final boolean on;

        // Assigned here rather than inline so the values are not compile-time constants
        // and reflective deserialization can overwrite them.
        public AdUnit() {
            adUnitID = "";
            on = false;
        }

        public boolean isOn() {
            return on;
        }
    }
}
