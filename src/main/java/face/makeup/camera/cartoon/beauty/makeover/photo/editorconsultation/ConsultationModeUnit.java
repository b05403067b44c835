/*
 * Keeps the process-wide consultation state in static volatile fields and answers feature
 * questions through static and instance getters. Most checks combine the brand-preference switch
 * (isConsultationMode) with a flag from the brand setting. getSetting parses that setting from the
 * preference JSON with Gson and caches it against the exact JSON text. Start-up and exit steps are
 * Completables that do nothing until subscribed: startConsultation checks the licence and records
 * the code, downloadResources marks the process initialized, and resetStoreSetting and exitSession
 * clear ids. QR images and image uris are built on one background thread and returned as
 * ListenableFutures.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.ShareActionProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.CustomerInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.LiveCategoryCtrl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import w.dialogs.AlertDialog;

/**
 * State and entry points of the in-store consultation (business) mode. The brand setting is the
 * JSON the brand server sent when the store was set up, kept in the brand preferences. Entering the
 * mode needs a valid licence (ConsultationLicense); without one every start fails, so outside a
 * licensed store the mode stays off and every getter answers with the empty setting.
 */
public final class ConsultationModeUnit {
    private static final String TAG = "ConsultationModeUnit";

    /** Server dates, in UTC, e.g. "2026-12-15 00:00:00". */
    public static final SimpleDateFormat dateFormat = createDateFormat();

    /**
     * The instance methods only read static state, so this one object just gives callers something
     * to call them on.
     */
    private static final ConsultationModeUnit INSTANCE = new ConsultationModeUnit();
    /**
     * A single worker thread runs the QR-code and image-lookup tasks one at a time, in the order
     * they were submitted, off the caller's thread.
     */
    private static final ListeningExecutorService IO = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
    /**
     * One Gson object is reused for every setting parse.
     */
    private static final Gson GSON = new Gson();

    /** Kotlin-style companion, for callers that reach the unit through it. */
    public static final CompanionObject Companion = new CompanionObject();

    /** Server time minus device time, in milliseconds, set by syncTime. */
    private static final AtomicLong serverTimeOffset = new AtomicLong();
    /**
     * downloadResources sets this to true and resetStoreSetting sets it back to false; isActive
     * needs it together with the mode switch.
     */
    private static volatile boolean initialized;
    /**
     * enterBrandMode copies this from Config.activate before the licence check, so it keeps that
     * value even when the licence is refused. setupPreviewText reads it.
     */
    private static volatile boolean activated;
    /**
     * setCameraMode stores null as DEFAULT, so this field is never null; SHADE_FINDER switches
     * shade-finder mode on even when the setting flag is off.
     */
    private static volatile CameraMode cameraMode = CameraMode.DEFAULT;
    @Nullable private static volatile Runnable pendingAction;
    /**
     * This holds the last parsed setting, with its JSON text in source. loadSetup and
     * changeBrandId set it to null so that the next getSetting parses again.
     */
    @Nullable private static volatile BrandSetting cachedSetting;
    /**
     * startConsultation fills this in and endBrandSession clears it. While it is empty,
     * getConsultationCode falls back to the preference's consultation id.
     */
    private static volatile String consultationCode = "";
    /**
     * resetStoreSetting clears this and the three ids below. exitSession also clears baId, but it
     * leaves the store and device ids in place.
     */
    private static volatile String storeId = "";
    private static volatile String deviceId = "";
    private static volatile String baId = "";
    private static volatile String consultantName = "";

    private ConsultationModeUnit() {
    }

    public static ConsultationModeUnit getInstance() {
        return INSTANCE;
    }

