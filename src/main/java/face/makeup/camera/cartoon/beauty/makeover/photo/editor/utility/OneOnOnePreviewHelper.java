/*
 * Puts the signed-in user into a preview of a video consultation. It asks DoNetworkBA.isBA about
 * the user's id while a busy session is shown. A result with content starts a type 2 preview
 * meeting titled with the returned brand id and finishes the activity. With no signed-in user, or
 * an empty result, an error dialog appears whose confirmation goes home and finishes. A network
 * error is logged and, if the activity still passes its guard, leads home on the UI thread. Every
 * path through the callback closes the busy session.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.PromisedTask;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.model.MeetingInfo;

public class OneOnOnePreviewHelper {
    public static void enterPreviewMode(final BaseFragmentActivity activity) {
        final UserInfo userInfo = AccountManager.getUserInfo();
        // Without a user id there is nothing to check, so the error dialog is shown and no busy
        // session is created.
        if (userInfo == null) {
            showEnterPreviewError(activity);
            return;
        }

        // Closed in onDone's finally, or on the onError path after an error.
        final BusySession busySession = activity.createSession(0L, 0);
        DoNetworkBA.isBA(userInfo.id, true).done(new PromisedTask.TaskCallback<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
            @Override
            protected void onDone(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                try {
                    // Both the result and its inner payload must be present; either being null
                    // falls through to the error dialog.
                    if (result != null && result.getResult() != null) {
                        // The brand id becomes the meeting title; the activity is finished only
                        // after the meeting start has been requested.
                        startMeetingWithTitle(activity, String.valueOf(result.getResult().getBrandId()));
                        activity.finish();
                    } else {
                        showEnterPreviewError(activity);
                    }
                } finally {
                    busySession.close();
                }
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                try {
                    DoNetworkManager.getInstance().logError("OneOnOnePreviewUtility", "[onError]isBA:" + error);
                } finally {
                    // The guard is checked before posting to the UI thread and again inside
                    // finishWithError, since the activity may finish between the two.
                    if (ActivityGuard.of(activity).pass()) {
                        activity.runOnUiThread(() -> finishWithError(activity, busySession));
                    } else {
                        // The session is still closed when the activity no longer passes the
                        // guard, so the busy state does not outlive the request.
                        busySession.close();
                    }
                }
            }
            
            // Closes the session first so the busy indicator goes even when the guard now fails
            // and no navigation happens.
            private void finishWithError(final BaseFragmentActivity activity, final BusySession session) {
                session.close();
                if (ActivityGuard.of(activity).pass()) {
                    ActivityNavigator.navigateHome((Context) activity);
                    activity.finish();
                }
            }
        });
    }

    private static void showEnterPreviewError(final BaseFragmentActivity activity) {
        VideoConsultationUtility.showErrorDialog(activity,
                AppContext.get().getString(R.string.enter_preview_mode_error_message),
                (di, i) -> onPreviewErrorConfirmed(activity, di, i));
    }

    /**
     * Confirming the error always leaves the screen: it navigates home and finishes the current
     * activity.
     */
    private static void onPreviewErrorConfirmed(final BaseFragmentActivity activity, final DialogInterface di, final int i) {
        ActivityNavigator.navigateHome((Context) activity);
        activity.finish();
    }

    /**
     * Same preview meeting as startMeeting, but identified by a title rather than a uid.
     */
    private static void startMeetingWithTitle(Activity activity, String title) {
        VideoConsultationUtility.startConsultation(activity, new MeetingInfo
                .Builder()
                .setPreviewMode(true)
                .setMeetingType(2)
                .setTitle(title)
                .build(), true);
    }

    /**
     * Starts a type 2 preview meeting for the given uid; unlike the brand-id path, it leaves the
     * calling activity open.
     */
    public static void startMeeting(Activity activity, String uid) {
        VideoConsultationUtility.startConsultation(activity, new MeetingInfo
                .Builder()
                .setPreviewMode(true)
                .setMeetingType(2)
                .setUid(uid)
                .build(), true);
    }
}
