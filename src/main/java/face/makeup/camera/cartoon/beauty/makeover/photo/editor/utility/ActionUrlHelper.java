package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.cyberlink.beautycircle.model.network.NetworkConfig;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.VideoConsultationUserActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExtraDownloadCategoryActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.IAPWebViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LibraryPickerActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ShopCameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ShopCartWebViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.WebViewerExActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

/**
 * Reads the app's action URLs ({@code ymk://host/path?query}) and starts the screen each one names:
 * the launcher, the live camera (makeup cam, looks, SKUs, shared looks, collections in live mode),
 * the shop camera, the photo picker (pick-photo and collections in edit mode), the store, category
 * download and cart pages, the one-on-one consultation page and redirects to web pages. A link that names an app version newer than this one fails with
 * {@link IllegalVersionException}; a link that cannot be handled fails with
 * {@link IllegalArgumentException}.
 */
public final class ActionUrlHelper {
    private static final String TAG = "ActionUrlHelper";

    public static final String SCHEME = "ymk";
    /** The redirect link that wraps any other URL. */
    public static final String ACTION_URL_PREFIX = SCHEME + "://redirect?RedirectUrl=";
    public static final String DEFAULT_PREFIX = ACTION_URL_PREFIX;
    public static final String DEFAULT = DEFAULT_PREFIX;
    public static final String ACTION = "action";

    private static final String PARAM_REDIRECT_URL = "RedirectUrl";
    private static final String PARAM_REQUIRED_VERSION = "requiredAppVer";
    private static final String PARAM_EDIT_MODE = "editMode";
    private static final String PROMOTION_PAGE = "promotion_page";
    private static final String EXTRA_HOST = "extra";
    /** {@code ymk://action/shopmakeupcam/look?Guid=...} and {@code .../shopmakeupcam/<skuType>?SkuGuid=...}. */
    private static final String SHOP_MAKEUP_CAM = "shopmakeupcam";
    private static final String SHOP_LOOK = "look";
    /** {@code ymk://action_getShareLook/?version=...&guid=...&downloadurl=...}: a shared look to try. */
    private static final String HOST_SHARE_LOOK = "action_getShareLook";
    /** {@code ymk://action_consult/brand_call_from_bc_brand?SourceType=...}: the one-on-one consultation. */
    private static final String HOST_CONSULT = "action_consult";

    /** What an action URL leads to. */
    public enum ParseResult {
        PARSE_FAILED,
        LAUNCHER,
        CAMERA,
        VIDEO,
        EDIT,
        WEB,
        STORE,
        CONSULT
    }

    /** The link needs a newer version of the app. */
    public static class IllegalVersionException extends Exception {
        public IllegalVersionException(String message) {
            super(message);
        }
    }

    private ActionUrlHelper() {
    }

    private static String str(int id) {
        return Globals.getAppContext().getString(id);
    }

    // ---- classification ----

    public static boolean isHttpScheme(String scheme) {
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public static boolean isSupportedScheme(String scheme) {
        return SCHEME.equalsIgnoreCase(scheme) || isHttpScheme(scheme);
    }

    /** True for a link of the app's own scheme. */
    public static boolean isActionUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return SCHEME.equalsIgnoreCase(uri.getScheme()) || str(R.string.appscheme).equalsIgnoreCase(uri.getScheme());
    }

