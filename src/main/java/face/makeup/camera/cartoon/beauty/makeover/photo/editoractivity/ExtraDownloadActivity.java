/*
 * Loads a category's makeup items from the content server off the main thread, shows them in a
 * one-line-per-item list, and downloads whichever item is tapped, then either opens a target
 * screen or just returns. The items list is the adapter's only data and is swapped out only on the
 * main thread after loading. One progress view is shared by loading and downloading, and every
 * success or failure path hides it. Subclasses change only loadItems, which runs after onCreate
 * has set categoryId.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.GetMakeupItemList;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.MakeupItemsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.MakeupDownloadManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The download page of one makeup category: lists the category's items from the content server
 * and downloads the one tapped. Extras: "KEY_EXTRA_DOWNLOAD_CATEGORY_ID" (long),
 * "KEY_EXTRA_DOWNLOAD_CATEGORY_NAME" (title), "KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB" (newest first
 * instead of top items), and R.string.BACK_TARGET_CLASS: a screen opened after a download, told to
 * apply the item ("Guid", "IS_APPLY_EFFECT"). Without it the page closes back to its caller, which
 * picks up the new item.
 */
public class ExtraDownloadActivity extends BaseFragmentActivity {

    private static final String TAG = "ExtraDownloadActivity";
    /**
     * Only one page is requested, at offset 0, so a category with more than 100 items lists just
     * the first 100.
     */
    private static final int PAGE_SIZE = 100;

    /**
     * Protected so subclass versions of loadItems can read it; it is -1 when the caller passed no
     * id.
     */
    protected long categoryId;
    private final List<MakeupItemMetadata> items = new ArrayList<>();
    private final ItemAdapter adapter = new ItemAdapter();
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra_download);

        final Intent intent = getIntent();
        categoryId = intent.getLongExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", -1L);
        ((TextView) findViewById(R.id.extraDownloadTitle)).setText(intent.getStringExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME"));
        findViewById(R.id.extraDownloadBackBtn).setOnClickListener(v -> handleBackPress());
        progress = findViewById(R.id.extraDownloadProgress);

        final RecyclerView list = (RecyclerView) findViewById(R.id.extraDownloadList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // Stays visible until showItems or onLoadFailed hides it.
        progress.setVisibility(View.VISIBLE);
        // The request runs on the io scheduler; results come back on the main thread because both
        // handlers touch views.
        addDisposable(loadItems()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showItems, this::onLoadFailed));
    }

    /** The items of the category, top or newest first. */
    protected Single<List<MakeupItemMetadata>> loadItems() {
        // A true extra gives Order.NEW; missing or false gives Order.TOP.
        final GetMakeupItemList.Order order = getIntent().getBooleanExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", false)
                ? GetMakeupItemList.Order.NEW : GetMakeupItemList.Order.TOP;
        return new NetworkCache.MakeupItemsTask(categoryId, 0, PAGE_SIZE, order).build().map(MakeupItemsResponse::getItems);
    }

    private void showItems(List<MakeupItemMetadata> loaded) {
        progress.setVisibility(View.GONE);
        // Clearing before adding replaces the list instead of appending, so a second load cannot
        // duplicate rows.
        items.clear();
        items.addAll(loaded);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shared by list loading and downloads, so either failure ends the spinner and shows the same
     * network toast.
     */
    private void onLoadFailed(Throwable t) {
        Log.e(TAG, "load items of category " + categoryId, t);
        progress.setVisibility(View.GONE);
        ToastUtils.show(R.string.network_not_available);
    }

    private void download(final MakeupItemMetadata item) {
        // Skips a guid that is already downloading, so repeated taps do not start a second
        // download or finish the page twice.
        if (MakeupDownloadManager.isLoading(item.getGuid())) {
            return;
        }
        progress.setVisibility(View.VISIBLE);
        // Download progress is ignored; the spinner is the only feedback.
        addDisposable(MakeupDownloadManager.download(item.getGuid(), p -> { })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onDownloaded(item), this::onLoadFailed));
    }

    private void onDownloaded(MakeupItemMetadata item) {
        progress.setVisibility(View.GONE);
        final Object target = getIntent().getSerializableExtra(getString(R.string.BACK_TARGET_CLASS));
        // A missing extra gives null, which fails instanceof, so only the result below is sent.
        if (target instanceof Class) {
            // With CLEAR_TOP and SINGLE_TOP, an instance of the target already in the task is
            // brought forward with the activities above it removed, and it gets this intent
            // instead of a new copy being made.
            startActivity(new Intent(getApplicationContext(), (Class<?>) target)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("Guid", item.getGuid())
                    .putExtra("IS_APPLY_EFFECT", true));
        }
        // Set on both paths so a caller waiting for a result still learns the new guid.
        setResult(RESULT_OK, new Intent().putExtra("Guid", item.getGuid()));
        finish();
    }

    private final class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The root of simple_list_item_1 is a TextView, which the cast in onBindViewHolder
            // depends on.
            final View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final MakeupItemMetadata item = items.get(position);
            ((TextView) holder.itemView).setText(item.getDisplayName());
            // The listener is set again on every bind, so a recycled row downloads the item it now
            // shows.
            holder.itemView.setOnClickListener(v -> download(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
