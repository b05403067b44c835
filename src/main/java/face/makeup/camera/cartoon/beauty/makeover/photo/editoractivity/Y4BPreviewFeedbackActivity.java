/*
 * Mails a feedback report once its attachments are uploaded. sendFeedback chains
 * uploadAttachments, which uploads each file in order and caches the URL list, into
 * createSendTask, which builds a subject and an HTML table of report fields and links and mails
 * it. The chain runs on an io thread and reports on the main thread. Success shows a dialog whose
 * OK button finishes the screen, and failure logs and toasts. The pending send is held in
 * sendSubscription and disposed in onDestroy.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;

import com.cyberlink.beautycircle.controller.activity.PreviewFeedbackActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.uma.UMAUniqueID;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import com.perfectcorp.utility.DirectoryUtil;
import com.perfectcorp.utility.MakeupRequests;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.UrlResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.CompletableSource;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import w.dialogs.AlertDialog;

public final class Y4BPreviewFeedbackActivity extends PreviewFeedbackActivity {

    /**
     * Handle of the running send; disposing it in onDestroy drops any result that arrives after
     * the screen is gone.
     */
    private Disposable sendSubscription;
    /**
     * Null until the first send that has attachments. After that it is only reset when the upload
     * fails, so later sends reuse a successful upload even if the report's attachments change.
     */
    private Single<List<String>> attachmentUploads;

    /**
     * doFinally calls onSendFinished after success, error or disposal, on the main thread since it
     * follows observeOn. A failed upload or mail skips the success dialog and goes to onSendError.
     */
    @Override
    protected void sendFeedback(final String to,
                     final NetworkFeedback.FeedbackReport feedback) {
        // Upload the attachments first, then mail the report with their links
        sendSubscription = uploadAttachments(feedback)
                .flatMapCompletable(urls -> createSendTask(feedback, urls))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::onSendFinished)
                .subscribe(this::showSendSuccessDialog, Y4BPreviewFeedbackActivity::onSendError);
    }

    private static CompletableSource createSendTask(final NetworkFeedback.FeedbackReport feedback,
                                  final List<String> urls) {
        // A report without an email gets an empty reply-to rather than null.
        final String replyTo = StringUtils.isNullOrEmpty(feedback.email) ? "" : feedback.email;
        final Set<String> to = Collections.singleton("feedback@support.example");
        final String subject = buildSubjectLine();
        final String message = buildReportHtml(feedback, urls);

        // ignoreElement discards the mail response, so the chain waits only for the send to
        // complete.
        return new NetworkCache.MailTask(replyTo, to, subject, message).build().ignoreElement();
    }

    private void showSendSuccessDialog() throws Exception {
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.bc_dialog_button_ok, this::onSuccessDialogConfirmed)
                .setTitle(R.string.bc_feedback_title_send_ok)
                .setMessage(R.string.bc_feedback_dialog_send_ok)
                .show();
    }

    /**
     * The result is set before finishFeedback is called, and the DirectoryUtil directory is
     * cleared only after a confirmed success.
     */
    private void onSuccessDialogConfirmed(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_OK);
        finishFeedback();
        MakeupRequests.clear(DirectoryUtil.getDirectory(getApplicationContext()));
    }

    /**
     * Static, so it touches no activity state: the screen stays open and a later send can retry,
     * reusing cached uploads if they succeeded.
     */
    private static void onSendError(Throwable t) throws Exception{
        Log.e("Y4BPreviewFeedbackActivity", "send feedback failed", t);
        ToastUtils.showRes(R.string.bc_feedback_message_send_fail);
    }

    private Single<List<String>> uploadAttachments(final NetworkFeedback.FeedbackReport feedback) {
        final ArrayList<NetworkFile.FileInfo> attachments = feedback.attachments;
        // A null or empty attachment list skips uploading and yields an empty URL list, so the
        // report gets no links.
        if (CollectionUtils.isEmpty(attachments)) {
            return Single.just(Collections.emptyList());
        }

        // The upload is cached so a retry does not upload the files again
        if (attachmentUploads == null) {
            // concatMap uploads one file at a time in list order, so URL i belongs to attachment
            // i, which buildAttachmentsHtml relies on. Any failed upload fails the whole list:
            // with three files and the second failing, the cache is reset and the next send
            // uploads all three again.
            attachmentUploads = Observable.fromIterable(attachments)
                    .concatMap(Y4BPreviewFeedbackActivity::uploadFile)
                    .toList()
                    .doOnError(t -> attachmentUploads = null)
                    .cache();
        }
        return attachmentUploads;
    }
    
    private static ObservableSource uploadFile(NetworkFile.FileInfo feedback) throws Exception {
        // A null path throws here, inside concatMap's mapper, so it fails the whole upload list
        // instead of skipping the file.
        final File localFile = new File(Objects.requireNonNull(feedback.path));
        final NetworkCache.S3UploadTask conn = new NetworkCache.S3UploadTask(localFile, true,
                "UserFeedback", "Y4B_Android");

        // Each upload emits its response mapped to the uploaded file's URL.
        return conn.build().toObservable().map(UrlResponse::getUrl);
    }

    /**
     * Builds a full HTML page with one table of label and value rows; only the description and
     * attachment names are escaped, and the other report fields go in as given.
     */
    private static String buildReportHtml(final NetworkFeedback.FeedbackReport feedback, final List<String> info) {
        StringBuilder report = new StringBuilder();
        report.append("<html>" +
                "<head>" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=us-ascii\">" +
                "</head>" +
                "<body>" +
                "<style type=\"text/css\"><!--" +
                ".e12{" +
                "font-family:\"Arial\",\"Helvetica\",\"sans-serif\";" +
                "font-size:12px;" +
                "line-height:15px}" +
                ".eb12{" +
                "font-family:\"Arial\",\"Helvetica\",\"sans-serif\";" +
                "font-size:14px;" +
                "line-height:18px;" +
                "font-weight:bold" +
                "}--></style>" +
                "<div><table width=\"100%\" border=\"1\" cellspacing=\"1\" cellpadding=\"1\" class=\"e12\">" +
                "<tbody>");

        report.append(String.format("<tr><td class=\"e12\">Feedback</td><td style=\"word-break:break-word\">%s</td></tr>", buildAttachmentsHtml(feedback, info)));
        // When PackageUtils.isMakeupCamera() is true the product cell is fixed text; otherwise it
        // is the report's own product value.
        report.append(String.format("<tr><td class=\"e12\">Product</td><td>%s</td></tr>", PackageUtils.isMakeupCamera() ? "Makeup Camera " : feedback.product));
        report.append("<tr><td class=\"e12\">Version Type</td><td>for Android</td></tr>");
        report.append(String.format("<tr><td class=\"e12\">APP Version</td><td>%s</td></tr>", Value.getAppVersion()));
        report.append(String.format("<tr><td class=\"e12\">Time zone</td><td>%s</td></tr>", feedback.timeZone));
        report.append("<tr><td class=\"e12\">Platform</td><td>Android</td></tr>");
        // OS Version is the numeric API level, for example 33, not a release name.
        report.append(String.format("<tr><td class=\"e12\">OS Version</td><td>%s</td></tr>", String.valueOf(Build.VERSION.SDK_INT)));
        report.append(String.format("<tr><td class=\"e12\">SR</td><td>%s</td></tr>", feedback.sr));
        report.append(String.format("<tr><td class=\"e12\">Language</td><td>%s</td></tr>", feedback.language));
        report.append(String.format("<tr><td class=\"e12\">Vendor</td><td>%s</td></tr>", feedback.vendor));
        report.append(String.format("<tr><td class=\"e12\">Model</td><td>%s</td></tr>", feedback.model));
        report.append(String.format("<tr><td class=\"e12\">Screen Resolution</td><td>%s</td></tr>", feedback.resolution));
        // The UMA id row is sent inside an HTML comment, so it is not rendered
        report.append("<!--").append(String.format("<tr><td class=\"e12\">Uma-ID</td><td>%s</td></tr>", feedback.umaId)).append("-->");
        report.append(String.format("<tr><td class=\"e12\">Code Name</td><td>%s</td></tr>", feedback.codeName));
        report.append(String.format("<tr><td class=\"e12\">Rooted</td><td>%s</td></tr>", feedback.rooted));

        report.append("</tbody>" +
                "</table>" +
                "</div>" +
                "</body>" +
                "</html>");
        return report.toString();
    }

    private static String buildAttachmentsHtml(final NetworkFeedback.FeedbackReport feedback, final List<String> urls) {
        // The description is HTML-escaped, so "a<b" becomes "a&lt;b". A null or empty description
        // starts the cell empty.
        StringBuilder feedbackHtml = new StringBuilder(StringUtils.isNullOrEmpty(feedback.description) ? "" : TextUtils.htmlEncode(feedback.description));

        // Links are only added when every attachment got an uploaded URL
        if (feedback.attachments != null && urls.size() == feedback.attachments.size()) {
            for (int i = 0; i < urls.size(); ++i){
                final String name = feedback.attachments.get(i).name;
                feedbackHtml.append(String.format("<br>Attach File : <a href=\"%s\" target=\"_blank\">%s</a>", urls.get(i), name == null ? null : TextUtils.htmlEncode(name)));
            }
        }
        return feedbackHtml.toString();
    }

    private static String buildSubjectLine() {
        // Locale.US keeps the digits ASCII and GMT makes the stamp independent of the device zone;
        // the pattern gives year, month and day, an underscore, then hour and minute on a 24-hour
        // clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        // The stamp and the UMA id are joined by an underscore after the fixed tag prefix.
        return String.format("[Feedback][Y4B][Android] %s_%s",
                sdf.format(new Date()),
                UMAUniqueID.getId(AppContext.get()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops the upload and mail chain, so neither the dialog nor the toast is raised
        // for a destroyed screen.
        if (sendSubscription != null) { sendSubscription.dispose(); }
    }
}
