// Stand-in for the community module's list row holder.
package com.cyberlink.beautycircle.controller.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /** The row's position in the adapter, or -1 when it has none (RecyclerView.NO_POSITION). */
    public final int getBoundPosition() {
        return getAdapterPosition();
    }
}
