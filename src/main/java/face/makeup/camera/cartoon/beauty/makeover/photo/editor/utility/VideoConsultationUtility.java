package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.AppContext;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.model.SkuBeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.VideoConsultationActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.model.MeetingInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.LiveCategoryCtrl;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;

/**
 * The video consultation session of this process: the products, looks and makeup features that
 * the call offers, plus the dialogs, checks and logging shared by the consultation screens.
 * Outside a call getInstance() answers an empty instance and isEnabled() is false.
 */
public final class VideoConsultationUtility {
    private static final String TAG = "VideoConsultation";
    private static final String PREFS = "VideoConsultationUtility";
    private static final String KEY_UNDERAGE = "UNDERAGE";
    private static final String KEY_USER_PAGE_CREATED = "USER_PAGE_CREATED";

    private static final VideoConsultationUtility NOP = new VideoConsultationUtility(null);
    private static volatile VideoConsultationUtility instance = NOP;

    /** Sku guids that the consultation offers; empty when it offers none. */
    public final Set<String> skuConfig = Collections.synchronizedSet(new LinkedHashSet<String>());
    public final ProductPanelTypeHelper productPanelTypeHelper = new ProductPanelTypeHelper();
    /** Emits true once the products of the session are known. */
    public final ObservableSource<Boolean> productQueryFlow;
    /** Emits each makeup category once its content has been downloaded for the call. */
    public final PublishSubject<LiveCategoryCtrl.LiveCategory> categoryDownloadEvents = PublishSubject.create();

    private final MeetingInfo meetingInfo;
    private final BehaviorSubject<Boolean> productsReady = BehaviorSubject.create();
    private final Map<String, QueryProductBySkuResponse> products = Collections.synchronizedMap(new LinkedHashMap<String, QueryProductBySkuResponse>());
    private final Map<String, QueryProductByLookResponse> looks = Collections.synchronizedMap(new LinkedHashMap<String, QueryProductByLookResponse>());
    private final Set<String> featureTypes = Collections.synchronizedSet(new LinkedHashSet<String>());
    private final Set<LiveCategoryCtrl.LiveCategory> downloadedCategories = Collections.synchronizedSet(EnumSet.noneOf(LiveCategoryCtrl.LiveCategory.class));

    private VideoConsultationUtility(MeetingInfo meetingInfo) {
        this.meetingInfo = meetingInfo;
        this.productQueryFlow = productsReady.take(1L);
    }

    // ---------------------------------------------------------------- session

    public static VideoConsultationUtility getInstance() {
        return instance;
    }

    /** True while a consultation session is open (between startConsultation and release). */
    public static boolean isEnabled() {
        return instance != NOP;
    }

    /** The one-on-one consultation link opened from an entry point, which goes along as "SourceType". */
    public static Uri getConsultationUri(face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKOneToOneConsultationEvent.Source source) {
        return Uri.parse("ymk://action_consult/brand_call_from_bc_brand?").buildUpon()
                .appendQueryParameter("SourceType", source.value()).build();
    }

    /** Shows the one-on-one consultation ad, unless a consultation is already open. */
    public static void show(face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.OneOnOneAd ad) {
        if (!isEnabled()) {
            ad.show();
        }
    }

    /** Opens a session for the meeting and starts the call screen with it. */
    public static void startConsultation(Activity activity, MeetingInfo meetingInfo, boolean fromDeepLink) {
        if (activity == null || meetingInfo == null) {
            Logger.error(TAG, "startConsultation without activity or meeting");
            return;
        }
        synchronized (VideoConsultationUtility.class) {
            instance = new VideoConsultationUtility(meetingInfo);
        }
        Logger.info(TAG, "startConsultation: " + meetingInfo.getMeetingId());
        activity.startActivity(new Intent(activity, VideoConsultationActivity.class)
                .putExtra("MEETING_INFO", meetingInfo)
                .putExtra("FROM_DEEPLINK", fromDeepLink));
    }

    /** Closes the session; getInstance() answers the empty instance again. */
    public void release() {
        synchronized (VideoConsultationUtility.class) {
            if (instance == this) {
                instance = NOP;
            }
        }
        productsReady.onComplete();
        categoryDownloadEvents.onComplete();
    }

