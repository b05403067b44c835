/*
 * start() puts a RedirectRequest's link into the intent data and its page name into an extra.
 * onCreate passes the link to ActionUrlHelper and then finishes, without ever setting a layout. If
 * opening the link throws, an unsupported-link alert appears, and the activity finishes only when
 * that dialog's button is pressed.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;

/**
 * Opens a one-on-one consultation link (e.g. "ymk://action_consult/brand_call_from_bc_brand?...")
 * from a page that is not a consultation screen, then closes. The page it came from travels as
 * the "RedirectPage" extra.
 */
public class VideoConsultationRedirectActivity extends BaseFragmentActivity {

    private static final String TAG = "VideoConsultationRedirectActivity";

    /** The page a redirect starts from. */
    public enum RedirectPage {
        TILE
    }

    /** A link to open and the page it is opened from. */
    public static final class RedirectRequest {
        /**
         * These fields are package-private so that start() can read them directly.
         */
        final Uri link;
        final RedirectPage page;

        /**
         * Private, so a request can only be made through its Builder.
         */
        private RedirectRequest(Builder b) {
            link = b.link;
            page = b.page;
        }

        public static final class Builder {
            private final Uri link;
            private final RedirectPage page;

            /**
             * Both values are required up front. The page must not be null, because start() calls
             * name() on it.
             */
            public Builder(Uri link, RedirectPage page) {
                this.link = link;
                this.page = page;
            }

            public RedirectRequest build() {
                return new RedirectRequest(this);
            }
        }
    }

    public static void start(Activity activity, RedirectRequest request) {
        // The link travels as the intent's data, which onCreate reads back with getData.
        activity.startActivity(new Intent(activity, VideoConsultationRedirectActivity.class)
                .setData(request.link)
                .putExtra("RedirectPage", request.page.name()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri link = getIntent().getData();
        Log.d(TAG, "redirect from " + getIntent().getStringExtra("RedirectPage") + ": " + link);
        // Without data nothing is opened, and the activity simply finishes.
        if (link != null) {
            try {
                ActionUrlHelper.startActivityByActionUrl(link.toString(), this, new Intent());
            } catch (Throwable t) {
                Log.e(TAG, "open " + link, t);
                ActionUrlHelper.showAlertDialog(this, R.string.Message_Dialog_unsupported_deeplink, (dialog, which) -> finish());
                // Returning skips the finish below, so the alert stays up until its button
                // finishes the activity.
                return;
            }
        }
        finish();
    }
}
