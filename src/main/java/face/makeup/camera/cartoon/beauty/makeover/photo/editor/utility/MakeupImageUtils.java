/*
 * Loads makeup item images into views with Glide and fetches makeup data from the server. Image
 * loading picks a URI from item metadata by image type and skips views whose Activity fails the
 * ActivityGuard check. fetchMakeupItems chains the notice cache into the makeup item tree cache
 * with RxJava. fetchMakeupMap and loadLookStatus turn RxJava network requests into Guava futures
 * through SettableFuture and FutureChain. fetchMakeupMap first answers from the banner cache when
 * that cache is fresh and non-empty.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.FutureChain;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.ActivityGuard;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LocaleConfigResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LookStatusResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.TreeResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.NoticeResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.MakeupItemTreeManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.loaders.MakeupItemTreeCacheBuilder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NoticeCacheBuilder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.MoreMakeupActivity;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.CancellationException;

public class MakeupImageUtils {

    /**
     * loads makeup image with glide
     *
     * @param targetView target view loading
     * @param type       image type
     */
    public static void loadMakeupImage(MakeupItemMetadata metadata, ImageView targetView, PanelDataCenter.ImageType type, int placeholderId) {
        // EMPTY is compared by identity. For such metadata the view is left untouched: neither a
        // placeholder nor a new image is set.
        if (targetView == null || metadata == null || metadata == MakeupItemMetadata.EMPTY) {
            return;
        }
        Context context = targetView.getContext();
        // Only Activity contexts are guarded, and the same check is repeated in loadImage.
        if (context instanceof Activity && !ActivityGuard.of((Activity) context).pass()) {
            return;
        }
        URI imageUri;
        switch (type) {
            case INPLACE:
                String path = metadata.getInplacePath();
                // INPLACE falls back to the thumbnail when no in-place path is set. Any type other
                // than INPLACE and THUMBNAIL uses the full image URI.
                imageUri = !TextUtils.isEmpty(path) ? URI.create(path) : metadata.getThumbnailUri();
                break;
            case THUMBNAIL:
                imageUri = metadata.getThumbnailUri();
                break;
            default:
                imageUri = metadata.getImageUri();
        }

        // Converts java.net.URI to an Android Uri through its string form, so a null URI from the
        // metadata throws here.
        loadImage(Uri.parse(imageUri.toString()), targetView, placeholderId);
    }

    public static void loadImage(Uri uri, ImageView targetView, int placeholderId) {
        if (targetView == null) {
            return;
        }
        Context context = targetView.getContext();

        if (context instanceof Activity && !ActivityGuard.of((Activity) context).pass()) {
            return;
        }

        RequestOptions transforms = new RequestOptions();
        // Only positive resource ids set a placeholder, so 0 means none.
        if (placeholderId > 0) {
            transforms = transforms.placeholder(placeholderId);
        }

        // Glide ties the request to the lifecycle of this context.
        RequestManager glideRequests = Glide.with(context);
        glideRequests.load(uri)
                .apply(transforms)
                .into(targetView);
    }

    /**
     * The notice response itself is ignored; its success only gates the tree request. The tree
     * request is built from the saved brand id, -1L and the display type.
     */
    public static Single<TreeResponse> fetchMakeupItems(MakeupItemTreeManager.DisplayMakeupType displayMakeupType) {
        return new NoticeCacheBuilder()
                .build()
                .flatMap(new Function<NoticeResponse, SingleSource<TreeResponse>>() {
                    @Override
                    public SingleSource<TreeResponse> apply(NoticeResponse response) throws Exception {
                        return new MakeupItemTreeCacheBuilder(
                                QuickLaunchPreferenceHelper.BrandPreference.getBrandId(),
                                -1L,
                                displayMakeupType)
                                .build();
                    }
                }).doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On any failure except cancellation, the More Makeup badge state is
                        // updated from the tree manager's map of category max ids. doOnError does
                        // not swallow the error, so it still reaches subscribers.
                        if (!(throwable instanceof CancellationException)) {
                            Map<Long, Long> categoryMaxIdMap = MakeupItemTreeManager.INSTANCE.getCategoryMaxIdMap();
                            NetworkManager.getInstance().getBadgeState().update(MoreMakeupActivity.BADGE_KEY, categoryMaxIdMap);
                        }
                    }
                });
    }

    public static ListenableFuture<Map<String, LocaleConfigResponse.Item>> fetchMakeupMap() {
        // The cache is used only while it is not expired. An empty map from it falls through to
        // the network request.
        if(!BannerAdUnitCache.CACHE.isExpired()) {
            SettableFuture<Map<String, LocaleConfigResponse.Item>> future = SettableFuture.create();
            Map<String, LocaleConfigResponse.Item> cachedMap = LocaleConfigResponse.toItemMap(BannerAdUnitCache.CACHE.get());
            if(!cachedMap.isEmpty()) {
                future.set(cachedMap);
                return future;
            }
        }

        // The network result goes through the same toItemMap conversion; nothing here writes it
        // back to the cache.
        return FutureChain.from(fetchMakeupData())
                .transform(LocaleConfigResponse::toItemMap);
    }

    /**
     * The id and page of each look the server reports on, keyed by lower-cased look guid. An error
     * goes to the future's failure.
     */
    public static ListenableFuture<Map<String, LookStatusResponse.LookInfo>> loadLookStatus() {
        SettableFuture<LookStatusResponse> future = SettableFuture.create();
        // The request's success or error completes the SettableFuture; the subscription itself is
        // not kept.
        RequestBuilderHelper.getLookStatus()
                .build(NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io())
                .subscribe(future::set, future::setException);
        return FutureChain.from(future)
                .transform(LookStatusResponse::getLooks);
    }

    private static ListenableFuture<LocaleConfigResponse> fetchMakeupData() {
        SettableFuture<LocaleConfigResponse> future = SettableFuture.create();
        // Sent at HIGH priority in the network task manager; the look status request sets no
        // priority.
        RequestBuilderHelper.getLocaleConfig()
                .priority(NetworkTaskManager.TaskPriority.HIGH)
                .build(NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io())
                .subscribe(future::set, future::setException);
        return future;
    }
}