    /** Forgets the products, looks and skus that the current session has loaded. */
    public static void clearVideoConsultationProducts() {
        final VideoConsultationUtility session = instance;
        session.products.clear();
        session.looks.clear();
        session.skuConfig.clear();
    }

    /** True once the session's products are known. */
    public boolean isReady() {
        return !skuConfig.isEmpty() || !looks.isEmpty();
    }

    // ---------------------------------------------------------------- products

    /** Whether the products come from the meeting itself rather than from the brand's list. */
    public boolean useMeetingQueryFlow() {
        return meetingInfo != null && TextUtils.isEmpty(meetingInfo.getBrandId());
    }

    public Single<DoNetworkBrand.ProductObjects> queryProductsForMeeting(MeetingInfo meeting) {
        return queryProducts(meeting.getBrandId(), meeting.isBa);
    }

    /** Loads the products of the open session's meeting; null while no meeting is open. */
    public Single<DoNetworkBrand.ProductObjects> listProducts() {
        return meetingInfo == null ? null : queryProductsForMeeting(meetingInfo);
    }

    /** Loads the brand's products, then the store details of their skus and looks. */
    public Single<DoNetworkBrand.ProductObjects> queryProducts(String brandId, boolean isBa) {
        return DoNetworkBrand.<Void>queryProducts(brandId, isBa).toSingle()
                .doOnSuccess(objects -> onProductObjects(objects));
    }

    private void onProductObjects(DoNetworkBrand.ProductObjects objects) throws Exception {
        final List<String> lookGuids = new ArrayList<>();
        for (DoNetworkBrand.Look look : objects.looks) {
            lookGuids.add(look.getGuid());
        }
        productPanelTypeHelper.update(objects.skuGuids.size(), lookGuids.size());
        if (!objects.skuGuids.isEmpty()) {
            for (QueryProductBySkuResponse product : NetworkStore.INSTANCE.queryProductBySkus(objects.skuGuids).get()) {
                products.put(product.skuGuid, product);
            }
        }
        skuConfig.addAll(objects.skuGuids);
        if (!lookGuids.isEmpty()) {
            for (QueryProductByLookResponse look : NetworkStore.INSTANCE.queryProductByLooks(lookGuids).get()) {
                looks.put(look.lookGuid, look);
            }
        }
        productsReady.onNext(true);
    }

    public List<String> getSkuIds() {
        synchronized (skuConfig) {
            return new ArrayList<>(skuConfig);
        }
    }

    public QueryProductBySkuResponse getProduct(String skuGuid) {
        return skuGuid == null ? null : products.get(skuGuid);
    }

    public Map<String, QueryProductBySkuResponse> getProductMap() {
        synchronized (products) {
            return new LinkedHashMap<>(products);
        }
    }

    public QueryProductByLookResponse getLookProducts(String lookGuid) {
        return lookGuid == null ? null : looks.get(lookGuid);
    }

    /** The look's products, in the order of guids; guids the store does not know are left out. */
    public static ListenableFuture<List<QueryProductByLookResponse>> queryProductsByLook(Collection<String> lookGuids) {
        return NetworkStore.INSTANCE.queryProductByLooks(lookGuids);
    }

    /** The look whose guid is the given guid or that holds a product of that guid, or null. */
    public static QueryProductByLookResponse findProduct(List<QueryProductByLookResponse> looks, String guid) {
        if (looks == null || guid == null) {
            return null;
        }
        for (QueryProductByLookResponse look : looks) {
            if (guid.equals(look.lookGuid) || guid.equals(look.skuGuid) || guid.equals(look.productId)) {
                return look;
            }
            if (look.productRefs != null) {
                for (QueryProductBySkuResponse product : look.productRefs) {
                    if (guid.equals(product.skuGuid) || guid.equals(product.productId)) {
                        return look;
                    }
                }
            }
        }
        return null;
    }

