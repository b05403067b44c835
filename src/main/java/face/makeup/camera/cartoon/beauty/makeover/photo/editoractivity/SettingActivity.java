package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;

/**
 * The settings hub: one row per settings screen. The consultation row shows only in
 * consultation mode. Back returns to the launcher when nothing is below this screen.
 */
public class SettingActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        findViewById(R.id.settingBackBtn).setOnClickListener(v -> handleBackPress());
        bind(R.id.settingAbout, AboutActivity.class);
        bind(R.id.settingNotification, NotificationSettingsActivity.class);
        bind(R.id.settingPrivacy, PrivacySettingsActivity.class);
        bind(R.id.settingCountry, CountryPickerActivity.class);
        bind(R.id.settingPhotoOutputSize, PhotoOutputSizeInfoActivity.class);
        bind(R.id.settingContentVersion, ContentVersionInfoActivity.class);
        bind(R.id.settingFeedback, Y4BEditFeedbackActivity.class);
        bind(R.id.settingConsultation, ConsultationSettingActivity.class);
        findViewById(R.id.settingConsultation).setVisibility(
                QuickLaunchPreferenceHelper.BrandPreference.isConsultationMode() ? View.VISIBLE : View.GONE);
    }

    private void bind(int viewId, final Class<?> target) {
        findViewById(viewId).setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), target)));
    }

    @Override
    public void handleBackPress() {
        if (isTaskRoot()) {
            startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        }
        finish();
    }
}
