/*
 * Shares an image URI to a chosen target app. targetOf maps a ShareActionProvider.ShareActionType
 * to a Target, callers build ShareParams with its Builder, and share dispatches on the target to
 * one helper per group. Most helpers first look for an installed activity whose package starts
 * with the target's package name, and open that package's market page when none exists. Email and
 * messages go straight through ShareActionProvider with the subject and text added as URI query
 * parameters. NONE, and any target without a case in share, does nothing.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.brandcampaign;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.ImmutableMap;
import com.pf.common.utility.Log;
import com.pf.common.utility.ShareUriUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.ShareActionProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLogger;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShareUtils {
    /**
     * OTHERS maps to NONE explicitly, and types missing from targetsByType also come back as NONE
     * rather than null, so share can switch on the result without a null check.
     */
    public static Target targetOf(ShareActionProvider.ShareActionType actionType) {
        Target target = targetsByType.get(actionType);
        return target == null ? Target.NONE : target;
    }

    public static void share(Activity activity, ShareParams params) {
        // params.target must be non-null, because switching on a null enum throws
        // NullPointerException and the Builder sets no default target. TWITTER and the two
        // INSTAGRAM targets use a plain intent; the other handled targets go through
        // ShareActionProvider.
        switch (params.target) {
            case FACEBOOK_ME:
                shareToFacebook(activity, params);
                break;
            case TWITTER:
            case INSTAGRAM:
            case INSTAGRAM_STORIES:
                shareViaIntent(activity, params);
                break;
            case WECHAT:
            case WECHAT_MOMENT:
                shareToWeChat(activity, params);
                break;
            case WEIBO:
                shareToWeibo(activity, params);
                break;
            case EMAIL:
                shareByEmail(activity, params);
                break;
            case MESSAGES:
                shareByMessages(activity, params);
                break;
            case U:
                shareToU(activity, params);
                break;
            default:
                break;
        }
    }

    /**
     * Unlike most targets, email and messages skip the installed-app check and the market
     * fallback.
     */
    private static void shareByEmail(Activity activity, ShareParams params) {
        ShareActionProvider.ImageShareActionProvider provider = new ShareActionProvider.ImageShareActionProvider(activity);
        Uri uri = withEmailParams(params.uri, params.subject, params.text);
        ShareActionProvider.ShareActionType.EMAIL.share(provider, Collections.singletonList(uri));
    }

    private static void shareByMessages(Activity activity, ShareParams params) {
        ShareActionProvider.ImageShareActionProvider provider = new ShareActionProvider.ImageShareActionProvider(activity);
        Uri uri = withEmailParams(params.uri, params.subject, params.text);
        ShareActionProvider.ShareActionType.MESSAGES.share(provider, Collections.singletonList(uri));
    }

    /**
     * Subject and content are appended only when EMAIL_SUBJECT is absent. A URI that already has a
     * subject keeps its own value, and no EMAIL_CONTENT is added to it either.
     */
    private static Uri withEmailParams(Uri uri, String subject, String content) {
        if (uri.getQueryParameter("EMAIL_SUBJECT") == null) {
            uri = uri.buildUpon()
                    .appendQueryParameter("EMAIL_SUBJECT", subject)
                    .appendQueryParameter("EMAIL_CONTENT", content)
                    .build();
        }
        return uri;
    }

    private static void shareToWeChat(Activity activity, ShareParams params) {
        // This intent is only used to check that a matching app can receive images; the share
        // itself is done by ShareActionProvider.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");
        ResolveInfo info = findTargetApp(intent, params);
        // When no installed app matches, the user is sent to the market page and nothing is
        // shared.
        if (info == null) {
            openMarket(activity, params);
            return;
        }
        ShareActionProvider.ExtendedImageShareActionProvider provider =
                new ShareActionProvider.ExtendedImageShareActionProvider(activity);
        switch (params.target) {
            case WECHAT:
                ShareActionProvider.ShareActionType.WECHAT.share(
                        provider, Collections.singletonList(params.uri));
                break;
            case WECHAT_MOMENT:
            // default shares the WECHAT_MOMENT branch; share routes only WECHAT and WECHAT_MOMENT
            // to this method.
            default:
                ShareActionProvider.ShareActionType.WECHAT_MOMENT.share(
                        provider, Collections.singletonList(params.uri));
                break;
        }
    }

    /**
     * Uses the same app check and market fallback as shareToWeChat, then shares through the WEIBO
     * action type.
     */
    private static void shareToWeibo(Activity activity, ShareParams params) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");
        ResolveInfo info = findTargetApp(intent, params);
        if (info == null) {
            openMarket(activity, params);
            return;
        }
        ShareActionProvider.ExtendedImageShareActionProvider provider =
                new ShareActionProvider.ExtendedImageShareActionProvider(activity);
        ShareActionProvider.ShareActionType.WEIBO.share(
                provider, Collections.singletonList(params.uri));
    }


    private static void shareToFacebook(Activity activity,
                                        ShareParams params) {
        // A non-empty suffix makes this show a busy indicator tagged with that suffix and return
        // without sharing. The activity must then be a BaseFragmentActivity, or the cast throws
        // ClassCastException.
        if (!TextUtils.isEmpty(ShareActionProvider.ShareActionType.FACEBOOK.getSuffix())) {
            ((BaseFragmentActivity)activity)
                    .showBusyIndicatorWithTag(ShareActionProvider.ShareActionType.FACEBOOK.getSuffix());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        ResolveInfo info = findTargetApp(intent, params);
        if (info == null) {
            openMarket(activity, params);
            return;
        }
        ShareActionProvider.ExtendedImageShareActionProvider provider =
                new ShareActionProvider.ExtendedImageShareActionProvider(activity);
        ShareActionProvider.ShareActionType.FACEBOOK.share(
                provider, Collections.singletonList(params.uri));
    }

    /**
     * Follows the same suffix check, app lookup and market fallback as shareToFacebook, using the
     * U action type.
     */
    private static void shareToU(Activity activity, ShareParams params) {
        if (!TextUtils.isEmpty(ShareActionProvider.ShareActionType.U.getSuffix())) {
            ((BaseFragmentActivity)activity)
                    .showBusyIndicatorWithTag(ShareActionProvider.ShareActionType.U.getSuffix());
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        ResolveInfo info = findTargetApp(intent, params);
        if (info == null) {
            openMarket(activity, params);
            return;
        }
        ShareActionProvider.ExtendedImageShareActionProvider provider =
                new ShareActionProvider.ExtendedImageShareActionProvider(activity);
        ShareActionProvider.ShareActionType.U.share(
                provider, Collections.singletonList(params.uri));
    }

    private static void shareViaIntent(Activity activity,
                                       ShareParams params) {
        // EXTRA_STREAM carries the URI returned by ShareUriUtils.getShareUri, and
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, params.text);
        intent.putExtra(Intent.EXTRA_STREAM, ShareUriUtils.getShareUri(params.uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");
        ResolveInfo info = findTargetApp(intent, params);
        if (info == null) {
            openMarket(activity, params);
            return;
        }
        // Restricting the intent to the matched package sends it to that app rather than to any
        // other app that accepts image shares.
        intent.setPackage(info.activityInfo.packageName);
        activity.startActivity(intent);
    }

    /**
     * Returns the first resolved activity, in PackageManager order, whose lowercased package name
     * starts with the target's package, so a package that extends that prefix also matches.
     * MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT. Lowercasing with
     * Locale.US avoids locale-specific case rules such as the Turkish dotless i.
     */
    private static ResolveInfo findTargetApp(Intent intent, ShareParams params) {
        List<ResolveInfo> list = Globals.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : list) {
            if (info.activityInfo.packageName.toLowerCase(Locale.US).startsWith(params.target.packageName)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Builds a market deep link to the target's package. Any Throwable from launching it is logged
     * and sent to ConsultationLogger, then a message dialog is shown whose button only dismisses
     * it.
     */
    private static void openMarket(Activity activity, ShareParams params) {
        final String deepLink = "market://details?id=" + params.target.packageName;
        try {
            ActionUrlHelper.startActivityByActionUrl(deepLink, activity, new Intent());
        } catch (Throwable th) {
            Log.d(TAG, "ActionUrlHelper.startActivityByActionUrl failed", th);
            ConsultationLogger.logWarning(TAG,
                    "ActionUrlHelper.startActivityByActionUrl failed", th);
            ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    }


    private static final String TAG = "ShareUtils";

    /**
     * Guava's ImmutableMap builder throws at build time on a duplicate key, so each
     * ShareActionType appears at most once here, and the map cannot be changed afterwards.
     */
    private static final Map<ShareActionProvider.ShareActionType, Target> targetsByType = ImmutableMap
            .<ShareActionProvider.ShareActionType, Target>builder()
            .put(ShareActionProvider.ShareActionType.FACEBOOK,
                    Target.FACEBOOK_ME)
            .put(ShareActionProvider.ShareActionType.TWITTER,
                    Target.TWITTER)
            .put(ShareActionProvider.ShareActionType.INSTAGRAM,
                    Target.INSTAGRAM)
            .put(ShareActionProvider.ShareActionType.INSTAGRAM_STORIES,
                    Target.INSTAGRAM_STORIES)
            .put(ShareActionProvider.ShareActionType.WECHAT,
                    Target.WECHAT)
            .put(ShareActionProvider.ShareActionType.WECHAT_MOMENT,
                    Target.WECHAT_MOMENT)
            .put(ShareActionProvider.ShareActionType.EMAIL,
                    Target.EMAIL)
            .put(ShareActionProvider.ShareActionType.MESSAGES,
                    Target.MESSAGES)
            .put(ShareActionProvider.ShareActionType.WEIBO,
                    Target.WEIBO)
            .put(ShareActionProvider.ShareActionType.U,
                    Target.U)
            .put(ShareActionProvider.ShareActionType.OTHERS,
                    Target.NONE)
            .build();

    /**
     * findTargetApp matches packageName as a prefix, and openMarket puts it in the market link.
     * Two pairs of targets share a package name, so each pair resolves to the same installed app.
     */
    public enum Target {
        FACEBOOK_ME("com.facebook.katana"),
        TWITTER("com.twitter.android"),
        INSTAGRAM("com.instagram.android"),
        INSTAGRAM_STORIES("com.instagram.android"),
        WECHAT("com.tencent.mm"),
        WECHAT_MOMENT("com.tencent.mm"),
        WEIBO("com.sina.weibo"),
        EMAIL("com.android.email"),
        MESSAGES("com.android.mms"),
        U("xxxxxxxxxxxxxxxxxx"),
        NONE("");

        private final String packageName;

        private Target(String packageName) {
            this.packageName = packageName;
        }
    }

    /**
     * Created only through Builder, which defaults subject and text to empty strings and uri to an
     * empty Uri but leaves target null.
     */
    public static class ShareParams {
        public static class Builder {
            private Target target;
            private String subject = "";
            private String text = "";
            private Uri uri = new Uri.Builder().build();

            public Builder() {

            }

            public Builder setTarget(Target target) {
                this.target = target;
                return this;
            }

            public Builder setSubject(String subject) {
                this.subject = subject;
                return this;
            }

            public Builder setText(String text) {
                this.text = text;
                return this;
            }

            public Builder setUri(Uri uri) {
                this.uri = uri;
                return this;
            }

            /**
             * build copies the Builder's current values, so later Builder calls don't change a
             * ShareParams that has already been built.
             */
            public ShareParams build() {
                return new ShareParams(this);
            }
        }

        private ShareParams(Builder builder) {
            this.target = builder.target;
            this.subject = builder.subject;
            this.text = builder.text;
            this.uri = builder.uri;
        }

        private final Target target;
        private String subject = "";
        private String text = "";
        private final Uri uri;
    }
}
