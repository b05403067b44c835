/*
 * Drives the live camera's look strip. It turns pages of look guids into typed look items for a
 * paged RecyclerView adapter. A chosen look is applied by downloading its resources, building an
 * effect job on the apply executor and handing that job to the camera's makeup controller.
 * onActivityCreated runs handleMoreButton, which creates the pager and a cached load; that load
 * ends by processing the activity intent and attaching the adapter, and onStart and onNewIntent
 * reuse it while it runs. A pending selection lives in targetLook and is applied by
 * targetLookRunnable once its look is in a loaded page, while lastPosition tracks the user's
 * latest click or fling so that finished downloads only auto-apply if the user has not moved on.
 * The same class also handles intent-driven apply and download flows, shop-camera product and cart
 * views, a timed demo loop and timed random-look sequences.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.MainHandler;
import com.pf.common.futures.AbstractFutureCallback;
import com.pf.common.futures.FutureChain;
import com.pf.common.futures.FutureHelper;
import com.pf.common.network.DownloadEvent;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadManager;
import com.pf.common.network.DownloadTask;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FilterUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupExecutors;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.FunStickerTemplate;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseDialogFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.CLFlurryAgentHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.EventHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMK1To1TryoutEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLooksStoreEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKTryoutEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.LiveDemoConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LookStatusResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.MakeupDownloadHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview.ActivityStateHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.shop.CloudLookManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.CartViewHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DownloadUseUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.MakeupImageUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ModeUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.RewardPrefs;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SlideItemAnimator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.CollectionDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInplaceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPListingHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPWebStoreHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.PromotionCollectionHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.MakeupItemTreeManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.MessageHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action.ActionMessage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.model.MeetingInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExtraDownloadCategoryActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.MoreMakeupActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraEventListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.FlingGestureListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.RestoreStateListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.LiveCamPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLookHowToUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.HintToastDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.UnlockLookDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import w.MoreButton;
import w.dialogs.AlertDialog;
import w.paging.PagingUtils;

/**
 * The fragment is its own page converter and page listener: the pager hands it raw guid pages to
 * convert through buildLookMap, then reports each loaded page so a pending target can be applied.
 */
public class LookEffectPanel extends LiveBaseFragment implements LiveCamPanel, LiveBaseFragment.IndexListener, PagingUtils.Converter<String, LookEffectItem.LookItemData>, PagingUtils.PageListener<String, LookEffectItem.LookItemData> {
    private View sponsorLiveInfoContainer;
    private View soldOutView;
    private View addToCartView;
    private TextView addToCartText;
    private TextView sellingPriceView;
    private TextView originalPriceView;
    private TextView lookNameView;
    private String lookInfo;
    private View shopParentView;
    private View shopTheLookButton;
    private View productListContainer;
    private View addAllToCartButton;
    private TextView addAllToCartText;
    private RecyclerView productGridView;
    private LookShopProductAdapter productAdapter;
    private Bundle productListArgs;
    private View productsContainer;
    /**
     * Written by applyFunSticker from future callbacks: true when the fetched fun-sticker template
     * is anything other than FunStickerTemplate.NONE. Marked volatile so a read on another thread
     * sees the latest write.
     */
    volatile boolean isTemplateChanged;
    /**
     * Created in handleMoreButton as a shop, collection or plain variant depending on isShopLook
     * and isMakeupCollection; a later handleMoreButton call reuses it. Most methods read it
     * without a null check, so they rely on handleMoreButton having run.
     */
    protected LookEffectAdapter<LookEffectItem.LookItemData> lookPager;
    /**
     * Opened by showBusyRunnable, then closed and set to null by hideBusyRunnable, so a second
     * hide does nothing.
     */
    BusySession loadingDialog;
    /**
     * Read from the IS_SAVED_LOOK extra in shop-camera mode; showProductsDialog then queries
     * products by the SKUs in the current makeup spec instead of by look guid.
     */
    boolean isSavedLook;
    private View rootView;
    private MoreButton moreButton;
    private RecyclerView lookGridView;
    /**
     * The cached Completable of the load in flight. onStart and onNewIntent subscribe to it when
     * it is non-null instead of starting another pipeline, and it is set back to null when that
     * load ends.
     */
    private Completable loadDisposable;
    /**
     * Position of the user's latest click, fling or selection. Download callbacks compare the
     * position they started with against it and apply only when both match, and fling navigation
     * steps from it.
     */
    private int lastPosition;
    /**
     * Set by handleDownloadLookIntent; onBackPressed cancels the downloads of its session.
     */
    private TemplateLoadTask templateTask;
    private LookChangeListener lookChangeListener;
    private boolean isShopCamera;
    private boolean isPreviewMode;
    private boolean isFromLookTemplate;
    /**
     * Ids read by buildLookMap to choose each guid's item type. clearLookLists empties these six
     * lists but not the three below.
     */
    public List<String> removedIds = Collections.synchronizedList(new LinkedList<>());
    public List<String> deletingIds = Collections.synchronizedList(new LinkedList<>());
    public List<String> cloudLookIds = Collections.synchronizedList(new LinkedList<>());
    public List<String> extraLookIds = Collections.synchronizedList(new LinkedList<>());
    public List<IAPListingHelper.ListingItem> iapCollections = Collections.synchronizedList(new LinkedList<>());
    public List<String> legacyPremiumIds = Collections.synchronizedList(new LinkedList<>());
    /** Look ids of the pager's last load: all available, the downloaded and the built-in ones. */
    public List<String> availableLookIds = Collections.synchronizedList(new LinkedList<>());
    public List<String> downloadedLookIds = Collections.synchronizedList(new LinkedList<>());
    public List<String> defaultLookIds = Collections.synchronizedList(new LinkedList<>());
    /**
     * The thread that runs the demo loop. startDemoLoop replaces it with a fresh, started thread,
     * and onDestroyView quits it only when demo mode is enabled.
     */
    private HandlerThread demoThread = new HandlerThread("camera live makeup demo");
    /**
     * The look that should become selected once it appears in the pager; it starts as the original
     * look item. It is set to null after it is applied, and while it is set currentLookIndex
     * reports its position instead of the pager's selection.
     */
    protected TargetLook targetLook = new TargetLook("default_original_looks", false);
    private boolean isLookEnabled = true;
    /**
     * Guid targeted by showThumbnailLook.
     */
    private static final String LOOK_TARGET_GUID = "thumb_live_1";
    private static final String TAG = "LookEffectPanel";
    /**
     * Look status entries loaded by loadMoreButtonData. getLookStatusFromCache looks them up by
     * the lower-cased guid of the current look, so only lower-case keys can match.
     */
    private final Map<String, LookStatusResponse.LookInfo> lookInfoCache = new HashMap<>();
    final HintToastDialog.HintToastController funStickerHint = new HintToastDialog.HintToastController(R.string.fun_sticker_hint_only_support_camera);

    /**
     * Applies targetLook. With a fallback guid, the containing collection is expanded first;
     * otherwise the look is selected by its own position. With no target, the current or
     * live-applied look is re-selected after layout. Both select paths return early and keep
     * targetLook when the item is not yet in the list, so a later page load can retry.
     */
    protected final Runnable targetLookRunnable = new Runnable() {
        @Override
        public void run() {
            if (targetLook != null) {
                if (!TextUtils.isEmpty(targetLook.fallbackGuid)) {
                    selectByGuidFallback();
                } else {
                    selectByPosition();
                }
            } else {
                postSelect();
            }
        }

        // Nothing happens for an empty pager, a missing guid or a placeholder. A collapsed
        // collection at that position is expanded, with the target guid as the item to select
        // after the animation; an already expanded collection is left alone. The original look is
        // selected without centring and without showing its name.
        private void selectByPosition() {
            if (lookPager.getItemCount() == 0) {
                return;
            }
            int startPosition = lookPager.indexOfLook(targetLook.guid);
            if (startPosition == -1 || lookPager.getLookItem(startPosition) instanceof LookEffectItem.PlaceholderItem) {
                return;
            }

            LookEffectItem.LookItemData item = lookPager.getLookItem(startPosition);
            if (item instanceof LookEffectItem.CollectionItem) {
                if (!((LookEffectItem.CollectionItem) item).isExpanded()) {
                    applyLookWithDialog(item, targetLook.guid);
                }
            } else {
                Log.debug(TAG, "applyTargetLook " + targetLook.guid);
                if (!Objects.equals("default_original_looks", targetLook.guid)) {
                    showLookName(lookPager.getLookItem(startPosition));
                }
                selectLook(startPosition, !Objects.equals("default_original_looks", targetLook.guid), true);
            }
            // Cleared after either branch, so a collection target is consumed even though its
            // child is only selected after the expansion animation.
            targetLook = null;
        }

        // fallbackGuid holds the collection that contains the target look. The collection must be
        // in the list and must not be a placeholder. If the item found is not a collection,
        // nothing happens and targetLook stays set.
        private void selectByGuidFallback() {
            int startPosition = lookPager.indexOfLook(targetLook.fallbackGuid);
            if (startPosition == -1 || lookPager.getLookItem(startPosition) instanceof LookEffectItem.PlaceholderItem) {
                return;
            }
            LookEffectItem.LookItemData item = lookPager.getLookItem(startPosition);

            if (item instanceof LookEffectItem.CollectionItem) {
                if (!((LookEffectItem.CollectionItem) item).isExpanded()) {
                    applyLookWithDialog(item, targetLook.guid);
                }
                Log.debug(TAG, "applyTargetLook " + targetLook.guid);
                if (!Objects.equals("default_original_looks", targetLook.guid)) {
                    showLookName(item);
                }
                // Expanding first puts the child looks into the adapter, which is why the index of
                // targetLook.guid is only looked up here. An already expanded collection goes
                // straight to selection.
                int lookPosition = lookPager.indexOfLook(targetLook.guid);
                selectLook(lookPosition, !Objects.equals("default_original_looks", targetLook.guid), true);
                targetLook = null;
            }
        }

        // Posting to the grid defers the selection until the RecyclerView has handled pending
        // layout.
        private void postSelect() {
            lookGridView.post(this::applyTargetSelection);
        }

        // After selecting, the preview item id follows the item at the resolved index, or becomes
        // an empty string when there is none.
        private void applyTargetSelection() {
            selectCurrentOrTarget();

            LookEffectItem lookItem = lookPager.getLookItem(currentLookIndex());
            CloudLookManager.setPreviewItemId(lookItem != null ? lookItem.getId() : "");
        }

        // Starts from currentLookIndex, which is the pager selection when no target is pending.
        // When there is no selection or no target, the look the makeup spec reports as
        // live-applied replaces it if found and different: a selection of 2 with the live look at
        // 5 selects 5. The two-argument selectLook only highlights and scrolls; it does not apply.
        private void selectCurrentOrTarget() {
            int current = currentLookIndex();

            if (current == -1 || targetLook == null) {
                int startPosition = findTargetLookIndex();
                if (startPosition != -1 && startPosition != current) {
                    current = startPosition;
                }
            }

            selectLook(current, true);
        }
    };

    /**
     * Opens a busy session whose message depends on the current makeup mode. Looks, face, eye and
     * mouth get the processing text, wig and accessory get the accessory text, and any other mode
     * passes 0.
     */
    private final Runnable showBusyRunnable = new Runnable() {
        @Override
        public void run() {
            loadingDialog = support.createSession(0L, getBusyMessage());
        }

        private int getBusyMessage() {
            int message;
            switch (StatusManager.getInstance().getMakeupMode()) {
                case LOOKS:
                case FACE:
                case EYE:
                case MOUTH:
                    message = R.string.waiting_cursor_processing_effect;
                    break;
                case WIG:
                case ACCESSORY:
                    message = R.string.waiting_cursor_apply_accessory_effect;
                    break;
                default:
                    message = 0;
                    break;
            }
            return message;
        }
    };

    private final Runnable hideBusyRunnable = new Runnable() {
        @Override
        public void run() {
            if (loadingDialog != null) {
                loadingDialog.close();
                loadingDialog = null;
            }
        }
    };

    /**
     * Routes clicks through onLookItemClick and returns its boolean to the adapter unchanged.
     */
    private final LookEffectAdapter.OnLookClickListener lookClickListener = new LookEffectAdapter.OnLookClickListener() {
        @Override
        public boolean onItemClick(View view, int position) {
            return onLookItemClick(view, position);
        }
    };

    /**
     * Converter entry point for the paging helper: the raw list of guids becomes the ordered
     * guid-to-item map built by buildLookMap.
     */
    @Override
    public Map convert(List list) {
        return buildLookMap(list);
    }

    /**
     * Empties the six category lists; availableLookIds, downloadedLookIds and defaultLookIds are
     * left as they are.
     */
    public void clearLookLists() {
        removedIds.clear();
        deletingIds.clear();
        cloudLookIds.clear();
        extraLookIds.clear();
        iapCollections.clear();
        legacyPremiumIds.clear();
    }

    /**
     * Walks the guids in order and keeps that order in a LinkedHashMap. The first matching rule
     * decides the item: deleting or removed ids, then cloud looks, the original look, IAP
     * collections, the divider key and legacy premium ids. A guid that matches none of these gets
     * no entry. A repeated guid keeps its first position but holds the last item built for it.
     */
    public LinkedHashMap<String, LookEffectItem.LookItemData> buildLookMap(final List<String> list) {
        final LinkedHashMap<String, LookEffectItem.LookItemData> lookMap = new LinkedHashMap<>();

        Collection<String> collectionGuids = new ArrayList<>();
        for (IAPListingHelper.ListingItem item : iapCollections) {
            collectionGuids.add(item.getPayload().collectionGUID);
        }

        for (final String guid : list) {
            if (deletingIds.contains(guid) || removedIds.contains(guid)) {
                lookMap.put(guid, new LookEffectItem.DownloadedItem(guid));
            } else if (cloudLookIds.contains(guid)) {
                // When the cloud metadata is not cached, shop items are refreshed and the lookup
                // is repeated once. A second miss turns the guid into a placeholder, which
                // targetLookRunnable will not select.
                MakeupItemMetadata data = CloudLookManager.getMetadataOrDefault(guid, MakeupItemMetadata.EMPTY);
                if (data == MakeupItemMetadata.EMPTY) {
                    CloudLookManager.refreshShopItems();
                    data = CloudLookManager.getMetadataOrDefault(guid, MakeupItemMetadata.EMPTY);
                    if (data != MakeupItemMetadata.EMPTY) {
                        Log.debug(TAG, "Cloud look metadata: " + data.getName());
                        lookMap.put(guid, new LookEffectItem.CloudLookItem(data));
                    } else {
                        Log.debug(TAG, "Cloud look has no metadata: " + guid);
                        lookMap.put(guid, new LookEffectItem.PlaceholderItem(guid));
                    }
                } else {
                    lookMap.put(guid, new LookEffectItem.CloudLookItem(data));
                }
            } else if ("default_original_looks".equals(guid)) {
                lookMap.put("default_original_looks", new LookEffectItem.OriginalLookItem());
            } else if (collectionGuids.contains(guid)) {
                for (IAPListingHelper.ListingItem item : iapCollections) {
                    IAPWebStoreHelper.Payload payload = item.getPayload();
                    if (payload.collectionGUID.equals(guid)) {

                        LookEffectItem.CollectionItem parentItem;
                        if (IAPInfo.getInstance().isEntitled()) {
                            // For entitled users the collection shows its download state, and
                            // every sub-look is resolved with blockingGet, so this conversion
                            // waits on the calling thread for each check.
                            boolean isDownloaded = (Boolean) CollectionDownloader.checkPanelReady(guid).blockingGet();
                            parentItem = new LookEffectItem.PremiumCollectionItem(
                                    payload, isDownloaded, item.getSelected());
                            for (IAPWebStoreHelper.SubItemInfo subItemInfo : payload.subItems) {
                                YMKPrimitiveData.PrimitiveKind look = (YMKPrimitiveData.PrimitiveKind) PanelDataCenter.getLookAsync(subItemInfo.guid).blockingGet();

                                // A sub-look that is valid in local data is added by guid;
                                // otherwise its listing metadata is used.
                                if (!PanelDataCenter.isInvalidLook(look.getGuid())) {
                                    parentItem.addChild(
                                            new LookEffectItem.PremiumItem(look.getGuid(), guid));
                                } else {
                                    MakeupItemMetadata data = IAPListingHelper.getMetadataByGuid(subItemInfo.guid);
                                    parentItem.addChild(
                                            new LookEffectItem.PremiumItem(data, guid));
                                }
                            }
                            // A divider follows every collection except the last one in
                            // iapCollections; with three collections, the first two get one each.
                            if (iapCollections.indexOf(item) != iapCollections.size() - 1) {
                                parentItem.addChild(new LookEffectItem.DividerItem());
                            }
                        } else {
                            parentItem = new LookEffectItem.CollectionItem(payload);
                            MakeupItemMetadata data;
                            for (IAPWebStoreHelper.SubItemInfo subItemInfo : payload.subItems) {
                                // Without entitlement, the in-place metadata is tried first, and
                                // the promotion metadata only when that returns
                                // MakeupItemMetadata.EMPTY.
                                data = IAPInplaceHelper.getMetadata(subItemInfo.guid);
                                if (data == MakeupItemMetadata.EMPTY) {
                                    data = PromotionCollectionHelper.getMetadata(subItemInfo.guid);
                                }
                                parentItem.addChild(new LookEffectItem.PremiumItem(data, guid));
                            }
                            if (iapCollections.indexOf(item) != iapCollections.size() - 1) {
                                parentItem.addChild(new LookEffectItem.DividerItem());
                            }
                        }

                        lookMap.put(guid, parentItem);
                    }
                }
            } else if ("collection_divider".equals(guid)) {
                lookMap.put(guid, new LookEffectItem.DividerItem());
            } else if (legacyPremiumIds.contains(guid)) {
                lookMap.put(guid, new LookEffectItem.PremiumLegacyItem(guid));
            }
        }
        return lookMap;
    }

    /**
     * Schedules targetLookRunnable only when a non-original target is pending and this page holds
     * its guid or its fallback collection guid; other pages leave the target waiting.
     */
    @Override
    public void onPageLoaded(Map<String, LookEffectItem.LookItemData> data) {
        Log.debug(TAG, "onPageLoaded " + data);
        TargetLook target = this.targetLook;
        if (target != null && !"default_original_looks".equals(target.guid)) {
            Log.debug(TAG, "mTargetLookInfo = " + targetLook.guid);

            if (data.keySet().contains(targetLook.guid) || data.keySet().contains(targetLook.fallbackGuid)) {
                scheduleTargetLookApply();
            }
        }
    }