    public static ListenableFuture<DoNetworkCall.CallHistoryResponse> queryCallHistory(long userId, DoNetworkManager.UserRole targetRole,
                                                                                       long toId, Long cursor, boolean autoRefresh) {
        return toFuture(DoNetworkCall.<Void>queryCallHistory(userId, targetRole, toId, cursor, autoRefresh));
    }

    public static ListenableFuture<DoNetworkBA.Result<DoNetworkBA.IsBAResult>> queryIsBA(long userId, boolean noCheckLog) {
        return toFuture(DoNetworkBA.<Void>isBA(userId, noCheckLog));
    }

    private static <R> ListenableFuture<R> toFuture(PromisedTask<Void, Void, R> task) {
        final SettableFuture<R> future = SettableFuture.create();
        task.addCallback(new PromisedTask.TaskCallback<R>() {
            @Override
            protected void onDone(R result) {
                future.set(result);
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                future.setException(error);
            }
        });
        return future;
    }

    // ---------------------------------------------------------------- makeup features

    /** The other side's supported feature types (SkuBeautyMode.FeatureType names). */
    public void setFeatureTypes(Collection<String> types) {
        synchronized (featureTypes) {
            featureTypes.clear();
            featureTypes.addAll(types);
        }
    }

    public boolean isAllFeaturesSupported() {
        return featureTypes.isEmpty();
    }

    public boolean isFeatureSupported(SkuBeautyMode.FeatureType featureType) {
        return isAllFeaturesSupported() || (featureType != null && featureTypes.contains(featureType.toString()));
    }

    public Set<LiveCategoryCtrl.LiveCategory> getDownloadedCategories() {
        return downloadedCategories;
    }

    public void onCategoryDownloaded(LiveCategoryCtrl.LiveCategory category) {
        downloadedCategories.add(category);
        categoryDownloadEvents.onNext(category);
    }

    /** The makeup categories whose feature both sides support and the session offers products of. */
    public List<LiveCategoryCtrl.LiveCategory> getLiveCategories() {
        final Set<String> offered = new LinkedHashSet<>();
        synchronized (products) {
            for (QueryProductBySkuResponse product : products.values()) {
                if (product.skuType != null) {
                    offered.add(product.skuType);
                }
            }
        }
        final List<LiveCategoryCtrl.LiveCategory> categories = new ArrayList<>();
        for (LiveCategoryCtrl.LiveCategory category : LiveCategoryCtrl.LiveCategory.values()) {
            final SkuBeautyMode.FeatureType featureType = category.getFeatureType();
            if (featureType != null && isFeatureSupported(featureType) && offered.contains(featureType.toString())) {
                categories.add(category);
            }
        }
        return categories;
    }

    /** A single makeup category opens its panel directly only for the advisor. */
    public boolean allowsSingleMakeupPanel() {
        return meetingInfo != null && meetingInfo.isBa;
    }

    public enum ProductType {
        LOOK,
        MAKEUP,
        /** Products of a single makeup feature. */
        ONLY_ONE_MAKEUP
    }

    /** Which kinds of product panel the session's products call for. */
    public static final class ProductPanelTypeHelper {
        private final Set<ProductType> types = Collections.synchronizedSet(EnumSet.noneOf(ProductType.class));

        void update(int skuCount, int lookCount) {
            types.clear();
            if (lookCount > 0) {
                types.add(ProductType.LOOK);
            }
            if (skuCount == 1) {
                types.add(ProductType.ONLY_ONE_MAKEUP);
            } else if (skuCount > 1) {
                types.add(ProductType.MAKEUP);
            }
        }

        /** Makeup products need their store details before the panels can show. */
        public boolean needsFurtherQuery() {
            return types.contains(ProductType.MAKEUP) || types.contains(ProductType.ONLY_ONE_MAKEUP);
        }

        public boolean contains(ProductType type) {
            return types.contains(type);
        }

        public Set<ProductType> getProductTypes() {
            synchronized (types) {
                return types.isEmpty() ? EnumSet.noneOf(ProductType.class) : EnumSet.copyOf(types);
            }
        }
    }

    // ---------------------------------------------------------------- checks

