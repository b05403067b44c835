/*
 * Fills a diagnostic screen with read-only rows about photo output sizing. It adds one row per
 * supported photo quality with its output size, then the GPU texture length limit, the device
 * texture size, the back camera's largest resolution and the current memory criteria. Rows come
 * from the preference-item builder nested in TestSettingActivity and are appended in that order to
 * one list.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.hardware.Camera;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.PhotoQuality;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.TextureSizeInfo;

public class PhotoOutputSizeInfoActivity extends BaseActivity {

    public void addSizeInfoRows() {
        final LinearLayout sizeInfoLayout = (LinearLayout) findViewById(R.id.list_output_size_info);

        // The number of quality rows follows the supported list, before the four fixed rows; each
        // value is turned to text by string concatenation.
        for (PhotoQuality pq : PhotoQuality.getSupportedQualities()) {
            sizeInfoLayout.addView(new TestSettingActivity.PreferenceItem(this)
                    .setTitle(pq.getTitleResId())
                    .setValue(PhotoQuality.getOutputSize(pq) + "")
                    .build());
        }

        sizeInfoLayout.addView(new TestSettingActivity.PreferenceItem(this)
                .setTitle(R.string.test_setting_max_length_between_GPU_texture)
                .setValue(PhotoQuality.getMaxLengthBetweenGpuTexture() + "")
                .build());

        sizeInfoLayout.addView(new TestSettingActivity.PreferenceItem(this)
                .setTitle(R.string.test_setting_device_texture_size)
                .setValue(TextureSizeInfo.getDeviceTextureSize() + "")
                .build());

        sizeInfoLayout.addView(new TestSettingActivity.PreferenceItem(this)
                .setTitle(R.string.test_setting_camera_biggest_resolution)
                .setValue(QuickLaunchPreferenceHelper.getCameraBiggestResolution(Camera.CameraInfo.CAMERA_FACING_BACK) + "")
                .build());

        sizeInfoLayout.addView(new TestSettingActivity.PreferenceItem(this)
                .setTitle(R.string.test_setting_memory_criteria)
                .setValue(PhotoQuality.MemoryCriteria.getCurrent().name())
                .build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_output_size_info);
        // Rows are added after setContentView, because the list layout is looked up in that
        // content.
        addSizeInfoRows();
        setTopBarTab(R.string.test_setting_title_photo_output_size);
    }

}