    @Override
    public void onPageFailed(PagingUtils.PageFailedException e) {
        Log.e(TAG, "onPageFailed ", e);
    }

    /**
     * A pending selection. guid is the look to select, and fallbackGuid, set only by the
     * three-argument constructor, names the collection that contains it. toFirst is true when a
     * caller found the guid missing from the pager at creation time.
     */
    static class TargetLook {
        final String guid;
        String fallbackGuid;
        final boolean toFirst;

        TargetLook(String guid, boolean toFirst) {
            this.guid = guid;
            this.toFirst = toFirst;
        }

        TargetLook(String guid, String fallback, boolean toFirst) {
            this.guid = guid;
            fallbackGuid = fallback;
            this.toFirst = toFirst;
        }
    }

    /**
     * The intent flags are read before inflating because getLayoutRes picks the shop-camera layout
     * from isShopCamera. The price and cart views found here belong to that layout;
     * bindSponsorViews later rebinds several of the same fields for preview mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isShopCamera = CameraCtrl.isShopCamera(Objects.requireNonNull(getActivity()).getIntent());
        isPreviewMode = CameraCtrl.isPreviewMode(Objects.requireNonNull(getActivity()).getIntent());
        isFromLookTemplate = CameraCtrl.isFromLookTemplate(Objects.requireNonNull(getActivity()).getIntent());

        rootView = inflater.inflate(getLayoutRes(), container, false);
        rootView.setVisibility(CameraCtrl.isPanelHidden(Objects.requireNonNull(getActivity()).getIntent()) ? View.GONE : View.VISIBLE);

        soldOutView = rootView.findViewById(R.id.shopping_sold_out);
        addToCartView = rootView.findViewById(R.id.shopping_add_to_cart);
        addToCartText = (TextView) rootView.findViewById(R.id.shopping_add_to_cart_text);
        sellingPriceView = (TextView) rootView.findViewById(R.id.shopping_price);
        originalPriceView = (TextView) rootView.findViewById(R.id.shopping_price_strikethrough);
        lookNameView = (TextView) rootView.findViewById(R.id.shopcamera_lookname_text);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run first: it creates lookGridView, moreButton and the pager, which the demo loop,
        // initShopView and the collection check below all use.
        handleMoreButton();

        // Camera intents, meetings and preview mode show the panel with no margins.
        if (isCameraIntent || hasMeetingInfo || isPreviewMode) {
            setLookMargins(0, 0, 0, 0);
        }
        if (LiveDemoConfigHelper.getInstance().isEnabled()) {
            lookGridView.setVisibility(View.INVISIBLE);
            startDemoLoop();
        }

        initShopView();
        loadMoreButtonData();

        // Refreshes the pager only when the camera's collection mode no longer matches the mode
        // the pager was built with.
        boolean isCollectionVisible = !camera.isNoCollectionMode();
        LookEffectAdapter<LookEffectItem.LookItemData> pager = this.lookPager;
        if (pager != null && pager.isCollectionEnabled() != isCollectionVisible) {
            updateLookPager(isCollectionVisible);
        }
    }

    /**
     * True only when the activity passes the guard, carries meeting info with enabled set, and has
     * the teaching-mode extra set.
     */
    boolean isTeachingModeActive() {
        Activity activity = getActivity();
        if (ActivityGuard.of(activity).pass()) {
            MeetingInfo meetingInfo = (MeetingInfo) Objects.requireNonNull(activity).getIntent().getParcelableExtra("MEETING_INFO");
            boolean isTeachingMode = activity.getIntent().getBooleanExtra("BUNDLE_KEY_IS_TEACHING_MODE", false);
            return (meetingInfo != null && meetingInfo.enabled && isTeachingMode);
        }
        return false;
    }

    /**
     * Assumes the root view's layout params are MarginLayoutParams; the cast fails otherwise.
     */
    private void setLookMargins(int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
        layoutParams.setMargins(left, top, right, bottom);
        rootView.requestLayout();
    }

    protected int getLayoutRes() {
        return isShopCamera
                ? R.layout.panel_shopcamera_livemakeup_looks :
                R.layout.panel_camera_livemakeup_looks;
    }

    protected LookEffectAdapter getLookPager() {
        return lookPager;
    }

    /**
     * Runs after each load finishes, from applyLooks and from handleNewIntent. An apply-look
     * intent takes precedence. Otherwise a download intent is tried, and only when that returns
     * false is a use-template intent tried. Preview mode also switches to the sponsor views and
     * hides the grid and the more button.
     */
    protected void processIntent() {
        if (!ActivityUtils.isValid(getActivity())) {
            return;
        }
        Intent intent = getActivity().getIntent();
        isVideoIntent = CameraCtrl.isPreviewMode(getActivity().getIntent());
        if (intent != null) {
            if (isVideoIntent) {
                bindSponsorViews();
                setLookMargins(0, 0, 0, ResourceUtils.getDimensionPixelSize(R.dimen.t60dp));
                lookGridView.setVisibility(View.GONE);
                moreButton.setVisibility(View.GONE);
            }
            if (handleApplyLookIntent(intent)) {
                return;
            }
            if (!handleDownloadLookIntent(intent)) {
                handleUseTemplateIntent(intent);
            }
        }
    }

    private void bindSponsorViews() {
        sponsorLiveInfoContainer = rootView.findViewById(R.id.sponsor_live_info_container);
        lookNameView = (TextView) rootView.findViewById(R.id.look_item_name);
        addToCartView = rootView.findViewById(R.id.add_to_cart_btn);
        sellingPriceView = (TextView) rootView.findViewById(R.id.look_selling_price);
        originalPriceView = (TextView) rootView.findViewById(R.id.look_original_price);
    }

    /*
     * Handle:
     * 1. Move to head
     * 2. Or select item
     */
    private boolean handleApplyLookIntent(Intent intent) {
        Log.debug(TAG, "[handleFromIntentApplyLook");
        // The flow runs only when IS_APPLY_EFFECT is set, and an empty guid means the original
        // look. A downloaded look becomes the target and is applied through targetLookRunnable.
        // Otherwise it is highlighted and downloaded, unless its metadata status code is 1 or it
        // has no metadata, in which case an error acknowledgement is sent instead.
        final boolean isApplyLook = intent.getBooleanExtra("IS_APPLY_EFFECT", false);
        if (!isApplyLook) {
            return false;
        }

        final String lookGuid = intent.getStringExtra("Guid");
        final String uniqueGuid = TextUtils.isEmpty(lookGuid) ? "default_original_looks" : lookGuid;
        int startPosition = lookPager.indexOfLook(uniqueGuid);
        if (-1 == startPosition) {
            ToastUtils.showText("no such look: guid=" + lookGuid);
            showError(MessageHelper.Error.LOOK_NOT_FOUND);
        } else {
            final LookEffectItem lookItem = lookPager.getLookItem(startPosition);
            // A look found in the list is still rejected when local data lacks it. The original
            // item is the exception, because its check uses the item id rather than the raw extra.
            if (lookItem == null || (!PanelDataCenter.hasLook(lookGuid) && !"default_original_looks".equals(lookItem.getId()))) {
                ToastUtils.showText("no such look: guid=" + lookGuid);
                showError(MessageHelper.Error.LOOK_NOT_FOUND);
            } else {
                if (lookItem.isDownloaded()) {
                    targetLook = new TargetLook(uniqueGuid, false);
                    scheduleTargetLookApply();

                    Log.debug(TAG, "[handleFromIntentApplyLook] target:" + targetLook.guid + " ,to first:" + targetLook.toFirst);
                } else {
                    selectLook(startPosition, true);
                    final LookEffectItem selectedItem = lookPager.getLookItem(startPosition);
                    if (selectedItem != null && selectedItem.getMetadata() != null) {
                        if (selectedItem.getMetadata().getStatusCode() == 1) {
                            VideoConsultationUtility.Logger.warn(TAG, "can not download look guid=" + lookGuid + " statusCode=" + selectedItem.getMetadata().getStatusCode() +
                                    "(MakeupItemMetadata.STATUS_CODE_NOT_FOUND)");

                            // The argument is a string resource, which onPanelOpenCallback shows
                            // as a toast on the video UI.
                            onPanelOpenCallback(R.string.bc_waiting_text);
                            showError(MessageHelper.Error.STATUS_CODE_NOT_FOUND);
                        } else {
                            downloadAndApplyPosition(startPosition);
                        }
                    } else {
                        VideoConsultationUtility.Logger.warn(TAG, "can not download look guid=" + lookGuid + " lookItem or lookItem.getMetadata() is null");
                        showError(MessageHelper.Error.LOOK_ITEM_OR_METADATA_IS_EMPTY);
                    }
                }
            }
        }
        // The preview item id is set from the raw extra even when the look was rejected above.
        if (CloudLookManager.isFromBcPost(intent)) {
            if (!TextUtils.isEmpty(lookGuid)) {
                CloudLookManager.setPreviewItemId(lookGuid);
            }
        }
        // Removing the extras keeps a later processIntent, such as the one after onNewIntent, from
        // applying the same look again. The method still returns true, so no other intent handler
        // runs.
        intent.removeExtra("IS_APPLY_EFFECT");
        intent.removeExtra("Guid");
        return true;
    }

    /**
     * Error acknowledgements go to the consultation peer only while connected; otherwise they are
     * dropped.
     */
    private void showError(MessageHelper.Error errorCode) {
        if (!cameraSettings.isConnected()) {
            return;
        }
        consultationMsg.onSendAck(errorCode);
    }

    /**
     * Only the controlling side sends. The original look is sent as an empty id and any other look
     * as its item id; when this side is not the controller, false is returned without sending.
     */
    private boolean applyLookControl(final LookEffectItem lookEffectItem) {
        if (!cameraSettings.isController()) {
            return false;
        }
        ActionMessage message = MessageHelper.createTryLookMessage(MessageHelper.Action.CONTROL, "default_original_looks".equals(lookEffectItem.getId()) ? "" : lookEffectItem.getId());
        consultationMsg.sendMessage(message);
        return true;
    }

    /*
     * Handle:
     * 1. Move to head
     * 2. Or select item
     */
    private boolean handleUseTemplateIntent(Intent intent) {
        // Applies only to a downloaded LOOKS template that local data knows; the target's toFirst
        // records whether it was missing from the pager. The extra is removed so the template is
        // used only once.
        Log.debug(TAG, "[handleFromIntentUseTemplate]");
        final DownloadUseUtils.UseTemplate downloadedTemplate = (DownloadUseUtils.UseTemplate) intent.getSerializableExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");

        if (downloadedTemplate == null || !PanelDataCenter.hasLook(downloadedTemplate.typeGUID) || downloadedTemplate.makeupMode != MakeupMode.LOOKS) {
            return false;
        }

        int selectedIndex = lookPager.indexOfLook(downloadedTemplate.typeGUID);
        targetLook = new TargetLook(downloadedTemplate.typeGUID, selectedIndex == -1);
        Log.debug(TAG, "[handleFromIntentUseTemplate] target:" + targetLook.guid + " ,to first:" + targetLook.toFirst);
        intent.removeExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");
        scheduleTargetLookApply();
        return true;
    }

