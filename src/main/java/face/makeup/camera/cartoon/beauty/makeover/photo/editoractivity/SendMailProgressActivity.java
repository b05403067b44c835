/*
 * Shows how far the sending of queued consultation emails has got. Without a network connection it
 * shows the error text at once. With one, it reads the unsent email info. A count of zero hides
 * the progress immediately. Otherwise the bar's maximum becomes the count and the send observable
 * is followed on the main thread: the bar is updated for each value, progress is hidden on
 * completion, and the error text is shown on failure. The subscription is disposed in onDestroy.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pf.common.utility.ConnectivityUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationShareImageUnit;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class SendMailProgressActivity extends BaseFragmentActivity {

    private ProgressBar progressBar;
    private TextView infoText;
    private View sendingText;
    /**
     * Stays null when no mails were pending or the network was down, hence the null check in
     * onDestroy.
     */
    private Disposable sendDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_mail);

        bindViews();
        refreshStatus();
    }

    @Override
    protected void onDestroy() {
        if (sendDisposable != null) {
            sendDisposable.dispose();
            sendDisposable = null;
        }
        super.onDestroy();
    }

    private void bindViews() {
        findViewById(R.id.topToolBarBackBtnContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        infoText = (TextView) findViewById(R.id.send_mail_information);
        sendingText = findViewById(R.id.sending_mail_text);
    }

    private void refreshStatus() {
        // The Globals instance serves as the Context for the connectivity check.
        final Context context = Globals.getInstance();
        if (!ConnectivityUtils.isNetworkAvailable(context)) {
            showSendError();
        } else {
            observeUnsentEmails();
        }
    }

    private void observeUnsentEmails() {
        final ConsultationShareImageUnit.UnsentEmailUnit.UnsentEmailInfo emailInfo = ConsultationShareImageUnit.getUnsentEmailInfo();
        // Example: with a count of 3 the maximum is 3, and an emitted value of 2 fills two thirds,
        // since each value is set as the absolute progress rather than added.
        if (emailInfo.count == 0) {
            hideProgress();
        } else {
            progressBar.setMax(emailInfo.count);

            // The mails go on being sent when the screen is left; only its views stop being
            // updated.
            sendDisposable = emailInfo.sendObservable.publish().autoConnect()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnComplete(new io.reactivex.functions.Action() {
                        @Override
                        public void run() throws Exception {
                            hideProgress();
                        }
                    })
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer progress) throws Exception {
                            progressBar.setProgress(progress);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            showSendError();
                        }
                    });
        }
    }

    private void showSendError() {
        // The error state differs from hideProgress only in replacing the info text with the
        // network message.
        sendingText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        infoText.setVisibility(View.VISIBLE);
        infoText.setText(R.string.network_not_available);
    }

    private void hideProgress() {
        sendingText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        infoText.setVisibility(View.VISIBLE);
    }
}
