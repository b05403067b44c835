/*
 * Shares a look as a free-gift event post by subclassing ContestShareUnit.LookShareTask and
 * reusing its token, template, upload and link-building steps. shareLookAsFreeGift asks for an
 * account token directly, with no contest-info fetch and no busy session of its own. The token
 * callback loads the template, then either shares at once or uploads the template data and shares
 * with a link to it. The subclass checks the activity guard before loading, leaves out the
 * contest-event check when deciding whether to upload, and sets an event id instead of a contest
 * id on the post.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.FileDownloadCallback;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.LookTemplateExporter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;

import java.util.ArrayList;

public class FreeGiftShareUnit {
    public static void shareLookAsFreeGift(final Activity activity, final String lookGuid, final PanelDataCenter.LookType lookType) {
        // Nothing is added to the activity intent first, so shareLook uses only the extras the
        // intent already carries.
        AccountManager.getAccountToken(activity, new FreeGiftShareTask(activity, lookGuid, lookType));
    }

    static class FreeGiftShareTask extends ContestShareUnit.LookShareTask {
        private FreeGiftShareTask(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
            super (activity, lookGuid, lookType);
        }

        @Override
        protected void loadTemplate() {
            // The guard check returns before a busy session is opened, so an activity that does
            // not pass leaves no session open.
            if (!ActivityGuard.of(activity).pass())
                return;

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
                            // Stores the template for shareLook and buildLookUrl. Only special
                            // edit data or the default look skip the upload, so a look shared from
                            // a contest event is still uploaded here.
                            FreeGiftShareUnit.FreeGiftShareTask.this.templateInfo = templateInfo;

                            if (ContestShareUnit.isSpecialEditData() || ContestShareUnit.isDefaultLook(lookGuid)) {
                                shareLook(null);
                            } else {
                                uploadAndShare();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            // A template load failure is logged and no post is made.
                            Log.e("FreeGiftUnit", "makeLookPost", error);
                        }

                        @Override
                        public void onComplete() {
                            session.close();
                        }
                    }));
        }

        @Override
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
                    super.onError(errCode);
                }
            });
        }


        @Override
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
            // The event id is parsed as an int; for example, "42" gives eventId 42. A null or
            // non-numeric id is logged, eventId is left unset, and the share continues.
            String id = evt.getId();
            try {
                p.eventId = Integer.parseInt(id);
            } catch (Exception e) {
                Log.e("FreeGiftUnit", "eventID ="+id + " parse to int failed");
            }

            // Sub images and the YMK_LOOK type follow the same rule as the base class, with the
            // link built by the inherited buildLookUrl.
            if (lookUrl != null) {
                addSubImage(p, templateInfo.lookDetailsPath);
                addSubImage(p, templateInfo.productDetailsPath);
                p.extLookUrl = buildLookUrl(lookUrl);
                p.postType = "YMK_LOOK";
            }

            // Unlike the contest share, this post sets no contestId and no backToLauncher.
            p.categoryType = "SELFIE";
            p.noResizeSubPost = true;
            Intents.startShareInActivity(activity, null, p);
        }
    }
}
