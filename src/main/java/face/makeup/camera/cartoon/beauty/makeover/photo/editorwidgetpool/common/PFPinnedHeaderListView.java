/*
 * Wraps a ListView, built from this view's own attributes, inside a RelativeLayout. Adapter,
 * selection and item-click calls are forwarded to that list. The list reports scrolling to this
 * view, which moves each header in headers by translationY so it tracks its mapped row or stacks
 * under the header above. The scroll is then passed on to an optional outside listener. Scroll-bar
 * metrics are read from the list through reflection. Saved state keeps the super state, the list
 * state and each header's translation.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PFPinnedHeaderListView extends RelativeLayout implements AbsListView.OnScrollListener {

    /**
     * Key for the RelativeLayout's own state inside the Bundle returned by onSaveInstanceState.
     */
    private static final String SUPER_STATE_KEY = "State_" + PFPinnedHeaderListView.class.getSimpleName();

    private final ListView listView;
    private OnScrollListener scrollListener;

    /**
     * Maps each pinned header to the list row it follows. The TreeMap finds keys through the
     * comparator, so it matches them by hashCode and not by equals.
     */
    private Map<View, View> headerToItem = new TreeMap<View, View>(new Comparator<Object>() {
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareHashes((View)arg0, (View)arg1);
        }

        public int compareHashes(View left, View right) {
            Integer lhash = left.hashCode();
            Integer rhash = right.hashCode();
            return lhash.compareTo(rhash);
        }
    });
    /**
     * Headers in stacking order: onScroll walks them top to bottom, and getChildDrawingOrder draws
     * them in reverse.
     */
    private List<View> headers = new ArrayList<View>();

    /**
     * Resolved once in setup and null if not found. A null method makes invoke throw, which the
     * compute methods turn into their super fallback.
     */
    private Method scrollOffsetMethod;
    private Method scrollRangeMethod;
    private Method scrollExtentMethod;

    public PFPinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Uses the same attrs and defStyle, so XML attributes set on this view also style the
        // list.
        listView = new ListView(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        this.listView.setId(R.id.SkinCarePinnedHeaderList);
        // Added first in the constructor, so the list is child 0, which getChildDrawingOrder
        // always draws first.
        addView(this.listView, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        // Scroll events come here first, so headers are moved before the outside listener sees
        // them.
        this.listView.setOnScrollListener(this);

        Class<? extends ListView> klass = this.listView.getClass();
        this.scrollOffsetMethod = findMethod("computeVerticalScrollOffset", klass);
        this.scrollRangeMethod = findMethod("computeVerticalScrollRange", klass);
        this.scrollExtentMethod = findMethod("computeVerticalScrollExtent", klass);

        // Needed for getChildDrawingOrder to be called at all.
        this.setChildrenDrawingOrderEnabled(true);
    }

    /**
     * getDeclaredMethod only sees methods declared on that exact class, so the search climbs
     * superclasses until a match is found. setAccessible lets the protected View methods be
     * invoked.
     */
    private Method findMethod(String name, Class<?> klass) {
        while (klass != null) {
            try {
                Method method = klass.getDeclaredMethod(name);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                klass = klass.getSuperclass();
            }
        }
        return null;
    }


    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(SUPER_STATE_KEY, super.onSaveInstanceState());

        Parcelable listState = this.listView.onSaveInstanceState();
        bundle.putParcelable("State_ListView", listState);

        // Translations are stored by index, so restoring needs the same headers in the same order.
        for (int i = 0; i < headers.size(); i++) {
            bundle.putFloat("State_Header_" + String.valueOf(i), headers.get(i).getTranslationY());
        }

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;

            final Parcelable superState = bundle.getParcelable(SUPER_STATE_KEY);
            super.onRestoreInstanceState(superState);
            // Each consumed key is removed after it is used.
            bundle.remove(SUPER_STATE_KEY);

            final Parcelable listState = bundle.getParcelable("State_ListView");
            this.listView.onRestoreInstanceState(listState);
            bundle.remove("State_ListView");

            for (int i = 0; i < headers.size(); i++) {
                // A missing key restores a translation of 0.
                float headerTranslation = bundle.getFloat("State_Header_" + String.valueOf(i), 0);
                headers.get(i).setTranslationY(headerTranslation);
                bundle.remove("State_Header_" + String.valueOf(i));
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Only stores the listener, which is called after the header work. The list's own listener
     * stays set to this view.
     */
    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (this.scrollListener != null) {
            this.scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // sumOfHeaders is the bottom edge of the header above. Each header is first held no lower
        // than that edge, then pushed down to its row's Y if the row is visible. Example: the
        // header above sits at 0 with height 40, so sum=40. This header at 100 with its row at Y
        // 120 gives max(120, min(40, 100)) = 120. Headers with zero height are skipped.
        float sumOfHeaders = 0;
        for (View header : headers) {
            if (header.getHeight() == 0) {
                continue;
            }

            float maxTranslation = Math.min(sumOfHeaders, header.getTranslationY());
            final View headerItem = headerToItem.get(header);
            for (int i = 0; i < listView.getChildCount(); i++) {
                final View child = listView.getChildAt(i);
                // Identity check against the row that headerToItem maps this header to.
                if (child == headerItem && child.getVisibility() == VISIBLE) {
                    maxTranslation = Math.max(headerItem.getY(), maxTranslation);
                    break;
                }
            }
            header.setTranslationY(maxTranslation);
            // Uses the translation just set, so the next header stacks under where this one now
            // sits.
            sumOfHeaders = header.getTranslationY() + header.getHeight();
        }

        if (this.scrollListener != null) {
            this.scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    public ListView getListView() {
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public ListAdapter getAdapter() {
        return listView.getAdapter();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void setSelection(int position) {
        listView.setSelection(position);
    }

    /* Scroll metrics are taken from the wrapped list view through reflection. */
    @Override
    protected int computeVerticalScrollOffset() {
        // Any failure, including a null method, falls back to the RelativeLayout's own metric. The
        // range and extent overrides below follow the same rule.
        try {
            return (Integer) scrollOffsetMethod.invoke(listView);
        } catch (Exception e) {
            return super.computeVerticalScrollOffset();
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
        try {
            return (Integer) scrollRangeMethod.invoke(listView);
        } catch (Exception e) {
            return super.computeVerticalScrollRange();
        }
    }

    @Override
    protected int computeVerticalScrollExtent() {
        try {
            return (Integer) scrollExtentMethod.invoke(listView);
        } catch (Exception e) {
            return super.computeVerticalScrollExtent();
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Child 0, the list, is drawn first, and the rest are drawn in reverse. Example: 2 headers
        // and 3 children map i=1 to 2 and i=2 to 1, so the earlier-added child is drawn on top.
        // This only forms a valid order when childCount equals headers.size()+1.
        return i == 0 ? 0 : headers.size() + 1 - i;
    }
}
