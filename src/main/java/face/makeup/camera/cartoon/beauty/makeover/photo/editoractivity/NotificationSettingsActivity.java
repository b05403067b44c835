/*
 * Shows one push-notification switch and keeps the stored push preference in step with a server
 * phone config. A toggle only acts when the new state differs from the stored preference. It then
 * builds a request: in the China store this is a ready-made empty response, otherwise a network
 * call run on the io scheduler. A response with ERROR status counts as a failure. On the main
 * thread the new state is then either written to three local settings, or an error dialog is shown
 * and the switch is flipped back. The pending request is held in a disposable that onDestroy
 * disposes.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.cyberlink.beautycircle.controller.activity.EditNotificationActivity;
import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BaseResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.StoreProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;

import w.PreferenceView;
import w.dialogs.AlertDialog;

public class NotificationSettingsActivity extends EditNotificationActivity {

    private PreferenceView preferenceView;
    /**
     * Starts as an already-disposed instance so onDestroy can call dispose even if the switch was
     * never toggled; each toggle overwrites it, so only the latest request is disposed there.
     */
    private io.reactivex.disposables.Disposable requestDisposable = io.reactivex.disposables.Disposables.disposed();

    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // Drops taps that would not change the stored value; if the rollback in the error
            // handler fires this listener again, the switch then equals the stored preference and
            // the call returns here.
            if (!isSettingChanged(isChecked)) {
                return;
            }

            requestDisposable = buildRequest(isChecked)
                .map(new Function<BaseResponse, BaseResponse>() {
                    @Override
                    public BaseResponse apply(BaseResponse response) throws Exception {
                        // A response that arrives but reports ERROR is turned into an exception so
                        // it reaches the same error consumer as a failed call.
                        if (response.getStatus() == YMKNetworkAPI.ResponseStatus.ERROR) {
                            throw new YMKNetworkAPI.StatusErrorException();
                        }
                        return response;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseResponse>() {
                    @Override
                    public void accept(BaseResponse response) throws Exception {
                        // Local state is written only after the request succeeded; all three
                        // stores get the same flag, inverted for the rule-notification one because
                        // it holds a disabled flag.
                        PreferenceHelper.setPushNotificationEnabled(isChecked);
                        com.perfectcorp.rulenotification.RuleNotificationSettings.setDisabled(!isChecked);
                        com.pf.common.push.PushSettings.setEnabled(isChecked);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // errorMessage ignores the throwable, so every failure, a
                        // StatusErrorException included, shows the network-not-available text.
                        int errorCode = errorMessage(e);
                        new AlertDialog.Builder(NotificationSettingsActivity.this)
                                .compact()
                                .setMessage(errorCode)
                                .setPositiveButton(R.string.dialog_Ok, null)
                                .create()
                                .show();
                        // Puts the switch back to its state before the tap, matching the
                        // preference that was never written.
                        preferenceView.setChecked(!isChecked);
                    }

                    private int errorMessage(Throwable e) {
                        return R.string.network_not_available;
                    }
                });
        }

        private boolean isSettingChanged(boolean isChecked) {
            // Compares with the persisted preference, not the switch's previous state, so the
            // stored value decides what counts as a change.
            boolean isDefaultChecked = PreferenceHelper.isPushNotificationEnabled();
            return isDefaultChecked != isChecked;
        }

        private Single<BaseResponse> buildRequest(boolean isChecked) {
            // No request is sent here; the empty response still passes through the same map and
            // subscribe steps as a network reply.
            if (StoreProvider.CURRENT.isChina()) {
                return Single.just(new BaseResponse());
            } else {
                return RequestBuilderHelper.getPhoneConfig(isChecked)
                        .with(NotificationSettingsActivity.this)
                        .execute(NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so the inherited field already holds this screen's
        // layout during the parent's setup.
        layoutResId = R.layout.activity_notification_settings;
        super.onCreate(savedInstanceState);
        showDefaultItems = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The global current page is null while this screen is in front and names this screen once
        // it pauses.
        Globals.getInstance().setCurrentPage((String) null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setCurrentPage("notificationsSettingPage");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        requestDisposable.dispose();
        super.onDestroy();
    }

    @Override
    protected void addPreferenceView() {
        // The switch starts from the persisted preference, the same value isSettingChanged
        // compares against.
        preferenceView = new PreferenceView.Builder(this)
                .setTitle(R.string.push_notifications_events_and_version_updates)
                .setOnCheckedChangeListener(checkedChangeListener)
                .setChecked(PreferenceHelper.isPushNotificationEnabled())
                .build();
        // This screen's own row is added to the inherited item layout before the parent adds its
        // rows.
        itemLayout.addView(preferenceView);
        super.addPreferenceView();
    }

    @Override
    protected void setTopBarTab(int tabIndex) {
        TopBarFragment topBar = getTopBarFragment();
        if (topBar != null)
            topBar.setMode(2);
        super.setTopBarTab(tabIndex);
    }
}
