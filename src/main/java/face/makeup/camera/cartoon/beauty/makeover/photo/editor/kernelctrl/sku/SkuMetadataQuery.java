/*
 * Fetches the SKU tree for every feature type and merges the lists. It splits the result into
 * blocks of 30 entries, requests metadata for each block, and builds a SkuCacheResult with
 * evictions and removed SKUs. Every network step goes through NetworkCache with
 * REFRESH_WHEN_EXPIRED. A failed tree or block request becomes an empty list, except a
 * CancellationException, which propagates. The Cancellable is checked after each response.
 * querySkuNames uses a token that never reports cancelled. updateStatusCache is called separately,
 * once the query finishes.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pf.common.utility.BlockIterator;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.ExceptionUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.sku.SkuListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.RequestSkuTask.SkuRequestConfig;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;

final class SkuMetadataQuery
{
    /**
     * Token for querySkuNames, which takes no caller cancel handle.
     */
    private static final Cancellable NEVER_CANCELLED = new Cancellable()
    {
        @Override
        public boolean isCancelled()
        {
            return false;
        }
    };

    /**
     * Block requests are merged with flatMap, so their metadata may arrive in any order. toList
     * waits for all blocks before onBlockResponse sees the flat SkuMetadata list.
     */
    static Single<SkuCaches.SkuCacheResult> querySkus(SkuRequestConfig config, Cancellable cancellable)
    {
        //get all skuids
        return querySkuTrees(config, cancellable)
                .toObservable()
                .map(list -> splitIntoBlocks(cancellable, list))
                //query group of skuids for detail meta data
                .flatMap(collection -> queryBlocks(config, cancellable, (Collection)collection))
                .concatMapIterable(io.reactivex.internal.functions.Functions.identity())
                .toList()
                //update cache and see which skus are become outdated
                .map(list -> onBlockResponse(cancellable, config, (List) list));
    }

    private static Collection splitIntoBlocks(Cancellable cancellable, List list) throws Exception
    {
        ConsultationModeUnit.log("SkuManager", "get all sku tree from server, prepare block iterator for query metadata");

        // Checking here stops the flow before any block request is issued if the caller cancelled
        // during the tree fetch.
        checkCancelled(cancellable);

        Iterator<BlockIterator.Block>
                iterator = new BlockIterator(list.size(), 30);

        Collection<List<SkuListResponse.SkuInfo2>> blocks = new ArrayList<>();

        while (iterator.hasNext())
        {
            BlockIterator.Block block = iterator.next();
            // subList returns a view backed by list, not a copy, so list must stay structurally
            // unchanged while the blocks are in use.
            blocks.add(list.subList(block.start, block.end));
        }

        ConsultationModeUnit.log("SkuManager", "get all sku tree from server, finish prepare block iterator for query metadata");

        return blocks;
    }

    private static ObservableSource queryBlocks(SkuRequestConfig config, Cancellable cancellable, Collection collection) throws Exception
    {
        // Every block becomes its own metadata request, and flatMap subscribes to all of them
        // without waiting for earlier ones to finish.
        return Observable.fromIterable(collection)
                .flatMap((io.reactivex.functions.Function<List, ObservableSource>)list -> queryBlock(config, cancellable, (List)list));
    }

    private static ObservableSource queryBlock(SkuRequestConfig config, Cancellable cancellable, List list) throws Exception
    {
        return requestSkuMetadata(list, config, cancellable).toObservable();
    }

    private static SkuCaches.SkuCacheResult onBlockResponse(Cancellable cancellable, SkuRequestConfig config, List list) throws Exception
    {
        ConsultationModeUnit.log("SkuManager", "get sku metadata from server finish, begin update cache");
        checkCancelled(cancellable);

        // The builder starts from the merged metadata of all blocks, which may be partial if some
        // blocks failed and returned empty lists.
        SkuCaches.SkuCacheBuilder builder = new SkuCaches.SkuCacheBuilder(list);

        ConsultationModeUnit.log("SkuManager", "check sku language and consultation status");
        //if sku language changed or consultation expired, evict all sku cache.
        if ((config.fromCache && SkuManager.isSkuAllowed(Collections.singleton(config.accountId))) || SkuManager.isQuickLaunchConsultation())
        {
            ConsultationModeUnit.log("SkuManager", "sku language changed or consultation expired, evict all sku cache");
            builder.evictAll();
        }

        ConsultationModeUnit.log("SkuManager", "start finding updated skus");
        // A SKU already stored for this account counts as removed when it is missing from the
        // fresh list and is also not in any collection. Collections2.filter and transform are lazy
        // views, so the predicate runs again on each iteration.
        // No metadata at all (every tree request failed, e.g. offline) fails the request in
        // RequestSkuTask.checkSkuStatus, and a failed request marks nothing.
        if (!list.isEmpty()) {
            Collection<String> existingIds = SkuManager.getSkuIds(config.accountId);
            // blockingGet blocks the calling thread until the collection GUIDs are loaded.
            Collection<String> collectionGuids = (Collection<String>) PanelDataCenter.getCollectionGuids().blockingGet();
            // Here list holds SkuMetadata from the block responses, not tree entries, so GUIDs
            // come from getSkuGuid.
            Collection<String> listSkuNames = Collections2.transform(list, SkuMetadata::getSkuGuid);
            builder.setRemovedSkus(Collections2.filter(existingIds, s -> SkuMetadataQuery.isNewSku(listSkuNames, collectionGuids, s)));
        }
        ConsultationModeUnit.log("SkuManager", "finish finding updated skus");

        return builder.build();
    }

    private static boolean isNewSku(Collection listSkuNames, Collection collectionGuids, String s)
    {
        // Returns true when s is in neither the fresh list nor any collection, which is the
        // removed case described above.
        return !listSkuNames.contains(s) &&
               !collectionGuids.contains(s);
    }

    static Single<Collection<String>> querySkuNames(SkuRequestConfig config)
    {
        // Same tree fetch as querySkus but without blocks or metadata; the result is a lazy view
        // mapping each tree entry to its id.
        return querySkuTrees(config, NEVER_CANCELLED).map(list -> toSkuNames(list));
    }

    private static Collection toSkuNames(List list) throws Exception
    {
        // The view calls Ids.of again on each iteration rather than storing ids.
        return Collections2.transform(list, new Function() {
            @Override
            public Object apply(Object o) {
                return toSkuId((SkuListResponse.SkuInfo2)o);
            }

            public String toSkuId(SkuListResponse.SkuInfo2 skuInfo2) {
                return com.pf.common.id.Ids.of(skuInfo2).get();
            }
        });
    }

    /**
     * Query sku trees by type.
     */
    private static Single<List<SkuListResponse.SkuInfo2>> querySkuTrees(SkuRequestConfig config, Cancellable cancellable)
    {
        // Trees are fetched for every feature type and concatenated. A type whose request fails
        // contributes nothing, so the list may be partial or empty.
        return Observable.fromIterable(SkuManager3.getFeatureTypeNames())
                .flatMap(type -> querySkuTreeByType(config, cancellable, (String)type))
                .concatMapIterable(io.reactivex.internal.functions.Functions.identity())
                .toList();
    }

    private static ObservableSource querySkuTreeByType(SkuRequestConfig config, Cancellable cancellable, String type) throws Exception
    {
        return requestSkuTree(type, config)
                    .toObservable()
                    .map(response -> onSkuTreeResponse(cancellable, response))
                    .onErrorReturn(e -> emptyTreeOnError(e));
    }

    private static List onSkuTreeResponse(Cancellable cancellable, SkuListResponse response) throws Exception
    {
        ConsultationModeUnit.log("SkuManager", " get sku tree returned with response");

        checkCancelled(cancellable);

        return response.getSkus();
    }

    private static List emptyTreeOnError(Throwable e) throws Exception
    {
        // Throwing from inside onErrorReturn makes the cancellation continue downstream as an
        // error instead of becoming an empty list.
        rethrowIfCancelled(e);
        ConsultationModeUnit.log("SkuManager", " get sku tree failed, return empty collection", e);
        return Collections.emptyList();
    }

    private static Single<SkuListResponse> requestSkuTree(String type, SkuRequestConfig config)
    {
        ConsultationModeUnit.log("SkuManager", "querySkuTreeByType type=" + type + ", brandId=" + config.brandId + ", secretIds=" + config.secretIds + ", priority=" + config.priority);

        // The tree request carries the config priority and reuses a cached copy until it expires.
        return new NetworkCache.SkuListTask(type, config)
                .setPriority(config.priority)
                .setStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
                .fetch();
    }

    private static Single<Collection<SkuMetadata>> requestSkuMetadata(Collection<SkuListResponse.SkuInfo2> skuInfos, SkuRequestConfig config, Cancellable cancellable)
    {
        // The request config is a copy of config whose excluded ids are the ids of this block's
        // tree entries, mapped through Ids.of.
        SkuRequestConfig requestConfig = new SkuRequestConfig.SkuRequestConfigBuilder(config).setExcludedIds(Collections2.transform(skuInfos, new Function()
                 {
                     @Override
                     public Object apply(Object o)
                     {
                         return toSkuId((SkuListResponse.SkuInfo2)o);
                     }

                     public String toSkuId(SkuListResponse.SkuInfo2 skuInfo2)
                     {
                         return com.pf.common.id.Ids.of(skuInfo2).get();
                     }
                 }))
                 .build();

        ConsultationModeUnit.log("SkuManager", "begin query sku " + skuInfos + " metadata from server with priority " + requestConfig.priority);

        // One paged metadata request per block. Success is cancel-checked, and failure other than
        // cancellation becomes an empty collection.
        return new NetworkCache.PagedSkusCache(requestConfig, skuInfos)
                .setPriority(requestConfig.priority)
                .setStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
                .fetch()
                .<Collection<SkuMetadata>>map(collection -> onMetadataSuccess(cancellable, (Collection)collection))
                .onErrorReturn(e -> metadataOnError((Throwable) e));
    }

    private static Collection onMetadataSuccess(Cancellable cancellable, Collection collection) throws Exception
    {
        ConsultationModeUnit.log("SkuManager", "get skumetadata from server success");
        checkCancelled(cancellable);
        return collection;
    }

    private static Collection metadataOnError(Throwable e) throws Exception
    {
        rethrowIfCancelled(e);
        ConsultationModeUnit.log("SkuManager", "get sku metadata failed, return empty collection");
        return Collections.emptyList();
    }

    private static void checkCancelled(Cancellable cancellable)
    {
        // Throwing inside an RxJava operator turns the CancellationException into an error signal
        // for the whole chain.
        if (cancellable.isCancelled())
        {
            ConsultationModeUnit.log("SkuManager", "Cancel reuqest generic sku");
            throw new CancellationException();
        }
    }

    private static void rethrowIfCancelled(Throwable e)
    {
        if (e instanceof CancellationException)
        {
            // ExceptionUtils.asUnchecked lets the checked-typed Throwable be rethrown from a
            // method without a throws clause.
            throw ExceptionUtils.asUnchecked(e);
        }
    }

    static void updateStatusCache(CategoryResponse statusSource)
    {
        ConsultationModeUnit.log("SkuManager", "update sku status cache");
        // The sku status is saved before the brand sku status date, both from the same category
        // response.
        SkuManager.saveSkuStatus(statusSource);

        ConsultationModeUnit.log("SkuManager", "update brand sku status cache");
        SkuManager.saveBrandSkuStatusDate(statusSource);

        ConsultationModeUnit.log("SkuManager", "finish query generic sku metadata flow, return result");
    }
}
