package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

import java.util.Map;

/**
 * YMK_1to1_Tryout: a tryout during a one-to-one video consultation. It carries the tryout params
 * (no page) and what was done with the product.
 */
public class YMK1To1TryoutEvent extends YMKTryoutEvent {
    public enum Operation {
        TRYOUT("tryout"),
        PRODUCT_USED("product_used"),
        ADD_CART("add_cart"),
        SHOP_NOW("shop_now"),
        FREE_GIFT("free_gift"),
        MORE_INFO("more_info"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        void putOperation(Map<String, String> params) {
            params.put("operation", name);
        }
    }

    private YMK1To1TryoutEvent(final YMKFeatures.EventFeature feature, final Operation operation) {
        super("YMK_1to1_Tryout", feature, Page.NONE);
        operation.putOperation(params);
    }

    /**
     * From a camera panel: the meeting flag comes from the panel's button controller.
     */
    public YMK1To1TryoutEvent(final YMKFeatures.EventFeature feature,
                              final LiveBaseFragment.ButtonController buttonController,
                              final Operation operation) {
        this(feature, operation);
        if (buttonController != null) {
            params.put("in_meeting", yesNo(buttonController.isMeetingActive()));
        }
    }

    /**
     * From the looks panel: the camera settings tell whether the BA controls the camera remotely
     * and whether teaching mode is on.
     */
    public YMK1To1TryoutEvent(final YMKFeatures.EventFeature feature,
                              final LiveBaseFragment.CameraSettings settings,
                              final Operation operation) {
        this(feature, operation);
        if (settings != null) {
            params.put("remote_control", yesNo(settings.isRemoteControl()));
            params.put("teaching_mode", yesNo(settings.isTeachingMode()));
        }
    }

    @Override
    void getInitialId() {
        putBaseParams();
        params.put("ver", "1");
    }
}
