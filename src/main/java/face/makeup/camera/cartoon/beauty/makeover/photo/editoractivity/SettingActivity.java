/*
 * Connects each settings row to what it opens, from initListeners: most rows go through bind,
 * which starts the given screen class on click, while the photo quality row shows a dialog and the
 * feedback row uses the listener inherited from AbstractFeedbackActivity. The back button and the
 * back key both leave through the inherited exit path, and openParentPage supplies the launcher as
 * the parent page.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Intent;
import android.view.View;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.PhotoQualityDialog;

/**
 * The settings hub: one row per settings screen, the photo quality row opens its dialog and the
 * feedback row the feedback editor. The consultation row shows only in consultation mode. Back
 * returns to the launcher when nothing is below this screen.
 */
public class SettingActivity extends AbstractFeedbackActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected String getPageName() {
        return "settingActivity";
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.settingBackBtn).setOnClickListener(exitClickListener);
        bind(R.id.settingAbout, AboutActivity.class);
        bind(R.id.settingNotification, NotificationSettingsActivity.class);
        bind(R.id.settingPrivacy, PrivacySettingsActivity.class);
        bind(R.id.settingCountry, CountryPickerActivity.class);
        findViewById(R.id.settingPhotoQuality).setOnClickListener(v -> new PhotoQualityDialog(this).show());
        bind(R.id.settingPhotoOutputSize, PhotoOutputSizeInfoActivity.class);
        bind(R.id.settingContentVersion, ContentVersionInfoActivity.class);
        findViewById(R.id.settingFeedback).setOnClickListener(feedbackClickListener);
        bind(R.id.settingConsultation, ConsultationSettingActivity.class);
        // The consultation row gets its click binding even when hidden, and its visibility is read
        // only when listeners are set, so a later mode change does not show or hide it here.
        findViewById(R.id.settingConsultation).setVisibility(
                QuickLaunchPreferenceHelper.BrandPreference.isConsultationMode() ? View.VISIBLE : View.GONE);
    }

    private void bind(int viewId, final Class<?> target) {
        // Each click builds a fresh intent for the target class.
        findViewById(viewId).setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), target)));
    }

    @Override
    public void handleBackPress() {
        goBack();
    }

    @Override
    public boolean openParentPage() {
        // Returning true reports that a parent page was opened.
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        return true;
    }
}
