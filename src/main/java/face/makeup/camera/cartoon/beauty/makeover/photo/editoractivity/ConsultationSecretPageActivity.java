/*
 * Shows consultation-mode details (the expiry date and the brand, store and device identifiers) on
 * a settings-style page, along with the status of the analytics event queue. It also wires the
 * rows that go back, change the store or brand, send feedback and flush pending events. The store
 * change clears store data on an I/O thread, then resets and reopens store setup on the main
 * thread while a busy session is open. Flushing is offered only while EventQueue reports pending
 * events. After a confirmed flush, the progress dialog is handed a callback that rebinds the flush
 * row, so its status text and listener match the queue again.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyberlink.uma.countly.EventQueue;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.AppLocale;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ItemViewHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.FlushEventsProgressDialog;

import java.text.SimpleDateFormat;

import w.dialogs.AlertDialog;

/**
 * The layout and page name come from the two overrides at the end; createSession, addDisposable,
 * support and editFeedbackClickListener are not declared here and are used as inherited members.
 */
public final class ConsultationSecretPageActivity extends FeedbackLauncherActivity {

    /**
     * Each helper looks up its own view by id, so no step depends on another having run first.
     */
    @Override
    protected void initViews() {
        bindBackButton();
        bindChangeStoreButton();
        bindFeedbackButton();
        showExpiredDate();
        showBrandId();
        bindChangeBrandButton();
        showStoreId();
        showDeviceId();
        bindFlushEvents();
    }

    private void bindBackButton() {
        ImageView backButton = (ImageView) findViewById(R.id.btn_setting_back);
        backButton.setImageResource(R.drawable.image_selector_camera_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackClicked(view);
            }
        });
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void bindChangeStoreButton() {
        final View changeStoreButton = findViewById(R.id.changeStoreButton);
        // This listener is wrapped with ActivityGuard for this activity, as are the change-brand
        // and flush handlers; the feedback row uses the inherited listener unwrapped.
        ItemViewHelper.bindGotoItem(changeStoreButton, R.string.consultation_change_store, ActivityGuard.wrap(ActivityGuard.of(this), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangeStoreClicked(v);
            }
        }));
    }

    private void onChangeStoreClicked(View v) {
        openStoreChange();
    }

    private void openStoreChange() {
        // doFinally closes the busy session on both completion and error, so a failed clear does
        // not leave it open; errors go to an empty consumer, so resetConsultation runs only when
        // clearing completes.
        final BusySession session = createSession(0L, 0);
        // Clears the store data in the background, then resets on the main thread.
        addDisposable(ConsultationModeUnit.clearStoreData().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(session::close)
                .subscribe(() -> resetConsultation(), io.reactivex.internal.functions.Functions.emptyConsumer()));
    }

    /**
     * Runs only after clearStoreData has completed; the saved store setting is reset before store
     * setup is opened from this activity.
     */
    private void resetConsultation() {
        ConsultationModeUnit.resetStoreSetting();
        ConsultationModeUnit.openStoreSetup(this);
    }

    private void bindFeedbackButton() {
        final View feedbackButton = findViewById(R.id.sendFeedbackButton);
        ItemViewHelper.bindGotoItem(feedbackButton, R.string.consultation_feedback, editFeedbackClickListener);
    }

    private void showExpiredDate() {
        final TextView expiredDateView = (TextView) findViewById(R.id.consultationExpiredDate);
        // A value of zero or below leaves the text from the layout untouched; a positive value is
        // formatted by SimpleDateFormat.format(Object), which treats a Number as epoch
        // milliseconds, using the app locale rather than the device default.
        final long expiredDateValue = QuickLaunchPreferenceHelper.BrandPreference.getConsultationExpiredDate();
        if (expiredDateValue > 0) {
            expiredDateView.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", AppLocale.getLocale()).format(expiredDateValue));
        }
    }

    private void showBrandId() {
        final TextView brandIdView = (TextView) findViewById(R.id.consultationBrandID);
        brandIdView.setText(ConsultationModeUnit.getBrandId());
    }

    private void bindChangeBrandButton() {
        final View changeBrandIdButton = findViewById(R.id.changeBrandIdButton);
        ItemViewHelper.bindGotoItem(changeBrandIdButton, R.string.consultation_change_id, ActivityGuard.wrap(ActivityGuard.of(this), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExitClicked(v);
            }
        }));
    }

    private void onExitClicked(View v) {
        // Bound to the change-brand row; delegates the whole brand change to ConsultationModeUnit,
        // passing this activity and the inherited support object.
        ConsultationModeUnit.changeBrandId(this, support);
    }

    private void showStoreId() {
        final TextView storeIdView = (TextView) findViewById(R.id.consultationStoreID);
        storeIdView.setText(ConsultationModeUnit.getStoreId());
    }

    private void showDeviceId() {
        final TextView deviceIdView = (TextView) findViewById(R.id.consultationDeviceID);
        deviceIdView.setText(ConsultationModeUnit.getDeviceId());
    }

    /**
     * Safe to call more than once: each call rewrites the status text and either installs the
     * flush listener or removes it with null, so after the queue empties the row no longer reacts
     * to taps.
     */
    private void bindFlushEvents() {
        final RelativeLayout flushAllEventsButton = (RelativeLayout) findViewById(R.id.flushAllEventsBtn);
        final TextView queueStatusView = (TextView) findViewById(R.id.eventsQueueStatus);
        if (EventQueue.hasPendingEvents()) {
            queueStatusView.setText(R.string.pending);
            flushAllEventsButton.setOnClickListener(ActivityGuard.wrap(ActivityGuard.of(this), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFeedbackClicked(view);
                }
            }));
        } else {
            queueStatusView.setText(R.string.all_sent);
            flushAllEventsButton.setOnClickListener(null);
        }
    }

    /**
     * Bound to the flush row, not to feedback; the network check comes first, and only with a
     * connection is the confirmation shown, carrying a runnable that re-runs bindFlushEvents.
     */
    private void onFeedbackClicked(View view) {
        if (YMKNetworkAPI.isNetworkAvailable()) {
            confirmFlush(new Runnable() {
                @Override
                public void run() {
                    bindFlushEvents();
                }
            });
        } else {
            showNetworkError();
        }
    }

    private void confirmFlush(final Runnable runnable) {
        // The Cancel button has no listener, so it only dismisses the dialog and nothing is
        // flushed.
        new AlertDialog.Builder(this).applyDefaultStyle().setMessage(R.string.flush_events_prompt).setPositiveButton(R.string.btn_yes, ActivityGuard.wrap(ActivityGuard.of(this), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onFlushConfirmed(runnable, dialog, which);
            }
        })).setNegativeButton(R.string.dialog_Cancel, null).show();
    }

    /**
     * Only the runnable is used; dialog and which are ignored, and the progress dialog is created
     * from this activity.
     */
    private void onFlushConfirmed(Runnable runnable, DialogInterface dialog, int which) {
        new FlushEventsProgressDialog(this, runnable).show();
    }

    /**
     * The retry button has a null listener, so it only closes the dialog; the user has to tap the
     * flush row again to retry.
     */
    private void showNetworkError() {
        new AlertDialog.Builder(this).applyDefaultStyle().setMessage(R.string.check_connection_prompt).setPositiveButton(R.string.more_retry, null).show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_consultation_secret_page;
    }

    @Override
    protected String getPageName() {
        // Name reported for this page through the base class hook.
        return "consultationSecretPageActivity";
    }
}