    /** True for {@code ymk://extra/<CATEGORY>?categoryId=...}. */
    public static boolean isCategoryUrl(String url) {
        if (!isActionUrl(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return EXTRA_HOST.equalsIgnoreCase(uri.getHost()) && !TextUtils.isEmpty(uri.getQueryParameter("categoryId"));
    }

    /** True for {@code ymk://action/promotion_page/<name>}. */
    public static boolean isPromotionPageUrl(String url) {
        if (!isActionUrl(url)) {
            return false;
        }
        List<String> segments = Uri.parse(url).getPathSegments();
        return segments.size() >= 2 && PROMOTION_PAGE.equalsIgnoreCase(segments.get(0));
    }

    /** The page name of a promotion page link, or "". */
    public static String getPromotionPageName(String url) {
        if (!isPromotionPageUrl(url)) {
            return "";
        }
        return Uri.parse(url).getPathSegments().get(1);
    }

    /** What the link leads to; PARSE_FAILED for a link this app cannot handle. */
    public static ParseResult parse(String url) {
        if (TextUtils.isEmpty(url)) {
            return ParseResult.PARSE_FAILED;
        }
        Uri uri = Uri.parse(url);
        if (isHttpScheme(uri.getScheme())) {
            return ParseResult.WEB;
        }
        if (!isActionUrl(url) || uri.getHost() == null) {
            return ParseResult.PARSE_FAILED;
        }
        String host = uri.getHost();
        List<String> segments = uri.getPathSegments();
        String first = segments.isEmpty() ? "" : segments.get(0);
        if (host.equalsIgnoreCase(str(R.string.host_launcher))) {
            return ParseResult.LAUNCHER;
        }
        if (host.equalsIgnoreCase(str(R.string.host_makeupcam)) || host.equalsIgnoreCase(str(R.string.host_trymakeupcamlooks))
                || host.equalsIgnoreCase(str(R.string.a_trysku)) || host.equalsIgnoreCase(HOST_SHARE_LOOK)) {
            return ParseResult.CAMERA;
        }
        if (host.equalsIgnoreCase(str(R.string.a_pickphoto))) {
            return ParseResult.EDIT;
        }
        if (host.equalsIgnoreCase(str(R.string.host_redirect)) || host.equalsIgnoreCase(str(R.string.host_web_ready))) {
            return ParseResult.WEB;
        }
        if (host.equalsIgnoreCase(str(R.string.host_iap_page)) || host.equalsIgnoreCase(str(R.string.host_shop_cart))
                || EXTRA_HOST.equalsIgnoreCase(host)) {
            return ParseResult.STORE;
        }
        if (host.equalsIgnoreCase(HOST_CONSULT)) {
            return ParseResult.CONSULT;
        }
        if (host.equalsIgnoreCase(ACTION)) {
            if (first.equalsIgnoreCase(str(R.string.a_trymakeupcamlooks)) || first.equalsIgnoreCase(str(R.string.a_trysku))
                    || first.equalsIgnoreCase(SHOP_MAKEUP_CAM)) {
                return ParseResult.CAMERA;
            }
            if (first.equalsIgnoreCase(str(R.string.a_pickphoto))) {
                return ParseResult.EDIT;
            }
            if (first.equalsIgnoreCase(str(R.string.tryMakeupCollection))) {
                return "Edit".equalsIgnoreCase(uri.getQueryParameter(PARAM_EDIT_MODE)) ? ParseResult.EDIT : ParseResult.CAMERA;
            }
            if (first.equalsIgnoreCase(PROMOTION_PAGE)) {
                return ParseResult.WEB;
            }
        }
        return ParseResult.PARSE_FAILED;
    }

    // ---- url building ----

    /** The URL with the query ("key=value") appended. */
    public static String appendQuery(String url, String query) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(query)) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    public static String appendParameter(String url, String query) {
        return appendQuery(url, query);
    }

    /** The redirect link for a non-app URI; an app link is returned as it is. */
    public static Uri toActionUri(Uri uri) {
        if (uri == null || SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return uri;
        }
        return Uri.parse(ACTION_URL_PREFIX + encode(uri.toString()));
    }

    /** The URI to show: a redirect link is unwrapped to the URL it carries. */
    public static Uri toViewableUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (SCHEME.equalsIgnoreCase(uri.getScheme()) && str(R.string.host_redirect).equalsIgnoreCase(uri.getHost())) {
            String target = uri.getQueryParameter(PARAM_REDIRECT_URL);
            if (!TextUtils.isEmpty(target)) {
                return Uri.parse(target);
            }
        }
        return uri;
    }