    private static SimpleDateFormat createDateFormat() {
        // Locale.US keeps the digits and separators ASCII whatever the device language. UTC means
        // a parsed server string maps to one absolute instant.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    // ---- logging

    private static boolean isLogEnabled() {
        // The preference is read on every call, so switching logging on or off takes effect at the
        // next log line.
        return QuickLaunchPreferenceHelper.BrandPreference.isLogEnabled();
    }

    public static void log(String tag, String message) {
        // Only this overload and the one below honour the brand log switch; logDebug, logError and
        // logThrowable always write.
        if (isLogEnabled()) {
            Log.d(tag, message);
        }
    }

    public static void log(String tag, String message, Throwable throwable) {
        if (isLogEnabled()) {
            Log.d(tag, message, throwable);
        }
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void logThrowable(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    // ---- mode state

    /** True when consultation is switched on for this install (brand preference). */
    public static boolean isConsultationMode() {
        // This is the persisted switch alone. It says nothing about whether the start-up downloads
        // have run; isActive checks that.
        return QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled();
    }

    public boolean isEnabled() {
        return isConsultationMode();
    }

    /** True when the mode is on and the start-up downloads have run in this process. */
    public static boolean isActive() {
        // This becomes false again after resetStoreSetting and stays false until downloadResources
        // is subscribed once more.
        return isConsultationMode() && initialized;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** True when the brand link asked for an activated (production) device. */
    public static boolean isActivated() {
        return activated;
    }

    public static boolean isGhostMode() {
        // getSetting runs on each call. It is cheap while the preference JSON is unchanged,
        // because the cache is matched by comparing the text.
        return isConsultationMode() && getSetting().ghostMode;
    }

    public static boolean isShadeFinderMode() {
        return isConsultationMode() && (cameraMode == CameraMode.SHADE_FINDER || getSetting().shadeFinder);
    }

    public static boolean isSkinTonerMode() {
        return isConsultationMode() && getSetting().skinToner;
    }

    public static void setCameraMode(CameraMode mode) {
        cameraMode = mode == null ? CameraMode.DEFAULT : mode;
    }

    public static boolean isAccessibilityMode() {
        return isConsultationMode() && getSetting().accessibility;
    }

    public static boolean isAccessibilityEnabled() {
        return isAccessibilityMode();
    }

    /** Short name used by the palette adapters: the accessibility layouts are used when true. */
    public static boolean usesAccessibilityLayouts() {
        return isAccessibilityMode();
    }

    public static boolean isAlwaysShowBrandWall() {
        return isConsultationMode() && getSetting().alwaysShowBrandWall;
    }

    public static boolean isHairDyeEnabled() {
        // The logic is inverted compared with its neighbours: outside consultation hair dye is
        // always allowed. Inside, it follows the setting, whose field defaults to true when the
        // JSON leaves it out.
        return !isConsultationMode() || getSetting().hairDye;
    }

    public static boolean isOfflineAllowed() {
        return isConsultationMode() && getSetting().offlineAllowed;
    }

    public static boolean shouldKeepCache() {
        return isConsultationMode();
    }

    public static boolean useOutlineText() {
        return isConsultationMode() && getSetting().outlineText;
    }

    public static boolean isZoomSupported(String skuType) {
        return isZoomSkuType(skuType);
    }

    public static boolean isZoomSkuType(String skuType) {
        // Membership is an exact, case-sensitive match of the SKU type against zoomSkuTypes. A
        // null type, or the mode switched off, gives false.
        return isConsultationMode() && skuType != null && getSetting().zoomSkuTypes.contains(skuType);
    }

    public static boolean hasExtraDownloads() {
        final Setting setting = getSetting();
        // Unlike most checks here, this one does not look at the mode switch. It is true when a
        // filter-page url is set or at least one web page is listed.
        return !TextUtils.isEmpty(setting.getVirtualTryonFilterPageUrl()) || !setting.webPages.isEmpty();
    }

    public static boolean isEmpty(Setting setting) {
        // A setting without a brand id counts as empty. This includes the default object that
        // getSetting builds when no JSON, or unreadable JSON, is saved.
        return setting == null || TextUtils.isEmpty(setting.getBrandId());
    }

    // ---- ids and names

    public static String getBrandId() {
        final String id = getSetting().getBrandId();
        // The setting's brand id wins; the brand preference is used only while the setting has
        // none.
        return TextUtils.isEmpty(id) ? QuickLaunchPreferenceHelper.BrandPreference.getBrandId() : id;
    }

    public static String getConsultationCode() {
        return TextUtils.isEmpty(consultationCode) ? QuickLaunchPreferenceHelper.BrandPreference.getConsultationId() : consultationCode;
    }

    public static String getStoreId() {
        return storeId;
    }

    public static String getStoreName() {
        return getSetting().storeName;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getBaId() {
        return baId;
    }

    public static String getGuideId() {
        return baId;
    }

    public static String getConsultantName() {
        return consultantName;
    }

    public static String getLocale() {
        final String locale = QuickLaunchPreferenceHelper.BrandPreference.getLocale();
        // Here the preference wins over the setting: the setting's locale is used only when the
        // preference holds an empty string.
        return TextUtils.isEmpty(locale) ? getSetting().locale : locale;
    }

    /** The setting's languages, then the locale's language; never empty. */
    public static Collection<String> getLanguageCodes() {
        // The LinkedHashSet keeps the setting's order and drops duplicates. For example, languages
        // [en_US, fr_FR] with locale fr_FR stay [en_US, fr_FR], because the locale is already
        // present.
        final Collection<String> codes = new LinkedHashSet<>(getSetting().languages);
        final String locale = getLocale();
        codes.add(TextUtils.isEmpty(locale) ? Locale.getDefault().toString() : locale);
        return codes;
    }

    public static Collection<String> getSkuSeries() {
        // This is a read-only view of the cached setting's list, not a copy; a later re-parse
        // gives a new list, but this view still shows the old one.
        return Collections.unmodifiableList(getSetting().skuSeries);
    }

    public static BrandInfo getBrandInfo() {
        return new BrandInfo(getSetting().customerId);
    }

    public static String getContactMessage() {
        return Globals.getAppContext().getString(R.string.business_launcher_contact);
    }

    /** Message for a failed start: the server's message when it sent one. */
    public static String getErrorMessage(Throwable error) {
        // A ConsultationException thrown by startConsultation carries the not-allowed text, so
        // that text is what the user sees. Errors without a message fall back to the network
        // message.
        if (error != null && !TextUtils.isEmpty(error.getMessage())) {
            return error.getMessage();
        }
        return Globals.getAppContext().getString(R.string.network_not_available);
    }

    public static String getDisplayName(BeautyMode mode, SkuUnit2.Palette palette) {
        return getPaletteName(mode, palette);
    }

    public static String getPaletteName(BeautyMode mode, @Nullable SkuUnit2.Palette palette) {
        if (palette == null) {
            return "";
        }
        // The SKU display name is preferred. A palette without a SKU, or with an empty display
        // name, is named by its palette id, so an empty name shows the id.
        final String name = palette.getSku() == null ? "" : palette.getSku().getDisplayName();
        return TextUtils.isEmpty(name) ? palette.getId() : name;
    }

    public static String getPatternName(@Nullable Object pattern) {
        // Any non-null pattern is shown through its toString.
        return pattern == null ? "" : String.valueOf(pattern);
    }

    // ---- settings

    /**
     * The brand setting saved in the brand preferences. A missing or broken setting gives an empty
     * one (no brand id, every feature off).
     */
    @NonNull
    public static BrandSetting getSetting() {
        // The JSON is read from the preference on every call, so a new setting saved there is
        // picked up at once.
        final String json = QuickLaunchPreferenceHelper.BrandPreference.getBrandSetting();
        final BrandSetting cached = cachedSetting;
        // TextUtils.equals treats two nulls as equal. A cached object therefore also stands for a
        // missing setting, and the same object, lists included, is shared by all callers until the
        // text changes.
        if (cached != null && TextUtils.equals(cached.source, json)) {
            return cached;
        }
        BrandSetting parsed = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                // Gson gives null for the JSON literal null. Fields missing from the JSON keep
                // their initializer values, because the classes have no-argument constructors.
                parsed = GSON.fromJson(json, BrandSetting.class);
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "bad brand setting", e);
            }
        }
        if (parsed == null) {
            parsed = new BrandSetting();
        }
        // Recording the text even for an empty fallback means that broken JSON is logged and
        // parsed once, not on every call, until the preference changes.
        parsed.source = json;
        cachedSetting = parsed;
        return parsed;
    }

    @NonNull
    public static BrandSetting getBrandSetting() {
        return getSetting();
    }

    @NonNull
    public static BrandSetting getSettings() {
        return getSetting();
    }

    public int getDefaultIndex() {
        return 0;
    }

    public int getModeType() {
        return getSetting().modeType;
    }

    public int getTtl() {
        return getSetting().ttl;
    }

    public String getRegion() {
        return getSetting().region;
    }

    public int getScreenRotation() {
        return getSetting().screenRotation;
    }

    public int getDisplayRotation() {
        // Only 0 maps to ROTATION_0; any other stored value, such as 90 or 270, gives ROTATION_90.
        return getSetting().screenRotation == 0 ? Surface.ROTATION_0 : Surface.ROTATION_90;
    }

    public boolean isLandscapeMode() {
        // Outside consultation this and isPortraitOnly are both false; inside, exactly one of them
        // is true.
        return isConsultationMode() && getSetting().landscape;
    }

    public boolean isPortraitOnly() {
        return isConsultationMode() && !getSetting().landscape;
    }

    public boolean isImmersive() {
        return isConsultationMode() && getSetting().immersive;
    }

    /**
     * These instance flags read the setting without checking the mode switch. They rely on
     * getSetting returning an all-off default when no setting is saved.
     */
    public boolean isShareEnabled() {
        return getSetting().share;
    }

    public boolean isQrCodeEnabled() {
        return getSetting().isQrCodeEnabled();
    }

    public boolean isPrintEnabled() {
        return getSetting().print;
    }

    public boolean isShoppingEnabled() {
        return getSetting().shopping;
    }

    public boolean isSelectionHintEnabled() {
        return getSetting().selectionHint;
    }

    public boolean isSerialNumberEnabled() {
        return getSetting().serialNumber;
    }

    /**
     * This flag defaults to true, so it is true even for the empty default setting, unlike the
     * flags around it.
     */
    public boolean isPerfectBrandEnabled() {
        return getSetting().perfectBrand;
    }

    public boolean isFeatureTabEnabled() {
        return getSetting().featureTab;
    }

    public boolean isEyebrowTabEnabled() {
        return getSetting().eyebrowTab;
    }

    public String getEmailSubject() {
        return getSetting().getEmailSubject();
    }

    public String getEmailContent() {
        return getSetting().getEmailContent();
    }

    public List<ShareActionProvider.ShareActionType> getShareTargets() {
        // This method and getShareActionTypes give the same result, a new list on each call built
        // by Setting.getShareTypes.
        return getSetting().getShareTypes();
    }

    public List<ShareActionProvider.ShareActionType> getShareActionTypes() {
        return getSetting().getShareTypes();
    }

    public List<String> getSkuSetIds() {
        // This and the following list getters return read-only views over the cached setting's
        // lists.
        return Collections.unmodifiableList(getSetting().skuSetIds);
    }

    public List<String> getBrands() {
        return Collections.unmodifiableList(getSetting().brands);
    }

    public List<String> getZoomSkuTypes() {
        return Collections.unmodifiableList(getSetting().zoomSkuTypes);
    }

    /** Deep-link types whose panel opens with the SKU applied. */
    public List<String> getWhiteList() {
        return Collections.unmodifiableList(getSetting().whiteList);
    }

    /** Deep-link types whose panel keeps the camera busy while it opens. */
    public List<String> getSecondList() {
        return Collections.unmodifiableList(getSetting().secondList);
    }

    public String getMakeupCamDeepLink() {
        return getSetting().makeupCamDeepLink;
    }

    // ---- time

    /**
     * Records the difference between server and device time. When a consultation end time is
     * given it is stored as the brand's consultation end time, which the expiry check
     * (BaseFragmentActivity.checkConsultationExpiry) reads.
     */
    public static void syncTime(long deviceNow, long serverNow, long consultationEnd) {
        // The offset is server time minus device time; for example, device 1000 and server 1600
        // store 600. A non-positive serverNow leaves the previous offset untouched.
        if (serverNow > 0) {
            serverTimeOffset.set(serverNow - deviceNow);
        }
        // A zero or negative end time leaves any end time already saved in the preference as it
        // is.
        if (consultationEnd > 0) {
            QuickLaunchPreferenceHelper.BrandPreference.setConsultationEndTime(consultationEnd);
        }
    }

    // ---- start and exit

    /**
     * Starts consultation with a code: the licence is checked first, and the start fails when the
     * licence is not valid.
     */
    public static Completable startConsultation(final Activity activity, final String code) {
        // A delay of 0 skips the sleep, so the check starts as soon as the Completable is
        // subscribed.
        return startConsultation(activity, code, 0L);
    }

    public static Completable startConsultation(final Activity activity, final String code, final long delayMillis) {
        log(TAG, "startConsultation code=" + code);
        // Nothing runs until subscription. The sleep and the licence check block the subscribing
        // thread, so the caller chooses the scheduler.
        return Completable.fromCallable(() -> {
            if (delayMillis > 0) {
                Thread.sleep(delayMillis);
            }
            // verify rejects null and empty codes before it asks the server. Any refusal ends the
            // Completable with a ConsultationException, and consultationCode is then left
            // unchanged.
            if (!ConsultationLicense.verify(code)) {
                throw new ConsultationException(Globals.getAppContext().getString(R.string.consultation_error_not_allowed));
            }
            // The code is stored only after the licence passes, so getConsultationCode never shows
            // a refused code.
            consultationCode = code == null ? "" : code;
            return Boolean.TRUE;
        });
    }

    /** Entering brand mode from a brand link needs the same licence as a consultation code. */
    public static void enterBrandMode(final Activity activity, final BaseFragmentActivity.Support support, final String brandId, final Config config) {
        // config must not be null, because its server name is read here for the log line.
        log(TAG, "enterBrandMode brandId=" + brandId + " server=" + config.serverName);
        activated = config.activate;
        // A refusal shows the error dialog with no listeners attached, so its buttons only close
        // it. Only a refusal has a visible effect in this method.
        if (!ConsultationLicense.verify(brandId)) {
            new ConsultationErrorDialog(activity, activity.getString(R.string.consultation_error_not_allowed)).show();
        }
    }

    public static void showBrandConflictDialog(final Activity activity, final DialogInterface.OnClickListener onRetry) {
        // The OK button runs onRetry, which may be null. The dialog keeps the builder's default
        // cancel behaviour.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.consultation_reselect_store_prompt)
                .setPositiveButton(R.string.dialog_Ok, onRetry)
                .show();
    }

    public static Completable loadSetup() {
        // Clearing the cache at subscription forces the next getSetting to parse the preference
        // JSON again.
        return Completable.fromRunnable(() -> cachedSetting = null);
    }

    public static Completable initDatabase(final Context context) {
        return Completable.complete();
    }

    public static Completable downloadSkus() {
        return Completable.complete();
    }

    public static Completable downloadCustomerLogos() {
        // defer builds the logo download only when the Completable is subscribed, so each
        // subscription starts its own download. The NONE callback reports no progress.
        return Completable.defer(() -> ConsultationCustomerLogoUnit.downloadCustomerLogos(ConsultationCallback.NONE));
    }

    public static Completable downloadResources(final Activity activity, final Object progressDialog, final boolean showProgress) {
        // Subscribing marks the process initialized, which makes isActive true while the mode
        // switch is on.
        return Completable.fromRunnable(() -> initialized = true);
    }

    public static Completable downloadExtraResources() {
        return Completable.complete();
    }

    public static Completable downloadSkuAndCustomerLogos() {
        // The logo download is subscribed only after the SKU step completes. An error from the SKU
        // step skips it.
        return downloadSkus().andThen(downloadCustomerLogos());
    }

    /** Empty when the setting names no secret menu page. */
    public static io.reactivex.Single<String> querySecretMenuUrl() {
        // Single.just reads the setting when this method is called, not when the Single is
        // subscribed, so a later change to the setting is not seen.
        return io.reactivex.Single.just(getSetting().secretMenuUrl);
    }

    public static Completable clearStoreData() {
        return Completable.fromRunnable(ConsultationModeUnit::resetStoreSetting);
    }

    public static void resetStoreSetting() {
        // The ids and the initialized flag are cleared, so isActive turns false. The consultation
        // code and the cached setting stay in place.
        storeId = "";
        deviceId = "";
        baId = "";
        consultantName = "";
        initialized = false;
    }

    public static void openStoreSetup(final Activity activity) {
        // This restarts the app's launcher activity. CLEAR_TOP removes the activities above it and
        // NEW_TASK allows the start from any context.
        final Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        // The current activity finishes even when the package has no launch intent.
        activity.finish();
    }

    public static void changeBrandId(final Activity activity, final BaseFragmentActivity.Support support) {
        // The order matters: end the session, wipe the brand preferences, then drop the cached
        // setting so that the next getSetting parses the reset preference rather than the old
        // brand, and only then return to setup.
        endBrandSession();
        QuickLaunchPreferenceHelper.BrandPreference.reset();
        cachedSetting = null;
        openStoreSetup(activity);
    }

    public static void endBrandSession() {
        // This does everything exitSession does and also forgets the consultation code, so
        // getConsultationCode falls back to the preference again.
        exitSession();
        consultationCode = "";
    }

    /** Ends the current customer's session: the next customer starts with a clean camera. */
    public static void exitSession() {
        // This clears the recommendation result and the perfect-colour answer, and forgets the
        // guide id. The store and device ids stay for the next customer.
        AiRecommendHelper.clear();
        baId = "";
    }

    public static void exitConsultation(final Activity activity) {
        exitSession();
        returnToHome(activity);
    }

    public static void returnToHome(@Nullable final Activity activity) {
        if (activity == null) {
            return;
        }
        // CLEAR_TOP with SINGLE_TOP brings back an existing launcher instance in the task, if
        // there is one, instead of stacking a new one.
        final Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
        activity.finish();
    }

    public static void onLauncherStart(final Activity activity) {
        // The device status is checked only while the mode switch is on.
        if (isConsultationMode()) {
            StatusMonitor.checkDeviceStatus();
        }
    }

    /** Shows the preview label on the camera while the consultation is not activated. */
    public static void setupPreviewText(@Nullable final View previewText) {
        if (previewText != null) {
            // The label is visible only in consultation mode on a device that is not activated.
            // Otherwise it is GONE, so it takes no layout space.
            previewText.setVisibility(isConsultationMode() && !activated ? View.VISIBLE : View.GONE);
        }
    }

    public static void update(final Activity activity) {
        // An activity without this view gives null from findViewById, and setupPreviewText then
        // does nothing.
        setupPreviewText(activity.findViewById(R.id.consultation_mode_preview_text));
    }

    public static boolean hasPendingAction() {
        return pendingAction != null;
    }

    public static void runPendingAction(final Activity activity) {
        // The field is cleared before the action runs. The same action therefore never runs twice,
        // and a new action set while it runs survives for the next call.
        final Runnable action = pendingAction;
        pendingAction = null;
        if (action != null) {
            action.run();
        }
    }

    // ---- QR codes and images

    public static ListenableFuture<Uri> generateQrCode(final long time, final Uri uri) {
        return createQrCodeImage(time, uri);
    }

    /**
     * Writes a QR code of the uri as a PNG into the cache and gives its file uri.
     */
    public static ListenableFuture<Uri> createQrCodeImage(final long time, final Uri uri) {
        // The task runs on the IO thread. A WriterException, an IOException or a null uri ends the
        // future with failure instead of throwing to the caller.
        return IO.submit(() -> {
            final Bitmap bitmap = encodeQrCode(uri.toString(), 512);
            // The file name comes from the time, so two requests with the same time write to, and
            // overwrite, the same cache file.
            final File file = new File(Globals.getAppContext().getCacheDir(), "qr_" + time + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                // recycle runs in finally, so the bitmap memory is freed even when compressing or
                // writing fails.
                bitmap.recycle();
            }
            return Uri.fromFile(file);
        });
    }

    static Bitmap encodeQrCode(String text, int size) throws WriterException {
        final Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // A margin of 1 keeps a one-module quiet zone around the code instead of the library's
        // wider default border.
        hints.put(EncodeHintType.MARGIN, 1);
        // The writer scales the code to fill size by size; with size 512 the pixel array below
        // holds 512 × 512 = 262144 entries.
        final BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        final int width = matrix.getWidth();
        final int height = matrix.getHeight();
        final int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each set cell becomes a black pixel and each empty cell a white one, stored row
                // by row at index y * width + x.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** The file uri of a saved photo, once the file is there. */
    public static ListenableFuture<Uri> resolveImageUri(final String path) {
        return loadImageUri(path);
    }

    public static ListenableFuture<Uri> loadImageUri(final String path) {
        // An empty path fails at once, on the caller's thread, without queuing work.
        if (TextUtils.isEmpty(path)) {
            return Futures.immediateFailedFuture(new IOException("no image path"));
        }
        return IO.submit(() -> {
            final File file = new File(path);
            // isFile is false both for a missing path and for a directory; either way the future
            // fails with an IOException.
            if (!file.isFile()) {
                throw new IOException("image not found: " + path);
            }
            return Uri.fromFile(file);
        });
    }

    // ---- types

    /** Thrown when the start of a consultation is refused. */
    public static final class ConsultationException extends Exception {
        public ConsultationException(String message) {
            super(message);
        }
    }

    public static final class CompanionObject {
        private CompanionObject() {
        }

        /** Each photo taken counts as activity of the current session. */
        public void onTakePhoto() {
            // Logs only while the brand log switch is on.
            log(TAG, "photo taken");
        }
    }

    public enum CameraMode {
        DEFAULT,
        SHADE_FINDER
    }

    public static final class BrandInfo {
        private final String customerId;

        BrandInfo(String customerId) {
            // A null customer id is stored as an empty string, so getCustomerId never returns
            // null.
            this.customerId = customerId == null ? "" : customerId;
        }

        public String getCustomerId() {
            return customerId;
        }
    }

    /** Brand servers the brand link may name. */
    public enum Server {
        PRODUCTION("production", ""),
        TEST("test", "");

        private final String name;
        private final String domain;

        Server(String name, String domain) {
            this.name = name;
            this.domain = domain;
        }

        /** Unknown or missing names mean production. */
        public static Server from(@Nullable String name) {
            for (Server server : values()) {
                // equalsIgnoreCase returns false for null, so a null name falls through to
                // PRODUCTION. "Test" and "TEST" both give TEST.
                if (server.name.equalsIgnoreCase(name)) {
                    return server;
                }
            }
            return PRODUCTION;
        }

        public String getName() {
            return name;
        }

        public String getDomain() {
            return domain;
        }
    }

    public static final class Config {
        /**
         * These fields are package-private and set only from the Builder. A builder with nothing
         * set gives false flags and empty strings.
         */
        final boolean activate;
        final boolean fromLink;
        final String serverDomain;
        final String serverName;

        private Config(Builder builder) {
            activate = builder.activate;
            fromLink = builder.fromLink;
            serverDomain = builder.serverDomain;
            serverName = builder.serverName;
        }

        public static final class Builder {
            private boolean activate;
            private boolean fromLink;
            private String serverDomain = "";
            private String serverName = "";

            public Builder setActivate(boolean activate) {
                this.activate = activate;
                return this;
            }

            public Builder setFromLink(boolean fromLink) {
                this.fromLink = fromLink;
                return this;
            }

            public Builder setServerDomain(String serverDomain) {
                // A null domain or name is stored as an empty string, so Config fields are never
                // null.
                this.serverDomain = serverDomain == null ? "" : serverDomain;
                return this;
            }

            public Builder setServerName(String serverName) {
                this.serverName = serverName == null ? "" : serverName;
                return this;
            }

            public Config build() {
                return new Config(this);
            }
        }
    }

    /** Options of a collage template request. */
    public static final class RequestConfig {
        /**
         * The shared default request does not force an update.
         */
        public static final RequestConfig DEFAULT = new RequestConfig(false);

        public final boolean forceUpdate;

        public RequestConfig(boolean forceUpdate) {
            this.forceUpdate = forceUpdate;
        }
    }

    /** Progress of the consultation start-up downloads; each downloaded logo counts as progress. */
    public interface ConsultationCallback extends LogoDownloadCallback {
        /**
         * This no-op callback is passed when nobody follows the download progress.
         */
        ConsultationCallback NONE = new ConsultationCallback() {
            @Override
            public void onProgress() {
            }

            @Override
            public void onComplete() {
            }
        };

        void onProgress();

        void onComplete();

        @Override
        default void onLogoDownloaded() {
            // Each downloaded logo is reported as one onProgress, so implementers need only the
            // two methods above.
            onProgress();
        }
    }

    public interface DownloadCallback {
        void onDownloaded();
    }

    public interface DownloadListener {
        DownloadListener NONE = new DownloadListener() {
            @Override
            public void onItemDownloaded() {
            }

            @Override
            public void onFinished() {
            }
        };

        void onItemDownloaded();

        void onFinished();
    }

    public interface LogoDownloadCallback {
        /**
         * LogoDownloadCallback has one abstract method, so a lambda with an empty body serves as
         * the no-op callback.
         */
        LogoDownloadCallback NONE = () -> {
        };

        void onLogoDownloaded();
    }

    public static final class LogoConfig {
        /** Customer logos shown on the product info: nothing to report per logo. */
        public static final LogoDownloadCallback customerLogoOption = LogoDownloadCallback.NONE;

        private LogoConfig() {
        }
    }

    /** One consultation mode that a code may open, from the consultation list response. */
    public static final class ModeInfo {
        public final String id;
        public final String name;

        ModeInfo(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Reads the "results" array; a missing array gives an empty list. */
        public static List<ModeInfo> parseList(@Nullable JSONObject json) {
            // The result is always a new, mutable list. Entries that are not objects are skipped,
            // and optString gives "" for a missing id or name.
            final List<ModeInfo> modes = new ArrayList<>();
            final JSONArray array = json == null ? null : json.optJSONArray("results");
            if (array == null) {
                return modes;
            }
            for (int i = 0; i < array.length(); i++) {
                final JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    // For example, results [{"id":"a","name":"b"}, 5] give a single ModeInfo with
                    // id a and name b.
                    modes.add(new ModeInfo(item.optString("id"), item.optString("name")));
                }
            }
            return modes;
        }
    }

    /** The AI recommendation chosen for the current customer, shared with the share page. */
    public static final class AiRecommendHelper {
        /**
         * EMPTY, never null, is the no-recommendation state. setResult and clear both fall back to
         * it.
         */
        private static volatile Result result = Result.EMPTY;

        private AiRecommendHelper() {
        }

        public static boolean isEnabled() {
            return isConsultationMode() && getSetting().isAiRecommendEnabled();
        }

        public static Result getResult() {
            return result;
        }

        public static void setResult(@Nullable Result newResult) {
            result = newResult == null ? Result.EMPTY : newResult;
        }

        /**
         * exitSession calls this, so the next customer starts without the previous customer's
         * recommendation or perfect-colour answer.
         */
        static void clear() {
            result = Result.EMPTY;
            perfectColorModeResponse = new PerfectColorModeResponse();
        }

        /** The category of the recommended SKU type comes first, so the camera opens on it. */
        public static void applyRecommendation(List<LiveCategoryCtrl.LiveCategory> categories, String skuName) {
            if (categories == null || TextUtils.isEmpty(skuName)) {
                return;
            }
            for (int i = 0; i < categories.size(); i++) {
                final LiveCategoryCtrl.LiveCategory category = categories.get(i);
                // A category matches by its enum name, its toString or its feature type's
                // toString, in any letter case. Only the first match moves.
                if (skuName.equalsIgnoreCase(category.name()) || skuName.equalsIgnoreCase(category.toString())
                        || (category.getFeatureType() != null && skuName.equalsIgnoreCase(category.getFeatureType().toString()))) {
                    // remove takes an int index here, so it removes by position. The list must be
                    // mutable; [A, B, C] with C matching becomes [C, A, B].
                    categories.remove(i);
                    categories.add(0, category);
                    return;
                }
            }
        }

        /** In all-in-one mode the strip opens on the "all" category, which shows every product. */
        public static void applyAllInOneCategories(List<LiveCategoryCtrl.LiveCategory> categories) {
            if (categories == null) {
                return;
            }
            // remove(Object) drops the first ALL if present, then ALL is put in front. For
            // example, [A, ALL, B] becomes [ALL, A, B], and a list without ALL gains one.
            categories.remove(LiveCategoryCtrl.LiveCategory.ALL);
            categories.add(0, LiveCategoryCtrl.LiveCategory.ALL);
        }

        /** The modes the AI product panels set up together. */
        public static final List<com.pf.ymk.model.BeautyMode> SUPPORTED_BEAUTY_MODES = Collections.unmodifiableList(
                java.util.Arrays.asList(com.pf.ymk.model.BeautyMode.BLUSH, com.pf.ymk.model.BeautyMode.LIP_STICK, com.pf.ymk.model.BeautyMode.EYE_SHADOW));

        /**
         * It starts as an empty response rather than null, so readers can use its lists without a
         * null check.
         */
        private static volatile PerfectColorModeResponse perfectColorModeResponse = new PerfectColorModeResponse();

        /** The perfect-colour answer for the current customer; empty until one is set. */
        public static PerfectColorModeResponse getPerfectColorModeResponse() {
            return perfectColorModeResponse;
        }

        public static void setPerfectColorModeResponse(@Nullable PerfectColorModeResponse response) {
            // Null is replaced with a fresh empty response, keeping the field non-null.
            perfectColorModeResponse = response == null ? new PerfectColorModeResponse() : response;
        }

        /** The perfect-colour (AI product) answer: the customer's photo, products and colours. */
        public static final class PerfectColorModeResponse {
            /**
             * Missing JSON fields keep these empty defaults, but an explicit JSON null overwrites
             * them with null.
             */
            @SerializedName("photoDownloadUrl") public String photoDownloadUrl = "";
            @SerializedName("appliedIds") public List<String> appliedIds = new ArrayList<>();
            @SerializedName("recommendProducts") public List<RecommendProduct> recommendProducts = new ArrayList<>();
            @SerializedName("recommendProductMisc") public RecommendProductMisc recommendProductMisc = new RecommendProductMisc();
        }

        /** One recommended product. */
        public static final class RecommendProduct {
            @SerializedName("type") public String type = "";
            @SerializedName("name") public String name = "";
            @SerializedName("paletteGuid") public String paletteGuid = "";
            @SerializedName("skuGuid") public String skuGuid = "";
            @SerializedName("brand") public String brand = "";
            @SerializedName("colorCodes") public List<String> colorCodes = new ArrayList<>();
        }

        /** The recommended and default colour codes per mode, and the lipstick patterns. */
        public static final class RecommendProductMisc {
            @SerializedName("blushColors") public List<String> blushColors = new ArrayList<>();
            @SerializedName("defaultBlushColors") public List<String> defaultBlushColors = new ArrayList<>();
            @SerializedName("lipstickColors") public List<String> lipstickColors = new ArrayList<>();
            @SerializedName("defaultLipstickColors") public List<String> defaultLipstickColors = new ArrayList<>();
            @SerializedName("eyeShadowColors") public List<String> eyeShadowColors = new ArrayList<>();
            @SerializedName("defaultEyeShadowColors") public List<String> defaultEyeShadowColors = new ArrayList<>();
            @SerializedName("lipstickPatterns") public List<String> lipstickPatterns = new ArrayList<>();
        }

        public static final class Result {
            /**
             * A shared empty result with no selected guids and no recommendations.
             */
            public static final Result EMPTY = new Result(Collections.<String>emptyList(), Collections.emptyList());

            private final List<String> selectedItemGuids;
            private final List<?> recommendations;

            public Result(List<String> selectedItemGuids, List<?> recommendations) {
                // Both arguments are copied into new lists and wrapped, so later changes to the
                // caller's lists do not reach the Result. A null argument throws a
                // NullPointerException.
                this.selectedItemGuids = Collections.unmodifiableList(new ArrayList<>(selectedItemGuids));
                this.recommendations = Collections.unmodifiableList(new ArrayList<>(recommendations));
            }

            public List<String> getSelectedItemGuids() {
                return selectedItemGuids;
            }

            /**
             * The element type is chosen by the caller and not checked. A wrong type gives a
             * ClassCastException when an element is read, not here.
             */
            @SuppressWarnings("unchecked")
            public <T> List<T> getRecommendations() {
                return (List<T>) recommendations;
            }
        }
    }

    /**
     * Web pages and sharing options of the brand setting.
     */
    public static class Setting {
        /**
         * These fields are package-private so that the unit reads them directly. Gson fills them
         * by their serialized names, and an explicit JSON null bypasses the defaults.
         */
        @SerializedName("brandId") public String brandId = "";
        @SerializedName("emailSubject") String emailSubject = "";
        @SerializedName("emailContent") String emailContent = "";
        @SerializedName("shareTypes") List<String> shareTypes = new ArrayList<>();
        @SerializedName("qrCode") boolean qrCode;
        @SerializedName("aiRecommendEnabled") boolean aiRecommendEnabled;
        @SerializedName("photoWebPageUrl") String photoWebPageUrl = "";
        @SerializedName("promotionPageActionUrl") String promotionPageActionUrl = "";
        @SerializedName("photoEventIds") List<String> photoEventIds = new ArrayList<>();
        @SerializedName("webPages") List<String> webPages = new ArrayList<>();
        @SerializedName("qrCodePageUrl") String qrCodePageUrl = "";
        @SerializedName("sharePageUrl") String sharePageUrl = "";
        @SerializedName("expiredBrandPageUrl") String expiredBrandPageUrl = "";
        @SerializedName("virtualTryonFilterPageUrl") String virtualTryonFilterPageUrl = "";

        /**
         * This getter and the ones like it turn a JSON null into "", so callers can test emptiness
         * without a null check.
         */
        public String getQrCodePageUrl() {
            return qrCodePageUrl == null ? "" : qrCodePageUrl;
        }

        public String getSharePageUrl() {
            return sharePageUrl == null ? "" : sharePageUrl;
        }

        public String getExpiredBrandPageUrl() {
            return expiredBrandPageUrl == null ? "" : expiredBrandPageUrl;
        }

        public String getVirtualTryonFilterPageUrl() {
            return virtualTryonFilterPageUrl == null ? "" : virtualTryonFilterPageUrl;
        }

        public String getBrandId() {
            return brandId == null ? "" : brandId;
        }

        public String getEmailSubject() {
            return emailSubject == null ? "" : emailSubject;
        }

        public String getEmailContent() {
            return emailContent == null ? "" : emailContent;
        }

        public String getMailSubject() {
            return getEmailSubject();
        }

        public String getMailBody() {
            return getEmailContent();
        }

        /** Unknown names are skipped. */
        public List<ShareActionProvider.ShareActionType> getShareTypes() {
            final List<ShareActionProvider.ShareActionType> types = new ArrayList<>();
            if (shareTypes != null) {
                for (String name : shareTypes) {
                    try {
                        // valueOf needs the exact, case-sensitive enum constant name. A misspelled
                        // name throws IllegalArgumentException and a null entry throws
                        // NullPointerException; both are logged and skipped, so one valid and one
                        // misspelled name give a one-element list.
                        types.add(ShareActionProvider.ShareActionType.valueOf(name));
                    } catch (IllegalArgumentException | NullPointerException e) {
                        Log.w(TAG, "unknown share type " + name);
                    }
                }
            }
            return types;
        }

        public boolean isQrCodeEnabled() {
            return qrCode;
        }

        public boolean isAiRecommendEnabled() {
            return aiRecommendEnabled;
        }

        public String getPhotoWebPageUrl() {
            return photoWebPageUrl == null ? "" : photoWebPageUrl;
        }

        public String getPromotionPageActionUrl() {
            return promotionPageActionUrl == null ? "" : promotionPageActionUrl;
        }

        public List<String> getPhotoEventIds() {
            return photoEventIds == null ? Collections.<String>emptyList() : photoEventIds;
        }
    }

    /**
     * The whole brand setting: store, camera and feature options, brand images and collages.
     */
    public static final class BrandSetting extends Setting {
        /**
         * Gson skips transient fields, so source is never read from or written to JSON. getSetting
         * sets it to the text this object came from, for its cache check.
         */
        transient String source;

        @SerializedName("storeName") String storeName = "";
        @SerializedName("customerId") String customerId = "";
        @SerializedName("locale") String locale = "";
        @SerializedName("languages") List<String> languages = new ArrayList<>();
        @SerializedName("skuSeries") List<String> skuSeries = new ArrayList<>();
        @SerializedName("skuSetIds") List<String> skuSetIds = new ArrayList<>();
        @SerializedName("brands") List<String> brands = new ArrayList<>();
        @SerializedName("zoomSkuTypes") List<String> zoomSkuTypes = new ArrayList<>();
        @SerializedName("whiteList") List<String> whiteList = new ArrayList<>();
        @SerializedName("secondList") List<String> secondList = new ArrayList<>();
        @SerializedName("hiddenCategories") List<LiveCategoryCtrl.LiveCategory> hiddenCategories = new ArrayList<>();
        @SerializedName("skuRequiredCategories") List<LiveCategoryCtrl.LiveCategory> skuRequiredCategories = new ArrayList<>();
        @SerializedName("categoryFilter") boolean categoryFilter;
        @SerializedName("allInOne") boolean allInOne;
        @SerializedName("ghostMode") boolean ghostMode;
        @SerializedName("shadeFinder") boolean shadeFinder;
        @SerializedName("skinToner") boolean skinToner;
        @SerializedName("accessibility") boolean accessibility;
        @SerializedName("alwaysShowBrandWall") boolean alwaysShowBrandWall;
        /**
         * This field defaults to true, so a setting that leaves it out allows hair dye;
         * perfectBrand below is the other true default.
         */
        @SerializedName("hairDye") boolean hairDye = true;
        @SerializedName("offlineAllowed") boolean offlineAllowed;
        @SerializedName("outlineText") boolean outlineText;
        @SerializedName("landscape") boolean landscape;
        @SerializedName("immersive") boolean immersive;
        @SerializedName("share") boolean share;
        @SerializedName("print") boolean print;
        @SerializedName("shopping") boolean shopping;
        @SerializedName("selectionHint") boolean selectionHint;
        @SerializedName("serialNumber") boolean serialNumber;
        @SerializedName("perfectBrand") boolean perfectBrand = true;
        @SerializedName("featureTab") boolean featureTab;
        @SerializedName("eyebrowTab") boolean eyebrowTab;
        @SerializedName("modeType") int modeType;
        @SerializedName("screenRotation") int screenRotation;
        @SerializedName("secretMenuUrl") String secretMenuUrl = "";
        @SerializedName("makeupCamDeepLink") String makeupCamDeepLink = "";
        @SerializedName("ttl") public int ttl;
        @SerializedName("region") public String region = "";
        @SerializedName("watermarkUrl") String watermarkUrl = "";
        @SerializedName("coBrandingLogoUrl") String coBrandingLogoUrl = "";
        @SerializedName("consultationUrl") String consultationUrl = "";
        @SerializedName("lookIds") List<String> lookIds = new ArrayList<>();
        @SerializedName("collageGuids") List<String> collageGuids = new ArrayList<>();
        @SerializedName("brandCollageAllowList") List<String> brandCollageAllowList = new ArrayList<>();
        @SerializedName("guidCollageAllowList") List<String> guidCollageAllowList = new ArrayList<>();
        @SerializedName("collageLastModified") long collageLastModified;
        @SerializedName("customerInfos") List<CustomerEntry> customerInfos = new ArrayList<>();
        @SerializedName("aiRecommend") public AiRecommend aiRecommend = new AiRecommend();
        @SerializedName("howTos") List<HowTo> howTos = new ArrayList<>();
        @SerializedName("shadeFinderSetting") ShadeFinderSetting shadeFinderSetting = new ShadeFinderSetting();
        @SerializedName("sharePhotoOnly") boolean sharePhotoOnly;
        @SerializedName("showLogo") boolean showLogo;
        @SerializedName("showLookDetail") boolean showLookDetail;
        @SerializedName("printWidth") int printWidth;
        @SerializedName("printHeight") int printHeight;
        @SerializedName("printMargin") int printMargin;

        /** The shade finder options of the brand; a setting without them reads as all off. */
        public ShadeFinderSetting getShadeFinderSetting() {
            // When the JSON sets this to null, each call returns a new, all-off object, and
            // changes made to it are not kept.
            return shadeFinderSetting == null ? new ShadeFinderSetting() : shadeFinderSetting;
        }

        public List<HowTo> getHowTos() {
            return howTos == null ? Collections.<HowTo>emptyList() : howTos;
        }

        public boolean isCategoryFilterEnabled() {
            return categoryFilter;
        }

        public boolean isAllInOneEnabled() {
            return allInOne;
        }

        public List<LiveCategoryCtrl.LiveCategory> getHiddenCategories() {
            return hiddenCategories == null ? Collections.<LiveCategoryCtrl.LiveCategory>emptyList() : hiddenCategories;
        }

        public List<LiveCategoryCtrl.LiveCategory> getSkuRequiredCategories() {
            return skuRequiredCategories == null ? Collections.<LiveCategoryCtrl.LiveCategory>emptyList() : skuRequiredCategories;
        }

        public String getWatermarkUrl() {
            return watermarkUrl == null ? "" : watermarkUrl;
        }

        public String getCoBrandingLogoUrl() {
            return coBrandingLogoUrl == null ? "" : coBrandingLogoUrl;
        }

        public String getConsultationUrl() {
            return consultationUrl == null ? "" : consultationUrl;
        }

        public List<String> getLookIds() {
            return lookIds == null ? Collections.<String>emptyList() : lookIds;
        }

        public List<String> getCollageGuids() {
            return collageGuids == null ? Collections.<String>emptyList() : collageGuids;
        }

        public List<String> getBrandCollageAllowList() {
            return brandCollageAllowList == null ? Collections.<String>emptyList() : brandCollageAllowList;
        }

        public List<String> getGuidCollageAllowList() {
            return guidCollageAllowList == null ? Collections.<String>emptyList() : guidCollageAllowList;
        }

        public long getCollageLastModified() {
            return collageLastModified;
        }

        public List<CustomerInfo> getCustomerInfoList() {
            // A new list of new CustomerInfo objects is built on every call; a customer entry
            // whose name is null passes that null to the builder.
            final List<CustomerInfo> list = new ArrayList<>();
            if (customerInfos != null) {
                for (CustomerEntry entry : customerInfos) {
                    list.add(new CustomerInfo.SkuInfoBuilder().setId(entry.id).setName(entry.name).build());
                }
            }
            return list;
        }

        public int getTtl() {
            return ttl;
        }

        public String getRegion() {
            return region == null ? "" : region;
        }

        public AiRecommend getAiRecommend() {
            return aiRecommend == null ? new AiRecommend() : aiRecommend;
        }

        /** The share page shares the current photo alone, without a collage. */
        public boolean isSharePhotoOnly() {
            return sharePhotoOnly;
        }

        public boolean isPortrait() {
            return !landscape;
        }

        /** The brand logo goes under the photo of a shared or printed collage. */
        public boolean showLogo() {
            return showLogo;
        }

        /** The look detail (products of the look) goes beside the photo of a shared or printed collage. */
        public boolean showLookDetail() {
            return showLookDetail;
        }

        public boolean hasPrintSize() {
            // A print size counts only when both sides are positive; a zero or negative width or
            // height means none.
            return printWidth > 0 && printHeight > 0;
        }

        public int getPrintWidth() {
            return printWidth;
        }

        public int getPrintHeight() {
            return printHeight;
        }

        /** White margin around a printed collage, in pixels. */
        public int getPrintMargin() {
            // A negative margin from the JSON is read as 0.
            return Math.max(printMargin, 0);
        }
    }

    /** The how-to of one look: tutorial link, video and hot-sale product. */
    public static final class HowTo {
        /**
         * These fields have no initializer, so a missing key leaves null. The how-to lookups map
         * null to an empty string.
         */
        @SerializedName("lookGuid") public String lookGuid;
        @SerializedName("tip") public String tip;
        @SerializedName("link") public String link;
        @SerializedName("videoPath") public String videoPath;
        @SerializedName("hotSaleId") public String hotSaleId;
        @SerializedName("hotSaleName") public String hotSaleName;
    }

    static final class CustomerEntry {
        /**
         * The customer id is read as a number and passed to CustomerInfo as it stands.
         */
        @SerializedName("id") long id;
        @SerializedName("name") String name;
    }

    /** Patterns the AI recommendation may use, per SKU type. */
    public static final class ShadeFinderSetting {
        /**
         * This single flag switches skin-tone detection in the live camera; it is false when the
         * JSON leaves it out.
         */
        @SerializedName("enableDetectSkinToneInLiveCam") boolean enableDetectSkinToneInLiveCam;

        public boolean isEnableDetectSkinToneInLiveCam() {
            return enableDetectSkinToneInLiveCam;
        }
    }

    public static final class AiRecommend {
        /**
         * The JSON key is patterns, mapped to patternList. Each entry pairs a type with a list of
         * guids.
         */
        @SerializedName("patterns") public List<Patterns> patternList = new ArrayList<>();

        public List<Patterns> getPatternList() {
            return patternList == null ? Collections.<Patterns>emptyList() : patternList;
        }

        public static final class Patterns {
            @SerializedName("type") public String type = "";
            @SerializedName("guids") public List<String> guidList = new ArrayList<>();

            public String getType() {
                return type;
            }

            public List<String> getGuidList() {
                // Unlike getPatternList, this returns the field as it is, which is null when the
                // JSON sets guids to null.
                return guidList;
            }
        }
    }
}
