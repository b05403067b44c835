/*
 * Connects an in-app web store page with the app. It builds store and collection URLs from the
 * server init response, or from the copy saved in preferences when none is loaded. `handleAction`
 * takes actions from the page, parses their query parameters with `DeeplinkParser`, and passes
 * them to handlers for item info, previews, deletes, downloads, purchase and restore. Each handler
 * reports back through `sendEvent`, which broadcasts to every listener in the shared static set,
 * so a page gets answers only while its listener is registered through `addListener`. Purchase and
 * restore results are sent only after `syncPurchaseState` has written collection data to the
 * database and preferences.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.cyberlink.uma.UMAUniqueID;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.perfectcorp.billing.BillingCallbacks;
import com.perfectcorp.billing.BillingException;
import com.perfectcorp.billing.BillingInfo;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.json.EBuilderBean;
import com.pf.common.json.JsonHelper;
import com.pf.common.rx.CompletableObservers;
import com.pf.common.rx.SingleObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ConnectivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.PopupSubscribeEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.collection.CollectionInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.collection.CollectionSubItemInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.InitResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.PhotoQuality;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.StoreProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DownloadUseUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.TermsLinkOpener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.IAPWebViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LivePreviewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCompat;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.LiveCategoryCtrl;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.Observable;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public final class IAPWebStoreHelper {


    /**
     * Path segments that `buildStorePathUrl` may append; any other `pathMark` is dropped and the
     * URL keeps only the base and query parameters.
     */
    private static final List<String> allowedPaths;
    private static final String TAG = "IAPWebStoreHelper";

    static {
        allowedPaths = ImmutableList.of("makeupcollection", "hd", "watermarkvideo", "watermarkphoto", "adfree", "selectphoto", "savephoto", "popup");
    }

    /**
     * Status strings put into download and purchase payloads; `sendPurchaseResultAfterSync` treats
     * a purchase as done only when its status equals `successStatus`.
     */
    private static String successStatus = "success";
    private static String failStatus = "fail";

    /**
     * Shared by all callers for the life of the process; every event goes to every listener here,
     * a second add of the same listener is ignored, and the set gives no delivery order.
     */
    private static final HashSet<WebEventListener> listeners = new HashSet<>();

    /**
     * Feature types for which a use target is built with `featureSupported` true, which makes
     * `UrlVisitor` use the makeup-cam host instead of the action host with the pick-photo path.
     */
    private static final List<SkuBeautyMode.FeatureType> featureTypes = ImmutableList.of(
            LiveCategoryCtrl.LiveCategory.HAIR.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.EYE_LINER.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.EYELASHES.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.EYE_SHADOW.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.LIP_COLOR.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.BLUSH.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.EYE_CONTACT.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.FOUNDATION.getFeatureType()
    );

    /**
     * Returns null when no base URL is known; a null or empty source gives just the base with
     * `lang` and `appversion`.
     */
    public static String buildStoreUrl(String source) {
        int type = 0;
        String baseUrl = getStoreBaseUrl(false);
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        Uri.Builder builder = new Uri.Builder();
        // The whole base URL goes in as already-encoded path text, so the segments and query
        // parameters added below land after it unchanged.
        builder.encodedPath(baseUrl);
        if (!TextUtils.isEmpty(source)) {
            // Maps the source to a code for the second switch; any source not listed gets -1,
            // which adds no path segment but still adds `utm_source`.
            switch (source) {
                case "setting_photo_watermark":
                    type = 1;
                    break;
                case "remove_video_watermark":
                    type = 2;
                    break;
                case "setting_video_watermark":
                    type = 3;
                    break;
                case "setting_photo_quality":
                    type = 4;
                    break;
                case "click_photo_watermark":
                    type = 0;
                    break;
                default:
                    type = -1;
                    break;
            }
            // Example: source `remove_video_watermark` gives code 2, so the result is
            // `base/watermarkvideo?utm_source=remove_video_watermark&lang=…&appversion=…`;
            // `setting_photo_quality` gives code 4 and the `hd` segment.
            switch (type) {
                case 0:
                case 1:
                    builder.appendPath("watermarkphoto");
                    break;
                case 2:
                case 3:
                    builder.appendPath("watermarkvideo");
                    break;
                case 4:
                    builder.appendPath("hd");
                    break;
                default:
                    break;
            }
            if (!TextUtils.isEmpty(source)) {
                builder.appendQueryParameter("utm_source", source);
            }
        }
        builder.appendQueryParameter("lang", Value.getLocaleCode());
        builder.appendQueryParameter("appversion", Value.getAppVersion());
        return builder.build().toString();
    }

    /**
     * Like `buildStoreUrl`, but the caller names the path directly. Example: `pathMark` `adfree`
     * is appended because it is in `allowedPaths`, while `foo` is skipped and the URL is base plus
     * query only.
     */
    public static String buildStorePathUrl(String pathMark, String source) {
        String baseUrl = getStoreBaseUrl(false);
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(baseUrl);
        if (!TextUtils.isEmpty(pathMark) && allowedPaths.contains(pathMark)) {
            builder.appendPath(pathMark);
        }
        builder.appendQueryParameter("utm_source", source);
        builder.appendQueryParameter("lang", Value.getLocaleCode());
        builder.appendQueryParameter("appversion", Value.getAppVersion());
        return builder.build().toString();
    }

    /**
     * Uses the collection base URL. The `MakeupCollection/<guid>` segments are added only for a
     * non-empty guid, so an empty guid gives the collection root with `lang` and `appversion`.
     */
    public static String buildMakeupCollectionUrl(String itemGuid) {
        String baseUrl = getStoreBaseUrl(true);
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(baseUrl);
        if (!TextUtils.isEmpty(itemGuid)) {
            builder.appendPath("MakeupCollection").appendPath(itemGuid);
        }
        builder.appendQueryParameter("lang", Value.getLocaleCode());
        builder.appendQueryParameter("appversion", Value.getAppVersion());
        return builder.build().toString();
    }

    /**
     * Always builds `base/type/MakeupCollection` with `lang` and `appversion`, or null when no
     * collection base URL is known.
     */
    public static String buildCollectionTypeUrl() {
        String baseUrl = getStoreBaseUrl(true);
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(baseUrl);
        builder.appendPath("type");
        builder.appendPath("MakeupCollection");
        builder.appendQueryParameter("lang", Value.getLocaleCode());
        builder.appendQueryParameter("appversion", Value.getAppVersion());
        return builder.build().toString();
    }

    /**
     * Falls back to the init response saved in preferences when none is loaded.
     */
    public static String getStoreBaseUrl(final boolean isMakeupCollection) {
        // The URL is chosen from four fields by `isMakeupCollection` and by whether the test
        // server is in use.
        InitResponse initResponse = YMKInitDomainHandler.getInitResponse();
        if (initResponse == null) {
            // With no loaded response, the saved JSON is parsed again. Any failure, including an
            // absent or unparsable saved value, is caught and gives null, which each `build…Url`
            // method turns into a null URL.
            try {
                JSONObject responseObj = new JSONObject(PreferenceHelper.getInitResponseJson());
                InitResponse.InitInfo info = new InitResponse.InitInfo(responseObj.optJSONObject("info"));
                if (isMakeupCollection) {
                    return YMKNetworkAPI.isTestServer() ? info.collectionTestbedUrl : info.collectionUrl;
                }
                return YMKNetworkAPI.isTestServer() ? info.storeTestbedUrl : info.storeUrl;
            } catch (Throwable e) {
                return null;
            }
        } else {
            // The raw JSON of a loaded response is saved on every call, so later calls made when
            // no response is loaded can still rebuild the URLs.
            PreferenceHelper.setInitResponseJson(initResponse.getRawJson());
            if (isMakeupCollection) {
                return YMKNetworkAPI.isTestServer() ? initResponse.getInfo().collectionTestbedUrl : initResponse.getInfo().collectionUrl;
            }
            return YMKNetworkAPI.isTestServer() ? initResponse.getInfo().ymkWebStoreTestbed : initResponse.getInfo().ymkWebStore;
        }
    }

    /**
     * Only `MakeupCollection` and `Look` types get the `<type>/<guid>` segments. Any other type,
     * or an empty one, gives the base URL with only `lang`; this method adds no `appversion`.
     */
    public static String buildCollectionItemUrl(String type, final String guid) {
        String baseUrl = getCollectionBaseUrl();

        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(baseUrl);
        if (!TextUtils.isEmpty(type)) {
            boolean needPrefix = true;
            switch (type) {
                case Type.MAKEUP_COLLECTION:
                    break;
                case Type.Look:
                    break;
                default:
                    needPrefix = false;
                    break;
            }
            if (needPrefix) {
                builder.appendPath(type).appendPath(guid);
            }
        }
        builder.appendQueryParameter("lang", Value.getLocaleCode());
        return builder.build().toString();
    }

    /**
     * Same live-or-saved fallback as `getStoreBaseUrl`, but for the collection item URL pair; a
     * parse failure gives null.
     */
    public static String getCollectionBaseUrl() {
        InitResponse initResponse = YMKInitDomainHandler.getInitResponse();
        if (initResponse == null) {
            try {
                JSONObject responseObj = new JSONObject(PreferenceHelper.getInitResponseJson());
                InitResponse.InitInfo info = new InitResponse.InitInfo(responseObj.optJSONObject("info"));
                return YMKNetworkAPI.isTestServer() ? info.collectionItemTestbedUrl : info.collectionItemUrl;
            } catch (Throwable e) {
                return null;
            }
        } else {
            PreferenceHelper.setInitResponseJson(initResponse.getRawJson());
            return YMKNetworkAPI.isTestServer() ? initResponse.getInfo().collectionItemTestbedUrl : initResponse.getInfo().collectionItemUrl;
        }
    }

    /**
     * `action` must not be null, since a Java switch on a null String throws. Actions that are not
     * listed do nothing.
     */
    public static void handleAction(final Activity activity, final String action, final Uri uri, final IapUtils iapUtils, final TermsLinkOpener termsLinkOpener) {
        switch (action) {
            case State.WEB_READY:
                sendEvent("", State.WEB_READY, null);
                break;
            case State.LAYOUT:
                // The message is the `topbar` flag as text, defaulting to true. Example:
                // `…?topbar=false` sends `"false"` with state `layout`.
                sendEvent(String.valueOf(uri.getBooleanQueryParameter("topbar", true)), State.LAYOUT, null);
                break;
            case State.ACTION_BACK:
                sendEvent("", State.ACTION_BACK, null);
                break;
            case State.ACTION_SKIP:
                sendEvent("", State.ACTION_SKIP, null);
                break;
            case State.ACTION_REDIRECT:
                // `parseRedirectUrl` leaves null when the parameter is missing or cannot be
                // decoded, so nothing is opened in that case.
                DeeplinkParser parserForRedirect = new DeeplinkParser().withUri(uri).parseRedirectUrl();
                if (!TextUtils.isEmpty(parserForRedirect.getRedirectUrl())) {
                    termsLinkOpener.openTermsLink(activity, parserForRedirect.getRedirectUrl());
                }
                break;
            default:
                // Each case below calls only the parse methods it needs; getters for values never
                // parsed return null (or false for restore).
                final DeeplinkParser parser = new DeeplinkParser().withUri(uri);
                switch (action) {
                    case State.APP_INFO:
                        parser.parseEid();
                        sendAppInfo(parser.getEid());
                        break;
                    case State.ITEM_INFO:
                        parser.parseEid().parseKeyValue("ids").parseType();
                        queryItemInfo(parser.getKeyValue(), parser.getType(), parser.getEid(), iapUtils);
                        break;
                    case State.PREVIEW_INFO:
                        parser.parseEid().parseKeyValue("guid").parseType();
                        loadAndSendPreview(parser.getKeyValue(), parser.getType(), parser.getEid());
                        break;
                    case State.DELETE_ITEM:
                        parser.parseEid().parseKeyValue("item").parseType();
                        deleteItem(parser.getKeyValue(), parser.getType(), parser.getEid());
                        break;
                    case State.IAP_STATE:
                        parser.parseEid();
                        sendIapState(parser);
                        break;
                    case State.IAP_INFO:
                        parser.parseEid().parseKeyValue("ids");
                        queryIapInfo(parser, iapUtils);
                        break;
                    case State.IAP_PURCHASE:
                        // The source type is stored for the subscribe popup event before
                        // branching. With `restore=true`, the flow goes through billing setup
                        // first and may still end in `purchaseItem`.
                        parser.parseEid().parseRestore().parseKeyValue("item").parseTarget("target").parseSourceType();
                        PopupSubscribeEvent.setSource(parser.getSourceType());
                        if (parser.isRestore()) {
                            handleIapRestore(parser, iapUtils, activity, true, termsLinkOpener);
                        } else {
                            // The `PurchaseContext` is taken now, before the purchase, so its
                            // state and pid list describe the account as it was when the purchase
                            // started.
                            purchaseItem(parser, iapUtils, activity, new PurchaseContext());
                        }
                        break;
                    case State.IAP_RESTORE:
                        parser.parseEid().parseKeyValue("item");
                        handleIapRestore(parser, iapUtils, activity, false, termsLinkOpener);
                        break;
                    case State.ACTION:
                        handleDeeplink(activity, uri);
                        break;
                }
                break;
        }
    }

    /**
     * Only `MakeupCollection` items with a guid and at least one sub item are downloaded; anything
     * else returns with no event. `metaData.payload` must be non-null, since its sub items are
     * read first.
     */
    public static void downloadItem(final ItemMetaData metaData, String eid, String type) {
        if (TextUtils.isEmpty(metaData.guid) || CollectionUtils.isEmpty(metaData.payload.subItems) || TextUtils.isEmpty(type) || !Type.MAKEUP_COLLECTION.equals(type)) {
            return;
        }

        // `eid` and `actionType` are stored on the metadata because `sendDownloadEvent` reads
        // them. The event state is therefore the item type, for example `MakeupCollection`, and
        // not a `State` constant.
        metaData.eid = eid;
        metaData.actionType = type;

        // The result is delivered on the main thread; a false result and an error both report
        // `fail`.
        CollectionDownloader.ensureDownloaded(metaData.payload, metaData.type)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerSingleObserver<>(success -> {
                            Log.debug(TAG, "downloadItem success: " + success);
                            if (success) {
                                sendDownloadEvent(metaData, true, metaData.actionType);
                            } else {
                                sendDownloadEvent(metaData, false, metaData.actionType);
                            }
                        }, err -> {
                            Log.e(TAG, "downloadItem error: ", err);
                            sendDownloadEvent(metaData, false, metaData.actionType);
                        })
                );
    }

    /**
     * Three routes by sub item: SKU items and other makeup items become a deep link through
     * `openDeeplink`, while looks reuse the calling activity's intent. Calls without a
     * `MakeupCollection` type, a guid or a sub item do nothing.
     */
    public static void handleUseItem(Activity activity, final IAPStruct.UseItemResponse useItem) {
        if (TextUtils.isEmpty(useItem.guid) || TextUtils.isEmpty(useItem.type) || !Type.MAKEUP_COLLECTION.equals(useItem.type) || useItem.subItem == null) {
            return;
        }

        SubItemInfo subItemInfo = useItem.subItem;
        String apiType = subItemInfo.apiType;
        String type = subItemInfo.type;

        UrlVisitor visitor = new UrlVisitor();
        if (ApiType.SKU.getValue().equalsIgnoreCase(apiType)) {
            // SKU types are mapped with `valueOfDeepLinkType`, while the pattern branch below uses
            // `valueOfMakeupItemType`; the feature-type match picks the URL host.
            boolean isVisibility = featureTypes.contains(BeautyMode.valueOfDeepLinkType(type).getFeatureType());
            String url = new SkuUseTarget(subItemInfo.skuGUID, subItemInfo.skuItemGUID, type, isVisibility).accept(visitor);
            openDeeplink(activity, url, useItem);
        } else if (MakeupMode.fromItemType(type) == MakeupMode.LOOKS) {
            // The look route sends no download event, unlike the two `openDeeplink` routes. When
            // the activity has no intent, nothing happens.
            Intent intent = activity.getIntent();
            if (intent != null) {
                String tryMakeupCollection = intent.getStringExtra(Extra.TRY_MAKEUP_COLLECTION);
                String editMode = intent.getStringExtra(Extra.EDIT_MODE);
                // When the intent already carries a try-collection URL and an edit mode, that URL
                // is reopened. `Edit` opens it for editing; `Live` and any other mode open it
                // normally.
                if (!TextUtils.isEmpty(tryMakeupCollection) && !TextUtils.isEmpty(editMode)) {
                    switch (editMode) {
                        case EditMode.EDIT:
                            ActionUrlHelper.openActionUrlForEdit(activity, Uri.parse(tryMakeupCollection), intent);
                            break;
                        case EditMode.LIVE:
                            ActionUrlHelper.openActionUrl(activity, Uri.parse(tryMakeupCollection), intent);
                            break;
                        default:
                            ActionUrlHelper.openActionUrl(activity, Uri.parse(tryMakeupCollection), intent);
                            break;
                    }
                } else {
                    // With `Edit` mode but no stored URL, the look opens directly in the template
                    // screen. Any other mode builds a look URL and opens it.
                    if (!TextUtils.isEmpty(editMode) && editMode.equals(EditMode.EDIT)) {
                        DownloadUseUtils.setDownloadMode(false);
                        DownloadUseUtils.UseTemplate downloadedTemplate = new DownloadUseUtils.UseTemplate(subItemInfo.guid, MakeupMode.LOOKS, BeautyMode.UNDEFINED, true, useItem.guid);
                        Intent intentToTemplate = ActivityNavigator.createTemplateIntent(activity);
                        intentToTemplate.putExtra(Extra.EXTRA_KEY_DOWNLOADED_TEMPLATE, downloadedTemplate);
                        activity.startActivity(intentToTemplate);
                    } else {
                        // The argument order is collection guid, then look guid; live is true, so
                        // the URL carries `editMode=Live`.
                        String url = new LookUseTarget(useItem.guid, subItemInfo.guid, true).accept(visitor);
                        ActionUrlHelper.openActionUrl(activity, Uri.parse(url), intent);
                    }
                }
            }
        } else {
            // A type that matches no mode still yields a target; `UrlVisitor` then logs and leaves
            // out the item segment when the mode has no deep-link type.
            BeautyMode beautyMode = BeautyMode.valueOfMakeupItemType(type);
            boolean isVisibility = featureTypes.contains(beautyMode.getFeatureType());
            String url = new PatternUseTarget(subItemInfo.guid, beautyMode, isVisibility).accept(visitor);
            openDeeplink(activity, url, useItem);
        }
    }

    /**
     * Uses the same request code as `startItemPreview`, so the caller's `onActivityResult` sees
     * both launches under one code. The preview type extra is `Look` or `MakeupCollection`
     * depending on `isLook`.
     */
    public static void startLivePreview(final Activity activity, final String tryMakeupCollection, final String guid, final boolean isLook, String utmSource) {
        Intent livePreviewIntent = new Intent(activity, LivePreviewActivity.class);
        livePreviewIntent.putExtra(Extra.LIVE_PREVIEW_MODE, true);
        livePreviewIntent.putExtra(Extra.LIVE_PREVIEW_TYPE, isLook ? Type.Look : Type.MAKEUP_COLLECTION);
        livePreviewIntent.putExtra(Extra.TRY_MAKEUP_COLLECTION, tryMakeupCollection);
        livePreviewIntent.putExtra(Extra.LIVE_PREVIEW_COLLECTION_GUID, guid);
        // The extra key is read from a string resource, and the flag is set to true.
        livePreviewIntent.putExtra(Globals.getInstance().getResources().getString(R.string.BACK_TARGET_FINISH), true);
        livePreviewIntent.putExtra(Extra.UTM_SOURCE, utmSource);
        activity.startActivityForResult(livePreviewIntent, 1205);
    }

    public static void handleFreeTry(Activity activity, final IAPStruct.FreeTryResponse freeTry) {
        // `freeTry.item` must be non-null, since the preview reads its type, guid and action type.
        startItemPreview(activity, freeTry.item, freeTry.itemGUID);
    }

    /**
     * An `IAPWebViewActivity` gets the metadata and is removed from the listeners before the
     * launch. The success event sent next therefore reaches only the listeners that remain.
     */
    private static void startItemPreview(final Activity activity, final ItemMetaData itemMetaData, String itemGuid) {
        if (activity instanceof IAPWebViewActivity) {
            ((IAPWebViewActivity) activity).setItemMetaData(itemMetaData);
            IAPWebStoreHelper.removeListener((WebEventListener) activity);
        }
        activity.startActivityForResult(buildPreviewIntent(activity, itemMetaData, itemGuid), 1205);

        // The success event is sent right after the launch, not after the preview ends.
        sendDownloadEvent(itemMetaData, true, itemMetaData.actionType);
    }

    private static Intent buildPreviewIntent(final Activity activity, final ItemMetaData itemMetaData, String itemGuid) {
        Intent previewIntent = new Intent(activity, LivePreviewActivity.class);
        previewIntent.putExtra(Extra.LIVE_PREVIEW_MODE, true);
        previewIntent.putExtra(Extra.LIVE_PREVIEW_TYPE, itemMetaData.type);
        previewIntent.putExtra(Extra.LIVE_PREVIEW_COLLECTION_GUID, itemMetaData.guid);
        previewIntent.putExtra(Extra.LIVE_PREVIEW_ITEM_GUID, itemGuid);
        // The metadata is passed as its `toString` text, not as a `Parcelable`.
        previewIntent.putExtra(Extra.LIVE_PREVIEW_ITEM_METADATA, itemMetaData.toString());
        previewIntent.putExtra(Globals.getInstance().getResources().getString(R.string.BACK_TARGET_FINISH), true);
        return previewIntent;
    }

    /**
     * Builds the metadata for the reply from `useItem`, with the action type equal to the item
     * type. A failed start shows a dialog on the UI thread and returns before any event is sent.
     */
    private static void openDeeplink(final Activity activity,
                                     String url,
                                     final IAPStruct.UseItemResponse useItem) {
        final ItemMetaData itemMetaData = new ItemMetaData();
        itemMetaData.eid = useItem.eid;
        itemMetaData.guid = useItem.guid;
        itemMetaData.type = useItem.type;
        itemMetaData.actionType = useItem.type;

        try {
            if (activity instanceof IAPWebViewActivity) {
                ((IAPWebViewActivity) activity).setItemMetaData(itemMetaData);
                IAPWebStoreHelper.removeListener((WebEventListener) activity);
            }
            // The back target returns to this collection's store page. `buildMakeupCollectionUrl`
            // gives null when no base URL is known.
            Intent intent = ActivityNavigator.createIntentForUrl(activity, buildMakeupCollectionUrl(useItem.guid));
            Intent data = new Intent().putExtra(activity.getString(R.string.BACK_TARGET_INTENT), intent);
            ActionUrlHelper.startActivityByActionUrl(url, activity, data);
        } catch (Throwable e) {
            Log.debug(TAG, "openDeeplinkUrl ActionUrlHelper.startActivityByActionUrl failed", e);
            AppContext.runOnUiThread(() -> showUnsupportedDeeplink(activity));
            return;
        }

        sendDownloadEvent(itemMetaData, true, itemMetaData.actionType);
    }

    private static void showUnsupportedDeeplink(final Activity activity) {
        ActionUrlHelper.showDialog(activity, R.string.Message_Dialog_unsupported_deeplink,
                (dialog, which) -> dialog.dismiss());
    }

    /**
     * The payload holds the item guid and `success` or `fail`. The event state is
     * `metaData.actionType`, so downloads report with their item type and deletes with
     * `delete_item`.
     */
    private static void sendDownloadEvent(final ItemMetaData metaData, final boolean success, final String actionType) {
        IAPStruct.BCEventAppRequest eventAppRequest = new IAPStruct.BCEventAppRequest();
        switch (actionType) {
            case Type.MAKEUP_COLLECTION:
                break;
        }
        eventAppRequest.eid = metaData.eid;
        eventAppRequest.payload = new IAPStruct.PayloadDownload(metaData.guid, success ? successStatus : failStatus);
        sendEvent("", metaData.actionType, eventAppRequest);
    }

    /**
     * `initObj` is null when there is neither a loaded nor a readable saved init response.
     */
    private static void sendAppInfo(String eid) {
        IAPStruct.PayloadAppInfo payload = new IAPStruct.PayloadAppInfo();
        payload.appInfo = IAPWebStoreHelper.buildAppInfo();
        payload.initObj = IAPWebStoreHelper.buildInitObject();

        IAPStruct.BCEventAppRequest eventAppRequest = new IAPStruct.BCEventAppRequest();
        eventAppRequest.eid = eid;
        eventAppRequest.payload = payload;
        sendEvent("", State.APP_INFO, eventAppRequest);
    }

    /**
     * `keyValue` is a JSON array of items; null entries are dropped. `concatMapSingle` checks them
     * one at a time and keeps the input order. Example: two `MakeupCollection` items where only
     * the first is installed get `download` values `"downloaded"` and `"not"`.
     */
    private static void queryItemInfo(final String keyValue, final String type, final String eid, final IapUtils iapUtils) {
        Observable.fromIterable(Collections2.filter(Model.listFromJson(ItemMetaData.class, keyValue), itemMetaData -> itemMetaData != null))
                .concatMapSingle(itemMetaData -> {
                    itemMetaData.type = type;
                    return getDownloadStatus(itemMetaData).map(download -> {
                        itemMetaData.download = download;
                        return itemMetaData;
                    });
                })
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SingleObservers.fromConsumer(itemMetaDataList -> queryInventoryOrSend(itemMetaDataList, eid, iapUtils, type)));
    }


    /**
     * Only `MakeupCollection` and `Look` types are handled, and an empty guid or type sends
     * nothing. `MakeupMode.fromItemType` then decides whether the guid is loaded as a look or as a
     * collection.
     */
    private static void loadAndSendPreview(final String guid, final String type, final String eid) {
        if (TextUtils.isEmpty(guid) || TextUtils.isEmpty(type)) {
            return;
        }
        switch (type) {
            case Type.MAKEUP_COLLECTION:
            case Type.Look:
                if (MakeupMode.fromItemType(type) == MakeupMode.LOOKS) {
                    io.reactivex.Single.wrap(PanelDataCenter.getLookAsync(guid))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(SingleObservers.fromConsumer(primitiveKind -> sendPrimitivePreview(eid, primitiveKind)));
                } else {
                    PanelDataCenter.getCollectionAsync(guid)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(SingleObservers.fromConsumer(collectionInfo -> IAPWebStoreHelper.sendCollectionPreview(eid, collectionInfo)));
                }
                break;
        }
    }

    /**
     * A single look is reported as one item, selected at index 0.
     */
    private static void sendPrimitivePreview(final String eid, YMKPrimitiveData.PrimitiveKind kind) {
        ItemMetaData itemMetaData = new ItemMetaData();
        itemMetaData.contentTitle = kind.getTitleInfo().getTitle();
        itemMetaData.itemSize = 1;
        itemMetaData.selectedIndex = 0;
        sendPreviewInfo(itemMetaData, eid);
    }

    /**
     * The collection meta is parsed as a `Payload`; its sub item count becomes the item size, so
     * the meta must carry a sub item list.
     */
    private static void sendCollectionPreview(final String eid, CollectionInfo collectionInfo) {
        Payload payload = JsonHelper.GSON.fromJson(collectionInfo.getCollectionMeta(), Payload.class);
        ItemMetaData itemMetaData = new ItemMetaData();
        itemMetaData.contentTitle = payload.title;
        itemMetaData.itemSize = payload.subItems.size();
        itemMetaData.selectedIndex = 0;
        sendPreviewInfo(itemMetaData, eid);
    }

    /**
     * On the China store, every call only shows a billing-not-supported dialog. Otherwise, only
     * URIs whose first path segment equals the IAP page host string are launched, with the current
     * intent passed along. Any other URI, or a failed launch, shows the unsupported-deeplink
     * dialog.
     */
    private static void handleDeeplink(final Activity activity, final Uri uri) {
        int iapPageIndex = 0;
        if (StoreProvider.CURRENT.isChina()) {
            ActionUrlHelper.showDialog(activity, R.string.bc_live_coin_billing_not_support, (dialog, which) -> dialog.dismiss());
            return;
        }
        List<String> pathSegments = uri.getPathSegments();
        // Example: a URI with no path segments fails the `isEmpty` check and goes straight to the
        // dialog, without indexing an empty list.
        if (!CollectionUtils.isEmpty(pathSegments) && activity.getString(R.string.host_iap_page).equals(pathSegments.get(iapPageIndex))) {
            try {
                ActionUrlHelper.startActivityByActionUrl(uri.toString(), activity, activity.getIntent());
            } catch (Throwable e) {
                Log.debug(TAG, "handleDeeplink ActionUrlHelper.startActivityByActionUrl failed", e);
                ActionUrlHelper.showDialog(activity, R.string.Message_Dialog_unsupported_deeplink,
                        (dialog, which) -> dialog.dismiss());
            }
        } else {
            ActionUrlHelper.showDialog(activity, R.string.Message_Dialog_unsupported_deeplink,
                    (dialog, which) -> dialog.dismiss());
        }
    }

    /**
     * Sends the title, item count and selected index from the metadata under the `preview_info`
     * state.
     */
    private static void sendPreviewInfo(final ItemMetaData itemMetaData, String eid) {
        IAPStruct.PayloadPreviewInfoRequest request = new IAPStruct.PayloadPreviewInfoRequest();
        request.eid = eid;
        request.payload = new IAPStruct.PayloadDeeplinkPreviewInfo(itemMetaData.contentTitle, itemMetaData.itemSize, itemMetaData.selectedIndex);

        sendEvent("", State.PREVIEW_INFO, request);
    }

    /**
     * Only `MakeupCollection` items are deleted (the type is compared without case here); other
     * types report `fail` at once. When the JSON parses to null, no event is sent. The action type
     * is set to `delete_item` so that both outcomes are reported under that state.
     */
    @SuppressLint("CheckResult")
    private static void deleteItem(String keyValue, String type, String eid) {
        ItemMetaData metaData = findItem(keyValue, type, eid);
        if (metaData != null) {
            metaData.actionType = State.DELETE_ITEM;
            if (Type.MAKEUP_COLLECTION.equalsIgnoreCase(type)) {
                PanelDataCenter.deleteCollectionAsync(metaData.guid)
                        .subscribe(() -> onDeleteSuccess(metaData), e -> onDeleteError(metaData, e));
            } else {
                sendDownloadEvent(metaData, false, metaData.actionType);
            }
        }
    }

    /**
     * Reports `success` under the `delete_item` action type that `deleteItem` stored.
     */
    private static void onDeleteSuccess(ItemMetaData metaData) {
        sendDownloadEvent(metaData, true, metaData.actionType);
    }

    /**
     * Logs the guid and error, then reports `fail` under the same action type.
     */
    private static void onDeleteError(ItemMetaData metaData, Throwable err) {
        Log.e(TAG, "deleteItem guid= " + metaData.guid, err);
        sendDownloadEvent(metaData, false, metaData.actionType);
    }

    /**
     * Expects `keyValue` to be one JSON object; returns null when parsing gives null, and
     * otherwise fills in the type and `eid` taken from the request.
     */
    private static ItemMetaData findItem(String keyValue, String type, String eid) {
        ItemMetaData metaData = Model.fromJson(ItemMetaData.class, keyValue);
        if (metaData == null) return null;
        metaData.type = type;
        metaData.eid = eid;
        return metaData;
    }

    /**
     * An item with an empty type gets `""` without any lookup; otherwise `"downloaded"` or
     * `"not"`.
     */
    public static io.reactivex.Single<String> getDownloadStatus(ItemMetaData metaData) {
        if (TextUtils.isEmpty(metaData.type)) {
            return io.reactivex.Single.just("");
        }
        return checkDownloaded(metaData).map(downloaded -> downloaded ? "downloaded" : "not");
    }

    /**
     * Only `MakeupCollection` items are looked up in the database; any other type counts as not
     * downloaded.
     */
    private static io.reactivex.Single<Boolean> checkDownloaded(ItemMetaData metaData) {
        if (Type.MAKEUP_COLLECTION.equals(metaData.type)) {
            return PanelDataCenter.checkCollectionInstalledAsync(metaData.guid);
        }
        return io.reactivex.Single.just(false);
    }

    /**
     * `getPurchaseIds` runs first and, for an entitled user, marks every item purchased. Billing
     * is queried only when some pid remains and the user is not entitled. Both callbacks ignore
     * `billingInfo` and send the same list.
     */
    private static void queryInventoryOrSend(List<ItemMetaData> itemMetaDataList, final String eid, final IapUtils iapUtils, final String type) {
        ArrayList<String> purchaseIdList = getPurchaseIds(itemMetaDataList);
        if (!CollectionUtils.isEmpty(purchaseIdList) && !IAPInfo.getInstance().isEntitled()) {
            iapUtils.queryInventory(purchaseIdList, new BillingCallbacks.ResultCallback() {
                @Override
                public void onSuccess(BillingInfo billingInfo) {
                    sendItemInfo(itemMetaDataList, eid);
                }

                @Override
                public void onError(BillingException billingException) {
                    sendItemInfo(itemMetaDataList, eid);
                }
            });
        } else {
            sendItemInfo(itemMetaDataList, eid);
        }
    }

    private static void sendItemInfo(List<ItemMetaData> itemMetaDataList, String eid) {
        IAPStruct.BCEventItemInfoRequest request = new IAPStruct.BCEventItemInfoRequest();
        request.eid = eid;
        request.payload = toPayloadItemInfos(itemMetaDataList);
        sendEvent("", State.ITEM_INFO, request);
    }

    /**
     * Keeps list order; each entry carries guid, download status and purchase flag.
     */
    private static List<IAPStruct.PayloadItemInfo> toPayloadItemInfos(List<ItemMetaData> itemMetaDataList) {
        List<IAPStruct.PayloadItemInfo> payloadItemInfoList = new ArrayList<>();
        for (ItemMetaData itemMetaData : itemMetaDataList) {
            payloadItemInfoList.add(new IAPStruct.PayloadItemInfo(itemMetaData.guid, itemMetaData.download, itemMetaData.purchase));
        }
        return payloadItemInfoList;
    }


    /**
     * On the China store, `buildType` is `CN` and `iap` is false; elsewhere `iap` is true and
     * `buildType` is left unset.
     */
    private static IAPStruct.AppInfo buildAppInfo() {
        IAPStruct.AppInfo appInfo = new IAPStruct.AppInfo();
        Globals activity = Globals.getInstance();
        appInfo.appversion = Value.getAppVersion();
        appInfo.hwid = Value.getQuickLaunchValue(activity);
        appInfo.lang = Value.getLocaleCode();
        appInfo.country = AppIdentity.getCountryCode();
        appInfo.model = Value.model;
        appInfo.phoneid = Value.getPushToken();
        appInfo.platform = "Android";
        appInfo.product = "Makeup Camera ";
        appInfo.resolution = Value.getScreenSize(activity);
        appInfo.sr = Value.getSrNumber(activity);
        appInfo.timezone = Value.getTimeZoneId();
        appInfo.vendor = Value.manufacturer;
        appInfo.version = "1.0";
        appInfo.versiontype = "for Android";
        appInfo.umaId = UMAUniqueID.getUniqueId(activity);
        appInfo.osversion = Build.VERSION.SDK_INT;
        if (StoreProvider.CURRENT.isChina()) {
            appInfo.buildType = "CN";
            appInfo.iap = false;
        } else {
            appInfo.iap = true;
        }
        appInfo.hd = PhotoQuality.isHdQuality();
        appInfo.subscribeVer = "2.0";
        List<IAPStruct.TemplateVerList> templateVerLists = new ArrayList<>();
        // `templateVer` is the `toString` of a one-element list, not JSON built by hand.
        templateVerLists.add(new IAPStruct.TemplateVerList(Type.MAKEUP_COLLECTION, Float.valueOf("4.0")));
        appInfo.templateVer = templateVerLists.toString();
        appInfo.videoRecord = CameraCompat.isGpuSupported();
        appInfo.adUnitContetVer = "7.0";
        return appInfo;
    }

    /**
     * A saved response is mapped directly onto `InitObject`, so the saved JSON keys must match its
     * field names; a parse failure returns null. A loaded response is copied field by field, with
     * the country code taken from the app, and, unlike the URL getters, it is not written back to
     * preferences here.
     */
    private static IAPStruct.InitObject buildInitObject() {
        InitResponse initResponse = YMKInitDomainHandler.getInitResponse();
        if (initResponse == null) {
            try {
                JSONObject initObj = new JSONObject(PreferenceHelper.getInitResponseJson());
                IAPStruct.InitObject initObject = Model.fromJsonObject(IAPStruct.InitObject.class, initObj);
                return initObject;
            } catch (Exception e) {
                return null;
            }
        } else {
            IAPStruct.InitObject initObject = new IAPStruct.InitObject();
            initObject.status = initResponse.getStatus().toString();
            initObject.adDomain = initResponse.getAdDomain();
            initObject.adTestbedDomain = initResponse.getAdTestbedDomain();
            initObject.feedbackdomain = initResponse.getFeedbackDomain();
            initObject.feedbacktestbeddomain = initResponse.getFeedbackTestbedDomain();
            initObject.productiondomain = initResponse.getProductionDomain();
            initObject.testbeddomain = initResponse.getTestbedDomain();
            initObject.appVersion = initResponse.getAppVersion();
            initObject.sendFeedback = initResponse.getSendFeedback();
            initObject.countryCode = AppIdentity.getCountryCode();
            initObject.adHours = initResponse.getAdHours();
            initObject.heServerDomain = initResponse.getHeServerDomain();
            initObject.amazonCDNDomain = initResponse.getAmazonCdnDomain();
            initObject.allowNotifyEndHour = initResponse.getAllowNotifyEndHour();
            initObject.allowNotifyStartHour = initResponse.getAllowNotifyStartHour();
            initObject.pollMins = initResponse.getPollMins();
            initObject.perfectcorpdomain = initResponse.getPerfectcorpDomain();
            initObject.perfectcorptestbeddomain = initResponse.getPerfectcorpTestbedDomain();
            return initObject;
        }
    }

    /**
     * Reports the entitled and purchased flags read at call time.
     */
    private static void sendIapState(DeeplinkParser parser) {
        IAPStruct.PayloadIapState payload = new IAPStruct.PayloadIapState(IAPInfo.getInstance().isEntitled(), IAPInfo.getInstance().isPurchased());

        IAPStruct.BCEventAppRequest eventAppRequest = new IAPStruct.BCEventAppRequest();
        eventAppRequest.eid = parser.getEid();
        eventAppRequest.payload = payload;
        sendEvent("", State.IAP_STATE, eventAppRequest);
    }


    /**
     * When no purchase id is found, including the case where the user is entitled and
     * `getPurchaseIds` returns none, an `iap_error` event with a message is sent instead.
     */
    private static void queryIapInfo(DeeplinkParser parser, IapUtils iapUtils) {
        List<ItemMetaData> itemMetaDataList = Model.listFromJson(ItemMetaData.class, parser.getKeyValue());
        ArrayList<String> purchaseIdList = getPurchaseIds(itemMetaDataList);
        if (CollectionUtils.isEmpty(purchaseIdList)) {
            sendEvent("[getIapInfo] getPurchaseIdList is empty", State.IAP_ERROR, null);
            return;
        }
        iapUtils.queryInventory(purchaseIdList, new BillingCallbacks.ResultCallback() {
            @Override
            public void onSuccess(BillingInfo billingInfo) {
            }

            @Override
            public void onError(BillingException billingException) {
            }
        });
    }

    /**
     * When entitled, every item is marked purchased and the list comes back empty. Otherwise,
     * non-empty pids are collected in order with duplicates kept. Example: pids `["a", "", "a"]`
     * give `["a", "a"]`.
     */
    private static ArrayList<String> getPurchaseIds(List<ItemMetaData> itemMetaDataList) {
        ArrayList<String> purchaseIdList = new ArrayList<>();
        for (ItemMetaData itemMetaData : itemMetaDataList) {
            if (IAPInfo.getInstance().isEntitled()){
                itemMetaData.purchase = true;
            }else {
                if (!TextUtils.isEmpty(itemMetaData.pid)) {
                    purchaseIdList.add(itemMetaData.pid);
                }
            }
        }
        return purchaseIdList;
    }

    /**
     * A null parse result or a null subscribe list is replaced with an empty one, and a non-empty
     * `purchaseId` is appended. Example: `keyValue` that parses to null gives a list holding only
     * the product id.
     */
    private static IAPStruct.SubscribedList buildSubscribedList(String purchaseId, DeeplinkParser parser) {
        IAPStruct.SubscribedList subscribedList = Model.fromJson(IAPStruct.SubscribedList.class, parser.getKeyValue());
        if (subscribedList == null) {
            subscribedList = new IAPStruct.SubscribedList();
        }
        if (subscribedList.subscribe == null) {
            subscribedList.subscribe = new ArrayList<>();
        }
        if (!TextUtils.isEmpty(purchaseId)) {
            subscribedList.subscribe.add(new IAPStruct.IapItem(purchaseId));
        }
        return subscribedList;
    }

    /**
     * When `needDoRestore` is true, the parser must have `restore` set, or a `RuntimeException` is
     * thrown. Distinct non-empty pids are collected; none leads to the setup-error path. Otherwise
     * they are merged with the cached subscription ids and billing setup starts on the main
     * thread.
     */
    @SuppressLint("CheckResult")
    private static void handleIapRestore(final DeeplinkParser parser, final IapUtils iapUtils, final Activity activity, final boolean needDoRestore, final TermsLinkOpener termsLinkOpener) {
        if (needDoRestore && !parser.isRestore()) {
            throw new RuntimeException("Don't need to restore and call wrong function");
        }

        IAPStruct.SubscribedList subscribedList = buildSubscribedList(IapSkuUtil.getProductId(), parser);
        final Set<String> pids = new HashSet<>();
        for (IAPStruct.IapItem iapItem : subscribedList.subscribe) {
            if (!TextUtils.isEmpty(iapItem.pid)) {
                pids.add(iapItem.pid);
            }
        }
        if (pids.isEmpty()) {
            handleIapSetupError(parser, activity, needDoRestore);
        } else {

            // The set removes duplicates across both sources. Example: `{p1}` merged with `[p1,
            // p2]` gives two ids, in `HashSet` order.
            NetworkCache.getSubscriptionIds().map(new Function<ArrayList<String>, ArrayList<String>>() {
                @Override
                public ArrayList<String> apply(ArrayList<String> pidList) throws Exception {
                    pids.addAll(pidList);
                    return new ArrayList<>(pids);
                }
            }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ArrayList<String>>() {
                        @Override
                        public void accept(ArrayList<String> pidList) throws Exception {
                            startRestoreSetup(parser, pidList, iapUtils, activity, needDoRestore, termsLinkOpener);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable error) throws Exception {
                            handleIapSetupError(parser, activity, needDoRestore);
                        }
                    });
        }
    }


    /**
     * `isPurchased` is read before setup starts. After a successful setup, a requested restore for
     * an unpurchased user continues into the purchase flow; otherwise the restore state is
     * reported from a `PurchaseContext` read after setup finishes.
     */
    private static void startRestoreSetup(final DeeplinkParser parser, ArrayList<String> pidList, final IapUtils iapUtils, final Activity activity, final boolean needDoRestore, final TermsLinkOpener termsLinkOpener) {
        final boolean isPurchased = IAPInfo.getInstance().isPurchased();
        iapUtils.startSetup(true, pidList, new BillingCallbacks.ResultCallback() {
            @Override
            public void onSuccess(BillingInfo billingInfo) {
                PurchaseContext env = new PurchaseContext();
                if (needDoRestore && !isPurchased) {
                    purchaseItem(parser, iapUtils, activity, env);
                } else {
                    syncThenSendRestore(env.state, env.pidList.pids, parser, activity);
                }
            }

            @Override
            public void onError(BillingException billingException) {
                handleIapSetupError(parser, activity, needDoRestore);
            }
        });
    }

    /**
     * The toast depends on connectivity: server unavailable when online, network unavailable when
     * offline. A restore-purchase request then gets a purchase result with null purchase and null
     * pid list, reported as `no`; a plain restore gets the current pid list and state.
     */
    private static void handleIapSetupError(final DeeplinkParser parser, final Activity activity, final boolean needDoRestore) {
        ToastUtils.show(ConnectivityUtils.isNetworkAvailable() ? R.string.network_server_not_available : R.string.network_not_available);
        PurchaseContext env = new PurchaseContext();
        if (needDoRestore) {
            sendPurchaseResultAfterSync(null, null, env.state, parser, activity);
        } else {
            syncThenSendRestore(env.state, env.pidList.pids, parser, activity);
        }
    }

    /**
     * The target JSON is parsed twice, once for the pid and once for the trial days. A missing pid
     * goes to the error path. When the pid is present, the trial-day parse must not be null, since
     * `requireNonNull` throws.
     */
    private static void purchaseItem(final DeeplinkParser parser, final IapUtils iapUtils, final Activity activity, final PurchaseContext env) {
        IAPStruct.IapItem purchasingSub = Model.fromJson(IAPStruct.IapItem.class, parser.getTarget());
        IAPStruct.TrialDay trialDay = Model.fromJson(IAPStruct.TrialDay.class, parser.getTarget());
        if (purchasingSub == null || TextUtils.isEmpty(purchasingSub.pid)) {
            handleIapSetupError(parser, activity, true);
            Log.debug(TAG, "Purchase fail. Parse Error.");
        } else {
            int trialDays = clampTrialDay(Objects.requireNonNull(trialDay).getTrialDay().intValue());
            iapUtils.purchase(activity, purchasingSub.pid, true, new BillingCallbacks.PurchaseCallback() {
                @Override
                public void onSuccess(String subId) {
                    // A success result carries the purchased pid together with the pid list and
                    // state that the `PurchaseContext` held before the purchase.
                    IAPStruct.IapPurchase iapPurchase = new IAPStruct.IapPurchase();
                    iapPurchase.pid = purchasingSub.pid;
                    iapPurchase.status = successStatus;
                    sendPurchaseResultAfterSync(iapPurchase, env.pidList, env.state, parser, activity);
                }

                @Override
                public void onError(BillingException billingException) {
                    handleIapSetupError(parser, activity, true);
                    Log.debug(TAG, "Purchase fail", billingException);
                }
            });
        }
    }

    /**
     * `msg` carries the layout flag or error text and is empty otherwise; `appInfo` may be null
     * for events with no payload.
     */
    private static void sendEvent(String msg, String state, Model appInfo) {
        for (WebEventListener listener : listeners) {
            listener.onWebEvent(msg, state, appInfo);
        }
    }

    /**
     * The snapshot is taken on the calling thread when this method runs. Payloads are inserted
     * into the database one at a time, in order; then the guid list and the metadata map are saved
     * to preferences. Entries with null metadata are left out. `subscribeOn` moves the work onto
     * the database query scheduler.
     */
    private static io.reactivex.Completable syncPurchaseState() {
        IAPListingHelper.ListingSnapshot snapshot = IAPListingHelper.buildSnapshot();
        Collection<Payload> payloads = snapshot.getPayloads();
        Map<String, MakeupItemMetadata> snapshotMetadata = snapshot.getMetadataMap();
        return Observable.fromIterable(payloads)
                .concatMapSingle(payload -> PanelDataCenter.insertCollectionAsync(payload).andThen(io.reactivex.Single.just(payload.collectionGUID)))
                .toList()
                .flatMapCompletable(guids -> {
                    PreferenceHelper.setCollectionGuids(guids);
                    Map<String, String> metadataMap = new HashMap<>();

                    for (String subItemGuid : snapshotMetadata.keySet()) {
                        MakeupItemMetadata metadata = snapshotMetadata.get(subItemGuid);
                        if (metadata != null) {
                            metadataMap.put(subItemGuid, metadata.toJson().toString());
                        }
                    }
                    PreferenceHelper.setMetadataJson(JsonHelper.GSON.toJson(metadataMap));
                    return io.reactivex.Completable.complete();
                })
                .subscribeOn(DatabaseAccessor.queryScheduler);
    }

    /**
     * The event is sent only after the sync completes, and on the main thread. A successful
     * purchase sets `RESULT_OK` and logs `yes` with the pid; a null or failed purchase logs `no`.
     */
    private static void sendPurchaseResultAfterSync(final IAPStruct.IapPurchase iapPurchase, final IAPStruct.PidList pidList, IAPStruct.PayloadIapState state, final DeeplinkParser parser, final Activity activity) {
        syncPurchaseState().observeOn(AndroidSchedulers.mainThread()).subscribe(CompletableObservers.fromAction(() -> {
            if (iapPurchase != null && iapPurchase.status.equals(successStatus)) {
                activity.setResult(Activity.RESULT_OK);
                new PopupSubscribeEvent.Builder("yes", iapPurchase.pid).send();
            } else {
                new PopupSubscribeEvent.Builder("no", null).send();
            }
            IAPStruct.BCEventAppRequest eventAppRequest = new IAPStruct.BCEventAppRequest();
            eventAppRequest.eid = parser.getEid();
            eventAppRequest.payload = new IAPStruct.PayloadIapPurchase(iapPurchase, pidList, state);
            sendEvent("", State.IAP_PURCHASE, eventAppRequest);
        }));
    }

    /**
     * The restore event goes out after the sync completes; `RESULT_OK` is set whenever an item
     * list is given, even an empty one.
     */
    private static void syncThenSendRestore(final IAPStruct.PayloadIapState payloadIapState, final ArrayList<IAPStruct.IapItem> iapItemList, final DeeplinkParser parser, final Activity activity) {
        syncPurchaseState().observeOn(AndroidSchedulers.mainThread()).subscribe(CompletableObservers.fromAction(() -> {
            if (iapItemList != null) {
                activity.setResult(Activity.RESULT_OK);
            }
            IAPStruct.BCEventAppRequest eventAppRequest = new IAPStruct.BCEventAppRequest();
            eventAppRequest.eid = parser.getEid();
            eventAppRequest.payload = new IAPStruct.PayloadIapRestore(iapItemList, payloadIapState);
            sendEvent("", State.IAP_RESTORE, eventAppRequest);
        }));
    }

    /**
     * A null listener is ignored.
     */
    public static void addListener(WebEventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * A null listener is ignored, and removing one that is not registered has no effect.
     */
    public static void removeListener(WebEventListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }


    /**
     * Builds one URL per target kind; all three kinds use the app scheme from resources.
     */
    private static class UrlVisitor implements UseItemTarget.Visitor {
        @Override
        public String visit(LookUseTarget target) {
            Uri.Builder builder = new Uri.Builder()
                    .scheme(ResourceUtils.getString(R.string.appscheme))
                    .authority(ResourceUtils.getString(R.string.action));
            builder.path(ResourceUtils.getString(R.string.tryMakeupCollection));
            if (!TextUtils.isEmpty(target.collectionGuid)) {
                builder.appendQueryParameter("guid", target.collectionGuid);
            }
            builder.appendQueryParameter("LkGuid", target.lookGuid);
            builder.appendQueryParameter("editMode", target.live ? "Live" : "Edit");
            builder.appendQueryParameter("MkVer", "38.0");
            builder.appendQueryParameter("CoVer", "4.0");
            return builder.build().toString();
        }

        @Override
        public String visit(PatternUseTarget target) {
            Uri.Builder builder = baseBuilder(target.featureSupported);
            if (!target.featureSupported) {
                builder.path(ResourceUtils.getString(R.string.a_pickphoto));
            }
            BeautyMode mode = target.mode;

            String idKey = DownloadUseUtils.UseTemplate.usesPalette(mode) ? "PaletteGuid" : "PatternGuid";
            String deepLinkType = mode.getDeepLinkType();
            if (!TextUtils.isEmpty(deepLinkType)) {
                builder.appendPath(deepLinkType).appendQueryParameter(idKey, target.itemGuid);
            } else {
                Log.debug(TAG, "useItem deepLinkType is null");
            }
            return builder.build().toString();
        }

        @Override
        public String visit(SkuUseTarget target) {
            Uri.Builder builder = baseBuilder(target.featureSupported);
            if (!target.featureSupported) {
                builder.path(ResourceUtils.getString(R.string.a_pickphoto));
            }
            builder.appendPath(target.type).appendQueryParameter("SkuGuid", target.skuGuid).appendQueryParameter("SkuItemGuid", target.skuItemGuid);
            return builder.build().toString();
        }

        /**
         * Pattern and SKU targets both pass their `featureSupported` flag here; true selects the
         * makeup-cam host.
         */
        private static Uri.Builder baseBuilder(boolean isSkuFeature) {
            return isSkuFeature ? makeupHostBuilder() : actionBaseBuilder();
        }

        private static Uri.Builder actionBaseBuilder() {
            return new Uri.Builder()
                    .scheme(ResourceUtils.getString(R.string.appscheme))
                    .authority(ResourceUtils.getString(R.string.action));
        }

        private static Uri.Builder makeupHostBuilder() {
            return new Uri.Builder()
                    .scheme(ResourceUtils.getString(R.string.appscheme))
                    .authority(ResourceUtils.getString(R.string.host_makeupcam));
        }
    }


    /**
     * Limits trial days to the range 0 to 366. Example: -3 gives 0, 400 gives 366, and 30 stays
     * 30.
     */
    private static int clampTrialDay(int days) {
        if (days < 0) {
            return 0;
        }
        if (days > 366) {
            return 366;
        }
        return days;
    }

    /**
     * A builder-style parser: `withUri` comes first, then each parse method reads one query
     * parameter and decodes it again with `URLDecoder` in UTF-8, on top of `Uri`'s own decoding. A
     * `+` or `%` left after the first pass is changed by the second.
     */
    private static class DeeplinkParser {
        /**
         * Must be set before any parse call. With a null uri, the string parsers fall back to
         * defaults, but `parseRestore` has no try block and throws.
         */
        Uri uri;
        private String eid;
        private String keyValue;
        private String type;
        private String redirectUrl;
        private boolean restore;
        private String sourceType;
        private String target;

        public DeeplinkParser withUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public String getEid() {
            return eid;
        }

        public String getKeyValue() {
            return keyValue;
        }

        String getType() {
            return type;
        }

        public String getSourceType() {
            return sourceType;
        }

        public String getTarget() {
            return target;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public boolean isRestore() {
            return restore;
        }

        /**
         * A missing parameter makes the decode throw, so `eid` becomes `""` and the reply carries
         * an empty `eid`.
         */
        private DeeplinkParser parseEid() {
            try {
                this.eid = URLDecoder.decode(uri.getQueryParameter("eid"), "UTF-8");
            } catch (Exception e) {
                this.eid = "";
                e.printStackTrace();
            }
            return this;
        }

        /**
         * The key names which parameter holds the JSON value: `ids`, `guid` or `item`, depending
         * on the action.
         */
        private DeeplinkParser parseKeyValue(final String key) {
            try {
                this.keyValue = URLDecoder.decode(uri.getQueryParameter(key), "UTF-8");
            } catch (Exception e) {
                this.keyValue = "";
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Holds the purchase target JSON that `purchaseItem` parses for the pid and the trial
         * days.
         */
        private DeeplinkParser parseTarget(final String key) {
            try {
                this.target = URLDecoder.decode(uri.getQueryParameter(key), "UTF-8");
            } catch (Exception e) {
                this.target = "";
                e.printStackTrace();
            }
            return this;
        }

        private DeeplinkParser parseType() {
            try {
                this.type = URLDecoder.decode(uri.getQueryParameter("type"), "UTF-8");
            } catch (Exception e) {
                this.type = "";
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Unlike the other parsers, a failure here leaves null and logs the exception.
         */
        private DeeplinkParser parseRedirectUrl() {
            try {
                this.redirectUrl = URLDecoder.decode(uri.getQueryParameter("RedirectUrl"), "UTF-8");
            } catch (Exception e) {
                this.redirectUrl = null;
                Log.logException(e);
            }
            return this;
        }

        private DeeplinkParser parseSourceType() {
            try {
                this.sourceType = URLDecoder.decode(uri.getQueryParameter("SourceType"), "UTF-8");
            } catch (Exception e) {
                this.sourceType = "";
                e.printStackTrace();
            }
            return this;
        }

        private DeeplinkParser parseRestore() {
            // Missing means false; Android reads `false` or `0` as false and any other value as
            // true.
            this.restore = uri.getBooleanQueryParameter("restore" , false);
            return this;
        }
    }

    /**
     * Field initializers run before the constructor body, so both flags and the state are set
     * before the pid list is filled. A purchased user adds the product id and an entitled user
     * adds the subscribed id, so both flags give two items.
     */
    public static class PurchaseContext {
        final boolean isPurchased = IAPInfo.getInstance().isPurchased();
        final boolean legacySub = IAPInfo.getInstance().isEntitled();
        IAPStruct.PayloadIapState state = new IAPStruct.PayloadIapState(legacySub, isPurchased);
        IAPStruct.PidList pidList = new IAPStruct.PidList();

        PurchaseContext() {
            if (isPurchased) {
                pidList.pids.add(new IAPStruct.IapItem(IapSkuUtil.getProductId()));
            }
            if (legacySub) {
                pidList.pids.add(new IAPStruct.IapItem(IAPPreferences.getSubscribedId()));
            }
        }
    }

    /**
     * Guids of collection sub items sorted into four groups by `categorizeSubItems`.
     */
    public static class CategorizedIds {
        public List<String> skuGuids = new ArrayList<>();
        public List<String> lookGuids = new ArrayList<>();
        public List<String> specialGuids = new ArrayList<>();
        public List<String> otherGuids = new ArrayList<>();
    }

    /**
     * SKU items add their SKU guid. Makeup items go to looks, or by category to special or other
     * when their mode is defined. Items of any other API type, and makeup items with an undefined
     * mode, are dropped. Input order and duplicates are kept.
     */
    public static CategorizedIds categorizeSubItems(Iterable<CollectionSubItemInfo> subItems) {
        CategorizedIds categorizedIds = new CategorizedIds();
        for (CollectionSubItemInfo subItem : subItems) {

            if (ApiType.SKU.getValue().equalsIgnoreCase(subItem.getApiType())) {
                categorizedIds.skuGuids.add(subItem.getSkuGUID());
            } else if (ApiType.MAKEUP_ITEM.getValue().equalsIgnoreCase(subItem.getApiType())) {
                if (MakeupMode.fromItemType(subItem.getType()) == MakeupMode.LOOKS) {
                    categorizedIds.lookGuids.add(subItem.getGUID());
                } else if (BeautyMode.valueOfMakeupItemType(subItem.getType()) != BeautyMode.UNDEFINED) {
                    final BeautyMode mode = BeautyMode.valueOfMakeupItemType(subItem.getType());
                    final CategoryType categoryType = CategoryType.fromBeautyMode(mode);
                    if (CategoryType.isSpecialCategory(categoryType)) {
                        categorizedIds.specialGuids.add(subItem.getGUID());
                    } else {
                        categorizedIds.otherGuids.add(subItem.getGUID());
                    }
                }
            }

        }
        return categorizedIds;
    }

    /**
     * A visitor split: each target hands itself to the matching `visit` overload, so the URL
     * format lives only in `UrlVisitor`.
     */
    @FunctionalInterface
    private interface UseItemTarget {
        String accept(Visitor visitor);

        interface Visitor {
            String visit(LookUseTarget target);

            String visit(PatternUseTarget target);

            String visit(SkuUseTarget target);
        }
    }

    /**
     * SKU item to open by SKU guid and item guid; `type` becomes the path segment.
     */
    private static class SkuUseTarget implements UseItemTarget {
        private final String skuGuid;
        private final String skuItemGuid;
        private final String type;
        private final boolean featureSupported;

        SkuUseTarget(String skuGuid, String skuItemGuid, String type, boolean featureSupported) {
            this.skuGuid = skuGuid;
            this.skuItemGuid = skuItemGuid;
            this.type = type;
            this.featureSupported = featureSupported;
        }

        public String accept(Visitor visitor) {
            return visitor.visit(this);
        }
    }

    /**
     * Makeup item to open by its guid, with the segment and id key taken from `mode`.
     */
    private static class PatternUseTarget implements UseItemTarget {
        private final String itemGuid;
        private final BeautyMode mode;
        private final boolean featureSupported;

        PatternUseTarget(String itemGuid, BeautyMode mode, boolean featureSupported) {
            this.itemGuid = itemGuid;
            this.mode = mode;
            this.featureSupported = featureSupported;
        }

        public String accept(Visitor visitor) {
            return visitor.visit(this);
        }
    }

    /**
     * Look inside a collection; `live` chooses `editMode` `Live` or `Edit`.
     */
    private static class LookUseTarget implements UseItemTarget {
        private final String lookGuid;
        private String collectionGuid;
        private final boolean live;

        LookUseTarget(String collectionGuid, String lookGuid, boolean live) {
            this.collectionGuid = collectionGuid;
            this.lookGuid = lookGuid;
            this.live = live;
        }

        public String accept(Visitor visitor) {
            return visitor.visit(this);
        }
    }

    /**
     * JSON model of one sub item in a collection payload; `apiType` is compared to the `ApiType`
     * values without case.
     */
    @EBuilderBean
    public static class SubItemInfo extends Model {
        public String apiType;
        public String guid;
        public String type;
        public String title;
        public String description;
        public ThumbnailInfo thumbnail;
        public String categoryName;
        public String skuGUID;
        public String skuItemGUID;
    }


    /**
     * JSON model of a store item's download metadata; it is not read elsewhere in this file.
     */
    public static class DownloadItemMetadata extends Model {
        public String expiredDate;
        public String download;
        public boolean purchase;
        public String guid;
        public long lastModified;
        public String price;
        public ThumbnailInfo thumbnail;
        public Payload payload;
    }

    /**
     * Thumbnail URLs, one for the list and one for the view page.
     */
    @EBuilderBean
    public static class ThumbnailInfo extends Model {
        public String list;
        public String viewPage;
    }

    /**
     * Collection content as parsed from the web JSON and from stored collection meta;
     * `sendCollectionPreview` relies on `subItems` being present.
     */
    @EBuilderBean
    public static class Payload extends Model {
        public String collectionGUID;
        public String title;
        public String description;
        public ThumbnailInfo thumbnail;
        public List<SubItemInfo> subItems;

        /**
         * Linear search that returns the first sub item with an equal guid, or null. `subItems`
         * must be non-null, and `TextUtils.equals` treats two null guids as equal.
         */
        public SubItemInfo findSubItem(final CharSequence guid) {
            for (SubItemInfo subItem : subItems) {
                if (TextUtils.equals(subItem.guid, guid)) {
                    return subItem;
                }
            }
            return null;
        }
    }


    /**
     * Each value serves both as an action name from the page in `handleAction` and as the state of
     * the event sent back.
     */
    private interface State {
        String WEB_READY = "web_ready";
        String APP_INFO = "app_info";
        String ITEM_INFO = "item_info";
        String DELETE_ITEM = "delete_item";
        String PREVIEW_INFO = "preview_info";
        String IAP_STATE = "iap_state";
        String IAP_INFO = "iap_info";
        String IAP_RESTORE = "iap_restore";
        String IAP_PURCHASE = "iap_purchase";
        String IAP_ERROR = "iap_error";
        String LAYOUT = "layout";
        String ACTION = "action";
        String ACTION_BACK = "action_back";
        String ACTION_SKIP = "action_skip";
        String ACTION_REDIRECT = "action_redirect";
    }

    /** The guids of the stored makeup collection items, gathered from their sub items. */
    public static final class CollectionItemGuid {
        /**
         * Linked sets drop duplicates and keep the order in which guids were first seen.
         */
        public final java.util.Set<String> collectionGuids = new java.util.LinkedHashSet<>();
        public final java.util.Set<String> itemGuids = new java.util.LinkedHashSet<>();
        public final java.util.Set<String> skuGuids = new java.util.LinkedHashSet<>();

        /**
         * True when the guid appears in any of the three sets, whatever its kind.
         */
        public boolean contains(String guid) {
            return collectionGuids.contains(guid) || itemGuids.contains(guid) || skuGuids.contains(guid);
        }
    }

    /**
     * Sub items with an empty collection, item or SKU guid add nothing to that set.
     */
    public static CollectionItemGuid getCollectionItemGUID(List<CollectionSubItemInfo> items) {
        CollectionItemGuid guids = new CollectionItemGuid();
        for (CollectionSubItemInfo item : items) {
            if (!TextUtils.isEmpty(item.getCollectionGUID())) {
                guids.collectionGuids.add(item.getCollectionGUID());
            }
            if (!TextUtils.isEmpty(item.getGUID())) {
                guids.itemGuids.add(item.getGUID());
            }
            if (!TextUtils.isEmpty(item.getSkuGUID())) {
                guids.skuGuids.add(item.getSkuGUID());
            }
        }
        return guids;
    }

    /**
     * Exact-case type names; `deleteItem` is the only place that compares against them ignoring
     * case.
     */
    private interface Type {
        String MAKEUP_COLLECTION = "MakeupCollection";
        String Look = "Look";
    }

    /**
     * Intent extra keys shared by the preview launches and by `handleUseItem`, which reads the
     * calling activity's intent.
     */
    private interface Extra {
        String TRY_MAKEUP_COLLECTION = "TRY_MAKEUP_COLLECTION";
        String EDIT_MODE = "editMode";
        String EXTRA_KEY_DOWNLOADED_TEMPLATE = "EXTRA_KEY_DOWNLOADED_TEMPLATE";
        String LIVE_PREVIEW_MODE = "LIVE_PREVIEW_MODE";
        String LIVE_PREVIEW_TYPE = "LIVE_PREVIEW_TYPE";
        String LIVE_PREVIEW_COLLECTION_GUID = "LIVE_PREVIEW_COLLECTION_GUID";
        String LIVE_PREVIEW_ITEM_GUID = "LIVE_PREVIEW_ITEM_GUID";
        String LIVE_PREVIEW_ITEM_METADATA = "LIVE_PREVIEW_ITEM_METADATA";
        String UTM_SOURCE = "UTM_SOURCE";
    }

    /**
     * Edit-mode values read from the intent and written into look URLs.
     */
    private interface EditMode {
        String EDIT = "Edit";
        String LIVE = "Live";
    }

    /**
     * API type names as they appear in sub item JSON.
     */
    public enum ApiType {
        MAKEUP_ITEM("makeupitem"),
        SKU("sku");

        private final String value;

        ApiType(String apiType) {
            this.value = apiType;
        }

        public final String getValue() {
            return value;
        }

    }


    /**
     * Mixes fields parsed from the page's JSON (`pid`, `guid`, `price`) with fields filled locally
     * before replying (`type`, `eid`, `actionType`, `download`, `purchase` and the preview
     * fields).
     */
    public static class ItemMetaData extends Model {
        public String actionType;
        public String pid;
        public boolean purchase;
        public String type;
        public String guid;
        public String eid;
        public String amount;
        public String price;
        public int months;
        public ThumbnailInfo thumbnail;
        public long lastModified;
        public String expiredDate;
        public String download;
        public Payload payload;
        public String contentTitle;
        public int itemSize;
        public int selectedIndex;
    }


    /**
     * Receives every event that `sendEvent` broadcasts: a message, the state name and an optional
     * payload model.
     */
    public interface WebEventListener {
        void onWebEvent(String msg, String action, Model data);
    }
}
