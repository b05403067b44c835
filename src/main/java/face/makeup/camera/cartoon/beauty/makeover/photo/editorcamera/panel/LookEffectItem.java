/*
 * Models the items of a camera look grid and binds them to CameraLookItemViewHolder rows of a
 * LookEffectAdapter. Each concrete item extends BaseLookItem, which resolves its look data through
 * PanelDataCenter, caches any result other than the shared default look, and starts an
 * asynchronous favorite-flag query when it is built. The variants differ in how they load the row
 * image, whether they count as unlocked, and whether in-place download is enabled. Image loaders
 * stamp the ImageView with IMAGE_OWNER_KEY, so late asynchronous results can tell whether the view
 * still belongs to the item. During binding, each item derives an InPlaceDownloadState and
 * subscribes to any running download task for its id.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.pf.common.network.DownloadEvent;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.DownloadTasks;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateFileInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateFileInfoDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.shop.CloudLookManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.MakeupImageUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLookHowToUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging.LookEffectAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging.MakeupDownloadTasks;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.unit.DefaultThumbnails;

import io.reactivex.Observable;

import java.io.File;
import java.util.List;

/**
 * Contract the look grid relies on; every implementation shown here comes through BaseLookItem.
 */
public interface LookEffectItem {

    String getId();

    boolean isLookLoaded();

    @Nullable
    MakeupItemMetadata getMetadata();

    Observable<YMKPrimitiveData.PrimitiveKind> observeLook();

    @NonNull
    String getName();

    boolean isUnlocked();

    boolean usesThumbnail();

    void loadImage(@NonNull ImageView imageView);

    boolean isUserLook();

    boolean isFavorite();

    /**
     * In BaseLookItem this only sets the in-memory flag that isFavorite reports. Persisting a
     * change goes through updateFavorite instead.
     */
    void setFavorite(boolean isFavorite);

    /**
     * Persists a favorite change for the look itself. BaseLookItem does this only for loaded looks
     * of DOWNLOAD source, and ServerLookItem ignores it.
     */
    void updateFavorite(boolean isFavorite);

    /**
     * bindItem derives this from the lock state and the load state, a running download task can
     * raise it to DOWNLOADING, onItemClick toggles between CAN_DOWNLOAD and DOWNLOADING, and a
     * finished download sets DOWNLOAD_COMPLETED.
     */
    enum InPlaceDownloadState {
        UNKNOWN,
        LOCKED,
        CAN_DOWNLOAD,
        DOWNLOADING,
        DOWNLOAD_COMPLETED,
    }

    /**
     * Item for the default look. It never touches the look cache: getLookData and observeLook hand
     * back the shared defaultLook directly, and isLookLoaded is forced to true even though the
     * cached field stays null.
     */
    final class OriginalLookItem extends BaseLookItem {
        OriginalLookItem() {
            super("default_original_looks");
        }

        @NonNull
        @Override
        public YMKPrimitiveData.PrimitiveKind getLookData() {
            return defaultLook;
        }

        @NonNull
        @Override
        public Observable<YMKPrimitiveData.PrimitiveKind> observeLook() {
            return Observable.just(defaultLook);
        }

