/*
 * Scroll helpers for a RecyclerView. They post their work to the main thread so that it runs after
 * any pending layout. scrollToItemOrPost scrolls only when the target item is not already on
 * screen. centerItemView scrolls an item to the middle of the screen, and scrollToItemWithRetry
 * uses it once the item's view holder exists, jumping there first when it does not. Both centering
 * paths do nothing while accessibility touch exploration is on.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import com.pf.common.AppContext;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class RecyclerViewUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Looked up once when the class loads, from the application context.
     */
    private static final AccessibilityManager accessibilityManager = (AccessibilityManager) AppContext.get().getSystemService(Context.ACCESSIBILITY_SERVICE);

    public static void scrollToItem(final RecyclerView recyclerView, int position) {
        scrollToItemOrPost(recyclerView, position, false);
    }

    public static void scrollTo(final RecyclerView recyclerView, int position) {
        scrollToItem(recyclerView, position);
    }

    /**
     * Does nothing when the item is already shown. Otherwise the scroll is posted on the view
     * itself, and stopScroll cancels any fling in progress so the new scroll is not overridden.
     */
    public static void scrollToItemOrPost(final RecyclerView recyclerView, final int position, final boolean smoothScroll) {
        if (!isItemShown(recyclerView, position)) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.stopScroll();
                    if (smoothScroll) {
                        recyclerView.smoothScrollToPosition(position);
                    } else {
                        recyclerView.scrollToPosition(position);
                    }
                }
            });
        }
    }

    public static boolean isItemShown(RecyclerView recyclerView, int position) {
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForLayoutPosition(position);
        // The adapter position must match the layout position, so a holder that pending adapter
        // changes have moved is not counted as showing the item.
        if (viewHolder != null && viewHolder.getAdapterPosition() == position) {
            View view = viewHolder.itemView;
            return view != null && view.isShown();
        }
        return false;
    }

    public static void centerItemView(final RecyclerView recyclerView, View itemView) {
        if (recyclerView == null || isAccessibilityTouchEnabled()) {
            return;
        }

        final int recyclerViewWidth = recyclerView.getWidth();
        final int itemWidth = itemView.getWidth();
        final int itemLeft = itemView.getLeft();
        final ViewGroup parent = (ViewGroup) recyclerView.getParent();
        // The offset that centers the item, plus half of any extra width of the parent. For
        // example, with a 1000px list, a 200px item at left 700 and a 1080px parent: 700 - 400 +
        // 40 = 340.
        final int offset = (int) (itemLeft - (recyclerViewWidth - itemWidth) * 0.5 + (parent == null ? 0 : (parent.getWidth() - recyclerViewWidth) * 0.5));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollBy(offset, 0);
            }
        });
    }

    private static boolean isAccessibilityTouchEnabled() {
        return accessibilityManager != null && accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled();
    }

    public static void scrollToItemWithRetry(final RecyclerView recyclerView, int position) {
        if (recyclerView == null || isAccessibilityTouchEnabled()) {
            return;
        }

        // With maxRetries 1, the runnable can run twice. The first run finds no holder, jumps to
        // the position and posts a retry. The second run centers the item if it is now laid out;
        // otherwise it stops, because retryCount 2 exceeds 1.
        mainHandler.post(new ScrollRetryRunnable(recyclerView, position, 1) {
            @Override
            void scrollTo(RecyclerView recyclerView, int position) {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
                if (viewHolder != null) {
                    centerItemView(recyclerView, viewHolder.itemView);
                } else {
                    recyclerView.stopScroll();

                    recyclerView.scrollToPosition(position);

                    retry();
                }
            }
        });
    }

    private static abstract class ScrollRetryRunnable implements Runnable {
        /**
         * A weak reference, so a posted retry does not keep a detached list alive.
         */
        private final Reference<RecyclerView> viewRef;
        private final int position;
        private final int maxRetries;
        private int retryCount;

        ScrollRetryRunnable(RecyclerView recyclerView, int position, int maxRetries) {
            viewRef = new WeakReference<RecyclerView>(recyclerView);
            this.position = position;
            this.maxRetries = maxRetries;
        }

        private static boolean isValidPosition(RecyclerView recyclerView, int position) {
            if (recyclerView == null) {
                return false;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                return false;
            }

            if (position < 0 || position >= adapter.getItemCount()) {
                return false;
            }

            return true;
        }

        private boolean hasExceededRetries() {
            return retryCount > maxRetries;
        }

        @Override
        public final void run() {
            if (hasExceededRetries()) {
                return;
            }

            ++retryCount;

            RecyclerView recyclerView = viewRef.get();
            // Stops when the list is gone, has no adapter, or the position is outside 0 to
            // getItemCount() - 1.
            if (!isValidPosition(recyclerView, position)) {
                return;
            }

            scrollTo(recyclerView, position);
        }

        final void retry() {
            if (hasExceededRetries()) {
                return;
            }
            mainHandler.post(this);
        }

        abstract void scrollTo(RecyclerView recyclerView, int position);
    }
}
