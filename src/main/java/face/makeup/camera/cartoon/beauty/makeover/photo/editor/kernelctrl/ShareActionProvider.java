/*
 * Builds the list of share destinations for a saved photo or video and sends the media to the one
 * the user picks. A concrete provider subclass fixes the MIME type, an ordered list of built-in
 * ShareActionType entries and a package list. getShareTargets turns the available built-in types
 * into ShareTarget entries, then appends every other installed app that accepts an ACTION_SEND or
 * ACTION_SEND_MULTIPLE intent of that type, sorted by label. ShareTarget.share either launches the
 * chosen app's activity directly or delegates to the ShareActionType, which logs analytics events
 * and performs its app-specific share. Every instance shares the static callbackManager, which
 * receives Facebook dialog results, and the static lookBuilder, which when set makes Instagram
 * Stories shares attach a look link resolved by ShareLookInfo.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.PointActionSetting;
import com.cyberlink.beautycircle.utility.PointHelper;
import com.cyberlink.beautycircle.utility.ShareUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.concurrent.CompletionCallback;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ShareUriUtils;
import com.pf.common.utility.FileUtil;
import com.pf.common.utility.ActivityGuard;
import com.pf.makeupcam.camera.CameraFlags;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.CrossType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAfterSavePhotoEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKShareToEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.ConfigRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.CameraRedirectPageUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ViewHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ExternalLinkLauncher;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivityForIntent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.IbonWebViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.WebPageDownloader;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import w.dialogs.AlertDialog;
import w.dialogs.BackPressListener;

public abstract class ShareActionProvider {
    /**
     * Read once from resources when the class is initialised, so Globals must already hold an
     * application context before anything touches this class.
     */
    public static final String wechatAppId = Globals.getAppContext().getResources().getString(R.string.share_wechat_app_id);
    public static ShareLookInfo.ShareLookBuilder lookBuilder;

    /**
     * Shared by every FACEBOOK share dialog. The Facebook SDK reports a dialog's success, cancel
     * or error through this manager only after the host activity forwards its onActivityResult to
     * it.
     */
    public static final CallbackManager callbackManager = CallbackManager.Factory.create();
    private final Activity activity;
    protected final List<ShareActionType> shareTypes;
    private final String mimeType;
    private final String[] packageWhitelist;

    protected abstract List<ShareActionType> createShareTypes();
    protected abstract String[] createWhitelistedPackages();
    protected abstract String getMimeType();

    /**
     * The three abstract factories are called from this super constructor, before any subclass
     * field initialiser runs. Overrides must therefore build their values from constants or
     * statics only, as all three subclasses here do.
     */
    public ShareActionProvider(Activity a) {
        activity = a;
        mimeType = getMimeType();
        shareTypes = createShareTypes();
        packageWhitelist = createWhitelistedPackages();
    }

    /**
     * Returns the built-in targets first, in shareTypes order and only those whose isAvailable is
     * true, then one OTHERS target per remaining matching activity. An activity is skipped when
     * its package equals any entry of packageName, ignoring case. All activities are skipped while
     * quick launch is on. The array must not be null; an empty array excludes nothing.
     */
    public List<ShareTarget> getShareTargets(int imageCount, final String[] packageName) {
        final Intent intent = new Intent();
        intent.setType(mimeType);

        // Example: imageCount 3 queries ACTION_SEND_MULTIPLE receivers, so apps that accept only
        // one item are not offered. A count of 0 or 1 queries ACTION_SEND.
        if (imageCount > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        } else {
            intent.setAction(Intent.ACTION_SEND);
        }

        final PackageManager pm = Globals.getAppContext().getPackageManager();

        // MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity could reach.
        final List<ResolveInfo> infoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        final List<ShareTarget> extendedTargets = new ArrayList<ShareTarget>();
        final List<ShareTarget> result = buildDefaultTargets();

        // An empty query result leaves only the built-in targets.
        if (!infoList.isEmpty()) {
            for (final ResolveInfo resolveInfo : infoList) {

                boolean found = false;
                for (String packageName_ : packageName) {
                    // Both sides are lower-cased with Locale.US so the match does not depend on
                    // the device locale, for example the Turkish dotless i.
                    if (resolveInfo.activityInfo.packageName.toLowerCase(Locale.US).equals(packageName_.toLowerCase(Locale.US))) {
                        found = true;
                        break;
                    }
                }
                if (!found && !QuickLaunchPreferenceHelper.Settings.isQuickLaunch()) {
                    // The label is loaded here and stored on the target because OTHERS has no
                    // label of its own, and the comparator below sorts by this stored label.
                    extendedTargets.add(new ShareTarget(resolveInfo, ShareActionType.OTHERS, resolveInfo.loadLabel(Globals.getAppContext().getPackageManager())));
                }
            }

            // Only the OTHERS targets are sorted; the built-in ones keep their declared order
            // ahead of them. Built-in targets carry no stored label, so they cannot go through
            // this comparator.
            Collections.sort(extendedTargets, new ShareTargetComparator());
            result.addAll(extendedTargets);
        }

        return result;
    }

    /**
     * A type that passes isAvailable gets a target even if its ActivityInfo is null, as happens
     * for BEAUTY_CIRCLE and I_BON. Those targets take their icon and label from the type.
     */
    private List<ShareTarget> buildDefaultTargets() {
        final List<ShareTarget> defaultTargets = new ArrayList<>();
        for (final ShareActionType type : shareTypes) {
            if (type.isAvailable(this)) {
                defaultTargets.add(new ShareTarget(type.getActivityInfo(this), type));
            }
        }
        return defaultTargets;
    }

    /**
     * activityInfo must be non-null. Its package and class name become the explicit component, and
     * the provider's own MIME type is sent with it.
     */
    public void shareToActivity(final ActivityInfo activityInfo, final List<Uri> imageUris) {
        shareToComponent(activityInfo.packageName, activityInfo.name, mimeType, imageUris);
    }

    public void shareToComponent(String packageName, String className, String mimeType, List<Uri> imageUris) {
        shareToComponentWithType(packageName, className, mimeType, imageUris, CrossType.YMK_SHARE);
    }

    /**
     * Sends an explicit intent to one component. Several URIs go out as an ArrayList in
     * EXTRA_STREAM with ACTION_SEND_MULTIPLE. A single URI is first passed through toShareableUri.
     * Any failure is caught and reported with a non-cancelable failure dialog instead of
     * propagating, including a missing activity or an empty list reaching get(0).
     */
    public void shareToComponentWithType(String packageName, String className, String mimeType, List<Uri> imageUris, CrossType type) {
        try {
            final Intent sendIntent = new Intent();
            sendIntent.setType(mimeType);
            sendIntent.setClassName(packageName, className);
            if (imageUris.size() > 1) {
                sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                // An ArrayList is passed as it is; any other List is first copied into a new
                // ArrayList.
                sendIntent.putExtra(Intent.EXTRA_STREAM, imageUris instanceof ArrayList ? (ArrayList<Uri>) imageUris : new ArrayList<Uri>(imageUris));
            } else {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_STREAM, ShareUriUtils.toShareableUri(imageUris.get(0)));
                // Only the single-item path adds a caption. com.twitter.android gets one string
                // resource and the two weibo packages get another, each prefixed with "/". Other
                // packages receive the stream alone.
                if (StringUtils.isEqual(packageName, "com.twitter.android")) {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "/" + activity.getResources().getString(R.string.share_created_by));
                } else if (StringUtils.isEqual(packageName, "com.sina.weibo") || StringUtils.isEqual(packageName, "com.weico.international")) {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "/" + activity.getResources().getString(R.string.share_created_4_weibo));
                }
            }

            // The CrossType value travels as an extra named "CrossType". shareToComponent passes
            // YMK_SHARE and YOU_CAM_PERFECT_EDIT passes YMK_RESULT_PAGE. The read grant lets the
            // receiving app open content URIs without holding a storage permission of its own.
            sendIntent.putExtra("CrossType", type.getValue()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            activity.startActivity(sendIntent);
        } catch (final Throwable t) {
            Log.e("ShareActionProvider", "Something wrong when sharing: " + t);
            new AlertDialog.Builder(activity).noTitle().setMessage(R.string.fail_to_share).setPositiveButton(R.string.dialog_Ok, null).show().setCancelable(false);
        }
    }

    /**
     * The activity must be a BaseFragmentActivity, because it is cast to one to show a busy
     * session and to hold the subscription. The chain starts from an empty string. The look-link
     * lookup replaces it only for images when lookBuilder is set, so a video or an unset builder
     * shares the story without a link.
     */
    private static void shareToInstagramStories(Activity activity, Uri uri, String mimeType) {
        BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) activity;
        BusySession busySession = baseFragmentActivity.createSession(0L, 0);

        Single<String> seq = Single.just("");
        if (lookBuilder != null && "image/*".equals(mimeType)) {
            seq = ShareLookInfo.createShareLook(activity, lookBuilder.build());
        }

        // Results are delivered on the main thread because startInstagramStory starts an activity
        // and shows a toast. doFinally closes the busy session whether the link lookup succeeds or
        // fails. A failure is only logged, and no story is started.
        io.reactivex.disposables.Disposable disposable = seq.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe(content -> {
                    startInstagramStory(uri, mimeType, activity, content);
                }, ShareActionProvider::logShareError);

        // Handing the disposable to the activity ties the pending lookup, which may include a
        // network upload, to that activity's disposal handling.
        baseFragmentActivity.addDisposable(disposable);
    }

    /**
     * setFlags replaces every flag with the read grant, so the app receiving the ADD_TO_STORY
     * action can read the shareable URI. The content_url extra and a toast showing the link are
     * added only for a non-empty link. An original look or a skipped lookup yields an empty
     * string, so both are left out.
     */
    private static void startInstagramStory(Uri uri, String mimeType, Activity activity, String content) throws Exception {
        Uri uri2 = ShareUriUtils.toShareableUri(uri);

        Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri2, mimeType);
        if (!TextUtils.isEmpty(content)) {
            ToastUtils.showMessage(content);
            intent.putExtra("content_url", content);
        }
        activity.startActivityForResult(intent, 0);
    }

    private static void logShareError(Throwable throwable) throws Exception {
        Log.d("ShareActionProvider", "Something wrong happened, throwable: " + throwable);
    }

    /**
     * Returns the array built once in the constructor. The same instance comes back on every call,
     * so changing its contents affects later callers.
     */
    public String[] getWhitelistedPackages() {
        return packageWhitelist;
    }

    /**
     * Image provider with a fixed list of thirteen built-in types in display order.
     * buildDefaultTargets still drops any whose isAvailable is false, and YOU_CAM_PERFECT_EDIT
     * always is.
     */
    public static class ExtendedImageShareActionProvider extends ShareActionProvider {
        public ExtendedImageShareActionProvider(Activity a) {
            super(a);
        }

        @Override
        protected List<ShareActionType> createShareTypes() {
            // Arrays.asList returns a fixed-size list, so shareTypes can never be added to or
            // removed from.
            return Arrays.asList(
                    ShareActionType.BEAUTY_CIRCLE,
                    ShareActionType.I_BON,
                    ShareActionType.FACEBOOK,
                    ShareActionType.WHATS_APP,
                    ShareActionType.INSTAGRAM,
                    ShareActionType.INSTAGRAM_STORIES,
                    ShareActionType.WECHAT,
                    ShareActionType.WECHAT_MOMENT,
                    ShareActionType.LINE,
                    ShareActionType.U,
                    ShareActionType.WEIBO,
                    ShareActionType.YOU_CAM_PERFECT_EDIT,
                    ShareActionType.YOU_CAM_PERFECT_COLLAGE
            );
        }

        @Override
        protected String getMimeType() {
            return "image/*";
        }

        @Override
        protected String[] createWhitelistedPackages() {
            return new String[] {
                    // facebook
                    "com.facebook.katana",
                    "face.makeup.camera.cartoon.beauty.makeover.photo.editor",
                    "xxxxxxxxxxxxxx",
                    // we chat
                    "com.tencent.mm",
                    // sina weibo
                    "com.sina.weibo",
                    "xxxxxxxxxxxxxx",
                    "xxxxxxxxxxxxxx",
                    "com.whatsapp",
                    "com.instagram.android",
                    "jp.naver.line.android",
            };
        }
    }

    /**
     * Uses the same MIME type as the extended provider, but takes its built-in types from
     * ConsultationModeUnit at construction. Its package list adds twitter, mail and messaging
     * packages.
     */
    public static class ImageShareActionProvider extends ShareActionProvider {
        public ImageShareActionProvider(Activity a) {
            super(a);
        }

        @Override
        protected List<ShareActionType> createShareTypes() {
            return ConsultationModeUnit.getInstance().getShareActionTypes();
        }

        @Override
        protected String getMimeType() {
            return "image/*";
        }

        @Override
        protected String[] createWhitelistedPackages() {
            return new String[] {
                    // facebook
                    "com.facebook.katana",
                    "face.makeup.camera.cartoon.beauty.makeover.photo.editor",
                    "xxxxxxxxxxxxxx",
                    // we chat
                    "com.tencent.mm",
                    // sina weibo
                    "com.sina.weibo",
                    "xxxxxxxxxxxxxx",
                    "xxxxxxxxxxxxxx",
                    "com.whatsapp",
                    "com.instagram.android",
                    "jp.naver.line.android",
                    // twitter
                    "com.twitter.android",
                    "com.android.email",
                    "com.google.android.gm",
                    "com.android.mms",
            };
        }
    }

    /**
     * Sends video/mp4, so every type lookup and the getShareTargets query match only activities
     * that accept that type. Its nine built-in types leave out I_BON, WEIBO and the two
     * YOU_CAM_PERFECT entries. Several types switch to a video path when they see this MIME type.
     */
    public static class VideoShareActionProvider extends ShareActionProvider {
        public VideoShareActionProvider(Activity a) {
            super(a);
        }

        @Override
        protected List<ShareActionType> createShareTypes() {
            return Arrays.asList(
                    ShareActionType.BEAUTY_CIRCLE,
                    ShareActionType.FACEBOOK,
                    ShareActionType.WHATS_APP,
                    ShareActionType.INSTAGRAM,
                    ShareActionType.INSTAGRAM_STORIES,
                    ShareActionType.WECHAT,
                    ShareActionType.WECHAT_MOMENT,
                    ShareActionType.LINE,
                    ShareActionType.U
            );
        }

        @Override
        protected String getMimeType() {
            return "video/mp4";
        }

        @Override
        protected String[] createWhitelistedPackages() {
            return new String[] {
                    // facebook
                    "com.facebook.katana",
                    "face.makeup.camera.cartoon.beauty.makeover.photo.editor",
                    "xxxxxxxxxxxxxx",
                    // we chat
                    "com.tencent.mm",
                    // sina weibo
                    "com.sina.weibo",
                    "xxxxxxxxxxxxxx",
                    "xxxxxxxxxxxxxx",
                    "com.whatsapp",
                    "com.instagram.android",
                    "jp.naver.line.android",
            };
        }
    }

    /**
     * Each constant is one built-in destination. isAvailable decides whether it is listed,
     * getActivityInfo finds the receiving activity or null, shareContent performs the share and
     * logShareEvent sends analytics. getIcon and getLabel default to the found activity's icon and
     * label and return null when none is found, so constants whose lookup yields null override
     * them with fixed resources. Callers go through share, which logs before sharing.
     */
    public enum ShareActionType {
        BEAUTY_CIRCLE {
            @Override
            ListenableFuture<?> shareContent(ShareActionProvider provider, final List<Uri> imageUris) {
                final Intent intent = new Intent()
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .setAction(Intent.ACTION_SEND)
                        .setType(provider.mimeType)
                        .putExtra(Intent.EXTRA_STREAM, ShareUriUtils.toShareableUri(imageUris.get(0)))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .putExtra("SOURCE_APP", "ymk")
                        .putExtra("media", "image/*".equals(provider.mimeType) ? "photo" : "video");

                ShareUtils.shareToBeautyCircle(provider.activity, intent);

                return SettableFuture.create();
            }

            @Override
            public boolean isAvailable(ShareActionProvider provider) {
                // Always listed, whatever is installed on the device.
                return true;
            }

            @Override
            public Drawable getIcon(ShareActionProvider provider) {
                return Globals.getAppContext().getResources().getDrawable(R.drawable.ico_share_youcam_blk);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                return Globals.getAppContext().getText(R.string.youcam_community);
            }

            @Override
            public ActivityInfo getActivityInfo(ShareActionProvider provider) {
                return null;
            }

            @Override
            void logShareEvent(ShareActionProvider provider) {
                // Sends two events per share: an after-save event with the BeautyCircle feature
                // and a share-to event named "Beauty Circle".
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.BeautyCircle).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Beauty Circle").send();
            }
        },
        I_BON {
            @Override
            ListenableFuture<?> shareContent(ShareActionProvider provider, List<Uri> imageUris) {
                // The activity must be a BaseFragmentActivity. The busy session stays up until the
                // combined request below finishes, fails or is disposed, because doFinally closes
                // it in all three cases.
                final BusySession session = ((BaseFragmentActivity) provider.activity).createSession(0L, 0);

                // zip runs the page download and the SKU template request together and waits for
                // both. It keeps only the page string, so the templates only need to load. It
                // fails if either request fails, and timeout turns a wait of more than 30 seconds
                // into a TimeoutException.
                final io.reactivex.disposables.Disposable disposable = Single.zip(WebPageDownloader.downloadIbonPage(PreferenceHelper.getIbonUrl()), ConfigRequests.getSkuTemplates(),
                                new io.reactivex.functions.BiFunction<String, List<File>, String>() {
                                    @Override
                                    public String apply(String string, List<File> templates) throws Exception {
                                        return string;
                                    }
                                })
                        .timeout(30L, TimeUnit.SECONDS)
                        .doFinally(new io.reactivex.functions.Action() {
                            @Override
                            public void run() throws Exception {
                                session.close();
                            }
                        })
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Consumer<String>() {
                                    @Override
                                    public void accept(final String ibonPageUrl) throws Exception {
                                        onPageReady(ibonPageUrl);
                                    }

                                    public void onPageReady(final String ibonPageUrl) throws Exception {
                                        Log.d("ShareActionProvider", "download page finish.");
                                        // When the status manager reports image id -7 and the
                                        // current image state is not edited, a redirect page is
                                        // shown. Any other state opens the web activity instead.
                                        if (StatusManager.getInstance().getImageId() == -7L && !EditorFacade.statusManager.getCurrentImageState().isEdited()) {
                                            CameraRedirectPageUnit.Page page = CameraRedirectPageUnit.Page.fromIntent(provider.activity.getIntent());
                                            // When the page is dismissed, the beautifier task
                                            // state for the current image id is reset, whichever
                                            // of the two branches below showed the page.
                                            DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    BeautifierTaskManager.getInstance().reset(EditorFacade.statusManager.getImageId());
                                                }
                                            };

                                            // Images that came from the camera get the look
                                            // applied with the default camera flags; other images
                                            // only show the page.
                                            if (CameraCtrl.isFromCamera(provider.activity.getIntent())) {
                                                CameraRedirectPageUnit.applyLook(page, provider.activity, CameraFlags.DEFAULT, true, onDismissListener);
                                            } else {
                                                CameraRedirectPageUnit.showPage(page, provider.activity, onDismissListener);
                                            }
                                        } else {
                                            // The web activity is told to finish on back and to
                                            // hide its top bar. It loads the URL read from
                                            // WebPageDownloader.getIbonPageUrl().
                                            Intent i = new Intent(provider.activity, IbonWebViewActivity.class)
                                                    .putExtra(provider.activity.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                                                    .putExtra("HideTopBar", true)
                                                    .putExtra("RedirectUrl", WebPageDownloader.getIbonPageUrl());
                                            provider.activity.startActivity(i);
                                        }
                                    }
                                }, new io.reactivex.functions.Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        onPageError(throwable);
                                    }

                                    public void onPageError(Throwable throwable) throws Exception {
                                        // Only a timeout is shown to the user, as a network-off
                                        // message. Every error, timeouts included, has its stack
                                        // trace printed.
                                        if (throwable instanceof TimeoutException) {
                                            new AlertDialog.Builder(provider.activity).noTitle().setMessage(R.string.bc_error_network_off).setPositiveButton(R.string.dialog_Ok, null).show();
                                        }
                                        throwable.printStackTrace();
                                    }
                                });
                ((BaseFragmentActivity) provider.activity).addDisposable(disposable);

                ((ViewHandler) session).setEnabled(true);
                ((ViewHandler) session).showDialog(new BackPressListener() {
                    @Override
                    public boolean onBackPressed() {
                        // Pressing back while the busy dialog is shown disposes the combined
                        // request, so neither callback runs afterwards, and doFinally still closes
                        // the session.
                        disposable.dispose();
                        return false;
                    }
                });
                return SettableFuture.create();
            }

            @Override
            public boolean isAvailable(ShareActionProvider provider) {
                // Listed only when a non-empty URL is stored in preferences.
                return !TextUtils.isEmpty(PreferenceHelper.getIbonUrl());
            }

            @Override
            public Drawable getIcon(ShareActionProvider provider) {
                return Globals.getAppContext().getResources().getDrawable(R.drawable.icon_share_ibon);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                return Globals.getAppContext().getResources().getText(R.string.share_list_title_ibon);
            }

            @Override
            public ActivityInfo getActivityInfo(ShareActionProvider provider) {
                return null;
            }

            @Override
            void logShareEvent(ShareActionProvider provider) {

            }
        },
        FACEBOOK {
            @Override
            public ListenableFuture<?> shareContent(ShareActionProvider provider, final List<Uri> imageUris) {
                // The Facebook callback below completes this future. It is set on success,
                // cancelled on cancel or when offline, and failed with the SDK exception on error.
                final SettableFuture<Sharer.Result> future = SettableFuture.create();

                // The busy session is created only for a BaseFragmentActivity. It is closed from
                // the callback's onComplete once the future finishes.
                if(provider.activity instanceof BaseFragmentActivity) {
                    final BusySession session = ((BaseFragmentActivity) provider.activity).createSession(0L, 0);
                    FutureHelper.addCallback(future, new CompletionCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                        }

                        @Override
                        public void onComplete() {
                            session.close();
                        }
                    });
                }

                // When offline, shows a toast and returns the future already cancelled, without
                // opening the dialog.
                if (!YMKNetworkAPI.isNetworkAvailable()) {
                    new ToastUtils.Builder().shortDuration().setText(AppContext.get().getResources().getText(R.string.network_not_available)).show();
                    future.cancel(false);
                    return future;
                }
                final ShareDialog shareDialog = new ShareDialog(provider.activity);

                shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        // The share point is recorded only on a confirmed success, which matches
                        // ShareTarget.share skipping FACEBOOK when it records points.
                        PointHelper.INSTANCE.record(PointActionSetting.SharePhoto, System.currentTimeMillis(), false);
                        future.set(result);
                    }

                    @Override
                    public void onCancel() {
                        future.cancel(false);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        future.setException(error);
                    }
                });
                // For photos, every URI becomes one SharePhoto. For videos, only the first URI is
                // used, as a local video URL.
                shareDialog.show(provider.mimeType.equals("image/*") ? buildPhotoContent(imageUris).build() : buildVideoContent(imageUris).build());

                return future;
            }

            private SharePhotoContent.Builder buildPhotoContent(List<Uri> imageUriList) {
                final SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
                for (Uri imageUri : imageUriList) {
                    builder.addPhoto(new SharePhoto.Builder().setImageUrl(imageUri).build());
                }
                return builder;
            }

            private ShareVideoContent.Builder buildVideoContent(List<Uri> imageUriList) {
                // Use only the first one.
                final ShareVideoContent.Builder builder = new ShareVideoContent.Builder();
                return builder.setVideo(new ShareVideo.Builder().setLocalUrl(imageUriList.get(0)).build());
            }

            @Override
            public boolean isAvailable(ShareActionProvider provider) {
                // Availability depends on whether the dialog can show photo content; the
                // provider's MIME type is not consulted.
                return ShareDialog.canShow(SharePhotoContent.class);
            }

            @Override
            public Drawable getIcon(ShareActionProvider provider) {
                return Globals.getAppContext().getResources().getDrawable(R.drawable.icon_share_fb);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                return Globals.getAppContext().getText(R.string.share_Facebook) + getSuffix();
            }

            @Override
            public String getSuffix() {
                // Returns a fixed suffix when the fixed package-like string ends with the
                // provider-authorities resource, and the empty default otherwise. getLabel appends
                // the result to the Facebook label.
                if ("face.makeup.camera.cartoon.beauty.makeover.photo.editorbeta.no.facebook".endsWith(Globals.getAppContext().getResources().getString(R.string.share_facebook_provider_authorities))) {
                    return " (malfunction on beta)";
                }
                return super.getSuffix();
            }

            @Override
            public ActivityInfo getActivityInfo(ShareActionProvider provider) {
                return PackageUtils.findActivity(Globals.getAppContext().getPackageManager(), "com.facebook.katana", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
            }

            @Override
            void logShareEvent(ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Facebook").send();
            }
        },
        WHATS_APP {
            @Override
            ListenableFuture<?> shareContent(ShareActionProvider provider, final List<Uri> imageUris) {
                // WHATS_APP, INSTAGRAM, LINE and TWITTER share one pattern. isAvailable requires
                // the package to be installed and to have an ACTION_SEND activity for the MIME
                // type, and shareContent sends to that activity through shareToActivity.
                provider.shareToActivity(getActivityInfo(provider), imageUris);
                return SettableFuture.create();
            }

            @Override
            public boolean isAvailable(ShareActionProvider provider) {
                return PackageUtils.isInstalled(Globals.getAppContext(), "com.whatsapp") && getActivityInfo(provider) != null;
            }

            @Override
            public ActivityInfo getActivityInfo(ShareActionProvider provider) {
                return PackageUtils.findActivity(Globals.getAppContext().getPackageManager(), "com.whatsapp", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
            }

            @Override
            void logShareEvent(ShareActionProvider provider) {
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "WhatsApp").send();
            }
        },
        INSTAGRAM {
            @Override
            ListenableFuture<?> shareContent(ShareActionProvider provider, final List<Uri> imageUris) {
                provider.shareToActivity(getActivityInfo(provider), imageUris);
                return SettableFuture.create();
            }

            @Override
            public boolean isAvailable(ShareActionProvider provider) {
                return PackageUtils.isInstalled(Globals.getAppContext(), "com.instagram.android") && getActivityInfo(provider) != null;
            }

            @Override
            public ActivityInfo getActivityInfo(ShareActionProvider provider) {
                return PackageUtils.findActivity(Globals.getAppContext().getPackageManager(), "com.instagram.android", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
            }

            @Override
            void logShareEvent(ShareActionProvider provider) {
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Instagram").send();
            }
        },
        INSTAGRAM_STORIES {
            @Override
            ListenableFuture<?> shareContent(ShareActionProvider provider, List<Uri> imageUris) {
                final SettableFuture<?> future = SettableFuture.create();

                // Shares only when there is exactly one URI. With zero or several, nothing happens
                // and the unset future is returned.
                if (imageUris.size() != 1) {
                    return future;
                }

                Uri uri = imageUris.get(0);
                // A null URI or one without a path is skipped silently. For images, a path that
                // names no existing file shows a toast with the path and stops. Videos skip the
                // existence check.
                if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
                    File file = new File(uri.getPath());
                    if (!file.exists() && "image/*".equals(provider.getMimeType())) {
                        ToastUtils.show(AppContext.get().getString(R.string.Message_Dialog_File_Not_Found) + " path=" + uri.getPath());
                        return future;
                    }
                    ShareActionProvider.shareToInstagramStories(provider.activity, uri, provider.mimeType);
                }

                return future;
            }

            @Override
            public boolean isAvailable(ShareActionProvider provider) {
                // No separate install check is needed here. The lookup uses the custom
                // ADD_TO_STORY action, which resolves only if an installed app declares it.
                return getActivityInfo(provider) != null;
            }

            @Override
            public ActivityInfo getActivityInfo(ShareActionProvider provider) {
                return PackageUtils.findActivity(Globals.getAppContext().getPackageManager(), "com.instagram.android",
                        "com.instagram.share.ADD_TO_STORY", Intent.CATEGORY_DEFAULT,
                        provider.mimeType);
            }

            @Override
            void logShareEvent(ShareActionProvider provider) {
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                return ResourceUtils.getString(R.string.share_instagram_stories);
            }
        },
        WECHAT {
            @Override
            ListenableFuture<?> shareContent(final ShareActionProvider provider, final List<Uri> imageUris) {
                final SettableFuture<?> future = SettableFuture.create();

                // Exactly one URI is required. Images go through shareImage and videos go straight
                // to the helper. WECHAT passes false to WeChatShareHelper where WECHAT_MOMENT
                // passes true.
                if (imageUris.size() != 1) {
                    return future;
                }

                if(provider.mimeType.equals("image/*")) {
                    shareImage(provider, imageUris.get(0));
                } else {
                    WeChatShareHelper.shareVideo(provider.activity, imageUris.get(0), false);
                }

                return future;
            }

            private void shareImage(final ShareActionProvider provider, final Uri imageUri) {
                // FileUtil.getPath may return null; an empty string replaces it, the existence
                // check then fails, and a toast shows the path. The helper is called with the
                // original URI after the check in either case.
                String path = FileUtil.getPath(provider.activity, imageUri);
                String fileName = path == null ? "" : path;
                File file = new File(fileName);

                if (!file.exists()) {
                    ToastUtils.show(provider.activity.getString(R.string.Message_Dialog_File_Not_Found) + " path = " + fileName);
                }

               WeChatShareHelper.shareImage(provider.activity, imageUri, false);
            }

            @Override
            public boolean isAvailable(ShareActionProvider provider) {
                return PackageUtils.isInstalled(Globals.getAppContext(), "com.tencent.mm") && getActivityInfo(provider) != null;
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                return Globals.getAppContext().getText(R.string.share_wechat);
            }

            @Override
            public ActivityInfo getActivityInfo(ShareActionProvider provider) {
                return PackageUtils.findActivity(Globals.getAppContext().getPackageManager(), "com.tencent.mm", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
            }

            @Override
            void logShareEvent(ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "WeChat").send();
            }
        },
        WECHAT_MOMENT {
            @Override
            ListenableFuture<?> shareContent(ShareActionProvider provider, final List<Uri> imageUris) {
                final SettableFuture<?> future = SettableFuture.create();

                if (imageUris.size() != 1) {
                    return future;
                }

                String path = FileUtil.getPath(provider.activity, imageUris.get(0));
                String fileName = path == null ? "" : path;
                File file = new File(fileName);

                // A missing file stops the share for both images and videos, after the toast.
                if (!file.exists()) {
                    ToastUtils.show(provider.activity.getString(R.string.Message_Dialog_File_Not_Found) + " path = " + fileName);
                    return future;
                }

                if(provider.mimeType.equals("image/*")) {
                    WeChatShareHelper.shareImage(provider.activity, imageUris.get(0), true);
                } else {
                    WeChatShareHelper.shareVideo(provider.activity, imageUris.get(0), true);
                }

                return future;
            }

            @Override
            public boolean isAvailable(ShareActionProvider provider) {
                // Reuses WECHAT's availability, so both entries appear or neither does.
                return WECHAT.isAvailable(provider);
            }

            @Override
            public Drawable getIcon(ShareActionProvider provider) {
                return Globals.getAppContext().getResources().getDrawable(R.drawable.icon_share_wechat_moment);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                return Globals.getAppContext().getText(R.string.share_Wechat_Moment);
            }

            @Override
            public ActivityInfo getActivityInfo(ShareActionProvider provider) {
                return PackageUtils.findActivity(Globals.getAppContext().getPackageManager(), "com.tencent.mm", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
            }

            @Override
            void logShareEvent(ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "WeChatMoment").send();
            }
        },
        LINE {
            @Override
            ListenableFuture<?> shareContent(ShareActionProvider provider, final List<Uri> imageUris) {
                provider.shareToActivity(getActivityInfo(provider), imageUris);
                return SettableFuture.create();
            }

            @Override
            public boolean isAvailable(ShareActionProvider provider) {
                return PackageUtils.isInstalled(Globals.getAppContext(), "jp.naver.line.android") && getActivityInfo(provider) != null;
            }

            @Override
            public ActivityInfo getActivityInfo(ShareActionProvider provider) {
                return PackageUtils.findActivity(Globals.getAppContext().getPackageManager(), "jp.naver.line.android", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
            }

            @Override
            void logShareEvent(ShareActionProvider provider) {
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Line").send();
            }
        },
        U {
            @Override
            ListenableFuture<?> shareContent(ShareActionProvider provider, final List<Uri> imageUris) {
                // If an activity is found, shares through an explicit intent with only the first
                // URI and a "ProductName" extra. If none is found, the store page for the fixed
                // package id opens instead, so the type stays listed even when nothing is
                // installed.
                ActivityInfo activityInfo = getActivityInfo(provider);
                if (activityInfo != null) {
                    String packageName = activityInfo.packageName;
                    String className = activityInfo.name;

                    final Intent intent = new Intent();
                    intent.setClassName(packageName, className);
                    intent.setType(provider.mimeType);
                    intent.setAction(Intent.ACTION_SEND);
                    // A null or empty list sends the intent with no stream and no read grant.
                    if (imageUris != null && imageUris.isEmpty() == false)
                    {
                        intent.putExtra(Intent.EXTRA_STREAM, ShareUriUtils.toShareableUri(imageUris.get(0))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    intent.putExtra("ProductName", "ddCropMakeup");
                    provider.activity.startActivity(intent);
                } else {
                    ExternalLinkLauncher.openStore(provider.activity, "xxxxxxxxxxxxxxxxxx", "ymk", "share");
                }
                return SettableFuture.create();
            }

            @Override
            public boolean isAvailable(ShareActionProvider provider) {
                return true;
            }

            @Override
            public Drawable getIcon(ShareActionProvider provider) {
                final ActivityInfo activityInfo = getActivityInfo(provider);
                // When installed, the app's own icon is used; otherwise a bundled drawable.
                return activityInfo != null ? activityInfo.loadIcon(Globals.getAppContext().getPackageManager()) : Globals.getAppContext().getResources().getDrawable(R.drawable.icon_share_u);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                return Globals.getAppContext().getText(R.string.share_list_title_U);
            }

            @Override
            public ActivityInfo getActivityInfo(ShareActionProvider provider) {
                // Two lookups are tried in turn and the first non-null result wins. Null means
                // neither found an activity.
                ActivityInfo ainfo = PackageUtils.findActivity(Globals.getAppContext().getPackageManager(),
                        "xxxxxxxxxxxxxxxxxx",
                        Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
                return ainfo != null ? ainfo : PackageUtils.findActivity(Globals.getAppContext().getPackageManager(),
                        "xxxxxxxxxxxxxxxxxx",
                        Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
            }

            @Override
            void logShareEvent(ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.U).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "U").send();
            }
        },
        WEIBO {
            @Override
            ListenableFuture<?> shareContent(ShareActionProvider provider, final List<Uri> imageUris) {
                // Passes only the first URI, as a string, together with the provider's MIME type.
                Intents.shareToWeibo(provider.activity, provider.mimeType, imageUris.get(0).toString());
                return SettableFuture.create();
            }

            @Override
            public boolean isAvailable(ShareActionProvider provider) {
                return PackageUtils.isInstalled(Globals.getAppContext(), "com.sina.weibo") && getActivityInfo(provider) != null;
            }

            @Override
            public ActivityInfo getActivityInfo(ShareActionProvider provider) {
                return PackageUtils.findActivity(Globals.getAppContext().getPackageManager(), "com.sina.weibo", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
            }

            @Override
            void logShareEvent(ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Weibo").send();
            }
        },
        YOU_CAM_PERFECT_EDIT {
            @Override
            ListenableFuture<?> shareContent(ShareActionProvider provider, final List<Uri> imageUris) {
                // Looks up the activity by a custom action. If none is found, the store page
                // opens; otherwise the media is shared explicitly. The intent is tagged
                // YMK_RESULT_PAGE instead of the YMK_SHARE default.
                ActivityInfo activityInfo = getActivityInfo(provider);
                if (activityInfo == null) {
                    ExternalLinkLauncher.openStore(provider.activity, "xxxxxxxxxxxxxxxxxx", "ymk", "share");
                } else {
                    provider.shareToComponentWithType(activityInfo.packageName, activityInfo.name, provider.mimeType, imageUris, CrossType.YMK_RESULT_PAGE);
                }
                return SettableFuture.create();
            }

            @Override
            public boolean isAvailable(ShareActionProvider provider) {
                // Always false, so buildDefaultTargets never lists this type even though the
                // extended provider declares it.
                return false;
            }

            @Override
            public ActivityInfo getActivityInfo(ShareActionProvider provider) {
                ActivityInfo ainfo = PackageUtils.findActivityByAction(Globals.getAppContext().getPackageManager(),
                        "xxxxxxxxxxxxxxxxxx",
                        "xxxxxxxxxxxxxxxxxx.action.EDIT",
                        Intent.CATEGORY_DEFAULT);
                return ainfo;
            }

            @Override
            public Drawable getIcon(ShareActionProvider provider) {
                return Globals.getAppContext().getResources().getDrawable(R.drawable.btn_share_ycp_edit_n);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                return Globals.getAppContext().getText(R.string.share_ycp_edit);
            }

            @Override
            void logShareEvent(ShareActionProvider provider) {
            }
        },
        YOU_CAM_PERFECT_COLLAGE {
            @Override
            ListenableFuture<?> shareContent(ShareActionProvider provider, final List<Uri> imageUris) {
                ActivityInfo activityInfo = getActivityInfo(provider);
                if (activityInfo == null) {
                    ExternalLinkLauncher.openStore(provider.activity, "xxxxxxxxxxxxxxxxxx", "ymk", "share");
                } else {
                    provider.shareToComponent(activityInfo.packageName, activityInfo.name, provider.mimeType, imageUris);
                }
                return SettableFuture.create();
            }

            @Override
            public boolean isAvailable(ShareActionProvider provider) {
                // Listed for any provider except one whose activity is an
                // EditViewActivityForIntent. Installation does not matter, because shareContent
                // falls back to the store page.
                return provider != null && !(provider.activity instanceof EditViewActivityForIntent);
            }

            @Override
            public ActivityInfo getActivityInfo(ShareActionProvider provider) {
                ActivityInfo ainfo = PackageUtils.findActivityByAction(Globals.getAppContext().getPackageManager(),
                        "xxxxxxxxxxxxxxxxxx",
                        "xxxxxxxxxxxxxxxxxx.action.COLLAGE",
                        Intent.CATEGORY_DEFAULT);
                return ainfo;
            }

            @Override
            public Drawable getIcon(ShareActionProvider provider) {
                return Globals.getAppContext().getResources().getDrawable(R.drawable.btn_share_ycp_collage_n);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                return Globals.getAppContext().getText(R.string.share_ycp_collage);
            }

            @Override
            void logShareEvent(ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.ddCropMakeupCollage).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Makeup Camera ").send();
            }
        },
        TWITTER {
            @Override
            ListenableFuture<?> shareContent(ShareActionProvider provider, final List<Uri> imageUris) {
                // For a single item, shareToComponentWithType adds a caption when the package is
                // com.twitter.android.
                provider.shareToActivity(getActivityInfo(provider), imageUris);
                return SettableFuture.create();
            }

            @Override
            public boolean isAvailable(ShareActionProvider provider) {
                return PackageUtils.isInstalled(Globals.getAppContext(), "com.twitter.android") && getActivityInfo(provider) != null;
            }

            @Override
            public ActivityInfo getActivityInfo(ShareActionProvider provider) {
                return PackageUtils.findActivity(Globals.getAppContext().getPackageManager(),
                        "com.twitter.android",
                        Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
            }

            @Override
            void logShareEvent(ShareActionProvider provider) {

            }
        },
        EMAIL {
            @Override
            ListenableFuture<?> shareContent(ShareActionProvider provider, final List<Uri> imageUris) {
                // Subject and body travel on the first URI as the query parameters EMAIL_SUBJECT
                // and EMAIL_CONTENT. A missing parameter becomes an empty string.
                Uri imageUri = imageUris.get(0);
                String subjectStr = imageUri.getQueryParameter("EMAIL_SUBJECT");
                String contentStr = imageUri.getQueryParameter("EMAIL_CONTENT");

                // EXTRA_EMAIL receives an array holding a single empty address.
                String[] CC = {""};
                String TYPE = "text/plain";

                // An email handler must exist at this point, because info is dereferenced below
                // without a check.
                ActivityInfo info = getActivityInfo(provider);

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setClassName(info.packageName, info.name);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.setType(TYPE);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, CC);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, TextUtils.isEmpty(subjectStr)? "" : subjectStr);

                // Newlines become <br /> before Html.fromHtml so line breaks survive while tags
                // are stripped and entities decoded: "Hi\n<b>Tom</b> &amp; me" becomes "Hi\nTom &
                // me".
                contentStr = !StringUtils.isEmpty(contentStr) ? Html.fromHtml(contentStr.replace("\n", "<br />")).toString() : "";
                emailIntent.putExtra(Intent.EXTRA_TEXT, contentStr);
                emailIntent.putExtra(Intent.EXTRA_STREAM, ShareUriUtils.toShareableUri(imageUri));
                // NEW_TASK together with CLEAR_TASK starts the mail app in a fresh task and clears
                // any task that app already had.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                provider.activity.startActivity(emailIntent);
                return SettableFuture.create();
            }

            @Override
            public boolean isAvailable(ShareActionProvider provider) {
                ActivityInfo info = getActivityInfo(provider);
                // Listed only when some app answers a mailto: ACTION_SENDTO query and its package
                // is reported as installed.
                return info != null && PackageUtils.isInstalled(Globals.getAppContext(), info.packageName);
            }

            @Override
            public ActivityInfo getActivityInfo(ShareActionProvider provider) {
                return findEmailActivity();
            }

            // Picks the first activity that answers a mailto: ACTION_SENDTO query. Which app comes
            // first depends on the order the package manager returns.
            private ActivityInfo findEmailActivity() {
                // Detect if email is available
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                PackageManager packageManager = Globals.getAppContext().getPackageManager();
                if (packageManager != null) {
                    List<ResolveInfo> emailAppsList = packageManager.queryIntentActivities(emailIntent, PackageManager.GET_SIGNATURES);
                    if (!CollectionUtils.isEmpty(emailAppsList)) {
                        return emailAppsList.get(0).activityInfo;
                    }
                }
                return null;
            }

            @Override
            void logShareEvent(ShareActionProvider provider) {

            }
        },
        MESSAGES {
            @Override
            ListenableFuture<?> shareContent(ShareActionProvider provider, final List<Uri> imageUris) {
                // Uses the same EMAIL_SUBJECT and EMAIL_CONTENT parameters as EMAIL, sent under
                // the "subject" and "sms_body" keys with an empty "address". The activity lookup
                // must succeed, because info is dereferenced directly.
                ActivityInfo info = getActivityInfo(provider);
                Uri imageUri = imageUris.get(0);
                String subjectStr = imageUri.getQueryParameter("EMAIL_SUBJECT");
                String contentStr = imageUri.getQueryParameter("EMAIL_CONTENT");

                Intent intent = new Intent(Intent.ACTION_SEND);
                // The component is fixed to the com.android.mms package, with the class taken from
                // the found activity's targetActivity, or its own name when it is not an alias.
                intent.setClassName("com.android.mms", info.targetActivity != null ? info.targetActivity : info.name);
                intent.setType("vnd.android-dir/mms-sms");
                intent.putExtra("address", "");

                intent.putExtra("subject", TextUtils.isEmpty(subjectStr)? "" : subjectStr);
                // Uses the same newline-preserving HTML-to-text conversion as EMAIL.
                contentStr = !StringUtils.isEmpty(contentStr) ? Html.fromHtml(contentStr.replace("\n", "<br />")).toString() : "";
                intent.putExtra("sms_body", contentStr);
                intent.putExtra(Intent.EXTRA_STREAM, ShareUriUtils.toShareableUri(imageUri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                provider.activity.startActivity(intent);
                return SettableFuture.create();
            }

            @Override
            public boolean isAvailable(ShareActionProvider provider) {
                // Listed only when com.android.mms is installed and has an ACTION_SEND activity
                // for the provider's MIME type.
                return PackageUtils.isInstalled(Globals.getAppContext(), "com.android.mms") && getActivityInfo(provider) != null;
            }

            @Override
            public ActivityInfo getActivityInfo(ShareActionProvider provider) {
                return PackageUtils.findActivity(Globals.getAppContext().getPackageManager(),
                        "com.android.mms",
                        Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
            }

            @Override
            void logShareEvent(ShareActionProvider provider) {

            }
        },
        /**
         * Marks the apps that getShareTargets discovers. ShareTarget handles them itself, so every
         * member here throws except isAvailable. isAvailable returns false, so buildDefaultTargets
         * never adds this type as a built-in entry.
         */
        OTHERS {
            @Override
            public boolean isAvailable(ShareActionProvider provider) {
                return false;
            }

            @Override
            public ActivityInfo getActivityInfo(ShareActionProvider provider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            ListenableFuture<?> shareContent(ShareActionProvider provider, final List<Uri> imageUris) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            void logShareEvent(ShareActionProvider provider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            public Drawable getIcon(ShareActionProvider provider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }
        };

        public abstract boolean isAvailable(ShareActionProvider provider);

        public abstract ActivityInfo getActivityInfo(ShareActionProvider provider);

        /**
         * Logs first, so analytics are sent even if shareContent throws or the share is later
         * cancelled. OTHERS must never be passed here, because its logShareEvent throws.
         */
        public final ListenableFuture<?> share(ShareActionProvider provider, List<Uri> imageUris) {
            logShareEvent(provider);

            return shareContent(provider, imageUris);
        }

        abstract ListenableFuture<?> shareContent(ShareActionProvider provider, List<Uri> imageUris);

        /**
         * The default icon is the found activity's icon, or null when getActivityInfo returns
         * null.
         */
        public Drawable getIcon(ShareActionProvider provider) {
            final ActivityInfo activityInfo = getActivityInfo(provider);
            return activityInfo != null ? activityInfo.loadIcon(Globals.getAppContext().getPackageManager()) : null;
        }

        public CharSequence getLabel(ShareActionProvider provider) {
            final ActivityInfo activityInfo = getActivityInfo(provider);
            return activityInfo != null ? activityInfo.loadLabel(Globals.getAppContext().getPackageManager()) : null;
        }

        /**
         * Empty by default. Only FACEBOOK overrides it, and only FACEBOOK's getLabel appends it.
         */
        public String getSuffix() {
            return "";
        }

        abstract void logShareEvent(ShareActionProvider provider);
    }

    /**
     * An inner class, not static: built-in icons and labels are resolved against the enclosing
     * provider, so a target belongs to the provider that created it. OTHERS apps are built from a
     * ResolveInfo and a label, and built-ins from an ActivityInfo and a type. Only the first form
     * sets resolveInfo and label.
     */
    public final class ShareTarget {
        private ResolveInfo resolveInfo;
        private final ActivityInfo activityInfo;
        private final ShareActionType type;
        // Label is set when using resolveInfo
        private CharSequence label;

        /**
         * The ActivityInfo is copied out of the ResolveInfo, so share and isAvailable use it the
         * same way as for built-ins.
         */
        public ShareTarget(ResolveInfo resolveInfo, ShareActionType type, CharSequence label) {
            this.resolveInfo = resolveInfo;
            this.activityInfo = resolveInfo.activityInfo;
            this.type = type;
            this.label = label;
        }

        /**
         * activityInfo may be null for types without a receiving activity; the built-in type then
         * supplies the icon and label.
         */
        public ShareTarget(ActivityInfo activityInfo, ShareActionType type) {
            this.activityInfo = activityInfo;
            this.type = type;
        }

        /**
         * OTHERS loads the icon from its stored activity. Built-ins ask their type, passing the
         * enclosing provider.
         */
        public Drawable getIcon() {
            if (type == ShareActionType.OTHERS) {
                return activityInfo.loadIcon(Globals.getAppContext().getPackageManager());
            }
            return type.getIcon(ShareActionProvider.this);
        }

        public CharSequence getLabel() {
            if (type == ShareActionType.OTHERS) {
                return label;
            }
            return type.getLabel(ShareActionProvider.this);
        }

        /**
         * For OTHERS, sends straight to the stored activity, records a share point and returns an
         * already completed future, with no analytics event. For built-ins, records the point
         * first, except for the two types below, then goes through the type's share. Both paths
         * use the provider passed in, not the enclosing one.
         */
        public final Future<?> share(ShareActionProvider provider, List<Uri> imageUris) {
            if (type == ShareActionType.OTHERS) {
                provider.shareToActivity(activityInfo, imageUris);

                SettableFuture<?> future = SettableFuture.create();
                future.set(null);

                PointHelper.INSTANCE.record(PointActionSetting.SharePhoto, System.currentTimeMillis(), false);

                return future;
            }
            // Beauty Circle and Facebook record the share points elsewhere
            if (type != ShareActionType.BEAUTY_CIRCLE && type != ShareActionType.FACEBOOK) {
                PointHelper.INSTANCE.record(PointActionSetting.SharePhoto, System.currentTimeMillis(), false);
            }

            return type.share(provider, imageUris);
        }

        public boolean isAvailable() {
            // Only OTHERS targets are checked against installed packages, so an app removed after
            // the list was built reports false. Built-in targets always report true.
            if (type == ShareActionType.OTHERS && activityInfo != null) {
                return PackageUtils.isInstalled(Globals.getAppContext(), activityInfo.packageName);
            }
            return true;
        }
    }

    /**
     * Orders targets by their stored label using the default-locale Collator at PRIMARY strength,
     * which ignores case and, in most locales, accents. "whatsapp" and "WhatsApp" therefore
     * compare equal. Every compared target needs a non-null label, so only targets built from a
     * ResolveInfo can be sorted.
     */
    static class ShareTargetComparator implements Comparator {

        private final Collator collator;

        public final int compareTargets(ShareTarget a, ShareTarget b) {
            CharSequence sa = a.label;
            CharSequence sb = b.label;
            return collator.compare(sa.toString(), sb.toString());
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Raw Comparator: any element that is not a ShareTarget throws ClassCastException.
            return compareTargets((ShareTarget) o1, (ShareTarget) o2);
        }

        ShareTargetComparator() {
            collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);
        }
    }

    /**
     * Turns a look into the link attached to an Instagram Stories share. ShareSource picks the
     * deeplink base and the editMode name. The look's guid decides between no link, a plain
     * deeplink and an upload.
     */
    public static class ShareLookInfo {
        public enum ShareSource {
            EDIT_ROOM("https://m.beautycircle.com/ap/ymk/action/trylooks/?appName=ymk&bts=1&SourceType=ig_stories", "Edit"),
            MAKEUP_CAM("https://m.beautycircle.com/ap/ymk/action/trymakeupcamlooks/?appName=ymk&bts=1&SourceType=ig_stories", "Live");

            /**
             * Base link for stock looks. resolveShareLook appends the look guid to it as a Guid
             * query parameter.
             */
            final String deeplink;
            /**
             * Sent as the editMode query parameter of links for user-made looks.
             */
            final String sourceName;

            ShareSource(String deeplink, String sourceName) {
                this.deeplink = deeplink;
                this.sourceName = sourceName;
            }
        }

        private final ShareSource source;
        private final DataEditCenter look;

        /**
         * Copies both builder values. look stays null if setLook was never called.
         */
        ShareLookInfo(ShareLookBuilder builder) {
            source = builder.source;
            look = builder.look;
        }

        /**
         * An empty guid, or "default_original_looks" compared without case, means no look is
         * applied, so no link is produced.
         */
        private static boolean isOriginalLook(String lookId) {
            return TextUtils.isEmpty(lookId) || "default_original_looks".equalsIgnoreCase(lookId);
        }

        private static boolean isUserMadeLook(String lookId) {
            return PanelDataCenter.getLookType(lookId) == PanelDataCenter.LookType.USERMADE;
        }

        /**
         * Defers the work to the io scheduler, and the caller observes on the main thread. Both
         * arguments handed to resolveShareLook are the same object.
         */
        static Single<String> createShareLook(final Activity activity, final ShareLookInfo shareLook) {
            return Single.just(shareLook)
                    .flatMap(new io.reactivex.functions.Function<ShareLookInfo, SingleSource<String>>() {
                @Override
                public SingleSource<String> apply(ShareLookInfo shareLookInfo) throws Exception {
                    return resolveShareLook(shareLook, activity, shareLookInfo);
                }
            })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io());
        }

        /**
         * There are three outcomes, checked in order. An original look gives "". A user-made look
         * is exported and uploaded and gives the upload link. Any other look gives the source's
         * deeplink with its guid appended, so guid "abc" gives the base link plus "&Guid=abc".
         * shareLook.look must have been set on the builder, because it is dereferenced here.
         */
        private static SingleSource<String> resolveShareLook(ShareLookInfo shareLook, Activity activity, ShareLookInfo shareLookInfo) throws Exception {
            if (isOriginalLook(shareLook.look.getLookGuid())) {
                Log.d("ShareActionProvider", "Look is original");
                return Single.just("");
            }
            if (isUserMadeLook(shareLook.look.getLookGuid())) {
                Log.d("ShareActionProvider", "Look is user-made, LookGuid: " + shareLook.look.getLookGuid());
                return uploadUserMadeLook(activity, shareLook);
            }
            String deeplinkUrl = Uri.parse(shareLook.source.deeplink)
                    .buildUpon()
                    .appendQueryParameter("Guid", shareLook.look.getLookGuid())
                    .build()
                    .toString();
            Log.d("ShareActionProvider", "Look share deeplink: " + deeplinkUrl);
            return Single.just(deeplinkUrl);
        }

        private static String generateLookContent(ShareLookInfo shareLook) throws Exception {
            return TemplateUtils.exportLook(shareLook.look, PanelDataCenter.SupportMode.ALL, null);
        }

        private static Single<String> uploadUserMadeLook(Activity activity, final ShareLookInfo shareLook) {
            // Export, upload and link building run as one chain on the io scheduler. An error in
            // any step ends the Single with that error, which shareToInstagramStories only logs.
            return Single.fromCallable(() -> generateLookContent(shareLook))
                    .flatMap(contentZip -> {
                        return uploadContentZip(activity, contentZip);
                    })
                        .map(uploadResult -> {
                                    return buildShareLookUrl(shareLook, uploadResult);
                                })
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io());
        }

        private static String buildShareLookUrl(ShareLookInfo shareLook, NetworkFile.UploadFileResult uploadFileResult) throws Exception {
            // Adds version, guid, downloadurl and editMode, in that order. The download URL is
            // Uri.encode-d and then encoded again by appendQueryParameter, so "a/b" arrives as
            // "a%252Fb". A null originalUrl gives an empty downloadurl.
            String deeplink = Uri.parse("https://m.beautycircle.com/ap/ymk/action_getShareLook/?appName=ymk&bts=1&SourceType=ig_stories")
                    .buildUpon()
                    .appendQueryParameter("version", String.valueOf(TemplateUtils.templateVersion))
                    .appendQueryParameter("guid", shareLook.look.getLookGuid())
                    .appendQueryParameter("downloadurl", uploadFileResult.originalUrl != null ?
                            Uri.encode(uploadFileResult.originalUrl.toString()) : "")
                    .appendQueryParameter("editMode", shareLook.source.sourceName)
                    .build()
                    .toString();
            Log.d("ShareActionProvider", "The user-made share look, deeplink: " + deeplink);
            return deeplink;
        }

        private static SingleSource<NetworkFile.UploadFileResult> uploadContentZip(Activity activity, String contentZip) throws Exception {
            Log.d("ShareActionProvider", "contentZip: " + contentZip);

            // prepareUpload receives the exported content string and empty metadata. A null
            // result, or an activity that no longer passes ActivityGuard, ends the chain with
            // IllegalArgumentException before any upload starts.
            NetworkFile.UploadInfo fileInfo = NetworkFile.prepareUpload(contentZip, new FileMetadata());
            if (fileInfo == null || !ActivityGuard.of(activity).pass()) {
                throw new IllegalArgumentException("The contentZip is null or activity has been destroyed");
            }

            // Uploaded as a Share file under the current user's guid. toSingle converts the upload
            // call's result into a Single for the chain.
            final String userGuid = AccountManager.getUserGuid();
            return NetworkFile.uploadFile(userGuid, NetworkFile.FileType.Share, fileInfo).toSingle();
        }

        /**
         * source is fixed at construction. setLook must be called before build whenever the result
         * will be resolved. build copies both values into a ShareLookInfo whose fields are final,
         * so later setLook calls do not change infos already built.
         */
        public static class ShareLookBuilder {
            final ShareSource source;
            private DataEditCenter look;

            public ShareLookBuilder(ShareSource source) {
                this.source = source;
            }

            public ShareLookBuilder setLook(DataEditCenter look) {
                this.look = look;
                return this;
            }

            public ShareLookInfo build() {
                return new ShareLookInfo(this);
            }
        }
    }
}
