/*
 * Asks the server for one page of a category's items, then downloads them on the main thread
 * strictly one at a time through DownloadItemUtility. Progress, completion and failure of each
 * item go to the shared listener. Only a failure of the list request itself reaches this class's
 * error log.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview;

import android.app.Activity;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.GetMakeupItemList;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.MakeupItemsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Downloads every item the content server lists for one makeup category, one after another,
 * reporting each item to the listener (an item that fails does not stop the others). While the
 * activity is a BaseFragmentActivity the work ends with it.
 */
public class DownloadMoreTask {

    private static final String TAG = "DownloadMoreTask";
    /**
     * Only one page at offset 0 is requested, so a category with more than 100 items gets just the
     * first 100 in NEW order.
     */
    private static final int PAGE_SIZE = 100;

    /**
     * Used only to tie the subscription to the activity's lifetime.
     */
    private final Activity activity;
    private final CategoryType type;
    private final DownloadItemUtility.Listener listener;

    /**
     * Nothing is requested until start. Each call to start makes a new, independent subscription.
     */
    public DownloadMoreTask(Activity activity, CategoryType type, DownloadItemUtility.Listener listener) {
        this.activity = activity;
        this.type = type;
        this.listener = listener;
    }

    public void start() {
        // The list request runs on the io scheduler and its items arrive on the main thread.
        // concatMapCompletable waits for each item's download before starting the next.
        // DownloadItemUtility turns a failed download into completion and skips items already
        // loading, so one bad item neither stops the chain nor reaches the error callback here.
        final Disposable work = new NetworkCache.MakeupItemsTask(CategoryType.toCategoryId(type), 0, PAGE_SIZE, GetMakeupItemList.Order.NEW)
                .build()
                .map(MakeupItemsResponse::getItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(items -> Observable.fromIterable(items)
                        .concatMapCompletable((MakeupItemMetadata item) -> DownloadItemUtility.download(item, listener)))
                .subscribe(() -> Log.d(TAG, "download more " + type + " done"),
                        error -> Log.e(TAG, "list items of " + type, error));
        // For any other activity, nothing here disposes the subscription, so it runs until its
        // last download ends.
        if (activity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) activity).addDisposable(work);
        }
    }
}
