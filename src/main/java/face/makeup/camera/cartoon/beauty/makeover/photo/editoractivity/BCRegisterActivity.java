/*
 * Presents a sign-up screen whose buttons first send a popup-download analytics event and then
 * either start a sign-in flow or show more options. onCreate wires one listener per button, with
 * the three "more" buttons sharing a single listener. It then hides two of the three social
 * panels, depending on AppLocale.isChina(). Back, from either the toolbar button or the hardware
 * key, goes through finishIfTaskRoot, which sends a cancel event. When the started flow returns
 * the matched request and result codes, the pending registration action runs and the activity
 * closes.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.clflurry.PageTrackingEvent;
import com.cyberlink.beautycircle.controller.clflurry.ClickTrackingEvent;
import com.cyberlink.beautycircle.utility.DialogUtils;
import com.pf.common.utility.AppLocale;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKPopupDownloadEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.BCRegistrationUtils;

public class BCRegisterActivity extends BaseFragmentActivity {
    /**
     * Email sign-up sends SIGN_UP, calls BcLib.prepareSignIn, then starts the sign-in screen; the
     * Weibo, WeChat, Facebook and log-in listeners keep the same order and differ only in the
     * event operation and the integer arguments.
     */
    private View.OnClickListener emailLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.SIGN_UP).send();
            BcLib.prepareSignIn();
            Intents.startSignInActivity(BCRegisterActivity.this, 0, 0, 0);
            new ClickTrackingEvent("email");
        }
    };
    private View.OnClickListener weiboLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.prepareSignIn();
            Intents.startSignInActivity(BCRegisterActivity.this, 2, 2, 0);
            new ClickTrackingEvent("weibo");
        }
    };
    /**
     * Shared by the three "more" buttons; it opens the options dialog directly and, unlike the
     * sign-in listeners, does not call prepareSignIn.
     */
    private View.OnClickListener moreLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.OTHERS).send();
            DialogUtils.showMoreOptions(BCRegisterActivity.this);
        }
    };
    private View.OnClickListener wechatLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.prepareSignIn();
            Intents.startSignInActivity(BCRegisterActivity.this, 2, 5, 0);
            new ClickTrackingEvent("wechat");
        }
    };
    private View.OnClickListener facebookLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.prepareSignIn();
            Intents.startSignInActivity(BCRegisterActivity.this, 2, 1, 0);
            new ClickTrackingEvent("facebook");
        }
    };
    /**
     * For users who already have an account: it sends LOG_IN rather than SIGN_UP before the same
     * prepare-and-start steps.
     */
    private View.OnClickListener logInListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.LOG_IN).send();
            BcLib.prepareSignIn();
            Intents.startSignInActivity(BCRegisterActivity.this, 1, 0, 0);
            new ClickTrackingEvent("log_in_here");
        }
    };
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing through finishIfTaskRoot rather than finish() means the CANCEL event is
            // sent, as with the hardware back key.
            BCRegisterActivity.this.finishIfTaskRoot();
            new ClickTrackingEvent("back");
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the current-page value in Globals on resume; onPause writes this activity's name
        // into it before the base class pauses.
        Globals.getInstance().setCurrentPage((String) null);
        // SHOW is sent on every resume, including each return from the sign-in screen, not only on
        // first display.
        new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.SHOW).send();
        new PageTrackingEvent(false);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setCurrentPage("bcRegisterActivity");
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bc_register);

        findViewById(R.id.bc_email_login).setOnClickListener(emailLoginListener);
        findViewById(R.id.bc_weibo_login).setOnClickListener(weiboLoginListener);
        findViewById(R.id.bc_weibo_more).setOnClickListener(moreLoginListener);
        findViewById(R.id.bc_wechat_login).setOnClickListener(wechatLoginListener);
        findViewById(R.id.bc_wechat_more).setOnClickListener(moreLoginListener);
        findViewById(R.id.bc_fb_login).setOnClickListener(facebookLoginListener);
        findViewById(R.id.bc_fb_more).setOnClickListener(moreLoginListener);
        findViewById(R.id.bc_have_an_account).setOnClickListener(logInListener);
        // Exactly one social panel stays visible. The Weibo panel is hidden in both branches, so
        // its buttons get listeners but are never shown.
        if (AppLocale.isChina()) {
            // Keep only the WeChat login panel
            findViewById(R.id.bc_fb_login_panel).setVisibility(View.GONE);
            findViewById(R.id.bc_weibo_login_panel).setVisibility(View.GONE);
        } else {
            // Keep only the Facebook login panel
            findViewById(R.id.bc_weibo_login_panel).setVisibility(View.GONE);
            findViewById(R.id.bc_wechat_login_panel).setVisibility(View.GONE);
        }
        findViewById(R.id.bcRegisterBackBtn).setOnClickListener(backListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the first back key-down and starts tracking it, so onKeyUp can tell a completed
        // press from a repeat; repeats go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled here only when no fragment is on the back stack and the tracked press
        // was not canceled; in every other case the base class receives the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0
                && event.isTracking() && !event.isCanceled()) {
            finishIfTaskRoot();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finish once the started flow reports back with the expected codes.
        if (requestCode == 48144 && resultCode == 48256) {
            // The pending action runs before finish(); any other request or result code leaves
            // this screen open.
            BCRegistrationUtils.runPendingAction();
            finish();
        }
    }

    @Override
    public boolean canExitApp() {
        // Starts LauncherActivity from the application context and always answers true.
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        return true;
    }

    @Override
    @Deprecated
    public boolean finishIfTaskRoot() {
        new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CANCEL).send();
        if (!super.finishIfTaskRoot()) {
            finish();
        }
        return true;
    }
}
