/*
 * Models the cells of a look-picker grid shown through FlexibleAdapter, where each cell stands for
 * one makeup look, a premium look, a shop look, a collection of looks or a divider. LookItemData
 * holds the state every cell shares: its id, database metadata, type, favorite flag, a cached
 * primitive and an in-place download state. The subclasses differ mainly in how they load the
 * thumbnail and which primitive they report. A look's primitive is fetched lazily from
 * PanelDataCenter, either synchronously or as an Rx stream, and kept only when it is not the
 * default original look. bindViewHolder turns this state into the cell's visuals, sends touches
 * and clicks to the adapter, and attaches to a download task that is already running so its
 * progress and completion update the cell.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pf.common.helper.ViewHelper;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadManager;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.download.DownloadProgress;
import com.pf.common.network.download.DownloadResult;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateFileInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateFileInfoDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadataDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.shop.CloudLookManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.MakeupImageUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.CollectionDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPWebStoreHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.unit.OriginalLookResources;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLookHowToUnit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Read-only view of one look cell, as seen by code that uses the grid. LookItemData implements it
 * and adds the binding logic.
 */
public interface LookEffectItem {
    String getId();

    MakeupItemMetadata getMetadata();

    /**
     * Emits the look's primitive. Implementations here emit a cached value immediately when one is
     * held and otherwise load it asynchronously.
     */
    Observable<YMKPrimitiveData.PrimitiveKind> getPrimitiveObservable();

    /**
     * True once a primitive is held in memory. The original, collection and divider items
     * hard-code their answers.
     */
    boolean isDataLoaded();

    String getName();

    boolean isFavorite();

    void setFavorite(boolean z);

    boolean isShop();

    /**
     * Fills the view with the look's thumbnail. Depending on the item, this may happen
     * synchronously, asynchronously or not at all.
     */
    void loadImage(ImageView imageView);

    /** Whether the look's content is on the device. */
    boolean isDownloaded();

    void setDownloaded(boolean downloaded);

    /** Where the look may be used (editing, the live camera or both), as stored. */
    default PanelDataCenter.SupportMode getSupportMode() {
        // Looked up by id on every call, with no caching.
        return PanelDataCenter.getLookSupportMode(getId());
    }

    /**
     * Fixed entry for the untouched original look. The id is always "default_original_looks", it
     * reports itself as loaded, it returns the shared defaultOriginalLook, and it is never
     * flagged. Its ORIGINAL type makes the base constructor return early, so it has no metadata
     * and no favorite lookup.
     */
    public final class OriginalLookItem extends LookItemData {
        OriginalLookItem() {
            super("default_original_looks", LookType.ORIGINAL);
        }

        @Override
        public void loadImage(ImageView view) {
            final Context context = view.getContext();
            // The guard is only consulted for Activity contexts. Any other context goes straight
            // to Glide.
            if (context instanceof Activity) {
                final ActivityGuard guard = ActivityGuard.of((Activity) context);
                if (!guard.pass()) {
                    return;
                }
            }

            // The thumbnail is an Android resource id, loaded through Glide with the shared
            // natural placeholder.
            final int id = OriginalLookResources.getOriginalImageResId();
            Glide.with(context)
                    .load(Integer.valueOf(id))
                    .apply(new com.bumptech.glide.request.RequestOptions()
                            .placeholder(R.drawable.store_natural_default)
                    )
                    .into(view);
        }

        @Override
        public boolean isDataLoaded() {
            return true;
        }

        @Override
        public YMKPrimitiveData.PrimitiveKind getPrimitive() {
            return defaultOriginalLook;
        }

        @Override
        public Observable<YMKPrimitiveData.PrimitiveKind> getPrimitiveObservable() {
            return Observable.just(defaultOriginalLook);
        }

        @Override
        public boolean isFlagged() {
            return false;
        }
    }

    public final class PlaceholderItem extends LookItemData {
        PlaceholderItem(@NonNull final String id) {
            super(id, LookType.PLACEHOLDER);
        }

        @Override
        public void loadImage(ImageView view) {
            final Context context = view.getContext();
            // The placeholder image is only set when the context is an Activity and the guard
            // passes. With any other context the view is left as it is.
            if (context instanceof Activity) {
                final ActivityGuard guard = ActivityGuard.of((Activity) context);
                if (guard.pass()) {
                    view.setImageResource(R.drawable.store_natural_default);
                }
            }
        }

        @Override
        public YMKPrimitiveData.PrimitiveKind getPrimitive() {
            return defaultOriginalLook;
        }

        @Override
        public Observable<YMKPrimitiveData.PrimitiveKind> getPrimitiveObservable() {
            return Observable.just(defaultOriginalLook);
        }

        @Override
        public String getName() {
            return "";
        }
    }

