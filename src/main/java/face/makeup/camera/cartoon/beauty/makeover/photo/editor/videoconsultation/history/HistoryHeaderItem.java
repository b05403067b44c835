/*
 * Defines an expandable, non-draggable header for a history list built on FlexibleAdapter, holding
 * its child rows in subItems. When the header has no real children, a private EmptyItem
 * placeholder sits in subItems so the section can show an optional empty message. Adding a real
 * child removes that placeholder. The header view shows a title and an arrow: the arrow's
 * visibility follows hasVisibleSubItems and its activated state follows isExpanded. Both item
 * classes compare by identity, and the list lookups for the placeholder rely on this.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.history;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pf.common.utility.CollectionUtils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IHeader;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryHeaderItem extends AbstractFlexibleItem
        implements IExpandable, IHeader
{

    private final String title;
    /**
     * Message for the empty placeholder. EmptyItem reads it at bind time, so a change shows on the
     * next bind, and an empty value hides the text.
     */
    private String emptyText;
    private final boolean hasArrow;

    /*
    * 展开
    * */
    private boolean expanded = false;

    /**
     * Children handed to FlexibleAdapter: either real items or the single placeholder, and
     * possibly empty after clearSubItems.
     */
    private List<AbstractFlexibleItem> subItems;
    private  final EmptyItem emptyItem = new EmptyItem();

    /**
     * Starts expanded and unselectable with the placeholder already in subItems, so a new header
     * shows the empty message until addSubItem is called.
     */
    HistoryHeaderItem(String header, boolean hasArrow){
        this.title = header;
        setSelectable(false);
        setExpanded(true);
        setDraggable(false);
        initSubItems();
        this.hasArrow = hasArrow;
    }

    public HistoryHeaderItem(String header) {
        this(header, true);
    }

    @Override
    public HeaderViewHolder createViewHolder(View view, FlexibleAdapter adapter){
        return new HeaderViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
        holder.titleText.setText(title);
        if (hasArrow) {
            holder.arrowView.setActivated(isExpanded());
            // The arrow is hidden while the list holds only the placeholder or nothing, since
            // there is then nothing to expand.
            holder.arrowView.setVisibility(hasVisibleSubItems() ? View.VISIBLE : View.GONE);
        } else {
            holder.arrowView.setVisibility(View.GONE);
        }
    }

    // Whether the header is expanded
    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public List<AbstractFlexibleItem> getSubItems() {
        return subItems;
    }

    /**
     * True only when the list has at least one entry and the placeholder is not among them.
     */
    public final boolean hasVisibleSubItems() {
        return !CollectionUtils.isEmpty(subItems) &&
                !subItems.contains(emptyItem);
    }

    /**
     * Removing the last real item leaves subItems empty; this method does not re-add the
     * placeholder.
     */
    public boolean removeSubItem(AbstractFlexibleItem item) {
        return item != null && subItems.remove(item);
    }

    /**
     * Takes out the placeholder before adding, so the first real item turns the empty section into
     * a normal list.
     */
    public void addSubItem(AbstractFlexibleItem item) {
        if (subItems == null) {
            subItems = new ArrayList<>();
        } else if (subItems.contains(emptyItem)) {
            removeSubItem(emptyItem);
        }
        subItems.add(item);
    }

    /**
     * Adds the placeholder when the list is missing or shows nothing real; called from the
     * constructor, it always takes the first branch because subItems is still null.
     */
    private void initSubItems() {
        if (subItems == null) {
            subItems = new ArrayList<>();
            subItems.add(emptyItem);
        } else if (!hasVisibleSubItems()) {
            subItems.add(emptyItem);
        }
    }

    /**
     * Empties the list without adding the placeholder, which leaves zero children rather than an
     * empty message.
     */
    void clearSubItems() {
        if (subItems == null) {
            subItems = new ArrayList<>();
        } else {
            subItems.clear();
        }
    }

    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.history_header_item;
    }

    /**
     * Identity equality: two headers with the same title are still different items to the adapter.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int getExpansionLevel() {
        // Level 0 marks this as a top-level expandable.
        return 0;
    }

    static final class HeaderViewHolder extends eu.davidea.viewholders.ExpandableViewHolder {
        TextView titleText;
        View arrowView;

        View headerView;

        HeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            headerView = view;
            titleText = (TextView) view.findViewById(R.id.history_header_text);
            arrowView = view.findViewById(R.id.history_header_arrow);
        }

        @Override
        public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
            // Each scroll animation fades the header in from 40% to full opacity; alpha is set
            // first so the first frame matches the start value.
            itemView.setAlpha(0.4f);
            animators.add(ObjectAnimator.ofFloat(itemView, "alpha", 0.4f, 1f));
        }

        /**
         * A click on the header expands it when collapsed and collapses it when expanded.
         */
        @Override
        protected boolean isViewExpandableOnClick() {
            return true;
        }

        @Override
        protected boolean isViewCollapsibleOnClick() {
            return true;
        }


    }

    private static class NoItemViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        TextView emptyTextView;

        NoItemViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            emptyTextView = (TextView) view.findViewById(R.id.history_no_item_text);
        }
    }
    /**
     * Non-static so it can read the outer emptyText; each header owns one instance, which serves
     * as its placeholder.
     */
    private class EmptyItem extends AbstractFlexibleItem {


        @Override
        public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position, List payloads) {
            NoItemViewHolder holder = (NoItemViewHolder) viewHolder;
            // A null or empty message hides the text view instead of showing blank text.
            if (!TextUtils.isEmpty(emptyText)) {
                holder.emptyTextView.setVisibility(View.VISIBLE);
                holder.emptyTextView.setText(emptyText);
            } else {
                holder.emptyTextView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_empty_item;
        }

        @Override
        public NoItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new NoItemViewHolder(view, adapter);
        }

        /**
         * Identity equality lets contains and remove on subItems find exactly this header's
         * placeholder.
         */
        @Override
        public boolean equals(Object o) {
            return this == o;
        }
    }
}
