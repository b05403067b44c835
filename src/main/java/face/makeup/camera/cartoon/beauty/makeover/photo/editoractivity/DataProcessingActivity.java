/*
 * Shows the splash layout and, when the intent carries a non-empty EXCLUSIVE_MODE_ID extra and the
 * brand quick-launch preference is off, runs ExclusiveModeUnit.enter for that id while the splash
 * helper animates. The result is observed on the main thread. However the call ends, doFinally
 * stops the splash. Success finishes the activity, while failure logs the error and shows a dialog
 * whose OK button navigates through ActivityNavigator and then finishes.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ExclusiveModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLogger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import w.dialogs.AlertDialog;

/**
 * Enters the exclusive mode given by the intent extras behind the splash layout, then finishes.
 */
public class DataProcessingActivity extends BaseFragmentActivity {

    /**
     * Created during construction, so it posts to the looper of the thread building the activity;
     * the splash helper uses it for its timing.
     */
    private final Handler handler = new Handler();
    private final SplashActivity.SplashHelper splash = new SplashActivity.SplashHelper(this, handler);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        // Without extras there can be no mode id, so the activity finishes before the splash
        // helper is initialised.
        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
            return;
        }
        // Initialised before the id check, so an activity that finishes on the next line has init
        // called but never start.
        splash.init(savedInstanceState);

        // A null and an empty id are both treated as missing.
        if (TextUtils.isEmpty(getIntent().getStringExtra("EXCLUSIVE_MODE_ID")) || QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            finish();
        } else {
            enterExclusiveMode();
        }
    }

    private void enterExclusiveMode() {
        splash.start();

        // The subscription goes through addDisposable rather than being dropped, so it is tied to
        // this activity.
        addDisposable(ExclusiveModeUnit.enter(
                this,
                getIntent().getStringExtra("EXCLUSIVE_MODE_ID"))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Placed upstream of subscribe, so this runs after the success or error
                        // callback, and also on disposal, so the splash never keeps running.
                        splash.stop();
                    }
                })
                .subscribe(new Action() {
                    @Override
                    public void run() throws Exception {
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.error("DataProcessingActivity", "enterExclusiveMode failed", throwable);
                        ConsultationLogger.logWarning("DataProcessingActivity", "enterExclusiveMode failed", throwable);

                        // The message comes from SkuDownloader.errorStringRes for the failure,
                        // with the unsupported-deeplink text as its fallback.
                        new AlertDialog.Builder(DataProcessingActivity.this)
                                .applyDefaults()
                                .setMessage(SkuDownloader.errorStringRes(throwable, R.string.Message_Dialog_unsupported_deeplink))
                                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityNavigator.navigate((Context) DataProcessingActivity.this);
                                        DataProcessingActivity.this.finish();
                                    }
                                })
                                .show();
                    }
                })
        );
    }
}