    /** The URL a redirect parameter carries, decoded once more if it is still encoded. */
    public static String parseRedirectUrl(String redirectUrl) {
        if (TextUtils.isEmpty(redirectUrl)) {
            return redirectUrl;
        }
        if (redirectUrl.contains("://")) {
            return redirectUrl;
        }
        try {
            return URLDecoder.decode(redirectUrl, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return redirectUrl;
        }
    }

    /** A brand id as a folder name: lower case, letters, digits and '_' only. */
    public static String toFolderName(String name) {
        if (name == null) {
            return "";
        }
        return name.toLowerCase(Locale.US).replaceAll("[^a-z0-9_]", "_");
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    // ---- starting ----

    /**
     * Starts the screen of the action URL. The extras of the intent go along to the started
     * screen.
     */
    public static void startActivityByActionUrl(String url, Activity activity, Intent intent) throws Exception {
        if (TextUtils.isEmpty(url) || activity == null) {
            throw new IllegalArgumentException("empty url");
        }
        Uri uri = Uri.parse(url);
        checkVersion(uri);
        ParseResult result = parse(url);
        Intent target;
        switch (result) {
            case LAUNCHER:
                target = new Intent(activity.getApplicationContext(), LauncherActivity.class);
                break;
            case CAMERA:
            case VIDEO:
                target = cameraIntent(activity, uri);
                break;
            case EDIT:
                target = new Intent(activity.getApplicationContext(), LibraryPickerActivity.class);
                break;
            case WEB:
                target = webIntent(activity, uri);
                break;
            case STORE:
                target = storeIntent(activity, uri);
                break;
            case CONSULT:
                target = new Intent(activity.getApplicationContext(), VideoConsultationUserActivity.class);
                break;
            default:
                throw new IllegalArgumentException("unsupported action url: " + url);
        }
        if (intent != null && intent.getExtras() != null) {
            target.putExtras(intent.getExtras());
        }
        if (target.getData() == null && !isHttpScheme(uri.getScheme())) {
            target.setData(uri);
        }
        if (!ActivityNavigator.startActivity(activity, target)) {
            throw new IllegalStateException("no activity for " + url);
        }
    }

    /**
     * The camera for a camera link. The link's query parameters go along as extras (SkuGuid,
     * SkuItemGuid, PaletteGuid, PatternGuid, Guid, SourceType...), and the type segment of a makeup
     * cam or shop cam link as "SkuType". A shop cam link opens the shop camera in its mode. A
     * collection link is read from the data by the camera.
     */
    private static Intent cameraIntent(Context context, Uri uri) {
        List<String> segments = uri.getPathSegments();
        String first = segments.isEmpty() ? "" : segments.get(0);
        boolean shop = ACTION.equalsIgnoreCase(uri.getHost()) && first.equalsIgnoreCase(SHOP_MAKEUP_CAM);
        Intent target = new Intent(context.getApplicationContext(), shop ? ShopCameraActivity.class : CameraActivity.class);
        if (first.equalsIgnoreCase(str(R.string.tryMakeupCollection))) {
            return target;
        }
        for (String name : uri.getQueryParameterNames()) {
            target.putExtra(name, uri.getQueryParameter(name));
        }
        String type = str(R.string.host_makeupcam).equalsIgnoreCase(uri.getHost()) ? first
                : shop && segments.size() > 1 ? segments.get(1) : "";
        if (!TextUtils.isEmpty(type) && !SHOP_LOOK.equalsIgnoreCase(type)) {
            target.putExtra("SkuType", type);
        }
        if (shop) {
            target.putExtra("ShopCameraMode", true);
        }
        return target;
    }

    private static Intent webIntent(Context context, Uri uri) {
        String url = isHttpScheme(uri.getScheme()) ? uri.toString() : toViewableUri(uri).toString();
        return new Intent(context.getApplicationContext(), WebViewerExActivity.class).putExtra(PARAM_REDIRECT_URL, url);
    }

    private static Intent storeIntent(Context context, Uri uri) {
        if (str(R.string.host_shop_cart).equalsIgnoreCase(uri.getHost())) {
            return new Intent(context.getApplicationContext(), ShopCartWebViewActivity.class).setData(uri)
                    .putExtra(PARAM_REDIRECT_URL, NetworkConfig.getCartUrl());
        }
        if (isCategoryUrl(uri.toString())) {
            return new Intent(context.getApplicationContext(), ExtraDownloadCategoryActivity.class).setData(uri)
                    .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", Long.parseLong(uri.getQueryParameter("categoryId")));
        }
        return new Intent(context.getApplicationContext(), IAPWebViewActivity.class).setData(uri);
    }

    /** A link that names a newer app version than this one is refused. */
    private static void checkVersion(Uri uri) throws IllegalVersionException {
        if (uri.isOpaque()) {
            return;
        }
        String required = uri.getQueryParameter(PARAM_REQUIRED_VERSION);
        if (TextUtils.isEmpty(required)) {
            return;
        }
        String current;
        try {
            Context context = Globals.getAppContext();
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return;
        }
        if (compareVersions(required, current) > 0) {
            throw new IllegalVersionException("requires " + required + ", app is " + current);
        }
    }

    /** Compares dotted versions number by number ("2.10" > "2.9"). */
    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseInt(x[i]) : 0;
            int q = i < y.length ? parseInt(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9].*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Starts the action URL; a failure is logged and shown as the unsupported-link message. */
    public static void openActionUrl(Activity activity, Uri uri, Intent intent) {
        try {
            startActivityByActionUrl(uri.toString(), activity, intent);
        } catch (Throwable e) {
            Log.e(TAG, "openActionUrl " + uri, e);
            showErrorDialog(activity, R.string.Message_Dialog_unsupported_deeplink, (dialog, which) -> dialog.dismiss());
        }
    }

    public static void openActionUrl(String url, Activity activity, Intent intent) {
        if (url != null) {
            openActionUrl(activity, Uri.parse(url), intent);
        }
    }

    /** Opens a collection link in the photo editor (edit mode). */
    public static void openActionUrlForEdit(Activity activity, Uri uri, Intent intent) {
        openTryMakeupCollection(activity, uri, "Edit", intent);
    }

    /** Opens a makeup collection link in the given mode: "Live" (camera) or "Edit" (photo). */
    public static void openTryMakeupCollection(Activity activity, Uri uri, String editMode, Intent intent) {
        Uri withMode = replaceQueryParameter(uri, PARAM_EDIT_MODE, editMode);
        Intent target = new Intent(activity.getApplicationContext(),
                "Edit".equalsIgnoreCase(editMode) ? LibraryPickerActivity.class : CameraActivity.class).setData(withMode);
        if (intent != null && intent.getExtras() != null) {
            target.putExtras(intent.getExtras());
        }
        ActivityNavigator.startActivity(activity, target);
    }

    /** The URI with every value of the key replaced by the one given value. */
    private static Uri replaceQueryParameter(Uri uri, String key, String value) {
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!key.equals(name)) {
                for (String v : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, v);
                }
            }
        }
        return builder.appendQueryParameter(key, value).build();
    }

    /** Opens the photo picker for the link (apply its makeup to a photo). */
    public static void openPhotoPicker(Activity activity, Uri uri, Intent intent) {
        Intent target = new Intent(activity.getApplicationContext(), LibraryPickerActivity.class).setData(uri);
        if (intent != null && intent.getExtras() != null) {
            target.putExtras(intent.getExtras());
        }
        ActivityNavigator.startActivity(activity, target);
    }

    /** Opens the live camera for the link. */
    public static void openCamera(Activity activity, Uri uri, Intent intent) {
        Intent target = cameraIntent(activity, uri).setData(uri);
        if (intent != null && intent.getExtras() != null) {
            target.putExtras(intent.getExtras());
        }
        ActivityNavigator.startActivity(activity, target);
    }

    // ---- dialogs ----

    /** Shows a message with an OK button that calls the listener. */
    public static void showDialog(Activity activity, @StringRes int messageId, DialogInterface.OnClickListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new android.app.AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_Ok, listener)
                .show();
    }

    public static void showMessageDialog(Activity activity, @StringRes int messageId, DialogInterface.OnClickListener listener) {
        showDialog(activity, messageId, listener);
    }

    public static void showErrorDialog(Activity activity, @StringRes int messageId, DialogInterface.OnClickListener listener) {
        showDialog(activity, messageId, listener);
    }

    public static void showAlertDialog(Activity activity, @StringRes int messageId, DialogInterface.OnClickListener listener) {
        showDialog(activity, messageId, listener);
    }
}
