/*
 * Shares a makeup look to a contest post. shareLookToContest first fetches the contest's info for
 * the event carried in the activity's intent and copies its post description into that intent. It
 * then either shows the collage share dialog, for contest events that have a collage, or starts a
 * LookShareTask. LookShareTask waits for an account token, loads the look's template, uploads the
 * template data when the post should link to the look, and opens the share-in screen with a
 * ShareInParam built from intent extras and the template. Several stages open a BusySession, so
 * the activity must be a SessionFactory and, for the template step, a BaseFragmentActivity.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;
import com.cyberlink.beautycircle.model.Contest;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkContest;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.android.ActivityTask;
import com.pf.common.concurrent.Callback;
import com.pf.common.concurrent.FileDownloadCallback;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.LookTemplateExporter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SessionFactory;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.SaveMyLookCollageShareDialog;

import java.util.ArrayList;

public class ContestShareUnit {
    /**
     * The busy session spans the contest-info request and is closed in onComplete after
     * handleContestShare is called, so the share continues from onComplete rather than onSuccess.
     * onFailure does nothing, so on a failed fetch the description extra is simply not added.
     */
    public static void shareLookToContest(final Activity activity, final String lookGuid, final PanelDataCenter.LookType lookType) {
        final BusySession session = ((SessionFactory)activity).createSession(0L, 0);
        fetchContestInfo(activity, new FileDownloadCallback<Contest.ContestInfoResult>() {
            @Override
            public void onSuccess(Contest.ContestInfoResult result) {
                applyContestInfo(result);
            }

            @Override
            public void onComplete() {
                handleContestShare(activity, lookGuid, lookType);
                session.close();
            }

            @Override
            public void onFailure(Throwable cause) {
            }

            // Replaces the activity's intent with a new one holding the old extras plus
            // ContestDescription, because shareLook later reads the description from
            // activity.getIntent(). A null result or null result.result leaves the intent
            // untouched. The new intent copies extras only, not the old action or data.
            void applyContestInfo(Contest.ContestInfoResult contestInfoResult) {
                if (contestInfoResult == null || contestInfoResult.result == null)
                    return;
                Intent intent = new Intent();
                intent.putExtras(activity.getIntent()).putExtra("ContestDescription", contestInfoResult.result.descriptionForPost);
                activity.setIntent(intent);
            }
        });
    }


    /**
     * Contest events whose event info has a collage go through the save-my-look dialog in
     * BC_CONTEST mode, and the collage buffers are cleared once that dialog is dismissed. Every
     * other case goes to startLookShare. The busy session is opened and closed within this one
     * call.
     */
    private static void handleContestShare(final Activity activity, final String lookGuid, final PanelDataCenter.LookType lookType) {
        final BusySession session = ((SessionFactory)activity).createSession(0L, 0);

        if (isBcContestEvent(activity)) {
            EventUnit.refreshEvent();
            EventUnit.showSaveMyLookDialog(activity, lookType, SaveMyLookCollageShareDialog.Mode.BC_CONTEST, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog)
                {
                    EventUnit.clearCollageBuffers();
                }
            });
        } else {
            startLookShare(activity, lookGuid, lookType);
        }
        session.close();
    }


    /**
     * Starts the template share by asking for an account token with a LookShareTask as listener;
     * the rest of the flow runs from that listener's callbacks.
     */
    public static void startLookShare(final Activity activity, final String lookGuid, final PanelDataCenter.LookType lookType) {
        final BusySession session = ((SessionFactory)activity).createSession(0L, 0);

        // The ActivityTask's onRun finishes the task and closes this method's busy session;
        // ActivityTask decides when onRun runs.
        new ActivityTask(activity) {
            @Override
            protected void onRun() {
                finish();
                session.close();
            }
        };

        AccountManager.getAccountToken(activity, new LookShareTask(activity, lookGuid, lookType));
    }

    /**
     * Both conditions must hold, so a contest event without a collage takes the look-share path
     * instead of the collage dialog.
     */
    private static boolean isBcContestEvent(Activity activity) {
        EventUnit.Event evt = EventUnit.getEventInfo(activity.getIntent());
        return evt.getType() == EventUnit.Event.Type.BC_CONTEST && evt.hasCollage();
    }

    public static boolean isSpecialEditData() {
        return EditorFacade.getEditData().isSpecial();
    }

    /**
     * A null or empty guid counts as default, as does any casing of "default_original_looks". For
     * example, "Default_Original_Looks" is default while "default_original_looks_2" is not.
     */
    public static boolean isDefaultLook(String lookGuid) {
        return TextUtils.isEmpty(lookGuid) || "default_original_looks".equalsIgnoreCase(lookGuid);
    }

    /**
     * A look shared without its template (special edit data or the default look), as the share
     * tasks decide before uploading.
     */
    public static boolean isContestLook(String lookGuid) {
        return isSpecialEditData() || isDefaultLook(lookGuid);
    }

    /**
     * Public variant keyed by an explicit contest id; the callback reaches the caller through an
     * ActivityGuard wrapper for the given fragment.
     */
    public static void fetchContestInfo(Fragment fragment, long contestId, final Callback<Contest.ContestInfoResult> callback) {
        ListenableFuture<Contest.ContestInfoResult> contestInfoResultFuture = fetchContestInfoFuture(contestId);
        FutureHelper.addCallback(contestInfoResultFuture, ActivityGuard.wrap(
                ActivityGuard.of(fragment), callback));
    }

    /**
     * Reads the contest id from the event's first share-to target. An empty id becomes an
     * already-failed future, so the callback still gets its failure through the same ActivityGuard
     * wrapping as a network result. Otherwise the id is parsed as a long; for example, "1234"
     * requests contest 1234.
     */
    private static void fetchContestInfo(Activity activity, final Callback<Contest.ContestInfoResult> callback) {
        EventUnit.Event evt = EventUnit.getEventInfo(activity.getIntent());

        if (TextUtils.isEmpty(evt.getFirstShareTo().getContestId())){
            SettableFuture<Contest.ContestInfoResult> failedFuture = SettableFuture.create();
            failedFuture.setException(new Throwable("activity no Event or no contest id"));
            FutureHelper.addCallback(failedFuture, ActivityGuard.wrap(
                    ActivityGuard.of(activity), callback));
            return;
        }

        ListenableFuture<Contest.ContestInfoResult> contestInfoResultFuture = fetchContestInfoFuture(Long.parseLong(evt.getFirstShareTo().getContestId()));
        FutureHelper.addCallback(contestInfoResultFuture, ActivityGuard.wrap(
                ActivityGuard.of(activity), callback));
    }

    /**
     * This adapts the PromisedTask result to a ListenableFuture. A delivered result (which may be
     * null) completes the future; an error fails it and a cancel cancels it.
     */
    private static ListenableFuture<Contest.ContestInfoResult> fetchContestInfoFuture(long contestId) {
        final SettableFuture<Contest.ContestInfoResult> future = SettableFuture.create();

        NetworkContest.getContestInfo(Long.valueOf(contestId)).then(new PromisedTask.ResultHandler() {
            @Override
            protected void onResult(Object result) {
                // The untyped result is cast to ContestInfoResult; a null result completes the
                // future with null, which applyContestInfo then skips.
                setResult((Contest.ContestInfoResult) result);
            }

            protected void setResult(Contest.ContestInfoResult result) {
                future.set(result);
            }

            @Override
            public void onError(int errCode) {
                // The error code is kept in the exception message; for example, code 404 fails the
                // future with "getContestInfo error 404".
                super.onError(errCode);
                future.setException(new Throwable("getContestInfo error " + errCode));
            }

            @Override
            protected void onCancel() {
                // cancel(false) marks the future cancelled without interrupting any running work.
                future.cancel(false);
            }
        });

        return future;
    }

    /**
     * Token listener that drives the template, upload and share steps. onTokenReceived stores the
     * token and loads the template, and the template callback then picks between shareLook and
     * uploadAndShare. Subclasses override these protected steps to change the decision or the post
     * fields.
     */
    public static class LookShareTask implements AccountManager.AccountTokenListener {
        protected final Activity activity;
        protected final String lookGuid;
        protected final PanelDataCenter.LookType lookType;

        /**
         * Set in the template callback before shareLook or uploadAndShare runs; both read it
         * without a null check.
         */
        protected LookTemplateExporter.TemplateInfo templateInfo;
        /**
         * Kept for uploadAndShare, which passes it to the upload request.
         */
        protected String accountToken;

        protected LookShareTask(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
            this.activity = activity;
            this.lookGuid = lookGuid;
            this.lookType = lookType;
        }

        @Override
        public void onTokenReceived(String accountToken) {
            this.accountToken = accountToken;
            loadTemplate();
        }

        /**
         * Token failure and cancellation only log, so the share ends without a post.
         */
        @Override
        public void onTokenFailed() {
            Log.d("BCContestUnit", "Get AccountToken Fail");
        }

        @Override
        public void onTokenCancelled() {
            Log.verbose("BCContestUnit", "Get AccountToken Cancel");
        }

        /**
         * The busy session stays open until the template future completes. A look shared from a
         * contest event with a collage, from special edit data, or as the default look is shared
         * without upload or link. Any other look has its template data uploaded first so the post
         * can link to it.
         */
        protected void loadTemplate() {
            final BusySession session = ((BaseFragmentActivity)activity).createSession(0L, 0);

            ListenableFuture<LookTemplateExporter.TemplateInfo> exportFuture =
                    LookTemplateExporter.loadTemplate(lookGuid, lookType, activity, EditorFacade.getEditData());
            FutureHelper.addCallback(exportFuture, ActivityGuard.wrap(
                    ActivityGuard.of(activity), new FileDownloadCallback<LookTemplateExporter.TemplateInfo>(){
                        @Override
                        public void onSuccess(LookTemplateExporter.TemplateInfo data) {
                            applyTemplate(data);
                        }

                        void applyTemplate(LookTemplateExporter.TemplateInfo templateInfo) {
                            ContestShareUnit.LookShareTask.this.templateInfo = templateInfo;

                            if (isBcContestEvent(activity) || isSpecialEditData() || isDefaultLook(lookGuid)) {
                                shareLook(null);
                            } else {
                                uploadAndShare();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            // A template load failure is logged and no post is made.
                            Log.e("BCContestUnit", "makeLookPost", error);
                        }

                        @Override
                        public void onComplete() {
                            session.close();
                        }
                    }));
        }

        /**
         * A null upload param ends the flow silently. The uploaded file's originalUrl becomes the
         * look URL for shareLook; a null upload result makes no post, and the result is returned
         * unchanged along the task chain.
         */
        protected void uploadAndShare() {
            FileMetadata meta = new FileMetadata();
            final NetworkFile.UploadParam param = NetworkFile.createUploadParam(templateInfo.templateData, meta);
            if (param == null)
                return;

            PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult> task =
                    NetworkFile.uploadFile(accountToken, NetworkFile.FileType.LookEffect, param);
            task.then(new PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {
                @Override
                public NetworkFile.UploadFileResult process(NetworkFile.UploadFileResult result) {
                    if (result != null) {
                        shareLook(result.originalUrl);
                    }
                    return result;
                }

                @Override
                public void onError(int errCode) {
                    // Errors only reach the base handler, so a failed upload also ends without a
                    // post.
                    super.onError(errCode);
                }
            });
        }

        /**
         * Each field has a fallback: the ContestTitle extra or the event's default title, and the
         * ImageURI extra or the template's sample image. The description comes from the
         * ContestDescription extra set by applyContestInfo.
         */
        protected void shareLook(Uri lookUrl) {
            EventUnit.Event evt = EventUnit.getEventInfo(activity.getIntent());
            String eventImageUri = activity.getIntent().getStringExtra("ImageURI");
            String eventTitle = activity.getIntent().getStringExtra("ContestTitle");
            String eventDescription = activity.getIntent().getStringExtra("ContestDescription");

            ShareInActivity.ShareInParam p = new ShareInActivity.ShareInParam();
            p.title = TextUtils.isEmpty(eventTitle) ? evt.getDefaultPostTitle() : eventTitle;
            p.description = eventDescription;
            p.imageUri = TextUtils.isEmpty(eventImageUri) ? templateInfo.sampleImagePath : eventImageUri;
            p.subImageUriList = new ArrayList<String>();
            p.postType = "NORMAL";

            // With a look URL, the post becomes YMK_LOOK and carries the non-empty look and
            // product detail images plus a link from buildLookUrl. Without one, it stays NORMAL
            // with no sub images.
            if (lookUrl != null) {
                addSubImage(p, templateInfo.lookDetailsPath);
                addSubImage(p, templateInfo.productDetailsPath);
                p.extLookUrl = buildLookUrl(lookUrl);
                p.postType = "YMK_LOOK";
            }

            p.categoryType = "SELFIE";

            // Any failure to read the contest id, such as a null or non-numeric value, sets
            // contestId to 0 instead of aborting the share.
            try {
                p.contestId = Long.valueOf(evt.getFirstShareTo().getContestId());
            } catch (Throwable e) {
                p.contestId = 0L;
            }
            p.noResizeSubPost = true;
            p.backToLauncher = true;
            Intents.startShareInActivity(activity, null, p);
        }

        /**
         * Null or empty paths are skipped, so the list holds only given images; other paths are
         * passed through Uri.parse.
         */
        protected static void addSubImage(ShareInActivity.ShareInParam p, String path) {
            if (!TextUtils.isEmpty(path))
                p.subImageUriList.add(Uri.parse(path).toString());
        }

        protected String buildLookUrl(Uri lookUrl) {
            if (!templateInfo.available) {
                return String.format("ymk://action_getShareLook/?version=%s&guid=%s&downloadurl=%s",
                        TemplateUtils.templateVersion, lookGuid, Uri.encode(lookUrl.toString()));
            }

            String str = String.format("ymk://action/tryMKCollection?LkGuid=%s&MkVer=%s&CoVer=4.0",
                    lookGuid, TemplateUtils.templateVersion);
            if (!TextUtils.isEmpty(templateInfo.productId))
                str = String.format("ymk://action/tryMKCollection?guid=%s", templateInfo.productId) + "&" + str.substring(str.indexOf('?') + 1);
            if (lookUrl != null)
                str += "&DlUrl=" + Uri.encode(lookUrl.toString());
            return str;
        }
    }
}
