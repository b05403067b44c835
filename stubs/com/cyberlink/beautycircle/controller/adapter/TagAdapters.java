// Stand-in for the community module's tag lists.
package com.cyberlink.beautycircle.controller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class TagAdapters {
    private TagAdapters() {
    }

    /** One "#tag" row a tag. */
    public static class TagListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private final Context context;
        private final List<String> tags;

        public TagListAdapter(Context context, List<String> tags) {
            this.context = context;
            this.tags = tags != null ? tags : new ArrayList<>();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView text = new TextView(context);
            text.setTextColor(Color.DKGRAY);
            int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
            text.setPadding(pad, pad, pad, pad);
            return new BaseViewHolder(text);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("#" + tags.get(position));
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }
    }
}
