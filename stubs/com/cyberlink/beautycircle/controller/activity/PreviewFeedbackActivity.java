// Stand-in for the community module's feedback preview: shows the report and sends it to the community server, reporting its answer or error.
package com.cyberlink.beautycircle.controller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pf.common.AppContext;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PreviewFeedbackActivity extends BaseActivity {
    public static final String EXTRA_DESCRIPTION = "FeedbackDesc";
    public static final String EXTRA_EMAIL = "FeedbackEmail";
    public static final String EXTRA_IMAGES = "FeedbackImage";

    /** How the files of a report are collected. */
    public static final class Options {
        public final boolean forExport;

        Options(Builder b) {
            forExport = b.forExport;
        }

        public static final class Builder {
            private boolean forExport;

            /** Collect the files to copy them out, rather than to upload them. */
            public Builder setForExport(boolean forExport) {
                this.forExport = forExport;
                return this;
            }

            public Options build() {
                return new Options(this);
            }
        }
    }

    protected NetworkFeedback.FeedbackConfig config;
    protected String description;
    protected String email;
    protected final ArrayList<String> images = new ArrayList<>();
    private boolean sending;

    /** Collects the report's files: a device-info text file and the config's attachments. */
    public static NetworkFeedback.FeedbackData prepareFeedback(Options options, NetworkFeedback.FeedbackConfig config) {
        NetworkFeedback.FeedbackData data = new NetworkFeedback.FeedbackData();
        Context context = AppContext.get();
        File info = new File(context.getCacheDir(), "feedback_device_info.txt");
        try (FileOutputStream out = new FileOutputStream(info)) {
            out.write(deviceInfoText(config).getBytes(StandardCharsets.UTF_8));
            data.files.add(new NetworkFile.FileInfo(info.getAbsolutePath()));
        } catch (IOException e) {
            android.util.Log.w("PreviewFeedback", "device info not written", e);
        }
        if (config != null && config.attachmentPath != null) {
            for (String path : config.attachmentPath) {
                if (path != null && new File(path).isFile()) {
                    data.files.add(new NetworkFile.FileInfo(path));
                }
            }
        }
        return data;
    }

    private static String deviceInfoText(NetworkFeedback.FeedbackConfig config) {
        NetworkFeedback.FeedbackReport r = new NetworkFeedback.FeedbackReport();
        fillDevice(r, config);
        return new Gson().toJson(r);
    }

    static void fillDevice(NetworkFeedback.FeedbackReport r, NetworkFeedback.FeedbackConfig config) {
        if (config != null) {
            r.product = config.product;
            r.version = config.version;
            r.versionType = config.versionType;
            r.sr = config.sr;
        }
        r.timeZone = TimeZone.getDefault().getID();
        r.language = Locale.getDefault().toString();
        r.vendor = Build.MANUFACTURER;
        r.model = Build.MODEL;
        r.codeName = Build.DEVICE;
        r.osVersion = Build.VERSION.RELEASE;
        DisplayMetrics dm = AppContext.get().getResources().getDisplayMetrics();
        r.resolution = dm.widthPixels + "x" + dm.heightPixels;
        r.rooted = String.valueOf(new File("/system/xbin/su").exists() || new File("/system/bin/su").exists());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object extra = getIntent().getSerializableExtra(EditFeedbackActivity.EXTRA_CONFIG);
        config = extra instanceof NetworkFeedback.FeedbackConfig ? (NetworkFeedback.FeedbackConfig) extra : new NetworkFeedback.FeedbackConfig();
        description = getIntent().getStringExtra(EXTRA_DESCRIPTION);
        email = getIntent().getStringExtra(EXTRA_EMAIL);
        String imagesJson = getIntent().getStringExtra(EXTRA_IMAGES);
        if (!TextUtils.isEmpty(imagesJson)) {
            try {
                List<String> list = new Gson().fromJson(imagesJson, new TypeToken<List<String>>() { }.getType());
                if (list != null) {
                    images.addAll(list);
                }
            } catch (JsonSyntaxException e) {
                android.util.Log.w("PreviewFeedback", "unreadable image list");
            }
        }
        LinearLayout root = buildPlainScreen("Feedback preview");
        addLine(root, TextUtils.isEmpty(description) ? "(no description)" : description);
        addLine(root, "E-mail: " + (TextUtils.isEmpty(email) ? "-" : email));
        addLine(root, "Attachments: " + images.size());
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(v -> {
            if (!sending) {
                sending = true;
                sendFeedback(null, buildReport());
            }
        });
        root.addView(send);
        setContentView(root);
    }

    /** The report of this screen: texts, device and the image attachments. */
    protected NetworkFeedback.FeedbackReport buildReport() {
        NetworkFeedback.FeedbackReport r = new NetworkFeedback.FeedbackReport();
        fillDevice(r, config);
        r.description = description;
        r.email = email;
        for (String image : images) {
            Uri uri = Uri.parse(image);
            if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
                r.attachments.add(new NetworkFile.FileInfo(uri.getPath()));
            }
        }
        return r;
    }

    /** Sends the report to the server and shows its answer or error. */
    protected void sendFeedback(String to, NetworkFeedback.FeedbackReport feedback) {
        showBusyIndicator(null);
        NetworkFeedback.<Void>sendFeedback(to, feedback).then(new PromisedTask.Callback<NetworkFeedback.SendResult>() {
            @Override
            protected void onDone(NetworkFeedback.SendResult result) {
                onSendFinished();
                new AlertDialog.Builder(PreviewFeedbackActivity.this)
                        .setMessage(result.message != null ? result.message : "Feedback sent.")
                        .setPositiveButton(android.R.string.ok, (d, w) -> {
                            setResult(Activity.RESULT_OK);
                            finishFeedback();
                        })
                        .show();
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                onSendFinished();
                Throwable cause = error.getCause() != null ? error.getCause() : error;
                new AlertDialog.Builder(PreviewFeedbackActivity.this)
                        .setMessage("Feedback not sent: " + cause.getMessage())
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /** Called when a send ended, successful or not. */
    protected void onSendFinished() {
        sending = false;
        hideBusyIndicator();
    }

    /** Closes the preview after a successful send. */
    protected void finishFeedback() {
        finish();
    }
}
