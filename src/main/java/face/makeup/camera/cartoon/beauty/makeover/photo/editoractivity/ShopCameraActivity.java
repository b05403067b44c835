/*
 * Camera screen that sets a shop-specific control key on MakeupSpecManager before the parent
 * camera setup runs, and clears it after the parent's teardown.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.os.Bundle;

import com.pf.makeupcam.camera.MakeupSpecManager;

public class ShopCameraActivity extends CameraActivity {

    private final String liveSettingKey = "SHOP_CAM_LIVE_SETTING_CTRL_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MakeupSpecManager.setControlKey(liveSettingKey);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MakeupSpecManager.clearControlKey();
    }
}