    /** True when the given time falls in one of the comma-separated "HH:mm-HH:mm" ranges; blank hours mean always. */
    public static boolean isWithinServiceHours(String serviceHours, long timeMillis) {
        if (TextUtils.isEmpty(serviceHours)) {
            return true;
        }
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        final int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        for (String range : serviceHours.split(",")) {
            final String[] ends = range.trim().split("-");
            if (ends.length != 2) {
                continue;
            }
            final int from = parseMinute(ends[0]);
            final int to = parseMinute(ends[1]);
            if (from < 0 || to < 0) {
                continue;
            }
            if (from <= to ? minute >= from && minute < to : minute >= from || minute < to) {
                return true;
            }
        }
        return false;
    }

    private static int parseMinute(String text) {
        final String[] parts = text.trim().split(":");
        try {
            return Integer.parseInt(parts[0].trim()) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** True when this app's version is below the minimum version that the server asks for. */
    public static boolean isUpdateRequired(String minAppVersion) {
        return !TextUtils.isEmpty(minAppVersion) && compareVersions(Value.getAppVersion(), minAppVersion) < 0;
    }

    static int compareVersions(String a, String b) {
        final String[] x = (a == null ? "" : a).split("\\.");
        final String[] y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            final int diff = versionPart(x, i) - versionPart(y, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        final String digits = parts[index].replaceAll("[^0-9].*$", "");
        try {
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether a signed-out user may call as a guest: the consultation configuration last loaded from the server says so. */
    public static boolean isGuestCallEnabled() {
        final DoNetworkManager.Response config = DoNetworkManager.getInstance().response;
        return config != null && config.enableGuestCall;
    }

    /** A user who said they are under age is asked again on each visit. */
    public static boolean shouldPromptLegalAge() {
        return prefs().getBoolean(KEY_UNDERAGE, false);
    }

    public static void onUserPageCreated() {
        prefs().edit().putLong(KEY_USER_PAGE_CREATED, System.currentTimeMillis()).apply();
    }

    private static SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(long millis) {
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(Math.max(0L, millis));
        final long h = seconds / 3600L;
        final long m = seconds % 3600L / 60L;
        final long s = seconds % 60L;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    public static PermissionRequest.Builder cameraPermissionBuilder(Activity activity) {
        return PermissionHelper.buildPermissionDialog(activity, R.string.permission_camera_fail)
                .withPermissions(java.util.Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));
    }

    /** Opens the community's coin page, where the call balance is topped up. */
    public static void openBalancePage(Activity activity) {
        final Uri uri = Uri.parse(activity.getString(R.string.bc_scheme) + "://" + activity.getString(R.string.bc_host_action_redirect) + "?RedirectUrl=" + Uri.encode("coins"));
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(activity.getPackageName()));
        } catch (RuntimeException e) {
            Logger.error(TAG, "openBalancePage: " + e);
        }
    }

    // ---------------------------------------------------------------- dialogs

    private static boolean canShow(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    public static void showMessageDialog(Activity activity, CharSequence message, DialogInterface.OnClickListener onOk) {
        if (!canShow(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .hideTitle()
                .setMessage(message)
                .setPositiveButton(R.string.dialog_Ok, onOk)
                .show();
    }

    public static void showErrorDialog(Activity activity) {
        showErrorDialog(activity, (DialogInterface.OnClickListener) null);
    }

    public static void showErrorDialog(Activity activity, DialogInterface.OnClickListener onOk) {
        showErrorDialog(activity, activity == null ? "" : activity.getString(R.string.more_error), onOk);
    }

    public static void showErrorDialog(Activity activity, CharSequence message, DialogInterface.OnClickListener onOk) {
        showMessageDialog(activity, message, onOk);
    }

    public static void showNoNetworkDialog(Activity activity) {
        showNoNetworkDialog(activity, null);
    }

    public static void showNoNetworkDialog(Activity activity, DialogInterface.OnClickListener onOk) {
        showMessageDialog(activity, activity == null ? "" : activity.getString(R.string.network_not_available), onOk);
    }

    public static void showServerErrorToast(Activity activity) {
        if (canShow(activity)) {
            ToastUtils.show(activity.getString(R.string.more_error));
        }
    }

    public static void showUpdateDialog(Activity activity, DialogInterface.OnClickListener onCancel) {
        if (!canShow(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_update_title)
                .setMessage(R.string.Message_Dialog_update_app_to_try)
                .setNegativeButton(R.string.dialog_Cancel, onCancel)
                .setPositiveButton(R.string.dialog_update_btn, (dialog, which) -> openStorePage(activity))
                .show();
    }

    private static void openStorePage(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (RuntimeException e) {
            Logger.error(TAG, "openStorePage: " + e);
        }
    }

    public static void showInsufficientBalanceDialog(Activity activity, DialogInterface.OnClickListener onCancel, DialogInterface.OnClickListener onOk) {
        if (!canShow(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .hideTitle()
                .setMessage(activity.getString(R.string.your_call_minutes_available_without_balance, "0"))
                .setNegativeButton(R.string.dialog_Cancel, onCancel)
                .setPositiveButton(R.string.dialog_Ok, onOk)
                .show();
    }

    /** Warns that the balance lasts only balance / costPerMinute minutes; onContinue starts the call. */
    public static void showLowBalanceDialog(Activity activity, DialogInterface.OnClickListener onCancel, DialogInterface.OnClickListener onContinue,
                                            long balance, long costPerMinute) {
        if (!canShow(activity)) {
            return;
        }
        final long minutes = costPerMinute <= 0 ? 0 : balance / costPerMinute;
        new AlertDialog.Builder(activity)
                .hideTitle()
                .setMessage(activity.getString(R.string.your_call_minutes_available_without_balance, String.valueOf(minutes)) + "\n"
                        + activity.getString(R.string.coin_per_min, String.valueOf(costPerMinute)))
                .setNegativeButton(R.string.dialog_Cancel, onCancel)
                .setPositiveButton(R.string.dialog_Ok, onContinue)
                .show();
    }

    /** Asks a signed-out caller's age: of age calls as a guest, under age is remembered and reported. */
    public static void showGuestCallDialog(Activity activity, Runnable onGuestCall, Runnable onUnderAge) {
        if (!canShow(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .hideTitle()
                .setMessage(R.string.legal_age_prompt)
                .setNegativeButton(R.string.dialog_Cancel, (dialog, which) -> {
                    prefs().edit().putBoolean(KEY_UNDERAGE, true).apply();
                    onUnderAge.run();
                })
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onGuestCall.run())
                .show();
    }

    // ---------------------------------------------------------------- logging

    /** Writes to the consultation server's log and to logcat. */
    public static final class Logger {
        private Logger() {
        }

        public static void verbose(String tag, String message) {
            android.util.Log.v(tag, message);
        }

        public static void debug(String tag, String message) {
            android.util.Log.d(tag, message);
            DoNetworkManager.getInstance().logDebug(tag, message);
        }

        public static void info(String tag, String message) {
            android.util.Log.i(tag, message);
            DoNetworkManager.getInstance().logInfo(tag, message);
        }

        public static void warn(String tag, String message) {
            android.util.Log.w(tag, message);
            DoNetworkManager.getInstance().logInfo(tag, message);
        }

        public static void error(String tag, String message) {
            android.util.Log.e(tag, message);
            DoNetworkManager.getInstance().logError(tag, message);
        }
    }

    // ---------------------------------------------------------------- brand colours

    /** A brand's proof-of-concept key and the card colour and hours texts that go with it. */
    public static final class POCBrand {
        private static final int DEFAULT_COLOR = Color.parseColor("#FF4C6B");

        private final String key;

        private POCBrand(String key) {
            this.key = key == null ? "" : key;
        }

        public static POCBrand of(String key) {
            return new POCBrand(key);
        }

        /** The key may carry its colour as "#RRGGBB" after a colon; other keys use the default colour. */
        public int getColor() {
            final int at = key.lastIndexOf('#');
            if (at >= 0) {
                try {
                    return Color.parseColor(key.substring(at));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return DEFAULT_COLOR;
        }

        public String getSingleBrandHoursText(String hours) {
            return hours;
        }

        public String getServiceHoursText(String hours, String brandName) {
            return TextUtils.isEmpty(brandName) ? hours : brandName + "\n" + hours;
        }
    }
}
