// Stand-in for FlexibleAdapter (the served 5.1.0 is built on AndroidX RecyclerView, which this app does not use):
// the subset that the app calls, on the support library RecyclerView.
package eu.davidea.flexibleadapter.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Offsets and dividers by view type. */
public class FlexibleItemDecoration extends RecyclerView.ItemDecoration {
    private final Context context;
    private final Set<Integer> offsetTypes = new HashSet<>();
    private final Set<Integer> dividerTypes = new HashSet<>();
    private int offset;
    private Drawable divider;

    public FlexibleItemDecoration(Context context) {
        this.context = context;
    }

    public FlexibleItemDecoration addItemViewType(int viewType) {
        offsetTypes.add(viewType);
        return this;
    }

    /** The offset in dp. */
    public FlexibleItemDecoration withOffset(int offsetDp) {
        offset = Math.round(offsetDp * context.getResources().getDisplayMetrics().density);
        return this;
    }

    public FlexibleItemDecoration withDivider(int drawableRes, Integer... viewTypes) {
        divider = ContextCompat.getDrawable(context, drawableRes);
        dividerTypes.addAll(Arrays.asList(viewTypes));
        return this;
    }

    private int typeOf(RecyclerView parent, View child) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        return holder == null ? 0 : holder.getItemViewType();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int type = typeOf(parent, view);
        if (offsetTypes.isEmpty() || offsetTypes.contains(type)) {
            // Only the bottom edge gets the offset here, unlike FlexibleAdapter's decoration,
            // which spaces items on every side.
            outRect.set(0, 0, 0, offset);
        }
        if (divider != null && dividerTypes.contains(type)) {
            outRect.bottom += divider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!dividerTypes.contains(typeOf(parent, child))) {
                continue;
            }
            int top = child.getBottom();
            divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
                    top + Math.max(1, divider.getIntrinsicHeight()));
            divider.draw(c);
        }
    }
}
