/*
 * Builds the privacy settings screen. It fetches the signed-in user's settings in a background
 * task, then adds a switch for auto-accepting message requests (only when messaging is enabled)
 * and one for auto-following new followers. Each switch sends only its own value through
 * NetworkUser.updateSetting with null in the other position, and does nothing without an account
 * token. A waiting dialog covers the load. The notification-settings layout and page name are
 * reused.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;
import com.cyberlink.beautycircle.model.UserSetting;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import w.PreferenceView;

public class PrivacySettingsActivity extends BaseActivity {

    private final CompoundButton.OnCheckedChangeListener messageRequestListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The message-request value goes in the third argument with null as the second; the
            // switch keeps its new state whatever the server replies.
            String userId = AccountManager.getAccountToken();
            if (userId != null)
                NetworkUser.updateSetting(userId, (Boolean)null, isChecked);
        }
    };

    private final CompoundButton.OnCheckedChangeListener autoFollowListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Mirror of messageRequestListener: the auto-follow value goes in the second argument,
            // null in the third.
            String userId = AccountManager.getAccountToken();
            if (userId != null)
                NetworkUser.updateSetting(userId, isChecked, null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the notification settings layout; rows are added to its item_notify_linearLayout.
        setContentView(R.layout.activity_notification_settings);
        setTopBarTab(R.string.setting_privacy);
        loadSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.getInstance().setCurrentPage((String) null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setCurrentPage("notificationsSettingPage");
        super.onPause();
    }

    protected void loadSettings() {
        showWaitingDialog();
        // Shared between the background run and onDone, because both a failed fetch and a user
        // without an id return null and only this flag tells them apart.
        final AtomicBoolean loadFailed = new AtomicBoolean(false);
        (new PromisedTask<Void, Void, UserSetting>() {
            @Override
            protected UserSetting run(Void param) {
                // get user setting from server
                Long userId = AccountManager.getUserId();
                // With no user id the task returns null without marking failure, so onDone still
                // adds the switches, both unchecked.
                if (userId != null) {
                    try {
                        // Blocks the background thread until the settings future completes.
                        return NetworkUser.getUserSetting(userId).get();
                    } catch (CancellationException | InterruptedException | ExecutionException e) {
                        // The failure is logged and marked, so onDone adds no rows.
                        loadFailed.set(true);
                        hideWaitingDialog();
                        Log.e("PrivacySettingsActivity", "", e);
                    }
                }
                return null;
            }
        }).execute(null).then(new PromisedTask.Callback<UserSetting>() {
            @Override
            protected void onDone(UserSetting setting) {
                if (loadFailed.get()) {
                    hideWaitingDialog();
                    return;
                }
                boolean messageNotFollowed = false, autoFollow = false;
                if (setting != null) {
                    // Null fields count as false: for example messageNotFollowed null and
                    // autoFollow true give an off message switch and an on auto-follow switch.
                    messageNotFollowed = setting.messageNotFollowed != null ? setting.messageNotFollowed: false;
                    autoFollow = setting.autoFollow != null ? setting.autoFollow : false;
                }
                LinearLayout sl = (LinearLayout) findViewById(R.id.item_notify_linearLayout);
                if (BcLib.isMessagingEnabled()) {
                    sl.addView(new PreferenceView.Builder(PrivacySettingsActivity.this)
                            .setTitle(R.string.privacy_auto_accept_message_request)
                            .setOnCheckedChangeListener(messageRequestListener)
                            .setChecked(messageNotFollowed)
                            .build());
                }
                sl.addView(new PreferenceView.Builder(PrivacySettingsActivity.this)
                        .setTitle(R.string.privacy_auto_follow_new_followers)
                        .setOnCheckedChangeListener(autoFollowListener)
                        .setChecked(autoFollow)
                        .build());
                hideWaitingDialog();
            }

            @Override
            protected void onError(int progress) {
                // The error path also hides the dialog before the parent's error handling runs.
                hideWaitingDialog();
                super.onError(progress);
            }
        });
    }

    @Override
    protected void setTopBarTab(int titleRes) {
        TopBarFragment topBar = getTopBarFragment();
        if (topBar != null)
            topBar.setMode(2);
        super.setTopBarTab(titleRes);
    }
}
