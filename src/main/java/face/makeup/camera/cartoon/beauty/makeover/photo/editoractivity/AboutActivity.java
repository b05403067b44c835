/*
 * Builds the About screen: version rows, legal, terms and privacy entries, and a hidden multi-tap
 * gesture that opens test settings. Click listeners open the app store, launch WebViewerExActivity
 * through openWebPage, or show a LegalDialogFragment on the fragment back stack. Back handling
 * depends on that stack: onKeyUp leaves the screen only when the stack is empty, so an open legal
 * dialog is popped first. Globals' current page is cleared on resume and set to "aboutPage" on
 * pause.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pf.common.AppContext;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.AppLocale;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.StoreProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ExternalLinkLauncher;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VersionUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ItemViewHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.AppVersion;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.LegalDialogFragment;

public class AboutActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupViews();
        setupTestEntry();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.getInstance().setCurrentPage((String) null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setCurrentPage("aboutPage");
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Only the first press is consumed. startTracking lets the matching key-up report
        // isTracking, and auto-repeats fall through to the default handling.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        // With the legal dialog on the back stack the count is non-zero, so the default handling
        // pops the dialog instead of leaving the screen.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK &&
                getSupportFragmentManager().getBackStackEntryCount() == 0 &&
                event.isTracking() && !event.isCanceled()) {
            goBack();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean openParentPage() {
        Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
        startActivity(intent);
        return true;
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            goBack();
        }
    };

    private View.OnClickListener storeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ExternalLinkLauncher.openAppStore(AboutActivity.this);
        }
    };

    private View.OnClickListener legalClickListener = new View.OnClickListener() {
        private LegalDialogFragment legalDialog;

        @Override
        public void onClick(View view) {
            // The same dialog is reused across clicks. A new one is made on the first click or
            // while the current one is still visible.
            if (null == legalDialog || legalDialog.isVisible()) {
                legalDialog = new LegalDialogFragment();
            }
            showLegalDialog();
        }

        private void showLegalDialog() {
            // Nothing is shown when ActivityGuard rejects the activity or the fragment manager is
            // missing or destroyed.
            if (!ActivityGuard.check(AboutActivity.this).pass()) {
                return;
            }

            FragmentManager manager = getSupportFragmentManager();

            if (manager == null || manager.isDestroyed()) {
                return;
            }

            FragmentTransaction transaction = manager.beginTransaction();

            // An existing dialog under the same tag is removed in this transaction, which keeps a
            // single legal dialog on screen.
            Fragment fragment = manager.findFragmentByTag("LegalDialog");
            if (fragment != null) {
                transaction.remove(fragment);
            }

            // show commits the transaction, and a commit after the state is saved would throw, so
            // the dialog appears only while state is live. The back stack entry lets back dismiss
            // it.
            if (!manager.isStateSaved()) {
                transaction.addToBackStack(null);
                legalDialog.show(transaction, "LegalDialog");
            }
        }
    };

    private final View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The URL resource is a format string filled with the AppLocale code. The page title
            // reuses the row's label.
            openWebPage(String.format(getResources().getString(R.string.bc_url_terms_of_service), AppLocale.getLocaleCode()), getString(R.string.bc_user_profile_terms));
        }
    };

    private final View.OnClickListener privacyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openWebPage(String.format(getResources().getString(R.string.bc_url_privacy_policy), AppLocale.getLocaleCode()), getString(R.string.bc_user_profile_privacy));
        }
    };

    private void setupViews() {
        findViewById(R.id.aboutBackBtn).setOnClickListener(backClickListener);

        TextView currentVersionView = ItemViewHelper.bindGotoItem(findViewById(R.id.currentVersionBtn), R.string.about_page_current_version, null);
        final String appName = AppVersion.getVersionName();
        // Example: version name 5.2.0 and code 120 show as "5.2.0 (120)". This row gets no click
        // listener.
        currentVersionView.setText(appName + " (" + AppVersion.getVersionCode() + ")");

        // Latest version
        if (StoreProvider.CURRENT == StoreProvider.Google) {
            // Reached only in Google store builds; other builds leave the latest-version row as
            // the layout defines it.
            showLatestVersion(appName);
        }

        // Legal Information
        ItemViewHelper.bindGotoItem(findViewById(R.id.legalInfoBtn), R.string.about_page_legal_information, legalClickListener);

        // Terms
        ItemViewHelper.bindGotoItem(findViewById(R.id.termsOfServiceBtn), R.string.bc_user_profile_terms, termsClickListener);

        // Privacy
        ItemViewHelper.bindGotoItem(findViewById(R.id.privacyPolicyBtn), R.string.bc_user_profile_privacy, privacyClickListener);
    }

    private void setupTestEntry(){

        // Opens the test settings after enough taps within a short window
        findViewById(R.id.launcherTestSettingBtn).setOnTouchListener(new View.OnTouchListener(){
            // Listener-local state: whether the 850 ms window is open and how many ACTION_DOWN
            // events it has seen. One tap suffices when AppContext.isDebug() is true, otherwise
            // five.
            private boolean tapWindowOpen = false;
            private int tapCount = 0;
            private int tapsRequired = AppContext.isDebug() ?  1 :  5;

            @Override
            public boolean onTouch(final View v, MotionEvent event){
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // The first tap opens the window and schedules its close 850 ms later, so the
                    // window runs from that tap and later taps do not extend it.
                    if (!tapWindowOpen) {
                        tapWindowOpen = true;
                        tapCount = 0;

                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tapWindowOpen = false;
                                tapCount = 0;
                            }
                        }, 850);
                    }

                    tapCount++;
                }

                // Release example: downs at 0, 150, 300, 450 and 600 ms reach 5 and open
                // TestSettingActivity. A fifth tap after 850 ms would find the count already
                // reset. The count also resets after launching.
                if( event.getActionMasked() == MotionEvent.ACTION_DOWN && tapCount >= tapsRequired ) {
                    tapCount = 0;
                    Intent intent = new Intent(getApplicationContext(), TestSettingActivity.class);
                    startActivity(intent);
                }

                // Every touch is consumed, so the view never receives a normal click.
                return true;
            }
            
        });

    }

    private void showLatestVersion(String appName) {
        final String latestVersion = QuickLaunchPreferenceHelper.getLatestVersion();
        // A null or empty stored version skips the row. Otherwise the row is shown and linked to
        // the store, but only when VersionUtils.isUpdateAvailable returns true.
        if (latestVersion != null && !latestVersion.isEmpty()) {
            // Compare the versions
            if (VersionUtils.isUpdateAvailable(appName, latestVersion)) {
                TextView latestVersionView = ItemViewHelper.bindGotoItem(findViewById(R.id.latestVersionBtn), R.string.about_page_latest_version, storeClickListener);
                latestVersionView.setText(latestVersion);
                findViewById(R.id.latestVersionBtn).setVisibility(View.VISIBLE);
            }
        }
    }

    /*
    * Open web page
    * url: the web page to open.
    * title: the title of the webpage.
    */
    private void openWebPage(String url, String title) {
        Intent intent = new Intent(getApplicationContext(), WebViewerExActivity.class);
        intent.putExtra("RedirectUrl", url);
        intent.putExtra("Title", title);
        // The page goes in the RedirectUrl extra and the heading in Title, with TopBarStyle fixed
        // at 2.
        intent.putExtra("TopBarStyle", 2);
        startActivity(intent);
    }
}
