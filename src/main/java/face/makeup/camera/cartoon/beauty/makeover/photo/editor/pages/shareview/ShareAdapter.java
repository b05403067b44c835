/*
 * Lists share targets for an image or video in an Android list view and starts sharing to the one
 * the user picks. The constructor chooses the ShareActionProvider from the brand preference and
 * the MIME type. loadItems then fetches the targets on the AsyncTask thread pool, and a callback
 * stores them and notifies the list. Until that callback runs, items is null and the adapter
 * reports zero rows. shareTo keeps the future of the last share so that cancelPending can cancel
 * it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.shareview;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.ToastUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.ShareActionProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class ShareAdapter extends BaseAdapter {

    /**
     * A random value created once per process and shared by every instance.
     */
    public static final UUID adapterId = UUID.randomUUID();

    private final Activity activity;
    private final ShareActionProvider provider;
    private List<ShareActionProvider.ShareTarget> items;
    private Future pendingFuture;

    public ShareAdapter(Activity activity, String mimeType) {
        this.activity = activity;
        provider = QuickLaunchPreferenceHelper.BrandPreference.isEnabled() ? new ShareActionProvider.ImageShareActionProvider(activity) :
                "image/*".equals(mimeType) ?
                        new ShareActionProvider.ExtendedImageShareActionProvider(activity) :
                        new ShareActionProvider.VideoShareActionProvider(activity);

        loadItems();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getShareItem(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public ShareActionProvider.ShareTarget getShareItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareActionProvider.ShareTarget target = getShareItem(position);

        Drawable drawable = target.getIcon();
        CharSequence text = target.getLabel();
        View view = convertView;
        if (view == null) {
            view = new ShareItemView(activity);
        }
        ImageView image = view.findViewById(R.id.shareItemIcon);
        TextView textView = view.findViewById(R.id.shareItemLabel);
        View divider = view.findViewById(R.id.shareItemDivider);
        image.setImageDrawable(drawable);
        textView.setText(text);
        // The divider is hidden under the last row only; because convertView is reused, it has to
        // be made visible again for every other row.
        if (position == getCount() - 1) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
        return view;
    }

    public void shareTo(int position, List<Uri> uris) {
        if (items == null) {
            return;
        }

        ShareActionProvider.ShareTarget target = items.get(position);

        // An unavailable target only shows a toast and leaves pendingFuture as it was.
        if (target.isAvailable()) {
            pendingFuture = target.share(provider, uris);
        } else {
            ToastUtils.show(R.string.app_uninstall);
        }
    }

    private ListenableFuture<List<ShareActionProvider.ShareTarget>> fetchShareItems() {
        // The settable future is completed from inside the task's call, so the callback receives
        // the targets as soon as getShareTargets returns.
        final SettableFuture<List<ShareActionProvider.ShareTarget>> future = SettableFuture.create();
        ListenableFutureTask<List<ShareActionProvider.ShareTarget>> task = ListenableFutureTask.create(new Callable<List<ShareActionProvider.ShareTarget>>() {
            @Override
            public List<ShareActionProvider.ShareTarget> call() throws Exception {
                List<ShareActionProvider.ShareTarget> targets = provider.getShareTargets(1, provider.getWhitelistedPackages());
                future.set(targets);
                return targets;
            }
        });
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return future;
    }

    /**
     * Load the share items in the background.
     */
    public void loadItems() {
        FutureHelper.addCallback(fetchShareItems(), loadCallback);
    }

    public void cancelPending(boolean mayInterruptIfRunning) {
        // Read once into a local so the null check and the cancel act on the same future.
        Future future = pendingFuture;
        if (future != null) {
            future.cancel(mayInterruptIfRunning);
        }
    }

    /**
     * Registered through FutureHelper.addCallback in loadItems; updateItems replaces the whole
     * list rather than merging, so calling loadItems again refreshes all rows.
     */
    private final FutureCallback<List<ShareActionProvider.ShareTarget>> loadCallback = new FileDownloadCallback<List<ShareActionProvider.ShareTarget>>() {
        @Override
        public void onSuccess(List<ShareActionProvider.ShareTarget> result) {
            updateItems(result);
        }

        @UiThread
        void updateItems(List<ShareActionProvider.ShareTarget> result) {
            items = result;
            ShareAdapter.this.notifyDataSetChanged();
        }
    };
}
