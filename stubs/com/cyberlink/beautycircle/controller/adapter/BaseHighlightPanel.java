// Stand-in for the community module's highlight list panel: its even item spacing.
package com.cyberlink.beautycircle.controller.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseHighlightPanel {
    /** Puts half the given dimension around each item, so neighbours are a full dimension apart. */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int dimenRes;

        public SpacingDecoration(int dimenRes) {
            this.dimenRes = dimenRes;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int half = view.getResources().getDimensionPixelSize(dimenRes) / 2;
            outRect.set(half, half, half, half);
        }
    }
}