        @Override
        public void loadImage(@NonNull ImageView imageView) {
            imageView.setTag(IMAGE_OWNER_KEY, this);
            final Context context = imageView.getContext();
            // Only Activity contexts are checked; any other context goes straight to Glide. When
            // the activity fails the guard, nothing is loaded, but the owner tag has already been
            // set.
            if (context instanceof Activity) {
                if (!ActivityGuard.of((Activity) context).pass()) {
                    return;
                }
            }
            Glide.with(context)
                    .load(Integer.valueOf(DefaultThumbnails.getDefaultResId()))
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default))
                    .into(imageView);
        }

        @Override
        public boolean isLookLoaded() {
            return true;
        }

        @Override
        public boolean isUnlocked() {
            return true;
        }

        @Override
        public boolean usesThumbnail() {
            return false;
        }

        @Override
        public boolean isNew() {
            return false;
        }
    }

    final class ThumbnailLookItem extends BaseLookItem {
        ThumbnailLookItem(@NonNull MakeupItemMetadata metadata) {
            super(metadata);
            // Runs the synchronous lookup now so the look is cached before the first bind. If the
            // lookup yields the default look, nothing is cached and later calls look it up again.
            getLookData();
        }

        @Override
        public void loadImage(@NonNull ImageView imageView) {
            imageView.setTag(IMAGE_OWNER_KEY, this);
            MakeupImageUtils.loadMakeupImage(
                    getMetadata(),
                    imageView,
                    PanelDataCenter.ImageType.THUMBNAIL,
                    R.drawable.store_natural_default);
        }

        @Override
        public boolean isUnlocked() {
            // Missing metadata is treated as locked, so bindItem gives such an item the LOCKED
            // download state.
            if (getMetadata() == null) {
                return false;
            }
            return !getMetadata().isLocked();
        }

        @Override
        public boolean usesThumbnail() {
            return true;
        }
    }

    final class InPlaceLookItem extends BaseLookItem {
        InPlaceLookItem(@NonNull MakeupItemMetadata metadata) {
            super(metadata);
            getLookData();
        }

        @Override
        public void loadImage(@NonNull ImageView imageView) {
            imageView.setTag(IMAGE_OWNER_KEY, this);
            // For the EMPTY metadata sentinel no image request is made. The owner tag is still set
            // above, so a pending load from a previous owner of the view is ignored.
            if (getMetadata() == MakeupItemMetadata.EMPTY) {
                return;
            }
            MakeupImageUtils.loadMakeupImage(
                    getMetadata(),
                    imageView,
                    PanelDataCenter.ImageType.INPLACE,
                    R.drawable.store_natural_default);
        }

        @Override
        public boolean isUnlocked() {
            return true;
        }

        @Override
        public boolean usesThumbnail() {
            return false;
        }

        @Override
        public boolean isNew() {
            return false;
        }

        @Override
        public boolean isInPlaceEnabled() {
            return true;
        }
    }

    final class ServerLookItem extends BaseLookItem {
        /**
         * Server-side look descriptor. It supplies the name and the image URL, taking precedence
         * over the metadata-based versions in BaseLookItem.
         */
        private final DoNetworkBrand.Look look2;

        public ServerLookItem(
                @NonNull DoNetworkBrand.Look look2,
                @NonNull MakeupItemMetadata metadata) {
            super(metadata);
            this.look2 = look2;
            // Eagerly load the look data
            getLookData();
        }

        @NonNull
        @Override
        public String getName() {
            return look2.getName();
        }

        @Override
        public void loadImage(@NonNull ImageView imageView) {
            imageView.setTag(IMAGE_OWNER_KEY, this);
            // The image comes from the server URL, not from the look's thumbnail or the metadata
            // images.
            MakeupImageUtils.loadImage(Uri.parse(look2.getImageUrl()), imageView, R.drawable.store_natural_default);
        }

        @Override
        public void updateFavorite(boolean isFavorite) {
        }

        @Override
        public boolean isUserLook() {
            return false;
        }

        @Override
        public boolean isUnlocked() {
            return true;
        }

        @Override
        public boolean usesThumbnail() {
            return false;
        }

        @Override
        public boolean isNew() {
            return false;
        }
    }

    /**
     * Item built from a look id alone. The BaseLookItem(String) constructor resolves its metadata
     * from the database, and the look data is fetched lazily when the image is first needed.
     */
    class SavedLookItem extends BaseLookItem {
        public SavedLookItem(@NonNull String id) {
            super(id);
        }

        @Override
        public void loadImage(@NonNull ImageView imageView) {
            imageView.setTag(IMAGE_OWNER_KEY, this);
            // A cached look is drawn immediately. Otherwise a placeholder is shown while
            // observeLook fetches the look, and the result is delivered on the main thread.
            if (isLookLoaded()) {
                loadLook(imageView, getLookData());
            } else {
                final Context context = imageView.getContext();
                if (context instanceof Activity) {
                    // The placeholder is set only for an Activity context that passes the guard.
                    // The asynchronous fetch below is started in every case.
                    if (ActivityGuard.of((Activity) context).pass()) {
                        imageView.setImageResource(R.drawable.store_natural_default);
                    }
                }

                observeLook()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                                look -> onLookLoaded(imageView, look),
                                RxSchedulers.ERROR_HANDLER);
            }
        }

        private void onLookLoaded(@NonNull ImageView imageView, YMKPrimitiveData.PrimitiveKind look) throws Exception {
            // The view may have been handed to another item while the look was loading.
            if (imageView.getTag(IMAGE_OWNER_KEY) != this) {
                return;
            }
            loadLook(imageView, look);
        }

        private void loadLook(@NonNull ImageView imageView, YMKPrimitiveData.PrimitiveKind look) {
            final Context context = imageView.getContext();
            final String path = look.getThumbnail();
            if (context instanceof Activity) {
                if (!ActivityGuard.of((Activity) context).pass()) {
                    return;
                }
            }
            final com.bumptech.glide.RequestManager requestBuilder = Glide.with(context);
            // The thumbnail string is either an asset path, converted to an asset URI for Glide,
            // or a filesystem path loaded as a File.
            if (AssetUtils.isAssetPath(path)) {
                String assetUri = AssetUtils.toAssetUri(path);
                requestBuilder.load(Uri.parse(assetUri))
                        .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default))
                        .into(imageView);
            } else {
                requestBuilder.load(new File(path))
                        .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default))
                        .into(imageView);
            }
        }

        @Override
        public boolean isUnlocked() {
            return true;
        }

        @Override
        public boolean usesThumbnail() {
            return false;
        }
    }

    abstract class BaseLookItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem implements LookEffectItem {
        /**
         * Resolved once, during class initialisation, by blocking on the asynchronous lookup. The
         * first use of any look item therefore waits for this load to finish.
         */
        static final YMKPrimitiveData.PrimitiveKind defaultLook = PanelDataCenter.getLookAsync("default_original_looks").blockingGet();
        /**
         * View tag key recording which item last loaded an image into an ImageView.
         */
        static final int IMAGE_OWNER_KEY = R.id.effectGridPhoto;
        /**
         * Holder and adapter position recorded when bindItem attaches to a running download.
         * currentDownloadHolder compares the two so progress is never drawn into a recycled row.
         */
        @Nullable
        private CameraLookItemViewHolder downloadHolder;
        private int downloadPosition = RecyclerView.NO_POSITION;
        private final String id;
        private final MakeupItemMetadata metadata;
        @Nullable
        private YMKPrimitiveData.PrimitiveKind look;
        /**
         * Package-visible so other panel code can read or set it; isDownloading and
         * needsInPlaceDownload derive from it.
         */
        InPlaceDownloadState downloadState = InPlaceDownloadState.UNKNOWN;
        /**
         * False until the asynchronous query started by loadFavoriteState completes on the main
         * thread.
         */
        private boolean favorite;

        BaseLookItem(@Nullable MakeupItemMetadata metadata) {
            this.metadata = metadata;
            // Without metadata the id is empty. equals then falls back to identity, and getId
            // returns "".
            this.id = (metadata != null) ? metadata.getGuid() : "";
            loadFavoriteState();
        }

        BaseLookItem(@NonNull String id) {
            this.id = id;
            // Resolves metadata in two steps: the template-file row found by guid, then the makeup
            // item it references. If there is no template row, metadata stays null.
            TemplateFileInfo entity = TemplateFileInfoDao.findByGuid(DatabaseAccessor.getReadableDatabase3(), id);
            if (entity != null) {
                final long metaId = entity.getMakeupItemId();
                metadata = MakeupItemDao.queryById(DatabaseAccessor.getReadableDatabase3(), metaId);
            } else {
                metadata = null;
            }
            loadFavoriteState();
        }

        @NonNull
        @Override
        public final String getId() {
            // Normalises a null or empty id to "", so callers such as DownloadKey and
            // CloudLookManager never receive null.
            return (!TextUtils.isEmpty(id)) ? id : "";
        }

        @Nullable
        @Override
        public MakeupItemMetadata getMetadata() {
            return metadata;
        }

        @NonNull
        public YMKPrimitiveData.PrimitiveKind getLookData() {
            if (isLookLoaded()) {
                return look;
            }
            // Synchronous lookup whose result is dereferenced without a null check. An id with no
            // look of its own is expected to come back as the default look, which is returned but
            // not cached, so the next call looks it up again.
            final YMKPrimitiveData.PrimitiveKind look = PanelDataCenter.getLookByIdLegacy(id);
            if (!"default_original_looks".equals(look.getId())) {
                this.look = look;
                return this.look;
            }
            return defaultLook;
        }

        @NonNull
        @Override
        public Observable<YMKPrimitiveData.PrimitiveKind> observeLook() {
            // Until a real look is cached, every call starts a new asynchronous lookup; cacheLook
            // stores the first non-default result.
            if (isLookLoaded()) {
                return Observable.just(look);
            }
            return PanelDataCenter.getLookAsync(id)
                    .doOnSuccess(
                            this::cacheLook).toObservable();
        }

        private void cacheLook(YMKPrimitiveData.PrimitiveKind look) throws Exception {
            if (!"default_original_looks".equals(look.getId())) {
                this.look = look;
            }
        }

        @Override
        public boolean isLookLoaded() {
            return look != null;
        }

        @NonNull
        @Override
        public String getName() {
            // Name precedence is metadata display name, then metadata name, then the look's own
            // name. The last step may trigger the synchronous lookup in getLookData.
            if (metadata != null) {
                String name = metadata.getDisplayName();
                if (!TextUtils.isEmpty(name)) {
                    return name;
                }
                name = metadata.getName();
                if (!TextUtils.isEmpty(name)) {
                    return name;
                }
            }
            return PanelDataCenter.getLookName(getLookData());
        }

        @Override
        public boolean isUserLook() {
            // Reports false instead of forcing the synchronous lookup, so an item whose look has
            // not loaded yet is never a user look. That also keeps delete and how-to eligibility
            // off for it.
            if (!isLookLoaded()) {
                return false;
            }
            final YMKPrimitiveData.SourceType sourceType = getLookData().getSourceType();
            return sourceType == YMKPrimitiveData.SourceType.DOWNLOAD
                    || sourceType == YMKPrimitiveData.SourceType.CUSTOM;
        }

        public boolean isNew() {
            // May trigger the synchronous lookup in getLookData when the look is not cached yet.
            return getLookData().isNew();
        }

        @Override
        public void updateFavorite(boolean isFavorite) {
            if (isLookLoaded()) {
                final YMKPrimitiveData.PrimitiveKind primitiveKind = getLookData();
                // Only DOWNLOAD looks are changed. The cached look object and PanelDataCenter are
                // both updated, but the in-memory favorite flag used for the row icon is left
                // alone.
                if (primitiveKind.getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD) {
                    primitiveKind.setFavorite(isFavorite);
                    PanelDataCenter.setLookFavorite(primitiveKind, isFavorite);
                }
            }
        }

        public String getIconUrl() {
            final String url = getLookData().getThumbnail();
            if (TextUtils.isEmpty(url)) {
                // Null or empty thumbnails become "", so callers get a non-null string.
                return "";
            }
            return url;
        }

        public boolean isInPlaceEnabled() {
            return false;
        }

        @Override
        public boolean isFavorite() {
            return favorite;
        }

        @Override
        public void setFavorite(boolean isFavorite) {
            favorite = isFavorite;
        }

        @Override
        public boolean equals(Object o) {
            // Two items are equal when both ids are non-empty and match, even if their subclasses
            // differ. For example, a SavedLookItem and a ThumbnailLookItem with the same guid
            // compare equal. Otherwise only the same instance is equal.
            if ((o instanceof BaseLookItem) &&
                    !TextUtils.isEmpty(id)) {
                final BaseLookItem other = (BaseLookItem) o;
                if (!TextUtils.isEmpty(other.id)) {
                    return id.equals(other.id);
                }
            }
            return this == o;
        }

        //**Viewholder**
        @Override
        public int getLayoutRes() {
            // The layout follows the consultation-mode preference, so items bound under different
            // modes inflate different row layouts.
            return QuickLaunchPreferenceHelper.BrandPreference.isConsultationMode() ? R.layout.camera_effect_grid_item_consultation : R.layout.camera_effect_grid_item;
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
            bindItem(adapter, (CameraLookItemViewHolder) holder, position, payloads);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return newViewHolder(view, adapter);
        }

        @NonNull
        public CameraLookItemViewHolder newViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter) {
            return new CameraLookItemViewHolder(view, adapter);
        }

        // Binds this item's data and click behaviors to the holder
        public void bindItem(
                final eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter,
                final CameraLookItemViewHolder holder,
                final int position,
                final List list) {
            // bindItem needs LookEffectAdapter-specific state (listeners, data store, deletion
            // tracking, selection), so any other adapter fails fast.
            if (!(adapter instanceof LookEffectAdapter)) {
                throw new IllegalArgumentException("Incompatible adapter! Need " + LookEffectAdapter.class.getSimpleName() + " but get " + adapter.getClass().getSimpleName());
            }
            final LookEffectAdapter effectAdapter = (LookEffectAdapter) adapter;

            holder.deleteIconView.setOnClickListener(v -> {
                // The click is ignored while the icon is disabled. Otherwise the icon hides before
                // the adapter's click listener is told the bound position.
                if (!holder.deleteIconView.isEnabled()) {
                    return;
                }
                holder.setDeleteIconVisible(false);
                if (effectAdapter.clickListener != null) effectAdapter.clickListener.onItemClick(v, position);
            });
            // Delete is offered only in consultation mode, in multi-select mode, and for user
            // looks whose data has already loaded.
            holder.setDeleteIconVisible(isHowToEligible(effectAdapter, this));


            holder.itemView.setOnTouchListener((v, event) -> effectAdapter.touchListener.onTouch(v, event, position));


            if (face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility.isEnabled()) {
                holder.showVideoCheck();
            } else {
                holder.showImageCheck();
            }

            holder.setItemTag((long) position);
            if (!QuickLaunchPreferenceHelper.BrandPreference.isConsultationMode()) {
                // Outside consultation mode, only the first row shows the effect indicator; every
                // other row hides it.
                holder.setEffectVisible(position == 0);
            }


            holder.loadThumbnail(this);

            holder.setName(getName());

            holder.setNewIconVisible(isNew());

            // Counts as complete when this item's look is cached or the adapter's data store has
            // loaded. For example, a locked ThumbnailLookItem becomes LOCKED whatever its load
            // state, and an unlocked item with no cached look and an unloaded store becomes
            // CAN_DOWNLOAD.
            final boolean isDefaultLook = isLookLoaded() || effectAdapter.getDataStore().isLoaded();
            downloadState = !isUnlocked() ? InPlaceDownloadState.LOCKED : isDefaultLook
                    ? InPlaceDownloadState.DOWNLOAD_COMPLETED : InPlaceDownloadState.CAN_DOWNLOAD;
            holder.setDownloadState(downloadState);



            // Position 0 and items without metadata never attach to downloads. For the rest, a
            // task registered under this id overrides the state computed above with DOWNLOADING.
            if (position != 0 && getMetadata() != null) {
                final DownloadTask downloader = DownloadTasks.get(DownloadKey.Factory.forId(getId()));
                if (downloader != null) {
                    holder.setStateDownloading();
                    downloadState = InPlaceDownloadState.DOWNLOADING;
                    holder.showDownloading();
                    // Remembers which holder and position are showing the download, so the
                    // callbacks can later check the row is still this one.
                    downloadHolder = holder;
                    downloadPosition = position;
                    // Subscribes only when the id is not being deleted. Progress arrives on the
                    // main thread, the final result or error goes to a listener session, and the
                    // subscription is handed to trackDeletion under this id.
                    if (!effectAdapter.deletingIds.contains(getId())) {
                        final MakeupDownloadTasks.LookDownloadListener session = new MakeupDownloadTasks.LookDownloadListener(effectAdapter);
                        effectAdapter.trackDeletion(
                                downloader.observe(this::onDownloadProgress, io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                        .subscribe(
                                                r -> onDownloadComplete(session, currentDownloadHolder(), r),
                                                e -> onDownloadError(session, e)),
                                getId());
                    } else {
                        if (!CollectionUtils.isEmpty(list) && list.get(0) instanceof Double) {
                            //handle partial binding downloading progress
                            final double progress = (Double) list.get(0);
                            // Converts the fraction to a whole percent by truncation; for example,
                            // 0.427 becomes 42.
                            holder.setDownloadProgress((int) (100 * progress));
                        }
                    }


                }
            }

            holder.itemView.setOnClickListener(v -> {
                onItemClick(effectAdapter, position, holder, v);
            });


            // Favorites show only the favorite icon. Non-favorites that still need an in-place
            // download show the cloud thumbnail when CloudLookManager has metadata (null
            // otherwise), and show the favorite view only when they are not delete-eligible and
            // that metadata exists.
            if (isFavorite()) {
                holder.setFavoriteIconVisible(true);
                holder.clearHotSaleIcon();
                holder.setFavoriteVisible(false);
            } else {
                holder.setFavoriteIconVisible(false);
                if (needsInPlaceDownload()) {
                    holder.loadHotSaleIcon(
                            CloudLookManager.hasMetadata(getId()) ? CloudLookManager.getThumbnailUri(getId()) : null);
                    holder.setFavoriteVisible(
                            isHowToEligible(effectAdapter, this) || !CloudLookManager.hasMetadata(getId()) ? false : true);
                } else {
                    holder.clearHotSaleIcon();
                    holder.setFavoriteVisible(false);
                }
            }

            // Runs last, so the how-to state reflects the adapter's current selected index.
            bindHowTo(effectAdapter, holder, position);
        }

        private static void updateProgress(CameraLookItemViewHolder holder, DownloadEvent.Progress progress) throws Exception{
            // Same fraction-to-percent truncation used for partial rebinds.
            holder.setDownloadProgress((int) (100 * progress.getProgress()));
        }

        private void onDownloadComplete(MakeupDownloadTasks.LookDownloadListener session,
                                        CameraLookItemViewHolder holder,
                                        DownloadEvent.Result result) throws Exception {
            // The holder is resolved when the result arrives, not when the subscription was made,
            // so a recycled row is skipped. The listener session is notified and the state becomes
            // DOWNLOAD_COMPLETED either way.
            session.onComplete(getMetadata());
            downloadState = InPlaceDownloadState.DOWNLOAD_COMPLETED;
            if (holder != null) {
                holder.showDownloadCompleted();
            }
        }

        private void onDownloadProgress(DownloadEvent.Progress progress) throws Exception {
            final CameraLookItemViewHolder holder = currentDownloadHolder();
            if (holder != null) {
                updateProgress(holder, progress);
            }
        }

        @Nullable
        private CameraLookItemViewHolder currentDownloadHolder() {
            final CameraLookItemViewHolder holder = downloadHolder;
            // Valid only while the holder still sits at the recorded position. For example, if a
            // holder recorded at 5 now reports 6 or NO_POSITION, null is returned and the update
            // is dropped.
            return holder != null && holder.getAdapterPosition() == downloadPosition ? holder : null;
        }

        private void onDownloadError(MakeupDownloadTasks.LookDownloadListener session, Throwable e) throws Exception{
            // Only the listener session is told about the failure; downloadState stays
            // DOWNLOADING.
            session.onFailed(getMetadata());
        }

        private void onItemClick(LookEffectAdapter adapter, int position, CameraLookItemViewHolder holder, View view) {
            // The adapter listener runs first. The state change below only alters this row's
            // indicator and starts or stops nothing.
            if (adapter.clickListener != null) {
                adapter.clickListener.onItemClick(view, position);
            }

            switch (downloadState) {
                case UNKNOWN:
                    Log.d("BaseItem", "state " + downloadState);
                    break;
                case LOCKED:
                    Log.d("BaseItem", "from StateLocked to StateLocked");
                    break;
                case CAN_DOWNLOAD:
                    // A click toggles between CAN_DOWNLOAD and DOWNLOADING. LOCKED, UNKNOWN and
                    // DOWNLOAD_COMPLETED are only logged and stay unchanged.
                    downloadState = InPlaceDownloadState.DOWNLOADING;
                    holder.showDownloading();
                    break;
                case DOWNLOADING:
                    downloadState = InPlaceDownloadState.CAN_DOWNLOAD;
                    holder.showDownloadReady();
                    break;
                case DOWNLOAD_COMPLETED:
                    Log.d("BaseItem", "from StateDownloadCompleted to StateDownloadCompleted");
                    break;
            }

        }


        boolean isDownloading() {
            return InPlaceDownloadState.DOWNLOADING == downloadState;
        }

        private boolean needsInPlaceDownload() {
            // Only InPlaceLookItem enables in-place download. Its rows keep the hot-sale treatment
            // until the state reaches DOWNLOAD_COMPLETED.
            return isInPlaceEnabled() && downloadState != InPlaceDownloadState.DOWNLOAD_COMPLETED;
        }

        private boolean isHowToEligible(LookEffectAdapter adapter, LookEffectItem item) {
            return QuickLaunchPreferenceHelper.BrandPreference.isConsultationMode() && adapter.getMode() == eu.davidea.flexibleadapter.FlexibleAdapter.MODE_MULTI && item.isUserLook();
        }

        private static boolean isHowToLook(@NonNull String lookId) {
            return QuickLaunchPreferenceHelper.BrandPreference.isConsultationMode() && ConsultationLookHowToUnit.hasHowTo(lookId);
        }

        private void bindHowTo(@NonNull LookEffectAdapter adapter, CameraLookItemViewHolder holder, int position) {
            // The how-to panel needs consultation mode, a how-to entry for this id, and this row
            // being the adapter's selected index. Otherwise the how-to, shopping-cart and
            // free-sample views are all hidden.
            if (isHowToLook(getId()) && matchesHowTo(adapter, /*item=*/this, position)) {
                holder.showHowTo(
                        ConsultationLookHowToUnit.getHowTo(getId()));
            } else {
                holder.setHowToVisible(false);
                holder.setShoppingCartVisible(false);
                holder.setFreeSampleVisible(false);
            }
        }

        private boolean matchesHowTo(@NonNull LookEffectAdapter adapter, @NonNull LookEffectItem item, int position) {
            return (adapter.getSelectedIndex() == position) &&
                    ConsultationLookHowToUnit.hasHowTo(item.getId());
        }


        private void loadFavoriteState() {
            // Called from both constructors. The result is applied on the main thread and errors
            // are only logged, so isFavorite stays false until the flag arrives or if the query
            // fails.
            PanelDataCenter.getLookFlagAsync(id)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            this::onFavoriteLoaded,
                            BaseLookItem::onFavoriteError);
        }

        private void onFavoriteLoaded(Boolean isFavorite) throws Exception {
            Log.d("BaseItem", "FavoriteLookInfoDao.exists succeed is favorite: " + isFavorite);
            favorite = isFavorite;
        }

        private static void onFavoriteError(Throwable e) throws Exception{
            Log.e("BaseItem", "FavoriteLookInfoDao.exists error", e);
        }
    }
}