    /**
     * A look whose content is on the device. The base constructor may reclassify it as BUILT_IN,
     * and it then binds as idle instead of showing a download state.
     */
    public class DownloadedItem extends LookItemData {
        public DownloadedItem(@NonNull final String primitiveGuid) {
            super(primitiveGuid, LookType.DOWNLOADED);
        }

        @Override
        public void loadImage(ImageView view) {
            // Fast path: with a cached primitive the image is drawn at once from its path.
            if (isDataLoaded()) {
                showImage(view, getPrimitive());
                return;
            }

            // Otherwise the placeholder goes up first, and the real image replaces it when the
            // asynchronous load finishes.
            final Context context = view.getContext();
            if (context instanceof Activity) {
                final ActivityGuard guard = ActivityGuard.of((Activity) context);
                if (guard.pass()) {
                    view.setImageResource(R.drawable.store_natural_default);
                }
            }

            // The result is delivered on the main thread, because Glide and the view must be
            // touched there. Errors go to the shared Rx error handler. The subscription is not
            // kept, so it cannot be cancelled from here.
            getPrimitiveObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<YMKPrimitiveData.PrimitiveKind>) data -> showImageAsync(view, data),
                            RxSchedulers.ERROR_HANDLER);
        }

        /**
         * Compares the view's effectGridPhoto tag to this item by identity. Any other tag value,
         * null included, drops the loaded image.
         */
        private void showImageAsync(ImageView view, YMKPrimitiveData.PrimitiveKind data) throws Exception {
            // The view may have been handed to another item while the look was loading.
            if (view.getTag(R.id.effectGridPhoto) != this) {
                return;
            }
            showImage(view, data);
        }

        private void showImage(ImageView view, YMKPrimitiveData.PrimitiveKind data) {
            final Context context = view.getContext();
            final String fileOrDirUri = data.getPath();

            if (context instanceof Activity) {
                final ActivityGuard guard = ActivityGuard.of((Activity) context);
                if (!guard.pass()) {
                    return;
                }
            }

            final com.bumptech.glide.RequestManager request = Glide.with(context);
            // Asset paths are turned into an asset URI. Every other path is loaded as a plain
            // file.
            final boolean isAsset = AssetUtils.isAssetPath(fileOrDirUri);
            (isAsset ? request.load(Uri.parse(AssetUtils.getAssetUri(fileOrDirUri))) : request.load(new File(fileOrDirUri)))
                    .apply(new com.bumptech.glide.request.RequestOptions()
                            .placeholder(R.drawable.store_natural_default)
                    )
                    .into(view);
        }
    }

    /**
     * Behaves exactly like a downloaded look and only swaps in the premium cell layout.
     */
    public class PremiumLegacyItem extends DownloadedItem {
        public PremiumLegacyItem(@NonNull final String primitiveGuid) {
            super(primitiveGuid);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.camera_premium_grid_item;
        }
    }

    /**
     * Shop look built from cloud metadata, typed SHOP. The constructor loads the primitive
     * synchronously right after the base constructor, which has already run the favorite lookup.
     */
    public final class CloudLookItem extends LookItemData {
        CloudLookItem(@NonNull final MakeupItemMetadata metadata) {
            super(metadata, LookType.SHOP);
            // Blocks on PanelDataCenter.getLookById. The result is cached unless it resolves to
            // the default original look.
            getPrimitive();
        }

        @Override
        public void loadImage(ImageView view) {
            // MakeupItemMetadata.EMPTY is a sentinel compared by identity. No image is requested
            // for it, so the view keeps whatever it showed before.
            if (getMetadata() == MakeupItemMetadata.EMPTY) {
                return;
            }

            MakeupImageUtils.loadMakeupImage(getMetadata(), view, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
        }

        @Override
        public boolean isFlagged() {
            return false;
        }
    }

    /**
     * Premium look that keeps an extra premiumId. It can be built from metadata or from a look id,
     * and both constructors preload the primitive synchronously before storing premiumId.
     */
    public class PremiumItem extends LookItemData {
        private final String premiumId;

        PremiumItem(@Nullable final MakeupItemMetadata metadata, final String premiumId) {
            super(metadata, LookType.PREMIUM);
            getPrimitive();
            this.premiumId = premiumId;
        }

        PremiumItem(final String metadata, final String premiumId) {
            // Goes through the id-based base constructor, so metadata is looked up from the
            // template database and may end up null.
            super(metadata, LookType.PREMIUM);
            getPrimitive();
            this.premiumId = premiumId;
        }

        @Override
        public void loadImage(ImageView view) {
            // Preference order: real metadata gives the store image, a cached primitive gives the
            // local file, and otherwise the placeholder is shown and the primitive is loaded
            // asynchronously.
            if (getMetadata() != MakeupItemMetadata.EMPTY && getMetadata() != null) {
                MakeupImageUtils.loadMakeupImage(getMetadata(), view, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
            } else if (isDataLoaded()) {
                showImage(view, getPrimitive());
            } else {
                final Context context = view.getContext();
                if (context instanceof Activity) {
                    final ActivityGuard guard = ActivityGuard.of((Activity) context);
                    if (guard.pass()) {
                        view.setImageResource(R.drawable.store_natural_default);
                    }
                }

                getPrimitiveObservable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((Consumer<YMKPrimitiveData.PrimitiveKind>) data -> showImageAsync(view, data),
                                RxSchedulers.ERROR_HANDLER);
            }
        }

        private void showImageAsync(ImageView view, YMKPrimitiveData.PrimitiveKind data) throws Exception {
            // Draws whatever arrives, without checking which item the view now belongs to.
            showImage(view, data);
        }

        private void showImage(ImageView view, YMKPrimitiveData.PrimitiveKind data) {
            final Context context = view.getContext();
            final String fileOrDirUri = data.getPath();

            if (context instanceof Activity) {
                final ActivityGuard guard = ActivityGuard.of((Activity) context);
                if (!guard.pass()) {
                    return;
                }
            }

            final com.bumptech.glide.RequestManager request = Glide.with(context);
            final boolean isAsset = AssetUtils.isAssetPath(fileOrDirUri);
            (isAsset ? request.load(Uri.parse(AssetUtils.getAssetUri(fileOrDirUri))) : request.load(new File(fileOrDirUri)))
                    .apply(new com.bumptech.glide.request.RequestOptions()
                            .placeholder(R.drawable.store_natural_default)
                    )
                    .into(view);
        }

        @Override
        public boolean isDownloadable() {
            // Downloadable only when the user holds the premium entitlement and the base
            // source-type rules allow it.
            return IAPInfo.getInstance().isEntitled() && super.isDownloadable();
        }

        String getPremiumId() {
            return premiumId;
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, LookViewHolder holder,
                                   int position, List<Object> payloads) {
            super.bindViewHolder(adapter, holder, position, payloads);
            final View shopButton = holder.itemView.findViewById(R.id.shopButton);
            // The cast is safe because the base bindViewHolder above throws for any other adapter
            // type.
            final LookEffectAdapter lookAdapter = (LookEffectAdapter) adapter;
            if (shopButton != null) {
                // The shop button only shows on the adapter's first look position, and only while
                // not entitled. For example, with getFirstLookIndex() returning 2, only the cell
                // bound at position 2 can show it. The null check covers layouts without that
                // button.
                shopButton.setVisibility(position == lookAdapter.getFirstLookIndex() && !IAPInfo.getInstance().isEntitled()
                        ? View.VISIBLE
                        : View.GONE);
            }
        }

        @Override
        public int getLayoutRes() {
            return R.layout.camera_premium_grid_item;
        }

        @Override
        public boolean isFlagged() {
            return false;
        }
    }

    /**
     * Expandable group built from a store payload. Its children are added with addChild, and it
     * borrows the first child's name and image. Collapsed it behaves like one shop cell; expanded,
     * FlexibleAdapter shows the children after it.
     */
    class CollectionItem extends LookItemData implements IExpandable<LookViewHolder, LookItemData> {
        /**
         * Kept in insertion order. Index 0 drives both getName and loadImage.
         */
        protected final List<LookItemData> children = new ArrayList<>();
        private final IAPWebStoreHelper.Payload payload;

        /**
         * Set by FlexibleAdapter through setExpanded. It also drives the back button, the divider
         * and needsShopPurchase.
         */
        private boolean expanded;

        CollectionItem(@NonNull IAPWebStoreHelper.Payload payload) {
            super(payload.collectionGUID, LookType.MAKEUP_COLLECTION);
            this.payload = payload;
        }

        @Override
        public YMKPrimitiveData.PrimitiveKind getPrimitive() {
            return defaultOriginalLook;
        }

        @Override
        public Observable<YMKPrimitiveData.PrimitiveKind> getPrimitiveObservable() {
            return Observable.just(defaultOriginalLook);
        }

        @Override
        public boolean isFlagged() {
            return false;
        }

        @Override
        public boolean isDataLoaded() {
            return true;
        }

        /**
         * use the first child's name as this item's name
         */
        @Override
        public String getName() {
            return !CollectionUtils.isEmpty(children) ? children.get(0).getName() : "";
        }

        /**
         * Needs shop purchase only while not expanded and the entitlement is not effective
         */
        @Override
        boolean needsShopPurchase() {
            return !IAPInfo.getInstance().isEntitled() && !isExpanded();
        }

        /**
         * use first child's image as this item's image
         */
        @Override
        public void loadImage(ImageView view) {
            MakeupItemMetadata makeupItemMetadata;

            // The first sub-item's guid is only tested for null; the image always comes from
            // children.get(0). So whenever the payload lists sub-items, at least one child must
            // already have been added.
            final String firstPromotedLookId = CollectionUtils.isEmpty(this.payload.subItems) ? null : this.payload.subItems.get(0).guid;
            if (firstPromotedLookId == null) {
                makeupItemMetadata = MakeupItemMetadata.EMPTY;
            } else {
                makeupItemMetadata = children.get(0).metadata;
            }

            // With EMPTY metadata no load is started, so a recycled view keeps its previous image.
            if (makeupItemMetadata != MakeupItemMetadata.EMPTY) {
                MakeupImageUtils.loadMakeupImage(makeupItemMetadata, view, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
            }
        }

        @Override
        public boolean isExpanded() {
            return expanded;
        }

        @Override
        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        @NonNull
        @Override
        public List<LookItemData> getSubItems() {
            return children;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.camera_collection_grid_item;
        }

        void addChild(@NonNull LookItemData child) {
            children.add(child);
        }

        int getVisibleSubItemCount() {
            // Zero when collapsed or without children. For example, an expanded collection with
            // three children gives 3.
            return isExpanded() && !CollectionUtils.isEmpty(getSubItems()) ? getSubItems().size() : 0;
        }

        public IAPWebStoreHelper.Payload getPayload() {
            return this.payload;
        }

        @Override
        public int getExpansionLevel() {
            // Collections are always top-level groups.
            return 0;
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, LookViewHolder holder, int position, List<Object> payloads) {
            super.bindViewHolder(adapter, holder, position, payloads);
            // Expanded, the cell shows its back button and hides its divider; collapsed, the
            // reverse. This layout is assumed to contain backCollection.
            final View backButton = holder.itemView.findViewById(R.id.backCollection);
            backButton.setVisibility(this.isExpanded() ? View.VISIBLE : View.GONE);
            holder.setDividerVisibility(this.isExpanded() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Separator cell between collections. It has no image, an empty name and never counts as
     * loaded.
     */
    final class DividerItem extends LookItemData {

        DividerItem() {
            super("collection_divider", LookType.DIVIDER);
        }

        @Override
        public void loadImage(ImageView view) {

        }

        @Override
        public String getName() {
            return "";
        }

        @Override
        public YMKPrimitiveData.PrimitiveKind getPrimitive() {
            return defaultOriginalLook;
        }

        @Override
        public Observable<YMKPrimitiveData.PrimitiveKind> getPrimitiveObservable() {
            return Observable.just(defaultOriginalLook);
        }

        @Override
        public boolean isDataLoaded() {
            return false;
        }


        @Override
        public boolean isFlagged() {
            return false;
        }


        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, LookViewHolder holder, int position, List<Object> payloads) {
            // Does not call super, so a divider gets no touch or click listeners, no selection
            // state and no download handling.
            holder.setNoneAndDividerVisible(true);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.camera_divider_grid_item;
        }
    }

    /**
     * Shared state and binding for every look cell. Identity is the id string, the type decides
     * how the cell is bound, and downloadState follows the in-place download shown on the cell.
     */
    abstract class LookItemData extends AbstractFlexibleItem<LookViewHolder> implements LookEffectItem {
        /**
         * Filled once when the class initializes, which blocks that thread until the default look
         * has loaded. All items share this instance.
         */
        static final YMKPrimitiveData.PrimitiveKind defaultOriginalLook = PanelDataCenter.getLookAsync("default_original_looks").blockingGet();

        private final String id;
        @Nullable
        private final MakeupItemMetadata metadata;
        final LookType type;
        private boolean favorite;
        /**
         * Starts as UNKNOWN. bindViewHolder, onClick, setDownloaded and onDownloadComplete each
         * change it.
         */
        InPlaceDownloadState downloadState;
        private YMKPrimitiveData.PrimitiveKind primitive;
        /**
         * Together with downloadPosition, this records the cell bound while a download runs, so
         * that progress only reaches a cell still showing this item's position.
         */
        @Nullable
        private LookViewHolder downloadHolder;
        private int downloadPosition = -1;

        /**
         * Builds an item from a look id. id is assigned before the switch because the DOWNLOADED
         * branch calls getPrimitive, which reads it.
         */
        LookItemData(final String id, @NonNull final LookType type) {
            this.downloadState = InPlaceDownloadState.UNKNOWN;

            this.id = id;
            // ORIGINAL and PLACEHOLDER return early, leaving metadata null and favorite false
            // without any database access.
            switch (ViewHelper.nonNull(type)) {
                case ORIGINAL:
                case PLACEHOLDER:
                    metadata = null;
                    this.type = type;
                    // no favorite
                    return;
                case DOWNLOADED:
                    // it maybe a LookType.BUILT_IN
                    this.type = PanelDataCenter.getCostumeGuid(getPrimitive()) ? LookType.BUILT_IN : LookType.DOWNLOADED;
                    break;
                default:
                    this.type = type;
                    break;
            }

            // Metadata is resolved in two steps, template guid to tid and tid to metadata. When
            // there is no template row, metadata is null.
            final TemplateFileInfo fileInfo = TemplateFileInfoDao.findByGuid(DatabaseAccessor.getReadableDatabase3(), id);
            if (fileInfo != null) {
                final long tid = fileInfo.getTid();
                metadata = MakeupItemMetadataDao.findByTid(DatabaseAccessor.getReadableDatabase3(), tid);
            } else {
                metadata = null;
            }
            // Runs on every path except the early return and may block for up to five seconds.
            loadFavorite();
        }

        /**
         * Builds an item from metadata. A null metadata gives an empty id, and items with an empty
         * id only equal themselves.
         */
        LookItemData(@Nullable final MakeupItemMetadata metadata, @NonNull final LookType type) {
            this.downloadState = InPlaceDownloadState.UNKNOWN;

            this.metadata = metadata;
            id = metadata != null ? metadata.getGuid() : "";
            this.type = ViewHelper.nonNull(type);
            loadFavorite();
        }

        @Override
        public boolean isDownloaded() {
            // Only DOWNLOAD_COMPLETED counts. DOWNLOADING, LOCKED and UNKNOWN are all reported as
            // not downloaded.
            return downloadState == InPlaceDownloadState.DOWNLOAD_COMPLETED;
        }

        /** Marks the content as on the device, or as to be downloaded again. */
        @Override
        public void setDownloaded(boolean downloaded) {
            downloadState = downloaded ? InPlaceDownloadState.DOWNLOAD_COMPLETED : InPlaceDownloadState.CAN_DOWNLOAD;
        }

        @NonNull
        @Override
        public final String getId() {
            // Never returns null; a null or empty id becomes "".
            return !TextUtils.isEmpty(id) ? id : "";
        }

        @Nullable
        @Override
        public MakeupItemMetadata getMetadata() {
            return metadata;
        }

        /**
         * A synchronous load is blocking. When the loaded look is the default original look, the
         * shared instance is returned and nothing is cached, so isDataLoaded stays false and a
         * later call loads again.
         */
        public YMKPrimitiveData.PrimitiveKind getPrimitive() {
            if (isDataLoaded()) {
                return ViewHelper.nonNull(primitive);
            }

            final YMKPrimitiveData.PrimitiveKind primitive = PanelDataCenter.getLookById(id);
            if ("default_original_looks".equals(primitive.getGuid())) {
                return defaultOriginalLook;
            }
            this.primitive = primitive;
            return this.primitive;
        }

        @Override
        public Observable<YMKPrimitiveData.PrimitiveKind> getPrimitiveObservable() {
            if (isDataLoaded()) {
                return Observable.just(ViewHelper.nonNull(primitive));
            }
            // The asynchronous path caches on success under the same rule as getPrimitive. A
            // default-look result is still emitted, but not kept.
            return PanelDataCenter.getLookAsync(id)
                    .doOnSuccess((Consumer<YMKPrimitiveData.PrimitiveKind>) this::cachePrimitive).toObservable();
        }

        private void cachePrimitive(@NonNull YMKPrimitiveData.PrimitiveKind primitive) throws Exception {
            if (!"default_original_looks".equals(primitive.getGuid())) {
                this.primitive = primitive;
            }
        }

        @Override
        public boolean isDataLoaded() {
            return primitive != null;
        }

        @Override
        public String getName() {
            // Name order: metadata display name, then metadata alternate name, then the name
            // PanelDataCenter gives the cached primitive, or the default look's name when nothing
            // is cached.
            final MakeupItemMetadata metadata = this.metadata;
            if (metadata != null) {
                final String name = metadata.getDisplayName();
                if (!TextUtils.isEmpty(name)) {
                    return name;
                }

                final String altName = this.metadata.getAlternateName();
                if (!TextUtils.isEmpty(altName)) {
                    return altName;
                }
            }

            return PanelDataCenter.getLookName(
                    isDataLoaded() ? getPrimitive() : defaultOriginalLook);
        }

        public boolean isDownloadable() {
            // An unloaded look is never downloadable. Otherwise the source type must be DOWNLOAD,
            // CUSTOM or MAKEUP_PREMIUM.
            if (!isDataLoaded()) {
                return false;
            }
            final YMKPrimitiveData.SourceType sourceType = getPrimitive().getSourceType();
            return sourceType == YMKPrimitiveData.SourceType.DOWNLOAD || sourceType == YMKPrimitiveData.SourceType.CUSTOM
                    || sourceType == YMKPrimitiveData.SourceType.MAKEUP_PREMIUM;
        }

        public boolean isFlagged() {
            // Flagged here means the loaded primitive supports the live camera.
            return isDataLoaded() && getPrimitive().isLive();
        }

        public void setLiveSupported(boolean supported) {
            // A no-op unless the primitive is loaded and came from a download. Other source types
            // keep their live flag.
            if (isDataLoaded()) {
                final YMKPrimitiveData.PrimitiveKind primitive = getPrimitive();
                if (primitive.getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD) {
                    // update cache & DB
                    primitive.setLiveSupported(supported);
                    PanelDataCenter.setLookLiveSupport(primitive, supported);
                }
            }
        }

        @NonNull
        public String getPathOrEmpty() {
            // May trigger a synchronous look load when nothing is cached yet.
            final String path = getPrimitive().getPath();
            return TextUtils.isEmpty(path) ? "" : path;
        }

        @Override
        public final boolean isShop() {
            return type == LookType.SHOP;
        }

        @Override
        public boolean isFavorite() {
            return favorite;
        }

        @Override
        public void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }


        @Override
        public final boolean equals(Object other) {
            // Two items with the same non-empty id are equal even when their classes differ, for
            // example a DownloadedItem and a PremiumItem both with id "x". An empty id on either
            // side falls back to identity.
            if (other instanceof LookItemData && !TextUtils.isEmpty(id)) {
                LookItemData item = (LookItemData) other;
                if (!TextUtils.isEmpty(item.id)) {
                    return id.equals(item.id);
                }
            }
            return this == other;
        }

        @Override
        public final int hashCode() {
            // Equal items share an id, so this agrees with equals. It assumes id is non-null.
            return id.hashCode();
        }

        @Override
        public int getLayoutRes() {
            // Read on each call, so changing the preference switches the layout for cells created
            // afterwards.
            if (QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled()) {
                return R.layout.camera_effect_grid_item_consultation;
            } else {
                return R.layout.camera_effect_grid_item;
            }

        }

        @Override
        public LookViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new LookViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, LookViewHolder holder, final int position, List<Object> payloads) {
            // Every cast to LookEffectAdapter below depends on this check.
            if (!(adapter instanceof LookEffectAdapter)) {
                throw new IllegalArgumentException("Incompatible adapter! Need " + LookEffectAdapter.class.getSimpleName()
                        + " but get " + adapter.getClass().getSimpleName());
            }

            final LookEffectAdapter lookEffectAdapter = (LookEffectAdapter) adapter;
            // The touch, click and download handlers capture the position of this bind, and a
            // later bind replaces them.
            holder.itemView.setOnTouchListener((v, event) -> onTouch(lookEffectAdapter, position, v, event));
            if (lookEffectAdapter.isSelected(position)) {
                holder.showActive();
            } else {
                holder.showInactive();
            }
            // The holder's item id is the adapter position, not a stable look id.
            holder.setItemId(Long.valueOf(position));
            if (!QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled()) {
                holder.setFirst(position == 0);
            }

            holder.bindItem(this);
            holder.setThumbName(this.getName());
            holder.setFlagged(isFlagged());
            switch (type) {
                case PLACEHOLDER:
                case BUILT_IN:
                case ORIGINAL:
                    holder.showIdle();
                    break;
                case PREMIUM:
                case DOWNLOADED:
                case SHOP:
                case VIDEO_CONSULTATION:
                    // Counts as loaded when this item has cached its primitive or the adapter's
                    // data store reports loaded.
                    final boolean dataLoaded = isDataLoaded() || lookEffectAdapter.getDataStore().isLoaded();
                    // Since the base isAvailable always returns true, only an override can give
                    // LOCKED. For example, an available item with no cached primitive and an
                    // unloaded store becomes CAN_DOWNLOAD.
                    downloadState = !isAvailable() ? InPlaceDownloadState.LOCKED
                            : dataLoaded
                                    ? InPlaceDownloadState.DOWNLOAD_COMPLETED
                                    : InPlaceDownloadState.CAN_DOWNLOAD;
                    holder.setDownloadState(downloadState);

                    // Position 0 and items without metadata never attach to a running download.
                    if (position != 0 && getMetadata() != null) {
                        DownloadTask task;
                        // Premium looks track their download through CollectionDownloader; every
                        // other type looks its task up in DownloadManager by the look id.
                        if (type == LookType.PREMIUM) {
                            task = CollectionDownloader.getActiveDownload(getId());
                        } else {
                            task = DownloadManager.getTask(DownloadKey.Factory.create(getId()));
                        }
                        if (task != null) {
                            holder.showProgress();
                            downloadState = InPlaceDownloadState.DOWNLOADING;
                            holder.showDownloading();
                            // Recorded before subscribing, so the first progress event can already
                            // find the cell.
                            downloadHolder = holder;
                            downloadPosition = position;
                            // A new subscription starts only while the id is not marked as
                            // deleting, and it is registered with trackDeletion under this id.
                            // Otherwise the progress comes from a Double payload fraction; for
                            // example, 0.42 is shown as 42.
                            if (!lookEffectAdapter.deletingIds.contains(getId())) {
                                final MakeupDownloadTasks.LookDownloadListener downloadListener =
                                        new MakeupDownloadTasks.LookDownloadListener(lookEffectAdapter);
                                lookEffectAdapter.trackDeletion(task.observeProgress(this::onProgress, AndroidSchedulers.mainThread())
                                        .subscribe((Consumer<DownloadResult>) result ->
                                                        onDownloadComplete(downloadListener, currentDownloadHolder(), result),
                                                (Consumer<Throwable>) error ->
                                                        onDownloadError(downloadListener, error)
                                        ), getId());
                            } else if (!CollectionUtils.isEmpty(payloads) && payloads.get(0) instanceof Double) {
                                holder.setDownloadProgress((int) ((Double) payloads.get(0) * 100.0));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            holder.itemView.setOnClickListener(v ->
                    onClick(lookEffectAdapter, position, holder, v));

            // A favorite never shows shop UI. A non-favorite shows it only while needsShopPurchase
            // is true.
            if (this.isFavorite()) {
                holder.setFavoriteChecked(true);
                holder.hideShop();
                holder.setShoppingCartVisible(false);
            } else {
                holder.setFavoriteChecked(false);
                if (this.needsShopPurchase()) {

                    // The thumbnail is null without cloud metadata. The cart shows when cloud
                    // metadata exists, or always for a collection.
                    holder.setShopThumbnail(CloudLookManager.hasMetadata(getId()) ? CloudLookManager.getThumbnailUri(getId()) : null);
                    holder.setShoppingCartVisible(CloudLookManager.hasMetadata(getId()) || type == LookType.MAKEUP_COLLECTION);

                } else {
                    holder.hideShop();
                    holder.setShoppingCartVisible(false);
                }
            }

            // Runs last, so the consultation views are set on every bind, including hiding them
            // for ordinary looks.
            bindConsultation(lookEffectAdapter, holder, position);
        }

        private static boolean onTouch(LookEffectAdapter lookEffectAdapter, int position, View v, MotionEvent event) {
            // Touches on any look cell go to the adapter's single touch listener, along with the
            // bound position.
            return lookEffectAdapter.touchListener.onTouch(v, event, position);
        }

        private void onProgress(DownloadProgress progress) throws Exception {
            final LookViewHolder holder = currentDownloadHolder();
            if (holder != null) {
                // Progress is a fraction; for example, 0.375 becomes 37 after the int cast.
                holder.setDownloadProgress((int) (progress.getPercent() * 100.0));
            }
        }

        /** The cell last bound to this item while it downloads, unless it now shows another position. */
        @Nullable
        private LookViewHolder currentDownloadHolder() {
            final LookViewHolder holder = downloadHolder;
            return holder != null && holder.getAdapterPosition() == downloadPosition ? holder : null;
        }

        private void onDownloadComplete(MakeupDownloadTasks.LookDownloadListener downloadListener, LookViewHolder holder, DownloadResult result) throws Exception {
            // The listener is told first. The state then becomes completed, and the cell goes idle
            // only if it still shows this item.
            downloadListener.onComplete(getMetadata());
            downloadState = InPlaceDownloadState.DOWNLOAD_COMPLETED;
            if (holder != null) {
                holder.showIdle();
            }
        }

        private void onDownloadError(MakeupDownloadTasks.LookDownloadListener downloadListener, Throwable error) throws Exception {
            // Any download error is passed to the listener as a removed file, using this item's
            // metadata.
            downloadListener.onFileRemoved(getMetadata());
        }

        private void onClick(LookEffectAdapter lookEffectAdapter, int position, LookViewHolder holder, View v) {
            if (lookEffectAdapter.clickListener != null) {
                // The adapter's listener runs before the state change, so during the callback it
                // still sees the old downloadState.
                lookEffectAdapter.clickListener.onItemClick(v, position);
            }

            // Only CAN_DOWNLOAD and DOWNLOADING toggle into each other, and the other states stay
            // as they are. This method changes only the state and the visuals; it starts no
            // transfer itself.
            switch (downloadState) {
                case UNKNOWN:
                    Log.debug("BaseItem", "state " + downloadState);
                    break;
                case LOCKED:
                    Log.debug("BaseItem", "from StateLocked to StateLocked");
                    break;
                case CAN_DOWNLOAD:
                    downloadState = InPlaceDownloadState.DOWNLOADING;
                    holder.showDownloading();
                    break;
                case DOWNLOADING:
                    downloadState = InPlaceDownloadState.CAN_DOWNLOAD;//stop downloading
                    holder.showCanDownload();
                    break;
                case DOWNLOAD_COMPLETED:
                    Log.debug("BaseItem", "from StateDownloadCompleted to StateDownloadCompleted");
                    break;
                default:
                    break;
            }
        }

        boolean isDownloading() {
            return InPlaceDownloadState.DOWNLOADING == downloadState;
        }

        boolean needsShopPurchase() {
            // A shop look needs purchase until its download has completed.
            return isShop() && downloadState != InPlaceDownloadState.DOWNLOAD_COMPLETED;
        }


        private static boolean isConsultationLook(final String id) {
            // True only while the consultation preference is enabled and the id is a how-to look.
            return QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled() && ConsultationLookHowToUnit.isHowToLook(id);
        }


        private void bindConsultation(@NonNull LookEffectAdapter lookEffectAdapter, @NonNull LookViewHolder holder, int position) {

            // The how-to tip shows only for a consultation look bound at the adapter's first look
            // index. Every other cell has its how-to and consult views hidden and disabled.
            if (isConsultationLook(getId()) && isConsultationPosition(lookEffectAdapter, this, position)) {
                holder.setHowToTip(ConsultationLookHowToUnit.getHowToTip(getId()));
            } else {
                holder.setHowToVisible(false);
                holder.setConsultVisible(false);
                holder.setConsultEnabled(false);
            }

        }

        private boolean isConsultationPosition(@NonNull LookEffectAdapter lookEffectAdapter, @NonNull LookEffectItem item, int position) {
            return lookEffectAdapter.getFirstLookIndex() == position
                    && ConsultationLookHowToUnit.isHowToLook(item.getId());
        }

        private void loadFavorite() {
            try {
                // Blocks the calling thread, which is the constructor's, for up to five seconds.
                // On a timeout or any error, favorite keeps its current value, which is false
                // during construction.
                favorite = PanelDataCenter.getLookFlagAsync(id).timeout(5L, TimeUnit.SECONDS).blockingGet();
            } catch (Throwable e) {
                Log.d("BaseItem", toString(), e);
            }
            Log.debug("BaseItem", toString() + " isFavorite=" + favorite);
        }

        @Override
        public String toString() {
            return "type=" + type + " id=" + id;
        }

        public boolean isAvailable() {
            // The base item is always available. A subclass override returning false makes
            // bindViewHolder show LOCKED.
            return true;
        }
    }

    /**
     * Premium collection whose loaded state and live flag come from outside. Its thumbnail is the
     * first child's look file when one is known.
     */
    class PremiumCollectionItem extends CollectionItem {
        private final boolean dataLoaded;
        /**
         * Stored inverted. setLiveSupported(true) stores false, and isFlagged then returns true,
         * so isFlagged ends up matching the last live-support value.
         */
        private boolean flag;
        private YMKPrimitiveData.PrimitiveKind primitive;

        PremiumCollectionItem(@NonNull IAPWebStoreHelper.Payload payload, boolean dataLoaded, boolean flag) {
            super(payload);
            // Fixed at construction. isDataLoaded never changes afterwards, whatever primitive is
            // loaded.
            this.dataLoaded = dataLoaded;
            this.flag = flag;
        }

        @Override
        public boolean isFlagged() {
            return !flag;
        }

        @Override
        public void setLiveSupported(boolean liveSupported) {
            this.flag = !liveSupported;
        }

        @Override
        public boolean isDataLoaded() {
            return dataLoaded;
        }

        @Override
        public MakeupItemMetadata getMetadata() {
            // Always EMPTY, so this item never uses real metadata.
            return MakeupItemMetadata.EMPTY;
        }

        @Override
        void addChild(@NonNull LookItemData child) {
            // Only the first child added sets the primitive, through a synchronous load of that
            // child's id. Later children are simply appended.
            if (primitive == null) {
                primitive = PanelDataCenter.getLookById(child.id);
            }
            children.add(child);
        }

        @Override
        public void loadImage(ImageView view) {
            // With no primitive, or an original look, this falls back to the collection's
            // first-child image.
            if (primitive == null || PanelDataCenter.isOriginalLookId(primitive.getGuid())) {
                super.loadImage(view);
                return;
            }


            final Context context = view.getContext();
            final String fileOrDirUri = primitive.getPath();

            // Here an invalid Activity also falls back to the parent image path instead of doing
            // nothing.
            if (context instanceof Activity && !ActivityUtils.isValid((Activity) context)) {
                super.loadImage(view);
                return;
            }

            final com.bumptech.glide.RequestManager request = Glide.with(context);
            final boolean isAsset = AssetUtils.isAssetPath(fileOrDirUri);
            (isAsset ? request.load(Uri.parse(AssetUtils.getAssetUri(fileOrDirUri))) : request.load(new File(fileOrDirUri)))
                    .apply(new com.bumptech.glide.request.RequestOptions()
                            .placeholder(R.drawable.store_natural_default)
                    )
                    .into(view);
        }
    }

    /**
     * In-place download states of a cell. bindViewHolder sets LOCKED, CAN_DOWNLOAD, DOWNLOADING or
     * DOWNLOAD_COMPLETED, and onClick toggles CAN_DOWNLOAD and DOWNLOADING.
     */
    enum InPlaceDownloadState {
        UNKNOWN,
        LOCKED,
        CAN_DOWNLOAD,
        DOWNLOADING,
        DOWNLOAD_COMPLETED
    }

}
