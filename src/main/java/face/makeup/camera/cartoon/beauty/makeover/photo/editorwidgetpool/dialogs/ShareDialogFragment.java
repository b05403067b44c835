/*
 * Builds the sheet in onCreateDialog as an AlertDialog around a vertical layout: an optional
 * message row, then a ListView backed by a ShareAdapter for image MIME types. A tap reads the
 * image Uri from the arguments at that moment, passes it to the adapter with the tapped row, and
 * dismisses. refresh works only after onCreateDialog has created the adapter. onDismiss runs the
 * base handling before the optional dismiss listener. Title, Titles and Content are nested holders
 * that all expose the same DEFAULT_TITLE marker.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseDialogFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.shareview.ShareAdapter;

import java.util.Collections;
import java.util.List;

/**
 * The share sheet: a list of the apps that can take the image in the arguments
 * (BUNDLE_KEY_URI), titled BUNDLE_KEY_TITLE (the default title when it is one of the DEFAULT
 * constants) with an optional BUNDLE_KEY_MESSAGE. Tapping an app shares the image with it and
 * closes the sheet.
 */
public class ShareDialogFragment extends BaseDialogFragment {
    public static final String KEY_TITLE = "BUNDLE_KEY_TITLE";
    public static final String KEY_MESSAGE = "BUNDLE_KEY_MESSAGE";
    public static final String KEY_URI = "BUNDLE_KEY_URI";
    /**
     * A marker, compared with equals: passing it as the title, or passing no title, shows the
     * localized common_Share string instead.
     */
    static final String DEFAULT_TITLE = "ShareDialogFragment.DEFAULT_TITLE";

    private DialogInterface.OnDismissListener dismissListener;
    private ShareAdapter adapter;

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = this.getActivity();
        // Missing arguments are read as an empty bundle, so the title falls back to the default
        // and no message row is added.
        Bundle args = this.getArguments() == null ? new Bundle() : this.getArguments();
        String title = args.getString(KEY_TITLE);
        if (title == null || DEFAULT_TITLE.equals(title)) {
            title = activity.getString(R.string.common_Share);
        }
        String message = args.getString(KEY_MESSAGE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        // isEmpty is true for both null and "", so no blank message row is added.
        if (!TextUtils.isEmpty(message)) {
            TextView messageView = new TextView(activity);
            messageView.setText(message);
            root.addView(messageView);
        }
        ListView list = new ListView(activity);
        // Each row draws its own divider.
        list.setDivider(null);
        // Kept in a field because refresh and the item taps use it; it is null until
        // onCreateDialog has run.
        this.adapter = new ShareAdapter(activity, "image/*");
        list.setAdapter(this.adapter);
        list.setOnItemClickListener(this::onTargetClick);
        root.addView(list);

        // The cancel button has no listener of its own; AlertDialog closes itself on a button
        // press, which still reaches onDismiss.
        return new android.app.AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(root)
                .setNegativeButton(R.string.dialog_Cancel, null)
                .create();
    }

    /**
     * Reloads the share targets (e.g. after the share settings were updated).
     */
    public void refresh() {
        if (this.adapter != null) {
            this.adapter.loadItems();
        }
    }

    /**
     * Read on each tap rather than cached; no arguments, no value under KEY_URI or a value that is
     * not a Uri all give an empty list.
     */
    private List<Uri> sharedUris() {
        Bundle args = this.getArguments();
        Parcelable uri = args == null ? null : args.getParcelable(KEY_URI);
        return uri instanceof Uri ? Collections.singletonList((Uri) uri) : Collections.<Uri>emptyList();
    }

    private void onTargetClick(AdapterView<?> parent, View view, int position, long id) {
        List<Uri> uris = this.sharedUris();
        // With no Uri nothing is shared, but the sheet still closes.
        if (!uris.isEmpty()) {
            this.adapter.shareTo(position, uris);
        }
        // The state-loss variant avoids the IllegalStateException a plain dismiss throws when the
        // tap arrives after the host's state was saved.
        this.dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener runs on every dismissal: a target tap, the cancel button, back or an
        // outside tap.
        super.onDismiss(dialog);
        if (this.dismissListener != null) {
            this.dismissListener.onDismiss(dialog);
        }
    }

    /**
     * The default title, under the names the share entry points use.
     */
    public static final class Title {
        private Title() {
        }

        /**
         * Every DEFAULT constant of the nested holders is the same string, so any of them selects
         * the default title.
         */
        public static final class Default {
            public static final String TEXT = DEFAULT_TITLE;

            private Default() {
            }
        }
    }

    public static final class Titles {
        private Titles() {
        }

        public static final class Share {
            public static final String DEFAULT = DEFAULT_TITLE;

            private Share() {
            }
        }
    }

    public static final class Content {
        private Content() {
        }

        public static final class Title {
            public static final String DEFAULT = DEFAULT_TITLE;

            private Title() {
            }
        }
    }
}