    private boolean handleDownloadLookIntent(Intent intent) {
        // All five extras are read and removed up front, so they are consumed even when this
        // method returns false. "guid" wins over "Guid", and the value is split on commas and
        // whitespace, so "a, b c" gives three guids.
        Log.debug(TAG, "[handleDownloadLooksAndUseTemplate]");
        if (intent == null || intent.getExtras() == null) {
            return false;
        }
        Bundle bundle = intent.getExtras();
        String lookGuidExtra = bundle.getString("guid", "");
        String skuLookGuid = bundle.getString("Guid", "");
        String downloadUrl = bundle.getString("downloadurl", "");
        String downloadVersion = bundle.getString("version", "");
        String filterGuid = bundle.getString("filterGuid", "");
        intent.removeExtra("guid");
        intent.removeExtra("Guid");
        intent.removeExtra("downloadurl");
        intent.removeExtra("version");
        intent.removeExtra("filterGuid");
        if (TextUtils.isEmpty(lookGuidExtra)) {
            lookGuidExtra = skuLookGuid;
        }
        String[] guids = lookGuidExtra.split("[,\\s]+");
        // Creating the task already clears targetLook when a first guid or a url is present, even
        // if this method later returns false.
        templateTask = new TemplateApplyTask(guids, downloadUrl, downloadVersion, filterGuid);

        // preloaded stays true only if every guid is already a look template; useUrl needs a
        // non-empty guid extra.
        boolean useUrl = !TextUtils.isEmpty(lookGuidExtra) && guids.length > 0;
        boolean preloaded = true;
        for (String guid : guids) {
            preloaded &= templateTask.isTemplateApplicable(guid);
        }
        // When CloudLookManager flags the intent, the first guid, if non-empty, becomes the
        // preview item id.
        if (CloudLookManager.isFromBcPost(intent) && guids.length > 0) {
            if (!TextUtils.isEmpty(guids[0])) {
                CloudLookManager.setPreviewItemId(guids[0]);
            }
        }
        if (useUrl) {
            // Templates that are not yet available are downloaded with the exit dialog open, and
            // the unit registry is closed when the stream ends. When all are available, only the
            // first guid is applied.
            if (!preloaded) {
                addDisposable(templateTask.loadTemplate(true)
                    .doOnSubscribe((Consumer<Disposable>) this::onDownloadStart)
                    .doFinally(unitRegistry::close)
                    .subscribe(Functions.emptyConsumer(), RxSchedulers.LOG_ERROR));
            } else {
                templateTask.applyTemplate(guids[0]);
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the exit dialog as the download subscription starts.
     */
    private void onDownloadStart(Disposable disposable) throws Exception {
        openExitDialog();
    }

    /**
     * Reuses a load still in flight, or else starts a cached pipeline; the cache lets this
     * subscription and any later one share a single run. When launched from a look template, the
     * pending target is dropped so that the template decides the selection.
     */
    @Override
    public void onStart() {
        super.onStart();

        final Completable cachedTask = loadDisposable == null ? loadLookPipeline().cache() : loadDisposable;
        loadDisposable = cachedTask;
        if (isFromLookTemplate) {
            targetLook = null;
        }

        addDisposable(cachedTask.observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe((Consumer<Disposable>) this::onLoadStart)
            .doFinally(unitRegistry::close)
            .doOnComplete(this::onLoadDone)
            .subscribe(Functions.EMPTY_ACTION, RxSchedulers.LOG_ERROR));
    }

    private void onLoadStart(Disposable disposable) throws Exception {
        openExitDialog();
    }

    /**
     * Clearing the field on completion lets the next onStart or onNewIntent start a new pipeline.
     */
    private void onLoadDone() throws Exception {
        loadDisposable = null;
    }

    /**
     * With entitlement, the collection title and overlay text are cleared. A pending reward unlock
     * shows the unlock dialog for its collection. The prefs are cleared before the dialog shows,
     * so a later resume does not show it again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (IAPInfo.getInstance().isEntitled()) {
            MakeupSpecManager.getInstance().setCollectionTitle((String) null);
            clearCollectionText();
        }
        String referralFrom = RewardPrefs.getReferralFrom();
        if (RewardPrefs.isUnlockPending(referralFrom)) {
            String collectionGuid = RewardPrefs.getCollectionGuid(referralFrom);
            RewardPrefs.clear();
            showDialogFragment(new UnlockLookDialog().withCollectionGuid(collectionGuid), "CongratulationUnlockDialog");
        }
    }

    /**
     * Shows a dialog only while both the activity and this fragment pass the guard. Any fragment
     * already under the tag is removed in the same transaction. Once state is saved, neither the
     * removal nor the show is committed, which avoids a commit after onSaveInstanceState.
     */
    private void showDialogFragment(BaseDialogFragment dialog, String tag) {
        if (ActivityGuard.all(ActivityGuard.of(getActivity()), ActivityGuard.of(this)).pass()) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager == null || fragmentManager.isDestroyed()) {
                return;
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment previous = fragmentManager.findFragmentByTag(tag);
            if (previous != null) {
                transaction.remove(previous);
            }
            if (!fragmentManager.isStateSaved()) {
                transaction.addToBackStack(null);
                dialog.show(transaction, tag);
            }
        }
    }

    @Override
    public void show() {
        final View panel = getPanelView();
        if (panel != null) {
            panel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires the fragment to be added and not hidden, and its item area to be on screen.
     */
    @Override
    public boolean isShowing() {
        return isAdded() && !isHidden() && getPanelView() != null && getPanelView().isShown();
    }

    public View getPanelView() {
        return rootView.findViewById(R.id.cameraItemArea);
    }

    /**
     * Ticks once a second on the demo thread, and tick cycles from 0 to getLookCount() - 1. On
     * tick 0 the next look (index modulo count) is applied, so a look count of 3 changes the look
     * every 3 s. count is captured at the first tick that finds looks, so looks added later are
     * not part of the cycle.
     */
    private void startDemoLoop() {
        // A fresh thread is created and started here, replacing the field's value; onDestroyView
        // quits whichever thread the field then holds.
        demoThread = new HandlerThread("camera live makeup demo");
        demoThread.start();
        Handler handler = new Handler(demoThread.getLooper());
        handler.postDelayed(new Runnable() {
            int index;
            int tick;
            int count = lookPager.getItemCount();

            @Override
            public void run() {
                // Until the pager has items, the runnable checks again once a second without
                // advancing tick.
                if (count == 0) {
                    count = lookPager.getItemCount();
                    if (count == 0) {
                        handler.postDelayed(this, 1000L);
                        return;
                    }
                }
                // base captures the tick before it advances, so the posted UI action sees this
                // run's value. On tick 0 the look index wraps with the captured count: with a
                // count of 4, the looks go 0, 1, 2, 3, 0.
                final int base = tick;
                if (base == 0) {
                    final int current = index % count;
                    index = index + 1;
                    Runnable runnable = () -> showDemoLook(base, current);
                    // The tryout event and the effect apply run from the demo thread; only the
                    // camera's demo fields are set on the UI thread.
                    sendTryoutEvent((LookEffectItem) lookPager.getLookItem(current));
                    Globals.runOnUiThread(runnable);
                    tick++;
                } else {
                    Globals.runOnUiThread(() -> showDemoLook(base));
                    tick++;
                }
                // The cycle length is read from the demo config on every run, so the wrap point
                // follows its current value.
                tick %= LiveDemoConfigHelper.getInstance().getLookCount();
                handler.postDelayed(this, 1000L);
            }

            private void showDemoLook(int base, int index) {
                camera.setDemoLookCount(LiveDemoConfigHelper.getInstance().getLookCount());
                camera.setDemoIndex(base);
                String guid = lookPager.getLookId(index);
                camera.setDemoLook(guid);
            }

            private void showDemoLook(int base) {
                camera.setDemoLookCount(LiveDemoConfigHelper.getInstance().getLookCount());
                camera.setDemoIndex(base);
            }
        }, 1000L);
    }

    @Override
    public void onDestroyView() {
        // Quits the demo thread only in demo mode, the same condition under which
        // onActivityCreated starts it.
        if (LiveDemoConfigHelper.getInstance().isEnabled()) {
            demoThread.quit();
        }
        super.onDestroyView();
    }

    /**
     * The runnable touches views and the pager, so it is always posted to the UI thread, whatever
     * thread triggers it.
     */
    private void scheduleTargetLookApply() {
        Globals.runOnUiThread(targetLookRunnable);
    }

    /**
     * Index of the look named by the makeup spec, but only when that guid is non-empty and the
     * edit data has a live look. Returns -1 otherwise, or when the pager lacks the look.
     */
    private int findTargetLookIndex() {
        String lookGuid = MakeupSpecManager.getInstance().getLookGuid();
        DataEditCenter instance = DataEditCenterProvider.buildEditData();
        return !TextUtils.isEmpty(lookGuid) && instance.hasLiveLook() ? lookPager.indexOfLook(lookGuid) : -1;
    }

    private Completable buildLookLoadObservable() {
        // listProducts is called in every case, but its result is waited on only when video
        // consultation is enabled. doOnError only logs, so a failure still ends the chained load
        // with that error.
        Single<?> loadSingle = VideoConsultationUtility.getInstance().listProducts();
        if (VideoConsultationUtility.isEnabled() && loadSingle != null) {
            return loadSingle.ignoreElement().doOnError((Consumer<Throwable>) LookEffectPanel::logListError);
        }
        return Completable.complete();
    }

    private static void logListError(Throwable throwable) throws Exception {
        VideoConsultationUtility.Logger.warn(TAG, "list product failed. " + throwable);
    }

    View.OnClickListener getMoreClickListener() {
        return moreClickListener;
    }

    /**
     * Builds the more button and grid, then the load chain. The first call creates the pager,
     * wires its listeners and refreshes it. A later call keeps the pager, collapses it, restores
     * the selection and runs the full pipeline. Either way the chain then computes the disabled
     * flag and calls applyLooks on the main thread, which attaches the adapter.
     */
    private void handleMoreButton() {
        FrameLayout moreButtonContainer = (FrameLayout) rootView.findViewById(R.id.more_button_container);

        moreButton = new MoreButton(getActivity(), camera);
        moreButton.setOnClickListener(getMoreClickListener());
        updateMoreButtonState(moreButton);
        moreButtonContainer.addView(moreButton);

        lookGridView = (RecyclerView) rootView.findViewById(R.id.cameraLookGridArea);
        SlideItemAnimator itemAnimator = new SlideItemAnimator(new LinearInterpolator());

        lookGridView.setItemAnimator(itemAnimator);

        Completable loadLookObservable = buildLookLoadObservable();

        Completable loadMoreObservable;
        if (lookPager == null) {
            if (isShopLook()) {
                lookPager = new MakeupLookPaging(this, camera);
            } else if (isMakeupCollection()) {
                lookPager = new IapLookPaging(this, camera);
            } else {
                lookPager = new LookEffectAdapter<>(this, camera);
            }
            lookPager.setIndexListener(this);
            lookPager.setSpanCount(1);
            lookPager.setOnLookClickListener(getLookClickListener());
            lookPager.setLoadMoreEnabled(true);
            loadMoreObservable = loadLookObservable.andThen(
                lookPager.refresh().doOnComplete(this::applyLookAfterSelect));
        } else {
            lookPager.collapseAll();
            clearCollectionText();
            initSelection();
            showFirstCollection();
            loadMoreObservable = loadLookObservable.andThen(loadLookPipeline());
        }

        // cache() lets onStart subscribe to this same run through loadDisposable instead of
        // starting another; doAfterTerminate clears the field when the run ends.
        loadDisposable = loadMoreObservable.andThen(buildApplyObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(this::applyLooksAsync)
                .doAfterTerminate(this::clearLookLoad)
                .cache();

        addDisposable(loadDisposable
                .subscribe(Functions.EMPTY_ACTION, RxSchedulers.LOG_ERROR));
    }

    /**
     * Wraps applyLooks so it runs inside the chain only after buildApplyObservable has emitted.
     */
    private CompletableSource applyLooksAsync(Boolean disabled) throws Exception {
        return Completable.fromRunnable(
                (Runnable) () -> applyLooks(disabled));
    }

    /**
     * Intents are processed before the adapter is attached, so any targets they set are in place
     * for the first layout. In a meeting, the selection is cleared when a remote teaching session
     * already has a look applied, or when the selected look is downloaded and the flag is set.
     * Elsewhere the flag alone decides.
     */
    private void applyLooks(Boolean disabled) {
        processIntent();

        int currentPosition = lookPager.getSelectedIndex();
        boolean clearSelection;
        if (hasMeetingInfo) {
            LookEffectItem.LookItemData lookItem = lookPager.getLookItem(currentPosition);
            clearSelection = (cameraSettings.isTeachingMode() && cameraSettings.isRemoteControl() && MakeupSpecManager.getInstance().isLookApplied())
                    || (lookItem != null && lookItem.isDownloaded() && disabled);
        } else {
            clearSelection = disabled;
        }

        if (clearSelection) {
            lookPager.selectPosition(-1);
            setLookPageSelected(-1);
        }
        lookGridView.setAdapter(lookPager);
        setPanelReady(true);
    }

    private void clearLookLoad() throws Exception {
        loadDisposable = null;
    }

    /**
     * With no pending target, the look live-applied in the makeup spec replaces the current index
     * when it is found and differs. Both the pager highlight and lastPosition are set to the
     * result.
     */
    private void initSelection() {
        int currentLookIndex = currentLookIndex();
        if (targetLook == null) {
            String lookGuid = MakeupSpecManager.getInstance().getLookGuid();
            DataEditCenter instance = DataEditCenterProvider.buildEditData();

            int startPosition = findTargetLookIndex();
            if (!TextUtils.isEmpty(lookGuid) && instance.hasLiveLook() && startPosition != currentLookIndex) {
                currentLookIndex = startPosition;
            }
        }

        lookPager.selectPosition(currentLookIndex);
        setLookPageSelected(currentLookIndex);
    }

    protected LookEffectAdapter.OnLookClickListener getLookClickListener() {
        return lookClickListener;
    }

    /**
     * The argument is a string resource id passed to the video UI's toast; nothing is shown
     * without a video UI.
     */
    protected void onPanelOpenCallback(int position) {
        if (consultationMsg.getVideoUi() != null) {
            consultationMsg.getVideoUi().showToast(position);
        }
    }

    /**
     * Casts camera to CameraCtrl; true starts the preview and false reports it stopped.
     */
    void setCameraState(boolean enabled) {
        if (enabled) {
            ((CameraCtrl) camera).startPreview();
        } else {
            ((CameraCtrl) camera).onPreviewStopped();
        }
    }

    /**
     * Re-applies the stored enabled state so the more button matches it once the pager has loaded.
     * In brand mode, a look's activation loads its how-to video.
     */
    private void applyLookAfterSelect() {
        setLookEnabled(isLookEnabled);
        if (QuickLaunchPreferenceHelper.BrandPreference.isBrandMode()) {
            lookPager.setActivationListener(this::scrollToLookAndShow);
        }
    }

    private void scrollToLookAndShow(String guid) {
        if (!ActivityGuard.of(getActivity()).pass()) {
            return;
        }
        ConsultationLookHowToUnit.prepare(guid);

        String filePath = ConsultationLookHowToUnit.getVideoPath(guid);
        if (!TextUtils.isEmpty(filePath)) {
            Uri uri = Uri.parse("file://" + filePath);
            if (camera instanceof CameraEventListener) {
                ((CameraEventListener) camera).onImagePicked(uri);
            }
        }
        ((CameraEventListener) camera).onCameraReady();
    }

    /**
     * Hides the cloud-look and status badges and marks the camera ready. It then starts listening
     * for downloaded-look changes and IAP loads; both subscriptions are skipped in meetings.
     */
    @Override
    protected void hideButtonUnit() {
        super.hideButtonUnit();

        camera.setCloudLookVisible(false);
        camera.setStatusVisible(false);
        if (camera instanceof CameraEventListener) {
            ((CameraEventListener) camera).onCameraReady();
        }
        subscribeDownloadLookChange();
        subscribeIapLoads();
    }

    private void subscribeDownloadLookChange() {
        if (hasMeetingInfo) {
            return;
        }

        // doFinally runs the target apply again when the change stream ends or is disposed.
        addDisposable(
            lookPager.lookChanges.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::scheduleTargetLookApply)
                .subscribe(Functions.emptyConsumer(), RxSchedulers.LOG_ERROR));
    }

    private void subscribeIapLoads() {
        if (hasMeetingInfo) {
            return;
        }

        // Only users without entitlement refresh in-place items and promotions; onErrorComplete
        // swallows in-place refresh errors.
        if (!IAPInfo.getInstance().isEntitled()) {
            addDisposable(
                IAPInplaceHelper.refresh().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorComplete()
                    .subscribe(Functions.EMPTY_ACTION, RxSchedulers.LOG_ERROR)
            );

            Completable promotionLoads = PromotionCollectionHelper.loadPromotions().subscribeOn(Schedulers.io());

            // Computed once, at this point. A collection pager with at most one page gets a full
            // reload after promotions load, followed by notifyDataSetChanged on the main thread;
            // other pagers are left as they are.
            boolean isPanelOpened = isMakeupCollection() && getLookPager().getPagedCount() <= 1;

            addDisposable(promotionLoads.andThen(Single.just(Boolean.valueOf(isPanelOpened)))
                    .flatMap((io.reactivex.functions.Function<Boolean, SingleSource<Boolean>>) this::refreshIapCollections)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Boolean>) this::applyIapLooks, RxSchedulers.LOG_ERROR));
        }
    }

    private SingleSource refreshIapCollections(Boolean isPanelOpened) throws Exception {
        if (isPanelOpened) {
            return loadLookPipeline()
                    .andThen(Single.just(Boolean.valueOf(true)));
        }
        return Single.just(Boolean.valueOf(false));
    }

    private void applyIapLooks(Boolean refresh) throws Exception {
        if (refresh) {
            getLookPager().notifyDataSetChanged();
        }
    }

    /**
     * Only the shop camera uses this: the look grid, more button and bottom spacer are hidden and
     * the product views are found. shopParentView starts non-clickable and becomes clickable only
     * while the products panel is open, so a tap on it then closes the panel.
     */
    private void initShopView() {
        if (isShopCamera) {
            isSavedLook = Objects.requireNonNull(getActivity()).getIntent().getBooleanExtra("IS_SAVED_LOOK", false);
            lookGridView.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.shop_bottom_space).setVisibility(View.GONE);
            addAllToCartButton = rootView.findViewById(R.id.shop_add_all_to_cart_button);
            addAllToCartText = (TextView) addAllToCartButton.findViewById(R.id.shop_add_all_to_cart_text);
            productListContainer = rootView.findViewById(R.id.shop_product_list_container);
            productGridView = (RecyclerView) productListContainer.findViewById(R.id.shop_product_grid_view);
            shopParentView = rootView.findViewById(R.id.shop_parent_view);
            shopTheLookButton = rootView.findViewById(R.id.shop_the_look_button);
            productsContainer = rootView.findViewById(R.id.shop_products_container);
            shopParentView.setOnClickListener(view -> onShopParentClick(view));
            shopParentView.setClickable(false);
            shopTheLookButton.setOnClickListener(view -> onShopTheLookClick(view));
        }
    }

    private void onShopParentClick(View view) {
        hideShopProducts();
    }

    private void onShopTheLookClick(View view) {
        openProductsPanel(getActivity());
    }

    /**
     * Needs an item at currentLookIndex. The busy session opened here is closed on every result
     * path below or handed to showShopProducts. A saved look queries products by the SKUs of the
     * current makeup spec; any other look queries by its item id.
     */
    private void showProductsDialog(YMKPrimitiveData.PrimitiveKind look) {
        LookEffectItem lookItem = lookPager.getLookItem(currentLookIndex());
        if (lookItem == null) {
            Log.e(TAG, "[showProductsDialog] lookItem is null");
            return;
        }
        final BusySession busySession = support.createSession(0L, 0);
        if (isSavedLook) {
            List<String> skuGuids = SkuTemplateUtils.getSkuGuids(MakeupSpecManager.getInstance());
            FutureHelper.addCallback(NetworkStore.INSTANCE.queryProductBySkus((Iterable) skuGuids), new AbstractFutureCallback<List<QueryProductBySkuResponse>>() {
                @Override
                public void onSuccess(List<QueryProductBySkuResponse> products) {
                    if (CollectionUtils.isEmpty((Collection) products)) {
                        Log.info(TAG, "[queryProductBySkus] queryProductBySkus result is empty");
                        busySession.close();
                        return;
                    }
                    Bundle bundle = new Bundle();
                    // The products reach the cart dialog as their toString text, along with the
                    // look name and flags, and are kept in productListArgs for openProductsPanel.
                    bundle.putString("KEY_SKU_PRODUCT_INFO_LIST", products.toString());
                    bundle.putString("KEY_LOOK_NAME", look.getName());
                    bundle.putBoolean("KEY_IS_BA", false);
                    bundle.putBoolean("KEY_SHOW_LOOK_SECTION", false);
                    bundle.putBoolean("KEY_IS_SHOP_LOOK_CAM", true);
                    bundle.putSerializable("KEY_SHOP_LOOK_CAM_EVENT_MODE", camera.getLiveCamMode());
                    productListArgs = bundle;
                    // The first product's look guid becomes the event look guid.
                    EventHelper.setLookGuid(products.get(0).lookGuid);
                    showShopProducts(busySession, products);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.e(TAG, "[updateShopTheLookButton] queryProductBySkus onFailure:", throwable);
                    busySession.close();
                }
            });
        } else {
            // Only this branch wraps its callback in the activity guard.
            FutureHelper.addCallback(NetworkStore.INSTANCE.queryProductByLooks(Collections.singletonList(lookItem.getId())),
                    ActivityGuard.guard(ActivityGuard.of(getActivity()), new AbstractFutureCallback<List<QueryProductByLookResponse>>() {
                @Override
                public void onSuccess(List<QueryProductByLookResponse> products) {
                    // Only the first response is used: its toString text becomes the look info,
                    // and its product references fill the grid.
                    if (!CollectionUtils.isEmpty((Collection) products) && products.get(0) != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("KEY_LOOK_INFO", products.get(0).toString());
                        bundle.putBoolean("KEY_IS_BA", false);
                        bundle.putBoolean("KEY_SHOW_LOOK_SECTION", false);
                        bundle.putBoolean("KEY_IS_SHOP_LOOK_CAM", true);
                        bundle.putSerializable("KEY_SHOP_LOOK_CAM_EVENT_MODE", camera.getLiveCamMode());
                        productListArgs = bundle;
                        EventHelper.setLookGuid(products.get(0).lookGuid);
                        showShopProducts(busySession, products.get(0).productRefs);
                        return;
                    }
                    Log.info(TAG, "[updateShopTheLookButton] queryProductByLooks result is empty");
                    busySession.close();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.e(TAG, "[updateShopTheLookButton] queryProductByLooks onFailure:", throwable);
                    busySession.close();
                }
            }));
        }
    }

    /**
     * Runs only with a valid activity. The grid gets a new adapter, and the add-all button, the
     * list and the shop-the-look button become visible before buyability is checked.
     */
    private void showShopProducts(BusySession busySession, List<QueryProductBySkuResponse> products) {
        FragmentActivity activity = getActivity();
        if (ActivityUtils.isValid(activity)) {
            productAdapter = new LookShopProductAdapter(activity, products);
            productGridView.setAdapter(productAdapter);
            addAllToCartButton.setVisibility(View.VISIBLE);
            productListContainer.setVisibility(View.VISIBLE);
            shopTheLookButton.setVisibility(View.VISIBLE);
            updateAddAllToCart(busySession, (Collection) products);
        }
    }

    /**
     * An empty list marks the button sold out at once. Otherwise buyable products are filtered on
     * an io thread and the result is handled on the main thread; the busy session is closed in
     * every outcome.
     */
    private void updateAddAllToCart(BusySession busySession, Collection<QueryProductBySkuResponse> products) {
        if (CollectionUtils.isEmpty(products)) {
            showSoldOut();
            busySession.close();
            return;
        }
        addDisposable(getBuyableProducts((Iterable) products)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<List<QueryProductBySkuResponse>>) buyable -> onBuyableProductsLoaded(busySession, products, buyable),
                        (Consumer<Throwable>) throwable -> onBuyableProductsError(busySession, throwable)));
    }

    /**
     * The add-all click is wired only when at least one product is buyable. It passes the full
     * product list, which addAllToCart filters again.
     */
    private void onBuyableProductsLoaded(BusySession busySession, Collection products, List buyable) throws Exception {
        if (CollectionUtils.isEmpty((Collection) buyable)) {
            showSoldOut();
            busySession.close();
            return;
        }
        addAllToCartButton.setOnClickListener(view -> onAddAllToCartClick(products, view));
        busySession.close();
    }

    private void onAddAllToCartClick(Collection products, View view) {
        addAllToCart(products);
    }

    private void onBuyableProductsError(BusySession busySession, Throwable throwable) throws Exception {
        Log.e(TAG, "getBuyableProducts error: ", throwable);
        showSoldOut();
        busySession.close();
    }

    /**
     * Disables the add-all button and changes its text to sold out.
     */
    private void showSoldOut() {
        addAllToCartText.setText(R.string.ycs_sold_out);
        addAllToCartButton.setEnabled(false);
    }

    /**
     * Adds every buyable product to the cart. The first is added with the widget's cart id, which
     * yields the cart id returned in the response. The others are then added in parallel with that
     * id, and the highest totalQuantity among all responses is reported. The busy session closes
     * however the chain ends.
     */
    private void addAllToCart(Collection<QueryProductBySkuResponse> products) {
        if (CollectionUtils.isEmpty(products)) {
            return;
        }
        final BusySession busySession = support.createSession(0L, 0);
        addDisposable(getBuyableProducts((Iterable) products).flatMap(new io.reactivex.functions.Function() {
            @Override
            public Object apply(Object input) throws Exception {
                return addAll((List) input);
            }

            public SingleSource<Pair<String, Integer>> addAll(List<QueryProductBySkuResponse> list) {
                // An empty buyable list fails the chain, so nothing is added.
                if (!CollectionUtils.isEmpty((Collection) list)) {
                    return addFirst(list);
                }
                return Single.error(new RuntimeException("There is no available products!"));
            }

            private SingleSource<Pair<String, Integer>> addFirst(List<QueryProductBySkuResponse> list) {
                Long cartId = camera.getShoppingCartWidget().getCartId();
                // remove(0) changes the list built by filterBuyableProducts; what is left holds
                // the remaining products.
                QueryProductBySkuResponse response = list.remove(0);
                String productId = response.productId;
                if (productId == null) {
                    return Single.error(new RuntimeException("firstProductId is null"));
                }
                YMKLiveCamEvent event = createEvent(response);
                return Single.fromFuture(NetworkStore.INSTANCE.addProduct(productId, cartId))
                        .flatMap((io.reactivex.functions.Function<AddProductResponse, SingleSource<? extends Pair<String, Integer>>>) added -> addRest(list, event, added));
            }

            private SingleSource addRest(List list, YMKLiveCamEvent event, AddProductResponse response) throws Exception {
                // The response's cart id string is parsed and used for the remaining products.
                // With no further products, the event is sent and the first response's cart id and
                // total are returned directly.
                if (response != null && response.cartId != null) {
                    long cartId = Long.valueOf(response.cartId);
                    if (CollectionUtils.isEmpty((Collection) list)) {
                        sendEvent(event);
                        return Single.just(Pair.create(response.cartId, Integer.valueOf(response.totalQuantity)));
                    }
                    return Single.zip(addEach(list, cartId, event), totalZipper(response.cartId, response.totalQuantity));
                }
                return Single.error(new RuntimeException("addProductResponse == null || addProductResponse.cartId == null"));
            }

            private io.reactivex.functions.Function<Object[], Pair<String, Integer>> totalZipper(String cartId, int total) {
                return responses -> maxTotal(total, cartId, responses);
            }

            // Starts from the first response's total and keeps the largest value: totals of 2 from
            // the first add, then 5 and 3 from the others, give 5.
            private Pair maxTotal(int total, String cartId, Object[] responses) throws Exception {
                int length = responses.length;
                for (int i = 0; i < length; i++) {
                    AddProductResponse response = (AddProductResponse) responses[i];
                    if (response != null && total < response.totalQuantity) {
                        total = response.totalQuantity;
                    }
                }
                return Pair.create(cartId, total);
            }

            // Products without an id are skipped. Each kept product is added to the live-cam
            // event, and the event is sent once, after all requests are created rather than after
            // they finish.
            private Iterable<SingleSource<AddProductResponse>> addEach(Iterable<QueryProductBySkuResponse> iterable, long cartId,
                    YMKLiveCamEvent event) {
                Collection collection = new ArrayList<>();
                for (QueryProductBySkuResponse response : iterable) {
                    if (response != null && response.productId != null) {
                        addToEvent(event, response);
                        collection.add(Single.fromFuture(NetworkStore.INSTANCE.addProduct(response.productId, Long.valueOf(cartId))));
                    }
                }
                sendEvent(event);
                return collection;
            }

            private YMKLiveCamEvent createEvent(QueryProductBySkuResponse response) {
                return new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ADD_ALL_TO_CART, camera.getLiveCamMode(), camera.getLiveCamType())
                        .addProduct(BeautyMode.valueOfDeepLinkType(response.skuType).getEventFeature(), response.skuGuid,
                        response.skuItemGuid);
            }

            private void addToEvent(YMKLiveCamEvent event, QueryProductBySkuResponse response) {
                event.addProduct(BeautyMode.valueOfDeepLinkType(response.skuType).getEventFeature(), response.skuGuid,
                        response.skuItemGuid);
            }

            private void sendEvent(YMKLiveCamEvent event) {
                // The event is tagged with the look unless the current look guid is "original".
                if (!"original".equals(EventHelper.getLookGuid())) {
                    event.withLook();
                }
                event.send();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doFinally(busySession::close).subscribe((Consumer<Pair>) this::onAddAllToCartDone,
                (Consumer<Throwable>) LookEffectPanel::logAddAllToCartError));
    }

    /**
     * A missing total is reported as 0; the cart widget and toast update only while the activity
     * passes the guard.
     */
    private void onAddAllToCartDone(Pair pair) throws Exception {
        int total;
        if (pair.second != null) {
            total = (Integer) pair.second;
        } else {
            total = 0;
        }
        Log.debug(TAG, "addAllToCart complete with total: " + total);
        if (ActivityGuard.of(getActivity()).pass()) {
            camera.getShoppingCartWidget().updateCart((String) pair.first, total);
            ToastUtils.showLayout(getActivity(), R.layout.add_to_cart);
        }
    }

    private static void logAddAllToCartError(Throwable throwable) throws Exception {
        Log.e(TAG, "addAllToCart error: ", throwable);
    }

    /**
     * Filtering runs when the Single is subscribed, so the subscriber's scheduler decides the
     * thread.
     */
    private static Single<List<QueryProductBySkuResponse>> getBuyableProducts(Iterable<QueryProductBySkuResponse> products) {
        return Single.fromCallable((Callable<List<QueryProductBySkuResponse>>) () -> filterBuyableProducts(products));
    }

    private static List<QueryProductBySkuResponse> filterBuyableProducts(Iterable<QueryProductBySkuResponse> products) throws Exception {
        List<QueryProductBySkuResponse> buyable = new ArrayList<>();
        for (QueryProductBySkuResponse response : products) {
            // A product counts only when it is not sold out, is buyable and may be added to the
            // cart.
            if (!response.isSoldOut && response.isBuyable && response.isAbleToAddToCart) {
                buyable.add(response);
            }
        }
        return buyable;
    }

    /**
     * Opens only after a product query has filled productListArgs. The parent overlay becomes
     * clickable, so a tap on it closes the panel.
     */
    private void openProductsPanel(Activity activity) {
        if (shopParentView != null && productListArgs != null) {
            CartViewHelper.showCartDialog(activity, R.id.shop_products_container, camera.getShoppingCartWidget(), productListArgs);
            CartViewHelper.slideInBottom(activity, productsContainer);
            shopParentView.setClickable(true);
        }
    }

    /**
     * Returns false when there are no shop views. Otherwise it makes the overlay pass taps through
     * again and returns slideOutBottom's result. isShopOpen calls this, so asking whether the shop
     * is open also closes it.
     */
    private boolean hideShopProducts() {
        View view = shopParentView;
        if (view == null) {
            return false;
        }
        view.setClickable(false);
        return CartViewHelper.slideOutBottom(productsContainer);
    }

    /**
     * Closes any sub-panel. If none stays open, a valid selected position is re-selected and
     * restored, and then the pager is collapsed.
     */
    protected void resetPanelState() {
        camera.closeSubPanel();
        if (lookGridView != null && !camera.isSubPanelOpened()) {
            int position = lookPager.getSelectedIndex();
            if (lookPager.isValidPosition(position)) {
                lookPager.selectPosition(position);
                lookPager.restorePosition(position);
                lookPager.selectPosition(position);
            }
            lookPager.setCollapsed(true);
        }
    }

    private void setLookPageSelected(int position) {
        lastPosition = position;
    }

    /**
     * Logs a delete event typed by whether the look is a user look, then removes the item; the
     * follow-up selection runs in the removal callback. Any error is logged and dropped.
     */
    @Override
    public void onDeleteItem(int position) {
        int selectedPosition = lookPager.getSelectedIndex();
        Log.debug(TAG, "Delete position:" + position + ", selected position:" + selectedPosition);
        try {
            LookEffectItem.LookItemData lookItem = lookPager.getLookItem(position);
            if (lookItem != null) {
                addDisposable(PanelDataCenter.isMyLook(lookItem).subscribe((Consumer<Boolean>) this::logDeleteEvent, RxSchedulers.LOG_ERROR));
            }
            lookPager.removeItem(position, () -> onItemDeleted(selectedPosition, position, lookItem));
        } catch (Throwable throwable) {
            Log.d(TAG, "", throwable);
        }
    }

    private void logDeleteEvent(Boolean isMyLook) throws Exception {
        new YMKLiveCamEvent(isMyLook.booleanValue() ? YMKLiveCamEvent.Operation.DELETE_MY_LOOK
                : YMKLiveCamEvent.Operation.DELETE_PF_LOOK, camera.getLiveCamMode(), camera.getLiveCamType()).send();
    }

    /**
     * In collection mode, the spec's look is looked up again after removal. When it is gone, the
     * original look at 0 is applied, and the pager highlight is still set to that lookup result.
     * Elsewhere the original look is applied only when the deleted item was the selected one. An
     * expanded pager is reset afterwards.
     */
    private void onItemDeleted(int selectedPosition, int position, LookEffectItem.LookItemData lookItem) {
        if (isMakeupCollection()) {
            String lookGuid = MakeupSpecManager.getInstance().getLookGuid();
            int lookPosition = lookPager.indexOfLook(lookGuid);
            if (lookPosition < 0) {
                selectLook(0, false, true);
            }
            lookPager.selectPosition(lookPosition);
        } else if (selectedPosition == position) {
            selectLook(0, false, true);
        }
        if (lookPager.isExpanded()) {
            resetPanelState();
        }
        if (lookItem != null) {
            logFavoriteUse((LookEffectItem) lookItem);
        }
    }

    /**
     * Sets the favorite-use state from whether the look is a favorite and whether it is a user
     * look.
     */
    private void logFavoriteUse(LookEffectItem lookItem) {
        addDisposable(PanelDataCenter.isMyLook(lookItem).subscribe((Consumer<Boolean>) isMyLook -> logFavoriteUseResult(lookItem, isMyLook), RxSchedulers.LOG_ERROR));
    }

    private static void logFavoriteUseResult(LookEffectItem lookItem, Boolean isMyLook) throws Exception {
        YMKApplyBaseEvent.setFavoriteUse(lookItem.isFavorite()
                ? isMyLook.booleanValue() ? YMKApplyBaseEvent.FavoriteUse.MY_LOOK : YMKApplyBaseEvent.FavoriteUse.PF_LOOK
                : YMKApplyBaseEvent.FavoriteUse.NO);
    }

    /**
     * The selected guid goes to the button controller. A consultation tryout is recorded when
     * video consultation is enabled, and then the effect is applied.
     */
    private void sendTryoutEvent(LookEffectItem lookItem) {
        if (lookItem != null) {
            DebugTrace.TraceSection traceSection = DebugTrace.begin(TAG, "sendTryoutEvent");
            buttonController.setSelectedGuid(lookItem.getId());
            if (VideoConsultationUtility.isEnabled()) {
                recordTryout(lookItem, hasMeetingInfo, cameraSettings, YMK1To1TryoutEvent.Operation.TRYOUT);
            }
            traceSection.close();
            DebugTrace.TraceSection applyTrace = DebugTrace.begin(TAG, "applyEffectOnly(YMKPrimitiveData.Look)");
            applyEffectOnly(lookItem);
            applyTrace.close();
        }
    }

    private Disposable recordTryout(LookEffectItem lookItem, boolean isMeeting, LiveBaseFragment.CameraSettings settings,
            YMK1To1TryoutEvent.Operation operation) {
        // In a meeting, a TRYOUT is not recorded when exactly one of remote control and teaching
        // mode is on: remote control alone or teaching alone returns null, while both or neither
        // still record. PRODUCT_USED is always recorded.
        if (isMeeting && YMK1To1TryoutEvent.Operation.TRYOUT == operation
                && (settings.isRemoteControl() && !settings.isTeachingMode() || !settings.isRemoteControl() && settings.isTeachingMode())) {
            return null;
        }
        return lookItem.getPrimitiveObservable().observeOn(CLFlurryAgentHelper.SCHEDULER)
                .subscribe((Consumer<YMKPrimitiveData.PrimitiveKind>) look -> sendConsultationTryout(lookItem, settings, operation, look), RxSchedulers.LOG_ERROR);
    }

    private static void sendConsultationTryout(LookEffectItem lookItem, LiveBaseFragment.CameraSettings settings, YMK1To1TryoutEvent.Operation operation,
            YMKPrimitiveData.PrimitiveKind look) throws Exception {
        updateLookEventInfo(lookItem, look);
        YMKTryoutEvent event = new YMK1To1TryoutEvent(YMKFeatures.EventFeature.Looks, settings, operation);
        event.setLookGuid(lookItem.getId());
        event.prepare().send();
    }

    /**
     * Outside video consultation, the tryout event is stored in the data edit center rather than
     * sent.
     */
    private Disposable sendLiveTryoutEvent(LookEffectItem lookItem) {
        if (VideoConsultationUtility.isEnabled()) {
            return null;
        }
        return lookItem.getPrimitiveObservable().observeOn(CLFlurryAgentHelper.SCHEDULER)
                .subscribe((Consumer<YMKPrimitiveData.PrimitiveKind>) look -> logLiveTryout(lookItem, look), RxSchedulers.LOG_ERROR);
    }

    private static void logLiveTryout(LookEffectItem lookItem, YMKPrimitiveData.PrimitiveKind look) throws Exception {
        updateLookEventInfo(lookItem, look);
        YMKTryoutEvent event = new YMKTryoutEvent(YMKFeatures.EventFeature.Looks, YMKTryoutEvent.Page.LIVE_CAM);
        event.setLookGuid(lookItem.getId());
        DataEditCenterProvider.getDataEditCenter().setTryoutEvent(event);
    }

    /**
     * Favorite custom looks count as MY_LOOK, other favorites as PF_LOOK, and non-favorites as NO.
     */
    private static void updateLookEventInfo(LookEffectItem lookItem, YMKPrimitiveData.PrimitiveKind look) {
        EventHelper.setLookGuid(lookItem.getId());
        EventHelper.setLookName(look.getName());
        EventHelper.setLookSource(EventHelper.LookSource.MAKEUP_CAM);
        YMKApplyBaseEvent.setLookGuid(lookItem.getId());
        YMKApplyBaseEvent.setFavoriteUse(lookItem.isFavorite()
                ? LookEffectAdapter.isCustomLook(look)
                ? YMKApplyBaseEvent.FavoriteUse.MY_LOOK : YMKApplyBaseEvent.FavoriteUse.PF_LOOK
                : YMKApplyBaseEvent.FavoriteUse.NO);
    }

    /**
     * onApplyStart is called on the caller's thread; the look data is then resolved and applied
     * from an io thread.
     */
    private Disposable applyEffectOnly(LookEffectItem lookItem) {
        camera.onApplyStart();
        return lookItem.getPrimitiveObservable().observeOn(Schedulers.io())
                .subscribe((Consumer<YMKPrimitiveData.PrimitiveKind>) look -> applyLookConfiguration(lookItem, look), RxSchedulers.LOG_ERROR);
    }

    /**
     * The chain downloads the look's makeup resources, builds the effect job on the apply
     * executor, submits it through applyConfiguration and then loads the look's fun sticker,
     * keeping the original job as the result. While connected, the whole chain is passed to the
     * consultation message through setEffectJob.
     */
    private void applyLookConfiguration(LookEffectItem lookItem, YMKPrimitiveData.PrimitiveKind look) throws Exception {
        camera.showApplyProgress();
        FutureChain applyChain = FutureChain.from(MakeupDownloadHelper.downloadMakeup(look))
                .transformAsync(new AsyncFunction() {
            @Override
            public ListenableFuture apply(Object input) throws Exception {
                return buildConfiguration((YMKPrimitiveData.PrimitiveKind) input);
            }

            public ListenableFuture<ApplyEffectCtrl.EffectJob> buildConfiguration(YMKPrimitiveData.PrimitiveKind kind) {
                return applyLook(applyEffectCtrl, kind, cameraSettings.isController());
            }
        }).transform(new Function() {
            @Override
            public Object apply(Object input) {
                return applyWithSticker((ApplyEffectCtrl.EffectJob) input);
            }

            // The sticker step starts only after the configuration future completes, so a sticker
            // is never loaded before its look is applied.
            public ListenableFuture<ApplyEffectCtrl.EffectJob> applyWithSticker(ApplyEffectCtrl.EffectJob job) {
                DebugTrace.TraceSection traceSection = DebugTrace.begin(TAG, "applyConfiguration");
                FutureChain stickerChain = FutureChain.from(applyConfiguration(job))
                        .transformAsync((AsyncFunction<ApplyEffectCtrl.EffectJob, Object>) applied -> loadStickerFor(look, applied))
                        .transform((Function<FunStickerTemplate, ApplyEffectCtrl.EffectJob>) template -> keepJob(job, template));
                traceSection.close();
                return stickerChain;
            }

            private ListenableFuture loadStickerFor(YMKPrimitiveData.PrimitiveKind kind, ApplyEffectCtrl.EffectJob applied) throws Exception {
                return loadFunSticker(kind.getGuid());
            }

            private ApplyEffectCtrl.EffectJob keepJob(ApplyEffectCtrl.EffectJob job, FunStickerTemplate template) {
                return job;
            }
        }).transformAsync((AsyncFunction<ListenableFuture, Object>) future -> passThrough(future)).withCallback(new AbstractFutureCallback<ApplyEffectCtrl.EffectJob>() {
            @Override
            public void onSuccess(ApplyEffectCtrl.EffectJob job) {
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "applyEffectOnly#onFailure", throwable);
            }

            // Shows the shop product dialog in shop-camera mode, hides the apply progress and
            // records the live tryout.
            @Override
            public void onComplete() {
                if (isShopCamera) {
                    showProductsDialog(look);
                }
                camera.hideApplyProgress();
                sendLiveTryoutEvent(lookItem);
            }
        });
        if (cameraSettings.isConnected()) {
            consultationMsg.setEffectJob(applyChain);
        }
    }

    /**
     * The template is fetched with the camera's fun-sticker support flag and then applied.
     */
    private ListenableFuture<FunStickerTemplate> loadFunSticker(String guid) {
        return FutureChain.from(PanelDataCenter.getFunStickerTemplate(guid, camera.getMakeupCtrl().getSettings().isFunStickerSupported()))
                .transformAsync((AsyncFunction<FunStickerTemplate, FunStickerTemplate>) this::applyFunSticker);
    }

    /**
     * A null template fails the future. Any template other than NONE sets isTemplateChanged and
     * notifies the camera one second later on the main handler, while the apply itself starts at
     * once.
     */
    private ListenableFuture applyFunSticker(FunStickerTemplate template) throws Exception {
        if (template == null) {
            return Futures.immediateFailedFuture(new RuntimeException("FunStickerTemplate is null"));
        }
        isTemplateChanged = FunStickerTemplate.NONE != template;
        if (isTemplateChanged) {
            MainHandler.postDelayed(() -> notifyFunSticker(template), 1000L);
        }
        return camera.applyFunSticker(template);
    }

    private void notifyFunSticker(FunStickerTemplate template) {
        camera.onFunStickerApplied(template);
    }

    /**
     * With selection locked, a tap on another item only restores the highlight and returns true.
     * Under remote control, a new look is highlighted, stored in the makeup spec and sent as a
     * control message without being applied here. Otherwise onLookClicked handles the tap, and
     * false is returned.
     */
    protected boolean onLookItemClick(View view, int position) {
        Log.debug(TAG, "onLookItemClick, position:" + position);
        if (cameraSettings.isSelectionLocked() && lookPager.getSelectedIndex() != position) {
            lookPager.selectPosition(lookPager.getSelectedIndex());
            return true;
        }
        LookEffectItem lookItem = lookPager.getLookItem(position);
        if (lookItem != null) {
            DebugTrace.TraceSection traceSection = DebugTrace.begin(TAG, "onLookItemClick::onLookItemClick lookGUID=" + lookItem.getId());
            setLookPageSelected(position);
            if (cameraSettings.isRemoteControl()) {
                if (currentLookIndex() != position) {
                    selectLook(position, true);
                    MakeupSpecManager.getInstance().clearLook();
                    MakeupSpecManager.getInstance().setLookGuid(lookItem.getId());
                    applyLookControl(lookItem);
                }
            } else {
                DebugTrace.TraceSection clickTrace = DebugTrace.begin(TAG, "onLookClicked(View, int)");
                onLookClicked(position);
                clickTrace.close();
            }
            traceSection.close();
        }
        return false;
    }

    /**
     * In meetings the button is hidden. Otherwise it is dimmed to 0.3 alpha and disabled while
     * looks are disabled. The red dot shows until the seen flag is set, and after that only when
     * the store category reports a new badge.
     */
    private void updateMoreButtonState(MoreButton moreButton) {
        if (hasMeetingInfo) {
            moreButton.setVisibility(View.GONE);
            return;
        }

        if (isLookEnabled) {
            moreButton.setAlpha(1.0f);
            moreButton.setEnabled(true);
        } else {
            moreButton.setAlpha(0.3f);
            moreButton.setEnabled(false);
        }

        if (!PreferenceHelper.getBoolean("HAS_SET_SEEN_LIVE_LOOK_RED_ICON", false)) {
            moreButton.setRedDotVisible(true);
        } else {
            moreButton.setRedDotVisible(ActivityStateHelper.hasNewBadge(MoreMakeupActivity.TYPE_LIVE_LOOKS, 1420059L));
        }
    }

    /** Shows or hides the more button's red dot; nothing happens before the button exists. */
    void setRedDotVisible(boolean visible) {
        if (moreButton != null) {
            moreButton.setRedDotVisible(visible);
        }
    }

    /** Set once the look list is attached to the grid. */
    private boolean panelReady;

    private void setPanelReady(boolean ready) {
        panelReady = ready;
    }

    /**
     * True once the attached list holds only looks stored on the device (no shop look, collection
     * or premium look waiting for a download), so every cell counts as loaded.
     */
    public boolean isLoaded() {
        return panelReady && cloudLookIds.isEmpty() && iapCollections.isEmpty() && legacyPremiumIds.isEmpty();
    }

    /**
     * The cart button belongs to the selected look: when another look is picked, the old look's
     * price and cart action are cleared until queryLookProduct reports the new one.
     */
    private void updateLookCartButton() {
        if (isVideoIntent) {
            resetProductPrice(false);
        }
    }

    /**
     * Any tap while a collection is expanded just resets the panel. A tap on the already selected
     * item applies nothing and instead opens a link that depends on the item: the in-place action
     * link, the web store for premium looks without entitlement, or the how-to link in brand mode.
     * These are skipped while capturing or recording.
     */
    private void onLookClicked(int position) {
        if (lookPager.isExpanded()) {
            resetPanelState();
            return;
        }
        if (position == lookPager.getSelectedIndex()) {
            final LookEffectItem currentItem = lookPager.getLookItem(position);
            if (!camera.isCapturing()
                    && currentItem != null
                    && !camera.isRecording()) {
                String lookGuid = currentItem.getId();
                LookEffectItem.LookItemData lookItem = lookPager.getLookItem(position);
                if (CloudLookManager.isInplaceItem(lookGuid)) {
                    YMKLiveCamEvent.setHotSaleId(CloudLookManager.getButtonRoute(CloudLookManager.getPreviewItemId()).toString());
                    YMKLiveCamEvent.setHotSaleName("");
                    new YMKLiveCamEvent(YMKLiveCamEvent.Operation.HOT_SALE, camera.getLiveCamMode(), camera.getLiveCamType()).send();
                    CloudLookManager.startActionLink(getActivity(), lookGuid);
                } else if (lookItem != null
                        && lookItem.type == LookType.PREMIUM
                        && !IAPInfo.getInstance().isEntitled()) {

                    String cartUrl = IAPWebStoreHelper.buildStoreUrl("cam_try_look_cart_btn");
                    FragmentActivity activity = getActivity();
                    if (activity != null
                            && ActivityGuard.of(activity).pass()) {
                        ActivityNavigator.openWebStore(activity, cartUrl, "Live");
                    }
                } else if (QuickLaunchPreferenceHelper.BrandPreference.isBrandMode()
                        && ConsultationLookHowToUnit.hasHowTo(lookGuid)) {
                    YMKLiveCamEvent.setHotSaleId(ConsultationLookHowToUnit.getHotSaleId(lookGuid));
                    YMKLiveCamEvent.setHotSaleName(ConsultationLookHowToUnit.getHotSaleName(lookGuid));
                    new YMKLiveCamEvent(YMKLiveCamEvent.Operation.HOT_SALE, camera.getLiveCamMode(), camera.getLiveCamType()).send();
                    String url = ConsultationLookHowToUnit.getLink(lookGuid);
                    ConsultationLookHowToUnit.open(getActivity(), url);
                }
            }
            return;
        }

        // A tap on a different item first resets preview-mode prices. Collections then expand or
        // collapse, downloaded looks are applied, and other looks start downloading, or cancel a
        // download already running.
        updateLookCartButton();
        final LookEffectItem.LookItemData lookItem = lookPager.getLookItem(position);
        if (lookItem instanceof LookEffectItem.CollectionItem) {
            final LookEffectItem.CollectionItem collectionItem = (LookEffectItem.CollectionItem) lookItem;
            String collectionTarget = MakeupSpecManager.getInstance().getLookGuid();
            if (!collectionItem.isExpanded()) {
                applyLookWithDialog(collectionItem, collectionTarget);
            } else {
                collapseCollection(collectionItem, position);
            }
            // lastPosition falls back to 0 when the tap left nothing selected.
            if (lookPager.getSelectedIndex() != -1) {
                lastPosition = lookPager.getSelectedIndex();
            } else {
                lastPosition = 0;
            }
        } else if (lookItem != null) {
            if (lookItem.isDownloaded()) {
                DebugTrace.TraceSection traceSection = DebugTrace.begin(TAG, "sendYMKLiveCamEvent");
                sendLookClickEvent(position);
                traceSection.close();

                DebugTrace.TraceSection toastTrace = DebugTrace.begin(TAG, "showEffectToast");
                showLookName(lookItem);
                toastTrace.close();

                DebugTrace.TraceSection applyTrace = DebugTrace.begin(TAG, "applyPosition");
                selectLook(position, false, false);
                applyTrace.close();
                // Choosing the original look also collapses collections, highlights position 0 and
                // redraws after the animation.
                if (lookItem.type == LookType.ORIGINAL) {
                    clearLookSelection();
                    lookPager.selectPosition(0);
                    refreshLookAdapter();
                }
            } else {
                downloadAndApplyPosition(position);
            }
        }
    }

    /**
     * Collapses everything else, expands this collection and scrolls to it; once the expansion
     * animation ends, collectionTarget is selected if present. A flagged collection marks its
     * listing selected, turns live support off and runs the panel check. Makeup collections also
     * set the overlay title.
     */
    private void applyLookWithDialog(final LookEffectItem.LookItemData collectionItem, String collectionTarget) {
        clearLookSelection();
        lookPager.expand(collectionItem);
        String guid = collectionItem.getId();
        scrollToPosition(lookPager.indexOfLook(guid));

        SlideItemAnimator itemAnimator = (SlideItemAnimator) lookGridView.getItemAnimator();
        lookGridView.post(() -> scheduleLookScroll(itemAnimator, collectionTarget));
        if (collectionItem.isFlagged()) {
            for (IAPListingHelper.ListingItem item : iapCollections) {
                if (item.getPayload().collectionGUID.equals(collectionItem.getId())) {
                    item.setSelected(true);
                }
            }
            collectionItem.setLiveSupported(false);
            addDisposable(
                IAPListingHelper.checkPanel(collectionItem.getId())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Functions.emptyConsumer(), RxSchedulers.LOG_ERROR)
            );
        }

        if (collectionItem.type == LookType.MAKEUP_COLLECTION && collectionItem instanceof LookEffectItem.CollectionItem) {
            refreshShopTitleFor(((LookEffectItem.CollectionItem) collectionItem).getPayload());
        }
    }

    /**
     * The target's index is only valid after the expansion animation settles, so the lookup waits
     * for the animation and then for the next frame. A target missing after expansion only redraws
     * the pager.
     */
    private void scheduleLookScroll(SlideItemAnimator itemAnimator, String collectionTarget) {
        itemAnimator.runAfterAnimation(() -> scrollIfPresent(collectionTarget));
    }

    private void scrollIfPresent(String collectionTarget) {
        lookGridView.post(() -> scrollIfPresentNow(collectionTarget));
    }

    private void scrollIfPresentNow(String collectionTarget) {
        if (!TextUtils.isEmpty(collectionTarget)) {
            int startPosition = lookPager.indexOfLook(collectionTarget);
            if (lookPager.isValidPosition(startPosition)) {
                lookPager.selectPosition(startPosition);
            } else {
                lookPager.notifyDataSetChanged();
            }
        }
    }

    /**
     * A position of -1 scrolls to the top; items land 2dp from the start.
     */
    private void scrollToPosition(final int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) lookGridView.getLayoutManager();
        int dpOffset = ResourceUtils.getDimensionPixelSize(R.dimen.t2dp);
        layoutManager.scrollToPositionWithOffset(Math.max(position, 0), dpOffset);
    }

    /**
     * When the selected look is inside this collection, every collection is collapsed first. This
     * one is then collapsed, the pager is redrawn after the animation and the overlay text is
     * cleared.
     */
    private void collapseCollection(eu.davidea.flexibleadapter.items.IExpandable<LookViewHolder, LookEffectItem.LookItemData> collection, int position) {
        final LookEffectItem.LookItemData selectedLook = lookPager.getLookItem(lookPager.getSelectedIndex());
        for (LookEffectItem.LookItemData item : collection.getSubItems()) {
            if (selectedLook != null && item.getId().equals(selectedLook.getId())) {
                lookPager.collapseAll();
            }
        }

        lookPager.collapse(position);
        refreshLookAdapter();
        clearCollectionText();
    }

    /**
     * Redraws only after the current item animation ends, posting both before and after it so the
     * refresh lands on a later frame.
     */
    private void refreshLookAdapter() {
        SlideItemAnimator itemAnimator = (SlideItemAnimator) lookGridView.getItemAnimator();
        lookGridView.post(() -> refreshLookAdapterAfterAnim(itemAnimator));
    }

    private void refreshLookAdapterAfterAnim(SlideItemAnimator itemAnimator) {
        itemAnimator.runAfterAnimation(this::refreshAdapterAfterAnim);
    }

    private void refreshAdapterAfterAnim() {
        lookGridView.post(this::clearLookPager);
    }

    private void clearLookPager() {
        lookPager.notifyDataSetChanged();
    }

    /**
     * Records a looks-click event with the look's guid, name and source once its data resolves.
     */
    private void sendLookClickEvent(int position) {
        LookEffectItem lookItem = lookPager.getLookItem(position);
        if (lookItem == null) {
            Log.d(TAG, "look item is null!");
            return;
        }

        addDisposable(lookItem.getPrimitiveObservable()
            .subscribe((Consumer<YMKPrimitiveData.PrimitiveKind>) this::logLookClick, RxSchedulers.LOG_ERROR));
    }

    private void logLookClick(YMKPrimitiveData.PrimitiveKind look) throws Exception {
        EventHelper.setLookGuid(look.getGuid());
        EventHelper.setLookName(look.getName());
        EventHelper.setLookSource(EventHelper.LookSource.MAKEUP_CAM);
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.LOOKS_CLICK, camera.getLiveCamMode(), camera.getLiveCamType()).send();
    }

    /**
     * A pending target takes precedence over the pager's selection, so while one is set this
     * reports the target's position, or -1 if it is not loaded. Also returns -1 when the pager
     * does not exist.
     */
    private int currentLookIndex() {
        LookEffectAdapter<LookEffectItem.LookItemData> pager = this.lookPager;
        if (pager == null) {
            return -1;
        }
        TargetLook target = this.targetLook;
        if (target != null) {
            return pager.indexOfLook(target.guid);
        }
        return pager.getSelectedIndex();
    }

    /**
     * Only highlights, records lastPosition and optionally scrolls with retry; it applies no
     * effect. setItemEnabled(position, false) is then called on the pager, and the item's guid
     * goes to the button controller.
     */
    private void selectLook(int position, boolean center) {
        lookPager.selectPosition(position);
        setLookPageSelected(position);

        if (center) {
            RecyclerViewUtils.scrollToItemWithRetry(lookGridView, position);
        }

        LookEffectItem lookItem = lookPager.getLookItem(position);
        lookPager.setItemEnabled(position, false);
        if (lookItem != null) {
            buttonController.setSelectedGuid(lookItem.getId());
        }
    }

    /** The pager reports a selected index: the look there is applied and centred. */
    @Override
    public void onIndexSelected(int index) {
        selectLook(index, true, false);
    }

    private boolean isPremiumEnabled() {
        return camera.getMakeupCtrl().getSettings().isPremiumAvailable();
    }

    /**
     * Applies the look at position. Non-premium items are highlighted by guid after collections
     * collapse and the animation ends, since collapsing shifts positions. Premium items, or any
     * item when the pager's current list is empty, are highlighted at once. The effect is then
     * applied, the cart title set, the look source saved on request, and the shop or preview title
     * and products updated.
     */
    private void selectLook(int position, boolean center, boolean isSaveLookSource) {
        DebugTrace.TraceSection traceSection = DebugTrace.begin(TAG, "applyAction");
        Log.debug(TAG, "[applyPosition] position:" + position);
        LookEffectItem.LookItemData lookItem = lookPager.getLookItem(position);

        if (lookItem == null) {
            // An unknown position is logged with a stack trace and nothing is applied.
            Log.trace(TAG, "item is null", new Throwable());
            return;
        }

        if (lookItem.type != LookType.PREMIUM && !CollectionUtils.isEmpty((Collection) lookPager.getCurrentItems())) {
            SlideItemAnimator itemAnimator = (SlideItemAnimator) lookGridView.getItemAnimator();
            lookGridView.post(() -> applyLookAfterLayout(itemAnimator, lookItem, center));
            clearLookSelection();
        } else {
            selectLook(position, center);
        }

        DebugTrace.TraceSection applyTrace = DebugTrace.begin(TAG, "applyEffect(YMKPrimitiveData.Look)");

        sendTryoutEvent((LookEffectItem) lookItem);
        updateCartTitle(lookItem);

        applyTrace.close();

        if (isSaveLookSource) {
            YMKLiveCamEvent.saveLookSource(camera.getLiveCamMode(), camera.getLiveCamType());
        }

        if (isShopCamera) {
            setLookTitle(lookItem);
            shopTheLookButton.setVisibility(View.INVISIBLE);
        } else if (isVideoIntent) {
            setLookTitle(lookItem);
            queryLookProduct(lookItem.getId());
        }

        updateShopInfo(lookItem.getId());
        traceSection.close();
    }

    private void applyLookAfterLayout(SlideItemAnimator itemAnimator, LookEffectItem.LookItemData lookItem, boolean center) {
        itemAnimator.runAfterAnimation(() -> applyLookNow(lookItem, center));
    }

    private void applyLookNow(LookEffectItem.LookItemData lookItem, boolean center) {
        lookGridView.post(() -> applyLookAfterLayoutNow(lookItem, center));
    }

    /**
     * The position is looked up again by guid because the collapse may have moved the item; if the
     * item is gone, nothing is highlighted.
     */
    private void applyLookAfterLayoutNow(LookEffectItem.LookItemData lookItem, boolean center) {
        int position = lookPager.indexOfLook(lookItem.getId());
        if (position >= 0) {
            selectLook(position, center);
        }
    }

    /**
     * Outside brand mode, the camera shows the look's cloud-look link and its cached status link.
     */
    private void updateShopInfo(String guid) {
        if (!QuickLaunchPreferenceHelper.BrandPreference.isBrandMode()) {
            CloudLookManager.setPreviewItemId(guid);
            final Uri cloudUri = CloudLookManager.getActionUri(guid);
            final Uri statusUri = getStatusUri();
            camera.setCloudLookUri(cloudUri);
            camera.setCloudLookVisible(true);
            camera.setStatusUri(statusUri);
            camera.setStatusVisible(true);
        }
    }

    private void setLookTitle(LookEffectItem lookItem) {
        TextView view = lookNameView;
        if (view != null) {
            view.setText(lookItem.getName());
            lookNameView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prices are cleared before the request so the previous look's values never show. If the look
     * has left the pager by the time the response arrives, the cart button stays active but only
     * asks the user to pick a product. An empty response is handled as a failure.
     */
    private void queryLookProduct(final String lookGuid) {
        List<String> lookGuids = Collections.singletonList(lookGuid);
        resetProductPrice(false);
        if (!CollectionUtils.isEmpty((Collection) lookGuids)) {
            FutureHelper.addCallback(
                    NetworkStore.INSTANCE.queryProductByLooks(lookGuids),
                    new FutureCallback<List<QueryProductByLookResponse>>() {
                        @Override
                        public void onSuccess(List<QueryProductByLookResponse> listProduct) {
                            if (CollectionUtils.isEmpty((Collection) listProduct) || listProduct.get(0) == null) {
                                onFailure(new Throwable("QueryProductByLook returns null"));
                                return;
                            }
                            final QueryProductByLookResponse product = listProduct.get(0);
                            // The look info text is kept for onAddToCartClick in preview mode.
                            lookInfo = product.toString();
                            if (lookPager != null) {
                                int position = lookPager.indexOfLook(lookGuid);
                                if (position == -1) {
                                    resetProductPrice(true);
                                } else {
                                    showProductPrice(product);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            Log.d(TAG, "", throwable);
                            resetProductPrice(false);
                        }
                    });
        }
    }

    /**
     * Runs only while the activity passes the guard. The strikethrough price shows only with a
     * discount, and if hasDiscount throws NumberFormatException its visibility is left unchanged.
     * The cart button is enabled unless the product is sold out, and its text scrolls as an
     * endless marquee.
     */
    private void showProductPrice(QueryProductByLookResponse product) {
        if (!ActivityGuard.of(getActivity()).pass()) {
            return;
        }
        if (sellingPriceView != null) {
            sellingPriceView.setText(product.formattedSellingPrice);
            sellingPriceView.setVisibility(View.VISIBLE);
        }

        if (originalPriceView != null) {
            originalPriceView.setText(product.formattedOriginalPrice);
            try {
                originalPriceView.setVisibility(product.hasDiscount() ? View.VISIBLE : View.GONE);
            } catch (NumberFormatException e) {
                // price text is not a number
            }
        }

        if (soldOutView != null) {
            soldOutView.setVisibility(product.isSoldOut ? View.VISIBLE : View.GONE);
        }

        if (addToCartView != null) {
            addToCartView.setVisibility(View.VISIBLE);
            addToCartView.setEnabled(!product.isSoldOut);
            addToCartView.setOnClickListener(v -> onAddToCartClick(product, v));
            if (addToCartText != null) {
                addToCartText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                addToCartText.setSingleLine(true);
                addToCartText.setMarqueeRepeatLimit(-1);
                addToCartText.setSelected(true);
            }
        }

        if (sponsorLiveInfoContainer != null) {
            sponsorLiveInfoContainer.setEnabled(true);
            sponsorLiveInfoContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In preview mode, the look info goes back to the activity through onRestoreState instead of
     * being added to the cart. Otherwise the product is added to the widget's cart when the camera
     * and the widget exist.
     */
    private void onAddToCartClick(QueryProductByLookResponse product, View v) {
        if (isVideoIntent && getActivity() instanceof RestoreStateListener) {
            Bundle bundle = new Bundle();
            bundle.putString("KEY_LOOK_INFO", this.lookInfo);

            ((RestoreStateListener) getActivity()).onRestoreState(bundle);
            return;
        }
        if (camera != null
                && camera.getShoppingCartWidget() != null) {
            Long guestCartId = camera.getShoppingCartWidget().getCartId();
            addProductToCart(product.productId, guestCartId);
        }
    }

    /**
     * Hides the prices and the sold-out label but keeps the cart button visible. With hasPriceTag
     * the button stays enabled and shows a please-select dialog; without it the button is disabled
     * and has no listener.
     */
    private void resetProductPrice(boolean hasPriceTag) {
        if (sellingPriceView != null) {
            sellingPriceView.setText("");
            sellingPriceView.setVisibility(View.GONE);
        }

        if (originalPriceView != null) {
            originalPriceView.setText("");
            originalPriceView.setVisibility(View.GONE);
        }

        if (addToCartView != null) {
            if (hasPriceTag) {
                addToCartView.setOnClickListener(v -> showNoProductDialog(v));
                addToCartView.setEnabled(true);
            } else {
                addToCartView.setOnClickListener(null);
                addToCartView.setEnabled(false);
            }
            addToCartView.setVisibility(View.VISIBLE);
        }

        if (soldOutView != null) {
            soldOutView.setVisibility(View.GONE);
        }
    }

    private void showNoProductDialog(View v) {
        if (ActivityUtils.isValid(getActivity())) {
            new AlertDialog.Builder(getActivity())
                    .hideTitle()
                    .setMessage(R.string.ycs_please_select_a_product)
                    .setPositiveButton(R.string.dialog_Ok, (di, which) -> dismissAlert(di, which))
                    .show();
        }
    }

    private static void dismissAlert(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * On success, the cart count and a toast update only while the activity passes the guard;
     * failures are only logged.
     */
    private void addProductToCart(String productId, Long guestCartId) {
        FutureHelper.addCallback(NetworkStore.INSTANCE.addProduct(productId, guestCartId), new FutureCallback<AddProductResponse>() {
            @Override
            public void onSuccess(AddProductResponse response) {
                if (ActivityGuard.of(getActivity()).pass()) {
                    camera.getShoppingCartWidget().updateCart(response.cartId, response.totalQuantity);
                    ToastUtils.showLayout(getActivity(), R.layout.add_to_cart);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.d(TAG, "", throwable);
            }
        });
    }

    /**
     * A tap on an item that is already downloading cancels that download, found through the
     * collection downloader for premium items and the download manager otherwise. Items without
     * real metadata do nothing. Premium items download through their collection listing and others
     * through the standard look task, with progress and results delivered on the main thread. The
     * pager tracks each download by guid.
     */
    private void downloadAndApplyPosition(final int position) {
        final LookEffectItem.LookItemData lookItem = lookPager.getLookItem(position);
        if (lookItem == null) {
            Log.d(TAG, "No look item at position: " + position + " Cannot download and apply!");
            return;
        }
        Log.debug(TAG, "[downloadAndApplyPosition] position:" + position + " name:" + lookItem.getName());

        final Activity activity = getActivity();
        if (lookItem.isDownloading()) {
            DownloadTask task;
            if (lookItem.type == LookType.PREMIUM) {
                task = CollectionDownloader.getActiveDownload(lookItem.getId());
            } else {
                task = DownloadManager.get(DownloadKey.Factory.of(lookItem.getId()));
            }
            if (task != null) {
                task.cancel();
            }
            return;
        }

        if (lookItem.getMetadata() == null || lookItem.getMetadata() == MakeupItemMetadata.EMPTY) {
            return;
        }

        final MakeupDownloadTasks.LookDownloadListener listener = new MakeupDownloadTasks.LookDownloadListener(lookPager);

        if (VideoConsultationUtility.isEnabled()) {
            VideoConsultationUtility.Logger.info(TAG, "start download look guid=" + lookItem.getId());
        }

        if (lookItem.type == LookType.PREMIUM) {
            LookEffectItem.PremiumItem premiumItem = (LookEffectItem.PremiumItem) lookItem;
            addDisposable(getCollectionObservable()
                .subscribe((Consumer<Collection<IAPListingHelper.ListingItem>>) collectionList -> downloadPremiumLook(premiumItem, lookItem, listener, position, collectionList),
                RxSchedulers.LOG_ERROR));
        } else {
            final Disposable disposable = MakeupDownloadTasks.buildDownloadTask(lookItem.getMetadata())
                .observe(info -> reportProgress(lookItem, listener, info), AndroidSchedulers.mainThread())
                .subscribe((Consumer<DownloadEvent.Result>) result -> onLookDownloaded(lookItem, listener, position, result),
                        (Consumer<Throwable>) e -> onLookDownloadFailed(lookItem, listener, activity, position, e));
            lookPager.trackDeletion(disposable, lookItem.getId());
        }
    }

    /**
     * Only the first listing whose collection guid equals the item's premium id is used; with no
     * match, nothing is downloaded.
     */
    private void downloadPremiumLook(LookEffectItem.PremiumItem premiumItem, LookEffectItem.LookItemData lookItem, MakeupDownloadTasks.LookDownloadListener listener, int position, Collection<IAPListingHelper.ListingItem> collectionList) throws Exception {
        for (IAPListingHelper.ListingItem item : collectionList) {
            if (premiumItem.getPremiumId().equals(item.getPayload().collectionGUID)) {
                downloadCollectionLook(lookItem, item.getPayload(), listener, position);
                break;
            }
        }
    }

    private static void reportProgress(LookEffectItem.LookItemData lookItem, MakeupDownloadTasks.LookDownloadListener listener, DownloadEvent.Progress progress) throws Exception {
        if (VideoConsultationUtility.isEnabled()) {
            VideoConsultationUtility.Logger.info("YMK183912-0009", lookItem.getId() + " " + progress.getProgress());
        }
        listener.onProgress(lookItem.getMetadata(), progress.getProgress());
    }

    /**
     * The listener is told first, and then a download event is logged. The look is applied only if
     * the user has not chosen another position since the download started: if a download starts at
     * 5 and the user then taps 3, look 3 stays in place.
     */
    private void onLookDownloaded(LookEffectItem.LookItemData lookItem, MakeupDownloadTasks.LookDownloadListener listener, int position, DownloadEvent.Result result) throws Exception {
        if (VideoConsultationUtility.isEnabled()) {
            VideoConsultationUtility.Logger.info(TAG, "look download finish, guid=" + lookItem.getId());
        }
        listener.onComplete(lookItem.getMetadata());
        addDisposable(lookItem.getPrimitiveObservable().subscribe((Consumer<YMKPrimitiveData.PrimitiveKind>) look -> recordDownloadEvent(lookItem, look),
        RxSchedulers.LOG_ERROR));

        if (position == lastPosition) {
            showLookName(lookPager.getLookItem(position));
            selectLook(position, true, true);
        }
    }

    private void recordDownloadEvent(LookEffectItem.LookItemData lookItem, YMKPrimitiveData.PrimitiveKind look) throws Exception {
        EventHelper.setLookGuid(lookItem.getId());
        EventHelper.setLookName(look.getName());
        EventHelper.setLookSource(EventHelper.LookSource.MAKEUP_CAM);
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.DOWNLOAD, YMKLiveCamEvent.Mode.NONE, camera.getLiveCamType()).send();
    }

    /**
     * The error acknowledgement, sent only while connected, and the listener's failure call happen
     * even on cancellation; a cancellation then returns quietly. Other errors show a retry dialog,
     * with the network-unavailable text for ConnectException and the server text otherwise; retry
     * repeats the tap at the same position. The highlight then returns to the spec's current look,
     * or to position 0 when its guid is empty.
     */
    private void onLookDownloadFailed(LookEffectItem.LookItemData lookItem, MakeupDownloadTasks.LookDownloadListener listener, Activity activity, int position, Throwable error) throws Exception {
        showError(MessageHelper.Error.DOWNLOAD_LOOK_FAIL);

        if (VideoConsultationUtility.isEnabled()) {
            VideoConsultationUtility.Logger.info(TAG, "look download failed, guid=" + lookItem.getId());
        }
        listener.onFailed(lookItem.getMetadata());
        if (error instanceof CancellationException) {
            Log.debug(TAG, "Cancelled by user.");
            return;
        }

        int errorMessage = R.string.network_server_not_available;
        if (error instanceof ConnectException) {
            errorMessage = R.string.network_not_available;
        }

        if (ActivityUtils.isValid(activity)) {
            new AlertDialog.Builder(activity)
                    .hideTitle()
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.more_retry, (di, which) -> retryLookDownload(position, di, which))
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .show();
        }

        YMKPrimitiveData.PrimitiveKind initLookData = MakeupSpecManager.getInstance().getLook();
        if (initLookData != YMKPrimitiveData.PrimitiveKind.EMPTY) {
            // Only highlights; the effect already applied is left as it is.
            selectLook(TextUtils.isEmpty(initLookData.getGuid()) ? 0 : lookPager.indexOfLook(initLookData.getGuid()), true);
        }
    }

    private void retryLookDownload(int position, DialogInterface di, int which) {
        onLookClicked(position);
    }

    /**
     * Entitled users get freshly loaded listings; others use the listings already held.
     */
    private Single<Collection<IAPListingHelper.ListingItem>> getCollectionObservable() {
        if (IAPInfo.getInstance().isEntitled()) {
            return IAPListingHelper.loadListings();
        }
        return Single.just(IAPListingHelper.getAllListings());
    }

    /**
     * Does nothing without metadata. The download is tracked by guid like standard downloads, so a
     * second tap can cancel it.
     */
    private void downloadCollectionLook(LookEffectItem.LookItemData lookItem,
            IAPWebStoreHelper.Payload payload, MakeupDownloadTasks.LookDownloadListener listener, int position) {
        if (lookItem.getMetadata() == null) {
            return;
        }
        final Disposable disposable = CollectionDownloader.startDownload(payload, lookItem.getId())
                .observe(info -> reportCollectionProgress(listener, lookItem, info), AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<DownloadEvent.Result>) result -> onCollectionDownloaded(position, listener, lookItem, result),
                        (Consumer<Throwable>) e -> onCollectionDownloadError(listener, lookItem, e));
        lookPager.trackDeletion(disposable, lookItem.getId());
    }

    private static void reportCollectionProgress(MakeupDownloadTasks.LookDownloadListener listener, LookEffectItem.LookItemData lookItem, DownloadEvent.Progress progress) throws Exception {
        listener.onProgress(lookItem.getMetadata(), progress.getProgress());
    }

    /**
     * Unlike standard downloads, the look is selected before the listener hears of completion.
     */
    private void onCollectionDownloaded(int position, MakeupDownloadTasks.LookDownloadListener listener, LookEffectItem.LookItemData lookItem, DownloadEvent.Result result) throws Exception {
        Log.debug(TAG, "download complete");
        if (position == lastPosition) {
            showLookName(lookPager.getLookItem(position));
            selectLook(position, true, true);
        }
        listener.onComplete(lookItem.getMetadata());
    }

    /**
     * A missing template shows an item-does-not-exist dialog while the activity is valid; every
     * error is logged and reported to the listener.
     */
    private void onCollectionDownloadError(MakeupDownloadTasks.LookDownloadListener listener, LookEffectItem.LookItemData lookItem, Throwable e) throws Exception {
        if (e instanceof YMKNetworkAPI.TemplateNotFoundException && ActivityUtils.isValid(getActivity())) {
            new AlertDialog.Builder(getActivity()).hideTitle()
                    .setMessage(R.string.common_error_item_does_not_exist)
                    .setPositiveButton(R.string.dialog_Ok, null).show();
        }
        Log.e(TAG, "download error", e);
        listener.onFailed(lookItem.getMetadata());
    }

    /**
     * Re-highlights the selection, then stops if looks are disabled. Otherwise it logs the event,
     * marks the category visited and the red dot seen, and refreshes the button. It then opens the
     * download category screen for natural looks, with auto-use on and the camera as the back
     * target.
     */
    private final View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            lookPager.selectPosition(lookPager.getSelectedIndex());
            if (!isLookEnabled) {
                return;
            }
            new YMKLiveCamEvent(YMKLiveCamEvent.Operation.MORE_LOOKS, camera.getLiveCamMode(), camera.getLiveCamType()).send();

            if (ActivityUtils.isValid(getActivity())) {
                YMKLiveCamEvent.Source.STORE_BACK.putTo(getActivity().getIntent());
            }

            ActivityStateHelper.markVisited(MoreMakeupActivity.TYPE_LIVE_LOOKS, 1420059L);
            PreferenceHelper.setBoolean("HAS_SET_SEEN_LIVE_LOOK_RED_ICON", true);

            int currentIndex = lookPager.getSelectedIndex();
            if (currentIndex != -1) {
                lookPager.selectPosition(currentIndex);
            }

            Intent extra = new Intent(getActivity(), ExtraDownloadCategoryActivity.class);
            CategoryType categoryType = CategoryType.NATURAL_LOOKS;
            extra.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getId(categoryType));
            extra.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.makeup_mode_looks));
            extra.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", categoryType);
            extra.putExtra("KEY_EXTRA_DOWNLOAD_DISPLAY_TYPE", MakeupItemTreeManager.DisplayMakeupType.Live.ordinal());
            extra.putExtra("KEY_EXTRA_DOWNLOAD_SHOW_PREMIUM_BUTTON", !QuickLaunchPreferenceHelper.BrandPreference.isBrandMode());

            YMKLooksStoreEvent.Source.LIVE_CAME_MORE.putTo(extra);
            extra.putExtra(getResources().getString(R.string.BACK_TARGET_CLASS), CameraActivity.class);

            DownloadUseUtils.setAutoUse(extra, true);
            updateMoreButtonState(moreButton);
            startActivity(extra);
        }
    };

    /**
     * The fling lock is taken before the busy checks, so an ignored fling still holds it.
     * lastPosition moves one usable item left or right, wrapping at the ends, and landing on the
     * current selection does nothing.
     */
    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        if (unitRegistry.getFlingLock().isLocked()) {
            return;
        }
        unitRegistry.getFlingLock().lock();

        if (lookPager == null || lookPager.isBusy() || LiveMakeupCtrl.isApplying()) {
            return;
        }

        if (direction == FlingGestureListener.Direction.LEFT) {
            lastPosition = wrapPosition(lastPosition, 1);
        } else if (direction == FlingGestureListener.Direction.RIGHT) {
            lastPosition = wrapPosition(lastPosition, -1);
        }

        if (lastPosition < 0) {
            lastPosition = lookPager.getItemCount() - 1;
        }
        if (lastPosition >= lookPager.getItemCount()) {
            lastPosition = 0;
        }

        if (lastPosition == lookPager.getSelectedIndex()) {
            return;
        }

        LookEffectItem.LookItemData look = lookPager.getLookItem(lastPosition);
        if (look != null) {
            addDisposable(look.getPrimitiveObservable()
                    .subscribe((Consumer<YMKPrimitiveData.PrimitiveKind>) this::recordSlipEvent, RxSchedulers.LOG_ERROR));
        }

        // Reaching a collapsed collection expands it and collapses all others. In either case the
        // fling then moves to the collection's first enabled child when going left, or its last
        // when going right; if no child qualifies, the fling stops.
        if (look != null && look.type == LookType.MAKEUP_COLLECTION) {
            LookEffectItem.CollectionItem collection = (LookEffectItem.CollectionItem) look;
            if (!collection.isExpanded()) {
                lookPager.collapseAll();
                clearLookSelection();
                lastPosition = lookPager.indexOfLook(look.getId());
                lookPager.expand(lastPosition);
                refreshShopTitleFor(collection.getPayload());
            }
            int newLookPosition = findNextLookIndex(collection, direction);
            if (lastPosition == newLookPosition) {
                return;
            }
            lastPosition = newLookPosition;
            look = lookPager.getLookItem(lastPosition);
        }

        if (look == null) {
            return;
        }

        // A disabled look that is not a placeholder is treated as a tap, which starts or cancels
        // its download.
        if (!look.isEnabled() && look.type != LookType.PLACEHOLDER) {
            onLookClicked(lastPosition);
            return;
        }

        // Same deferred highlight as selectLook: non-premium items are highlighted by guid after
        // the collapse animation.
        if (look.type != LookType.PREMIUM && !CollectionUtils.isEmpty((Collection) lookPager.getCurrentItems())) {
            SlideItemAnimator itemAnimator = (SlideItemAnimator) lookGridView.getItemAnimator();
            final LookEffectItem.LookItemData flingLook = look;
            lookGridView.post(() -> scheduleSelectLook(itemAnimator, flingLook));
            clearLookSelection();
        } else {
            selectLook(lastPosition, true);
        }

        // A placeholder becomes the pending target, so it is applied once its page loads. Any
        // other look is applied now, with cart state and title updated.
        if (look.type == LookType.PLACEHOLDER) {
            targetLook = new TargetLook(look.getId(), false);
        } else {
            updateLookCartButton();
            updateCartTitle(look);
            sendTryoutEvent((LookEffectItem) look);
        }

        if (look.isEnabled()) {
            showLookName(look);
        }
    }

    private void recordSlipEvent(YMKPrimitiveData.PrimitiveKind look) throws Exception {
        EventHelper.setLookGuid(look.getGuid());
        EventHelper.setLookName(look.getName());
        EventHelper.setLookSource(EventHelper.LookSource.MAKEUP_CAM);
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.LOOKS_SLIP, camera.getLiveCamMode(), camera.getLiveCamType()).send();
    }

    private void scheduleSelectLook(SlideItemAnimator itemAnimator, LookEffectItem.LookItemData look) {
        itemAnimator.runAfterAnimation(() -> postSelectLookItem(look));
    }

    private void postSelectLookItem(LookEffectItem.LookItemData look) {
        lookGridView.post(() -> selectLookItem(look));
    }

    private void selectLookItem(LookEffectItem.LookItemData look) {
        lastPosition = lookPager.indexOfLook(look.getId());
        int position = lastPosition;
        if (position >= 0) {
            selectLook(position, true);
        }
    }

    private void clearLookSelection() {
        lookPager.collapseAll();
        lookPager.collapseAll();
        clearCollectionText();
    }

    /**
     * Assumes a collection's children sit directly after it, so child k, counting from 1, is at
     * lastPosition + k. Going left picks the first enabled non-divider child and going right the
     * last one. For a collection at 4 whose children are enabled, divider, enabled, left gives 5
     * and right gives 7. With no such child, lastPosition is returned.
     */
    private int findNextLookIndex(eu.davidea.flexibleadapter.items.IExpandable<LookViewHolder, LookEffectItem.LookItemData> collectionAdapter,
            FlingGestureListener.Direction direction) {
        List<LookEffectItem.LookItemData> lookItems = collectionAdapter.getSubItems();

        if (direction == FlingGestureListener.Direction.LEFT) {
            for (int i = 1; i <= lookItems.size(); i++) {
                LookEffectItem.LookItemData lookItem = lookItems.get(i - 1);
                if (!lookItem.isEnabled() || lookItem.type == LookType.DIVIDER) {
                    continue;
                }
                return i + lastPosition;
            }
        } else if (direction == FlingGestureListener.Direction.RIGHT) {
            for (int i = lookItems.size(); i > 0; i--) {
                LookEffectItem.LookItemData lookItem = lookItems.get(i - 1);
                if (!lookItem.isEnabled() || lookItem.type == LookType.DIVIDER) {
                    continue;
                }
                return i + lastPosition;
            }
        }

        return lastPosition;
    }

    // Skips dividers, locked premium/shop items and collections without a usable look
    private int wrapPosition(int position, int offset) {
        position += offset;
        if (position < 0) {
            position = lookPager.getItemCount() - 1;
        } else if (position >= lookPager.getItemCount()) {
            return 0;
        }

        LookEffectItem.LookItemData item = lookPager.getLookItem(position);
        boolean noEnableLook = false;
        if (item == null ||
                item.type == LookType.DIVIDER ||
                (item.type == LookType.PREMIUM && !item.isEnabled()) ||
                (item.type == LookType.SHOP && !item.isEnabled())) {
            noEnableLook = true;
        } else if (item.type == LookType.MAKEUP_COLLECTION) {
            LookEffectItem.CollectionItem collectionItem = (LookEffectItem.CollectionItem) item;
            noEnableLook = collectionItem.isExpanded() || !hasEnabledLook(collectionItem);
        }

        if (noEnableLook) {
            return wrapPosition(position, offset);
        }
        return position;
    }

    private boolean hasEnabledLook(eu.davidea.flexibleadapter.items.IExpandable<LookViewHolder, LookEffectItem.LookItemData> collectionItem) {
        for (LookEffectItem.LookItemData item : collectionItem.getSubItems()) {
            if (item.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing for a null item.
     */
    private void showLookName(LookEffectItem item) {
        if (item == null) {
            return;
        }
        camera.showLookName(item.getName());
    }

    /**
     * Acts only in the second list. The position after the current one is selected, its name shown
     * and its effect applied, after a tryout-start log.
     */
    @Override
    public void onPanelShown() {
        if (!isInSecondList()) {
            return;
        }
        int position = findNextPosition(lookPager.getItemCount(), currentLookIndex());

        LookEffectItem.LookItemData item = lookPager.getLookItem(position);
        if (item != null) {
            logTryoutStart();
            showLookName(item);
            selectLook(position, true, true);
        }
    }

    /**
     * The position after current, wrapping to the first one at the end; -1 when there are none.
     */
    private static int findNextPosition(int count, int current) {
        // With 5 items, a current position of 4 gives 0, and a current position of -1 also gives
        // 0.
        return count > 0 ? (current + 1) % count : -1;
    }

    /**
     * A visible products container returns false. Otherwise any template downloads are cancelled
     * and true is returned.
     */
    @Override
    public boolean onBackPressed() {
        View container = productsContainer;
        if (container != null && container.getVisibility() == View.VISIBLE) {
            return false;
        }
        TemplateLoadTask task = this.templateTask;
        if (task != null) {
            task.isReady();
        }
        return true;
    }

    public boolean isShopOpen() {
        return hideShopProducts();
    }

    /**
     * Both return false here. handleMoreButton uses them to choose the pager variant, and
     * isMakeupCollection also changes what happens after a deletion and after IAP loads.
     */
    boolean isShopLook() {
        return false;
    }

    boolean isMakeupCollection() {
        return false;
    }

    /**
     * Waits for the load in flight, or for a new cached one, before processing the new intent, so
     * intent lookups see a loaded pager.
     */
    @Override
    public void onNewIntent() {
        if (!ActivityGuard.of(getActivity()).pass()) {
            return;
        }

        if (VideoConsultationUtility.isEnabled()) {
            VideoConsultationUtility.Logger.info("YMK183912-0009", "onNewIntent");
        }
        final Completable cachedTask = loadDisposable == null ? loadLookPipeline().cache() : loadDisposable;
        loadDisposable = cachedTask;

        addDisposable(cachedTask.subscribe(this::handleNewIntent, RxSchedulers.LOG_ERROR));
    }

    private void handleNewIntent() throws Exception {
        if (VideoConsultationUtility.isEnabled()) {
            VideoConsultationUtility.Logger.info("YMK183912-0009", "handleIntent");
        }
        loadDisposable = null;
        processIntent();
    }

    /**
     * Emits the flag applyLooks uses to clear the selection. It is true when makeup outside the
     * live-camera set is applied and either position 0 is selected or the selected look has no
     * effects. With no pager, no such makeup, or in any other case, it is false.
     */
    private Observable<Boolean> buildApplyObservable() {
        if (lookPager == null) {
            return Observable.just(Boolean.valueOf(false));
        }
        boolean hasActiveMakeup = !Collections2.filter(MakeupSpecManager.getInstance().getAppliedFeatures(), Predicates.not(Predicates.in(
                ApplyEffectCtrl.LIVE_CAM_MAKEUPS))).isEmpty();
        if (lookPager.getSelectedIndex() == 0 && hasActiveMakeup) {
            return Observable.just(Boolean.valueOf(true));
        }
        if (lookPager.getSelectedIndex() > 0 && hasActiveMakeup) {
            LookEffectItem lookItem = lookPager.getLookItem(lookPager.getSelectedIndex());
            if (lookItem != null) {
                return lookItem.getPrimitiveObservable()
                        .observeOn(Schedulers.io())
                        .map(PanelDataCenter::getEffects)
                        .map(LookEffectPanel::hasNoLooks);
            }
        }
        return Observable.just(Boolean.valueOf(false));
    }

    /**
     * An empty list counts as having no looks; null and non-empty lists are decided by
     * MakeupSpecManager.isEmptyLook.
     */
    private static Boolean hasNoLooks(List list) throws Exception {
        if (list != null && list.isEmpty()) {
            return true;
        }
        return MakeupSpecManager.isEmptyLook(list);
    }

    public void setLookChangeListener(LookChangeListener lookChangeListener) {
        this.lookChangeListener = lookChangeListener;
    }

    /**
     * Emits the negation of the pager's hasDataChanged when the pager exists and premium looks are
     * available; emits false otherwise.
     */
    public Single<Boolean> hasLookChanges() {
        if (lookPager != null && isPremiumEnabled()) {
            return lookPager.hasDataChanged().flatMap((io.reactivex.functions.Function<Boolean, SingleSource<? extends Boolean>>) LookEffectPanel::negateBoolean);
        }
        return Single.just(Boolean.valueOf(false));
    }

    private static SingleSource negateBoolean(Boolean lookChanged) throws Exception {
        return Single.just(Boolean.valueOf(!lookChanged.booleanValue()));
    }

    /**
     * Each emitted list is shuffled in place on an io thread and cut to at most size looks: asking
     * for 3 out of 10 gives 3 random looks, and asking for 12 gives all 10 in random order. Each
     * plan starts preparing as soon as it is built.
     */
    public Observable<RandomMakeupPlan> prepareRandomLooks(int size, long duration) {
        return lookPager.getLookDataList()
                .observeOn(Schedulers.io())
                .concatMap(lookList -> shuffleAndTake(size, duration, lookList));
    }

    private ObservableSource shuffleAndTake(int size, long duration, List lookList) throws Exception {
        Collections.shuffle(lookList);
        List pendingLooks = lookList.subList(0, Math.min(size, lookList.size()));
        return Observable.just(new RandomMakeupPlan(pendingLooks, duration));
    }

    /**
     * Applies a list of looks one after another, holding each for delayMs. Each look's job is
     * built ahead of time, and a message-1 timer queued per look decides whether a finished job is
     * applied at once or parked in pendingResult until the timer fires. Applying one look starts
     * preparing the next, and after the last the result future completes one delay later.
     * Cancelling the result future stops the plan at its next check.
     */
    public final class RandomMakeupPlan {
        private boolean prepared;
        private boolean started;
        private YMKPrimitiveData.PrimitiveKind lookData;
        private ApplyEffectCtrl.EffectJob pendingResult;
        private final SettableFuture<Void> resultFuture = SettableFuture.create();
        /**
         * Message 1 is the hold timer: when it fires, a parked job is applied and cleared.
         */
        private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    if (pendingResult != null) {
                        applyResult(pendingResult);
                        pendingResult = null;
                    }
                    return true;
                }
                return false;
            }
        });
        private final ActivityUtils.Check activityCheck = ActivityGuard.of(LookEffectPanel.this);
        private final ActivityUtils.Check cancelCheck;
        private final long delayMs;
        private final List<YMKPrimitiveData.PrimitiveKind> pendingLooks;

        private RandomMakeupPlan(List<YMKPrimitiveData.PrimitiveKind> result, long duration) {
            cancelCheck = this::isNotCancelled;
            delayMs = duration;
            pendingLooks = new ArrayList<>(result);
            startPrepare();
        }

        /**
         * Prepares the first look. On success, a started plan applies it straight away; otherwise
         * it is parked for getResult.
         */
        private RandomMakeupPlan startPrepare() {
            if (prepared || pendingLooks.isEmpty()) {
                return this;
            }
            FutureHelper.addCallback(onPrepared(pendingLooks.remove(0)), new AbstractFutureCallback<ApplyEffectCtrl.EffectJob>() {
                @Override
                public void onSuccess(ApplyEffectCtrl.EffectJob result) {
                    prepared = true;
                    if (started) {
                        applyResult(result);
                    } else {
                        pendingResult = result;
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.e("Panel#RandomMakeup", "prepare", throwable);
                }
            });
            // Cancels the timer that onPrepared just queued, so the first look is not held back by
            // delayMs once it is ready and getResult has been called.
            handler.removeMessages(1);
            return this;
        }

        /**
         * Marks the plan started. If the first job was already prepared and parked, it is applied
         * now; otherwise the prepare callback applies it when it arrives. Repeated calls return
         * the same future.
         */
        public ListenableFuture<Void> getResult() {
            if (!prepared) {
                started = true;
                return resultFuture;
            }
            if (!started) {
                started = true;
                applyResult(pendingResult);
            }
            return resultFuture;
        }

        /**
         * Once the result future is cancelled, the timer is removed and every later step returns
         * early.
         */
        private boolean isNotCancelled() {
            if (resultFuture.isCancelled()) {
                handler.removeMessages(1);
                return false;
            }
            return true;
        }

        /**
         * With no looks left, completion is scheduled one delay later. Otherwise the next job is
         * prepared, then applied at once if the hold timer has already fired, or parked until it
         * does.
         */
        private void applyNextLook() {
            if (!cancelCheck.pass()) {
                return;
            }

            if (pendingLooks.isEmpty()) {
                scheduleNext();
            } else {
                FutureHelper.addCallback(onPrepared(pendingLooks.remove(0)), new AbstractFutureCallback<ApplyEffectCtrl.EffectJob>() {
                    @Override
                    public void onSuccess(ApplyEffectCtrl.EffectJob result) {
                        if (handler.hasMessages(1)) {
                            pendingResult = result;
                        } else {
                            applyResult(result);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Log.e("Panel#RandomMakeup", "startApply", throwable);
                    }
                });
            }
        }

        /**
         * Records the look being prepared, drops any parked job and restarts the hold timer before
         * building the job.
         */
        private ListenableFuture<ApplyEffectCtrl.EffectJob> onPrepared(YMKPrimitiveData.PrimitiveKind look) {
            lookData = look;
            pendingResult = null;
            handler.sendEmptyMessageDelayed(1, delayMs);
            return applyLook(applyEffectCtrl, look, cameraSettings.isController());
        }

        /**
         * The look is highlighted and its guid read before applyNextLook, because onPrepared
         * overwrites lookData with the next look. The configuration and fun sticker are then
         * applied for this look.
         */
        private void applyResult(ApplyEffectCtrl.EffectJob result) {
            if (!cancelCheck.pass()) {
                return;
            }

            if (activityCheck.pass()) {
                selectLook(lookPager.indexOfLook(lookData.getGuid()), true);
            }
            String currentGuid = lookData.getGuid();
            applyNextLook();
            applyConfiguration(result);
            loadFunSticker(currentGuid);
        }

        private void scheduleNext() {
            handler.postDelayed(this::completeIfNeeded, delayMs);
        }

        /**
         * Sets the result only once, so a cancelled or already completed future is left as it is.
         */
        private void completeIfNeeded() {
            if (!resultFuture.isDone()) {
                resultFuture.set(null);
            }
        }
    }

    /**
     * Called with the configuration's look each time applyConfiguration submits a job.
     */
    public interface LookChangeListener {
        void onLookChanged(YMKPrimitiveData.PrimitiveKind look);
    }

    /**
     * Builds the effect job for look on the shared apply executor and returns the task as its
     * future; skipLog is passed on to the job builder.
     */
    public static ListenableFuture<ApplyEffectCtrl.EffectJob> applyLook(final ApplyEffectCtrl applyEffectCtrl,
                                                         final YMKPrimitiveData.PrimitiveKind look, final boolean skipLog) {
        ListenableFutureTask<ApplyEffectCtrl.EffectJob> task = ListenableFutureTask.create(
                () -> buildApplyConfig(look, applyEffectCtrl, skipLog));
        MakeupExecutors.APPLY.execute(task);
        return task;
    }

    /**
     * Unless lite mode is on, a look with a hair-dye effect is replaced by a copy from
     * createLookFrom. The chosen look is prepared for the makeup camera, and then a builder using
     * PanelDataCenter::resolveSetting produces the job. Each step is wrapped in a trace section.
     */
    private static ApplyEffectCtrl.EffectJob buildApplyConfig(YMKPrimitiveData.PrimitiveKind look, ApplyEffectCtrl ctrl, boolean skipLog) throws Exception {
        DebugTrace.TraceSection traceSection = DebugTrace.begin(TAG, "decodeLook");

        DebugTrace.TraceSection traceSection2 = DebugTrace.begin(TAG, "PanelDataCenter::hasHairDyeEffect");
        boolean isRemapLook = !ModeUtils.isLiteMode() && PanelDataCenter.hasHairDyeEffect(look);
        traceSection2.close();

        traceSection2 = DebugTrace.begin(TAG, isRemapLook ? "PanelDataCenter::createLookFrom" : "used input look");
        YMKPrimitiveData.PrimitiveKind apply = isRemapLook ? PanelDataCenter.createLookFrom(look) : look;
        traceSection2.close();

        traceSection2 = DebugTrace.begin(TAG, "prepareMakeupCamLookData");
        PanelDataCenter.prepareMakeupCamLookData(apply);
        traceSection2.close();

        traceSection2 = DebugTrace.begin(TAG, "ApplyEffectCtrl::builder");
        ApplyEffectCtrl.EffectJobBuilder configBuilder = ctrl.builder(apply, PanelDataCenter::resolveSetting);
        traceSection2.close();

        configBuilder.setSkipLog(skipLog);

        traceSection2 = DebugTrace.begin(TAG, "ConfigurationBuilder::build");
        ApplyEffectCtrl.EffectJob effectJob = configBuilder.build();
        traceSection2.close();

        traceSection.close();
        return effectJob;
    }

    /**
     * The listener hears of the look before the makeup controller receives the job, which is
     * tagged with this class.
     */
    private ListenableFuture<ApplyEffectCtrl.EffectJob> applyConfiguration(ApplyEffectCtrl.EffectJob configuration) {
        LookChangeListener listener = this.lookChangeListener;
        if (listener != null) {
            listener.onLookChanged(configuration.getLook());
        }
        return camera.getMakeupCtrl().applyConfiguration(LookEffectPanel.class, configuration);
    }

    /**
     * Highlights the original look at position 0 without applying it, and clears the collection
     * title and overlay text; skipped once the fragment is detached.
     */
    public void onReset() {
        if (!ActivityGuard.ofAttached(this).pass()) {
            return;
        }
        selectLook(0, true);
        MakeupSpecManager.getInstance().setCollectionTitle((String) null);
        clearCollectionText();
    }

    /**
     * Highlights the look named by the makeup spec, or position 0 when it names none, then
     * redraws; nothing is applied.
     */
    public void onPanelRestore() {
        if (TextUtils.isEmpty(MakeupSpecManager.getInstance().getLookGuid())) {
            selectLook(0, true);
        } else {
            selectLook(lookPager.indexOfLook(MakeupSpecManager.getInstance().getLookGuid()), true);
        }
        lookPager.notifyDataSetChanged();
    }

    /**
     * The more button is updated only once it exists; applyLookAfterSelect applies the stored
     * value again after loading.
     */
    public void setLookEnabled(boolean isEnabled) {
        this.isLookEnabled = isEnabled;
        MoreButton button = moreButton;
        if (button != null) {
            updateMoreButtonState(button);
        }
    }

    /**
     * Runs the target now when the pager exists; otherwise the target waits for the next target
     * apply.
     */
    public void showThumbnailLook() {
        targetLook = new TargetLook(LOOK_TARGET_GUID, false);
        if (lookPager != null) {
            targetLookRunnable.run();
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    /**
     * The pager's refresh observable emits whether a refresh is needed. When it says no,
     * hasDataChanged is asked, and a yes from either leads to a refresh. The selection is then
     * reconciled on the main thread, and only completion is passed on.
     */
    public final Completable loadLookPipeline() {
        return lookPager.buildRefreshObservable()
                .flatMap((io.reactivex.functions.Function<Boolean, SingleSource<Boolean>>) this::checkDataChanged)
                .flatMap((io.reactivex.functions.Function<Boolean, SingleSource<Boolean>>) this::refreshLookData)
                .observeOn(AndroidSchedulers.mainThread())
                .map(this::applyLookStatus)
                .ignoreElement();
    }

    private SingleSource checkDataChanged(Boolean changed) throws Exception {
        if (VideoConsultationUtility.isEnabled()) {
            VideoConsultationUtility.Logger.info("YMK183912-0009", "isLookDataChanged");
        }
        if (changed) {
            return Single.just(Boolean.valueOf(true));
        }
        return lookPager.hasDataChanged();
    }

    private SingleSource refreshLookData(Boolean changed) throws Exception {
        if (changed) {
            if (VideoConsultationUtility.isEnabled()) {
                VideoConsultationUtility.Logger.info("YMK183912-0009", "refreshDataAsync");
            }
            return lookPager.refresh().toSingleDefault(Boolean.valueOf(true));
        }
        return Single.just(changed);
    }

    /**
     * After a change, with no target and a spec look that cannot be a user look, the spec's look
     * is highlighted. A selected look at position 1 or beyond whose guid differs from the spec's
     * look then becomes the new target, so it gets applied. Every other case tries
     * applyDefaultTarget. The flag is returned unchanged.
     */
    private Boolean applyLookStatus(Boolean changed) throws Exception {
        if (changed && targetLook == null && !MakeupSpecManager.getInstance().canBeMyLook()) {
            if (VideoConsultationUtility.isEnabled()) {
                VideoConsultationUtility.Logger.info("YMK183912-0009", "mTargetLookInfo == null && !LiveSettingCtrl.getInstance().getCanBeMyLook()");
            }
            if (MakeupSpecManager.getInstance().getLook() != YMKPrimitiveData.PrimitiveKind.EMPTY) {
                selectLook(lookPager.indexOfLook(MakeupSpecManager.getInstance().getLook().getGuid()), true);
            }
            int selectedIndex = lookPager.getSelectedIndex();
            if (selectedIndex >= 1) {
                LookEffectItem selectedItem = lookPager.getLookItem(selectedIndex);
                if (selectedItem != null) {
                    String lookGUID = selectedItem.getId();
                    if (!lookGUID.equalsIgnoreCase(MakeupSpecManager.getInstance().getLook().getGuid())) {
                        targetLook = new TargetLook(lookGUID, false);
                    }
                }
            } else {
                applyDefaultTarget();
            }
        } else {
            applyDefaultTarget();
        }
        return changed;
    }

    /**
     * When the spec's look guid is not the original and the spec holds a collection guid, a look
     * found in a listing becomes the target with its collection as fallback. targetLookRunnable
     * then expands that collection before selecting the look.
     */
    private void applyDefaultTarget() {
        if (!Objects.equals(MakeupSpecManager.getInstance().getLookGuid(), "default_original_looks")
                && !TextUtils.isEmpty(MakeupSpecManager.getInstance().getCollectionGuid())) {
            final String lookGuid = MakeupSpecManager.getInstance().getLook().getGuid();
            final String collectionGuid = findCollectionGuid(lookGuid);
            if (collectionGuid != null) {
                targetLook = new TargetLook(lookGuid, collectionGuid, false);
            }
        }
    }

    /**
     * Returns the collection guid of the first listing whose sub items contain the guid, or null.
     */
    protected String findCollectionGuid(String lookGuid) {
        for (IAPListingHelper.ListingItem item : IAPListingHelper.getAllListings()) {
            for (IAPWebStoreHelper.SubItemInfo subItem : item.getPayload().subItems) {
                if (Objects.equals(subItem.guid, lookGuid)) {
                    return item.getPayload().collectionGUID;
                }
            }
        }
        return null;
    }

    /**
     * Redraws the pager and refreshes the more button, each only if it exists.
     */
    public void clearLookPanel() {
        LookEffectAdapter<LookEffectItem.LookItemData> pager = this.lookPager;
        if (pager != null) {
            pager.notifyDataSetChanged();
        }
        MoreButton button = moreButton;
        if (button != null) {
            button.refresh();
        }
    }

    /**
     * Acts only when collections are loaded: the new visibility is set, and the pager is refreshed
     * with the exit dialog open.
     */
    public void updateLookPager(boolean isCollectionVisible) {
        if (lookPager != null && !iapCollections.isEmpty()) {
            lookPager.setCollectionEnabled(isCollectionVisible);

            addDisposable(
                lookPager.refresh()
                    .doOnSubscribe((Consumer<Disposable>) this::onDisposed)
                    .doFinally(unitRegistry::close)
                    .subscribe(Functions.EMPTY_ACTION, RxSchedulers.LOG_ERROR));
        }
    }

    private void onDisposed(Disposable disposable) throws Exception {
        openExitDialog();
    }

    /**
     * The consultation button opens product details through TryoutClickListener.
     */
    @Override
    protected void resetButtonListener() {
        buttonController.bindClickListener(new TryoutClickListener());
    }

    @Override
    protected VideoConsultationPanelButtonUnit.Type getButtonType() {
        return hasMeetingInfo ? VideoConsultationPanelButtonUnit.Type.LOOK_DETAILS : VideoConsultationPanelButtonUnit.Type.NONE;
    }

    /**
     * Skipped in brand mode. Results are merged into lookInfoCache, and failures leave the cache
     * as it was.
     */
    private void loadMoreButtonData() {
        if (QuickLaunchPreferenceHelper.BrandPreference.isBrandMode()) {
            return;
        }
        FutureHelper.addCallback(MakeupImageUtils.loadLookStatus(), new AbstractFutureCallback<Map<String, LookStatusResponse.LookInfo>>() {
            @Override
            public void onSuccess(Map<String, LookStatusResponse.LookInfo> result) {
                if (result != null) {
                    lookInfoCache.putAll(result);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
    }

    /**
     * For a locked premium look, the title comes from the collection whose item id equals the
     * look's premium id, and the loop keeps the last match. Every other case clears the title.
     */
    private void updateCartTitle(LookEffectItem.LookItemData lookItemData) {
        if (lookPager != null && lookItemData.type == LookType.PREMIUM && !IAPInfo.getInstance().isEntitled()) {
            String collectionGuid = ((LookEffectItem.PremiumItem) lookItemData).getPremiumId();
            for (int i = 0; i < lookPager.getItemCount(); i++) {
                if (collectionGuid.equals(lookPager.getLookItem(i).getId())) {
                    IAPWebStoreHelper.Payload payload = ((LookEffectItem.CollectionItem) lookPager.getLookItem(i)).getPayload();
                    MakeupSpecManager.getInstance().setCollectionTitle(payload.title);
                }
            }
            return;
        }
        MakeupSpecManager.getInstance().setCollectionTitle((String) null);
    }

    /**
     * Sets the overlay title when the first item is a collection.
     */
    private void showFirstCollection() {
        List<LookEffectItem.LookItemData> looks = lookPager.getCurrentItems();
        if (CollectionUtils.isEmpty((Collection) looks)) {
            return;
        }
        LookEffectItem.LookItemData firstItem = looks.get(0);
        if (firstItem.type == LookType.MAKEUP_COLLECTION) {
            refreshShopTitleFor(((LookEffectItem.CollectionItem) firstItem).getPayload());
        }
    }

    /**
     * Entitled users get no title. The text is formatted with Locale.US from the collection title
     * and the number of its sub items.
     */
    private void refreshShopTitleFor(IAPWebStoreHelper.Payload info) {
        if (lookPager == null || IAPInfo.getInstance().isEntitled()) {
            return;
        }

        String titleDescription = String.format(Locale.US, ResourceUtils.getString(R.string.live_preview_collection_text), info.title, Integer.valueOf(info.subItems.size()));

        ((CameraCtrl) camera).setCollectionText(titleDescription);
    }

    private void clearCollectionText() {
        ((CameraCtrl) camera).setCollectionText((String) null);
    }

    /**
     * Uses currentLookIndex, so a pending target's status is returned ahead of the selection's.
     * Returns null when there is no pager or no item.
     */
    private LookStatusResponse.LookInfo getLookStatusFromCache() {
        if (lookPager == null) {
            return null;
        }
        LookEffectItem item = lookPager.getLookItem(currentLookIndex());
        if (item == null) {
            return null;
        }
        String guid = item.getId();
        return lookInfoCache.get(guid.toLowerCase());
    }

    public boolean hasStatusCache() {
        return getLookStatusFromCache() != null;
    }

    /**
     * -1 when no cached status exists for the current look.
     */
    public long getLookStatusId() {
        LookStatusResponse.LookInfo info = getLookStatusFromCache();
        return info != null ? info.id : -1L;
    }

    /**
     * Uri.EMPTY when there is no status or its url is empty.
     */
    private Uri getStatusUri() {
        LookStatusResponse.LookInfo info = getLookStatusFromCache();
        return info != null && !TextUtils.isEmpty(info.url) ? Uri.parse(info.url) : Uri.EMPTY;
    }

    /**
     * Returns its argument unchanged; applyLookConfiguration uses it to flatten the nested future.
     */
    private static ListenableFuture passThrough(ListenableFuture future) throws Exception {
        return future;
    }

    @Override
    public String getDeepLinkType2() {
        return "look";
    }

    @Override
    public String getLogTag() {
        return "look";
    }

    /**
     * Records a PRODUCT_USED tryout for the selected look. It then opens the products panel only
     * when the consultation has products for that look and a video UI exists.
     */
    private final class TryoutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            LookEffectItem look = lookPager.getLookItem(lookPager.getSelectedIndex());
            if (look == null) {
                Log.e(TAG, "look item is null ");
                return;
            }

            recordTryout(look, hasMeetingInfo, cameraSettings, YMK1To1TryoutEvent.Operation.PRODUCT_USED);

            if (VideoConsultationUtility.getInstance().getLookProducts(look.getId()) == null) {
                Log.e(TAG, "look info is null ");
                return;
            }

            if (consultationMsg.getVideoUi() != null) {
                consultationMsg.getVideoUi().showProductsPanel(look.getId(), cameraSettings.isTeachingMode());
            }
        }
    }

    /**
     * One download session covers all guids. With a url, the first guid is downloaded from it;
     * otherwise the guids are fetched directly. The version is used as the minimum, falling back
     * to TemplateUtils.DEFAULT_VERSION when it does not parse, and the filter guid is attached.
     * Subclasses decide how a loaded template is applied and which guids count as applicable.
     */
    private abstract class TemplateLoadTask {
        private final List<String> guids;
        private final MakeupDownloadHelper.DownloadSession session;
        final String filterGuid;

        TemplateLoadTask(String[] guids, String url, String version, String filterGuid) {
            this.guids = Lists.newArrayList(guids);
            session = (!Strings.isNullOrEmpty(url)
                        ? MakeupDownloadHelper.DownloadSessionBuilder.forUrl(url, guids[0])
                        : MakeupDownloadHelper.DownloadSessionBuilder.forGuids(Lists.newArrayList(guids))
                    )
                    .setMinVersion(FilterUtils.parseOrDefault(version, TemplateUtils.DEFAULT_VERSION))
                    .setFilterGuid(filterGuid)
                    .build();
            this.filterGuid = filterGuid;
        }

        /**
         * Errors are handled on the main thread and still passed on; a successful id is applied
         * and the makeup mode switched to LOOKS.
         */
        Single<String> loadTemplate(boolean horizontallyFlipImage) {
            return session.download(horizontallyFlipImage)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(this::handleLoadError)
                    .doOnSuccess((Consumer<String>) this::onTemplateLoaded);
        }

        /**
         * Ignored without a valid activity. A version that is too low prompts an upgrade, and a
         * missing template or a cancellation stays quiet. Any other error shows the network
         * dialog, whose OK button recreates the activity.
         */
        private void handleLoadError(Throwable e) throws Exception {
            if (!ActivityUtils.isValid(getActivity())) {
                return;
            }

            if (e instanceof YMKNetworkAPI.TemplateVersionTooLowException) {
                face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.UpgradeNoticeDialog.showUpgradeDialog(getActivity(), null, null);
            } else if (!(e instanceof YMKNetworkAPI.TemplateNotFoundException)
                    && !(e instanceof CancellationException)) {
                new AlertDialog.Builder(getActivity())
                        .hideTitle()
                        .setMessage(R.string.network_not_available)
                        .setPositiveButton(R.string.dialog_Ok, (di, which) -> onRetry(di, which))
                        .show();
            }
        }

        private void onRetry(DialogInterface di, int which) {
            if (ActivityGuard.of(getActivity()).pass()) {
                getActivity().recreate();
            }
        }

        private void onTemplateLoaded(String templateID) throws Exception {
            applyTemplate(templateID);

            StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, false);
        }

        /**
         * Cancels every download of the session and returns what cancelAll reports.
         */
        boolean isReady() {
            return session.cancelAll();
        }

        abstract void applyTemplate(String templateID);

        abstract boolean isTemplateApplicable(String templateID);
    }

    /**
     * Applies a look template after its filter and source are set. The constructor drops any
     * pending target when the intent named a guid or a url.
     */
    private final class TemplateApplyTask extends TemplateLoadTask {

        TemplateApplyTask(String[] guids, String url, String version, String filterGuid) {
            super(guids, url, version, filterGuid);
            if ((guids.length != 0 && !TextUtils.isEmpty(guids[0]))
                    || !TextUtils.isEmpty(url)) {
                targetLook = null;
            }
        }

        /**
         * Skips guids that are not templates. The filter is applied, the look source updated and
         * readiness checked before the target is chosen on the main thread.
         */
        @Override
        void applyTemplate(String guid) {
            if (!isTemplateApplicable(guid)) {
                return;
            }

            addDisposable(
                PanelDataCenter.applyFilter(guid, filterGuid)
                        .andThen(PanelDataCenter.updateLookSource(guid))
                        .andThen(PanelDataCenter.isLookReady(guid))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((Consumer<Boolean>) ready -> applyTemplateTarget(guid, ready), RxSchedulers.LOG_ERROR));
        }

        /**
         * A ready look becomes the target, with toFirst true when it is not in the pager. A look
         * not yet listed makes the pipeline reload first, with the exit dialog open, before the
         * target apply runs; a listed look is applied at once.
         */
        private void applyTemplateTarget(String guid, Boolean ready) throws Exception {
            int selectedIndex = lookPager.indexOfLook(guid);
            if (ready) {
                targetLook = new TargetLook(guid, selectedIndex == -1);
            }
            if (selectedIndex == -1) {
                addDisposable(
                    loadLookPipeline()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe((Consumer<Disposable>) this::onTemplateLoading)
                        .doFinally(unitRegistry::close)
                        .subscribe(targetLookRunnable::run, RxSchedulers.LOG_ERROR));
            } else {
                targetLookRunnable.run();
            }
        }

        private void onTemplateLoading(Disposable disposable) throws Exception {
            openExitDialog();
        }

        /**
         * Only guids that PanelDataCenter recognises as look templates qualify.
         */
        @Override
        boolean isTemplateApplicable(String templateID) {
            return PanelDataCenter.isLookTemplate(templateID);
        }
    }
}
