package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.makeupmenu;

import android.view.View;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * A top-level row of the makeup menu (e.g. Looks, or a promotion of another app). Promotion rows
 * show the "ad" badge.
 */
public class MenuItem extends MakeupMenuItem<MakeupMenuItem.MakeupMenuItemHolder> {
    private final boolean showAdBadge;

    public MenuItem(int iconRes, int titleRes, View.OnClickListener clickListener, MakeupMode makeupMode) {
        super(iconRes, titleRes, clickListener, makeupMode, BeautyMode.UNDEFINED);
        this.showAdBadge = false;
    }

    /**
     * A row that belongs to no makeup mode; showAdBadge marks a promotion.
     */
    public MenuItem(int iconRes, int titleRes, View.OnClickListener clickListener, boolean showAdBadge) {
        super(iconRes, titleRes, clickListener, MakeupMode.NONE, BeautyMode.UNDEFINED);
        this.showAdBadge = showAdBadge;
    }

    @Override
    public MakeupMenuItem.MakeupMenuItemHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new MakeupMenuItemHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, MakeupMenuItem.MakeupMenuItemHolder holder, int position, List payloads) {
        super.bindViewHolder(adapter, holder, position, payloads);
        if (holder.adBadge != null) {
            holder.adBadge.setVisibility(this.showAdBadge ? View.VISIBLE : View.GONE);
        }
    }
}
