// Stand-in for FlexibleAdapter (the served 5.1.0 is built on AndroidX RecyclerView, which this app does not use):
// the subset that the app calls, on the support library RecyclerView.
package eu.davidea.flexibleadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An adapter over a list of items. Expanded expandable items show their sub items right after them;
 * scrollable headers stay at the top; section headers are plain items followed by their items.
 */
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** Listener of item clicks. */
    public interface OnItemClickListener {
        boolean onItemClick(View view, int position);
    }

    /** Listener of endless scrolling. */
    public interface EndlessScrollListener {
        void noMoreLoad(int newItemsSize);

        void onLoadMore(int lastPosition, int currentPage);
    }

    private final List<T> items = new ArrayList<>();
    private final List<T> scrollableHeaders = new ArrayList<>();
    private final Map<Integer, T> typeItems = new HashMap<>();
    private final List<Object> listeners = new ArrayList<>();
    private RecyclerView recyclerView;
    private boolean autoCollapseOnExpand;
    private boolean animateOnScrolling;
    private long animationDuration = 300L;
    private T progressItem;
    private boolean endlessLoading;

    public FlexibleAdapter(List<T> items) {
        this(items, null);
    }

    public FlexibleAdapter(List<T> items, Object listeners) {
        setItems(items);
        if (listeners != null) {
            addListener(listeners);
        }
    }

    // ------------------------------------------------------------------ RecyclerView.Adapter

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        T item = getItem(position);
        int type = item.getItemViewType();
        typeItems.put(type, item);
        return type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        T item = typeItems.get(viewType);
        if (item == null) {
            throw new IllegalStateException("no item of view type " + viewType);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(item.getLayoutRes(), parent, false);
        return item.createViewHolder(view, (FlexibleAdapter<IFlexible>) this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        T item = getItem(position);
        if (item != null) {
            item.bindViewHolder((FlexibleAdapter<IFlexible>) this, holder, position, payloads);
        }
    }

    // ------------------------------------------------------------------ items

    private void setItems(List<T> newItems) {
        items.clear();
        items.addAll(scrollableHeaders);
        if (newItems != null) {
            for (T item : newItems) {
                addWithExpandedChildren(items, item);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void addWithExpandedChildren(List<T> out, T item) {
        if (item == null || item.isHidden()) {
            return;
        }
        out.add(item);
        if (item instanceof IExpandable && ((IExpandable) item).isExpanded()) {
            List<T> subs = ((IExpandable) item).getSubItems();
            if (subs != null) {
                for (T sub : subs) {
                    addWithExpandedChildren(out, sub);
                }
            }
        }
    }

    public T getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<T> getCurrentItems() {
        return Collections.unmodifiableList(new ArrayList<>(items));
    }

    public int getGlobalPositionOf(IFlexible item) {
        return item == null ? -1 : items.indexOf(item);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public boolean isEnabled(int position) {
        T item = getItem(position);
        return item != null && item.isEnabled();
    }

    public void updateDataSet(List<T> newItems, boolean animate) {
        setItems(newItems);
        notifyDataSetChanged();
    }

    public void updateDataSet(List<T> newItems) {
        updateDataSet(newItems, false);
    }

    public void addItem(int position, T item) {
        int p = Math.max(0, Math.min(position, items.size()));
        items.add(p, item);
        notifyItemInserted(p);
    }

    public void addItem(T item) {
        addItem(items.size(), item);
    }

    /** Removes the item at position, then runs the callback. */
    public void removeItem(int position, Runnable onRemoved) {
        removeItem(position);
        if (onRemoved != null) {
            onRemoved.run();
        }
    }

    public void removeItem(int position) {
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        items.clear();
        scrollableHeaders.clear();
        notifyDataSetChanged();
    }

    /** Adds a header that stays at the top of the list. */
    public void addScrollableHeader(T header) {
        if (!scrollableHeaders.contains(header)) {
            scrollableHeaders.add(header);
            addItem(scrollableHeaders.size() - 1, header);
        }
    }

    public void removeAllScrollableHeaders() {
        for (T header : new ArrayList<>(scrollableHeaders)) {
            int p = items.indexOf(header);
            if (p >= 0) {
                removeItem(p);
            }
        }
        scrollableHeaders.clear();
    }

    /** Adds a section header at the end of the list. */
    public void addSection(T header) {
        addItem(header);
    }

    /** Adds an item at index within its section (after its header). */
    @SuppressWarnings("unchecked")
    public void addItemToSection(IFlexible item, IHeader header, int index) {
        if (item instanceof ISectionable) {
            ((ISectionable) item).setHeader(header);
        }
        int headerPos = header == null ? -1 : items.indexOf(header);
        int p = headerPos + 1 + Math.max(0, index);
        addItem(Math.min(p, items.size()), (T) item);
    }

    // ------------------------------------------------------------------ expansion

    public boolean isExpanded(int position) {
        T item = getItem(position);
        return item instanceof IExpandable && ((IExpandable) item).isExpanded();
    }

    /** Shows the sub items of the expandable item at position; returns how many were shown. */
    @SuppressWarnings("unchecked")
    public int expand(int position) {
        T item = getItem(position);
        if (!(item instanceof IExpandable) || ((IExpandable) item).isExpanded()) {
            return 0;
        }
        if (autoCollapseOnExpand) {
            collapseAllExcept(item);
            position = items.indexOf(item);
        }
        IExpandable expandable = (IExpandable) item;
        expandable.setExpanded(true);
        List<T> added = new ArrayList<>();
        List<T> subs = expandable.getSubItems();
        if (subs != null) {
            for (T sub : subs) {
                addWithExpandedChildren(added, sub);
            }
        }
        items.addAll(position + 1, added);
        notifyItemChanged(position);
        notifyItemRangeInserted(position + 1, added.size());
        return added.size();
    }

    public int expand(T item) {
        return expand(items.indexOf(item));
    }

    /** Hides the sub items of the expandable item at position; returns how many were hidden. */
    public int collapse(int position) {
        T item = getItem(position);
        if (!(item instanceof IExpandable) || !((IExpandable) item).isExpanded()) {
            return 0;
        }
        int count = countVisibleChildren(item);
        for (int i = 0; i < count; i++) {
            items.remove(position + 1);
        }
        ((IExpandable) item).setExpanded(false);
        notifyItemChanged(position);
        notifyItemRangeRemoved(position + 1, count);
        return count;
    }

    @SuppressWarnings("unchecked")
    private int countVisibleChildren(T item) {
        int count = 0;
        if (item instanceof IExpandable && ((IExpandable) item).isExpanded()) {
            List<T> subs = ((IExpandable) item).getSubItems();
            if (subs != null) {
                for (T sub : subs) {
                    if (sub != null && !sub.isHidden()) {
                        count += 1 + countVisibleChildren(sub);
                    }
                }
            }
        }
        return count;
    }

    public int collapseAll() {
        return collapseAllExcept(null);
    }

    private int collapseAllExcept(T keep) {
        int total = 0;
        for (int i = items.size() - 1; i >= 0; i--) {
            T item = items.get(i);
            if (item != keep && isExpanded(i)) {
                total += collapse(i);
            }
        }
        return total;
    }

    /**
     * Expands every item that starts expanded: the list already shows their sub items. With
     * auto-collapse on, each expansion closes the ones before it, so only the last stays open.
     */
    public void expandItemsAtStartUp() {
        for (int i = items.size() - 1; autoCollapseOnExpand && i >= 0; i--) {
            if (isExpanded(i)) {
                collapseAllExcept(items.get(i));
                break;
            }
        }
        notifyDataSetChanged();
    }

    // ------------------------------------------------------------------ listeners

    public FlexibleAdapter<T> addListener(Object listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        return this;
    }

    /** Tells the click listeners; true when one handled the click. */
    public boolean performItemClick(View view, int position) {
        boolean handled = false;
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof OnItemClickListener) {
                handled |= ((OnItemClickListener) l).onItemClick(view, position);
            }
        }
        return handled;
    }

    /** Sets the endless-scroll listener and the item shown while more items load. */
    public FlexibleAdapter<T> setEndlessScrollListener(EndlessScrollListener listener, T progressItem) {
        addListener(listener);
        this.progressItem = progressItem;
        return this;
    }

    /** Adds the next page of items (none: the end was reached) and hides the progress item. */
    public void onLoadMoreComplete(List<T> newItems) {
        endlessLoading = false;
        int p = progressItem == null ? -1 : items.indexOf(progressItem);
        if (p >= 0) {
            removeItem(p);
        }
        int count = newItems == null ? 0 : newItems.size();
        if (count > 0) {
            int start = items.size();
            items.addAll(newItems);
            notifyItemRangeInserted(start, count);
        }
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof EndlessScrollListener && count == 0) {
                ((EndlessScrollListener) l).noMoreLoad(items.size());
            }
        }
    }

    // ------------------------------------------------------------------ settings and other calls

    public FlexibleAdapter<T> setAnimationDuration(long duration) {
        animationDuration = duration;
        return this;
    }

    /** Adds the header at once (no delay here), scrolling to the top when asked. */
    public void addScrollableHeaderWithDelay(T header, long delay, boolean scrollToPosition) {
        addScrollableHeader(header);
        if (scrollToPosition && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /** The progress item is shown only when it is an item of this adapter. */
    @SuppressWarnings("unchecked")
    public FlexibleAdapter<T> setEndlessScrollListener(EndlessScrollListener listener, Object progressItem) {
        return setEndlessScrollListener(listener, progressItem instanceof IFlexible ? (T) progressItem : null);
    }

    /** Headers are always shown here. */
    public FlexibleAdapter<T> setDisplayHeadersAtStartUp(boolean display) {
        return this;
    }

    /** Not supported: headers scroll with the list. */
    public FlexibleAdapter<T> setStickyHeaders(boolean sticky) {
        return this;
    }

    /** 5.0.x name: setAnimationOnScrolling. */
    public FlexibleAdapter<T> setAnimationOnForwardScrolling(boolean animate) {
        animateOnScrolling = animate;
        return this;
    }

    public FlexibleAdapter<T> setAnimationOnReverseScrolling(boolean animate) {
        return this;
    }

    /** More items load at the bottom. */
    public FlexibleAdapter<T> setTopEndless(boolean topEndless) {
        return this;
    }

    public FlexibleAdapter<T> setLoadingMoreAtStartUp(boolean loadAtStartUp) {
        endlessLoading = loadAtStartUp;
        return this;
    }

    public FlexibleAdapter<T> setAutoCollapseOnExpand(boolean autoCollapse) {
        autoCollapseOnExpand = autoCollapse;
        return this;
    }

    public FlexibleAdapter<T> setAutoScrollOnExpand(boolean autoScroll) {
        return this;
    }

    public FlexibleAdapter<T> setNotifyChangeOfUnfilteredItems(boolean notify) {
        return this;
    }

    /** setOnlyEntryAnimation... (no entry animations here) */
    public FlexibleAdapter<T> r() {
        return this;
    }

    public FlexibleAdapter<T> setMinCollapsibleLevel(int level) {
        return this;
    }

    public long getAnimationDuration() {
        return animationDuration;
    }

    public boolean isAnimationOnScrollingEnabled() {
        return animateOnScrolling;
    }

    // ---- selection (SelectableAdapter)

    /** No item can be selected. */
    public static final int MODE_IDLE = 0;
    /** At most one item is selected. */
    public static final int MODE_SINGLE = 1;
    /** Any number of items can be selected. */
    public static final int MODE_MULTI = 2;

    private int mode = MODE_IDLE;
    private final java.util.TreeSet<Integer> selectedPositions = new java.util.TreeSet<>();

    /** Sets the selection mode; going to MODE_IDLE clears the selection. */
    public void setMode(int mode) {
        if (mode == MODE_IDLE) {
            clearSelection();
        }
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    /** Selects the position, or deselects it when it is selected; in MODE_SINGLE any other selection is dropped. */
    public void toggleSelection(int position) {
        if (position < 0) {
            return;
        }
        if (mode == MODE_SINGLE) {
            final boolean wasSelected = selectedPositions.contains(position);
            clearSelection();
            if (!wasSelected) {
                selectedPositions.add(position);
                notifyItemChanged(position);
            }
            return;
        }
        if (!selectedPositions.remove(position)) {
            selectedPositions.add(position);
        }
        notifyItemChanged(position);
    }

    public void clearSelection() {
        final List<Integer> old = new ArrayList<>(selectedPositions);
        selectedPositions.clear();
        for (int position : old) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedItemCount() {
        return selectedPositions.size();
    }

    /** The selected positions in ascending order. */
    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selectedPositions);
    }

    public boolean isEndlessLoading() {
        return endlessLoading;
    }
}
