/*
 * Makeup menu row inside an ExpandableMakeupGroup; its makeup mode is taken from its beauty mode.
 * The group sets its LayoutType as sub-items are added. Binding then shows or hides the left and
 * right border-hider views and restyles the title with the sub-item text styles. The group also
 * serves as the adapter's section header through setHeader and getHeader.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.makeupmenu;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.ISectionable;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.util.List;

public class SubItem extends MakeupMenuItem implements ISectionable
{
    private ExpandableMakeupGroup m_Group;
    /**
     * Stays NORMAL until the group's updateSubItemLayouts assigns another value.
     */
    private LayoutType m_LayoutType = LayoutType.NORMAL;

    public SubItem(int iconRes, int titleRes, View.OnClickListener clickListener, BeautyMode beautyMode, ExpandableMakeupGroup group, ItemSubType subType)
    {
        // The makeup mode passed up is derived from beautyMode, so beautyMode cannot be null.
        super(iconRes, titleRes, clickListener, beautyMode.getMakeupMode(), beautyMode, subType);
        setGroup(group);
    }

    public SubItem(int iconRes, int titleRes, View.OnClickListener clickListener, BeautyMode beautyMode, ExpandableMakeupGroup group)
    {
        super(iconRes, titleRes, clickListener, beautyMode.getMakeupMode(), beautyMode);
        setGroup(group);
    }

    /**
     * Called by ExpandableMakeupGroup whenever a sub-item is added to it.
     */
    void setLayoutType(LayoutType layoutType)
    {
        m_LayoutType = layoutType;
    }

    /**
     * Each overload casts to SubItemViewHolder, so holders must come from createViewHolder below
     * or the cast fails.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads)
    {
        bindViewHolder(adapter, (SubItemViewHolder) holder, position, payloads);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, eu.davidea.viewholders.FlexibleViewHolder holder, int position, List payloads)
    {
        bindViewHolder(adapter, (SubItemViewHolder) holder, position, payloads);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, MakeupMenuItem.MakeupMenuItemHolder holder, int position, List payloads)
    {
        bindViewHolder(adapter, (SubItemViewHolder) holder, position, payloads);
    }

    public SubItemViewHolder createViewHolder(View view, FlexibleAdapter adapter)
    {
        return new SubItemViewHolder(view, adapter);
    }

    public void bindViewHolder(FlexibleAdapter adapter, SubItemViewHolder holder, int position, List payloads)
    {
        // Super sets the icon, the title and the MakeupMenuItem title style. The style set below
        // replaces that one, so it has to come after the super call.
        super.bindViewHolder(adapter, holder, position, payloads);
        holder.applyLayoutType(m_LayoutType);
        holder.title.setTextAppearance(
                holder.title.getContext(),
                isSelected() ?
                        R.style.EditBottomBarTextSubItemActivated : R.style.EditBottomBarTextSubItem);
    }

    @Override
    public int getLayoutRes()
    {
        return R.layout.makeup_menu_sub_item;
    }

    @Override
    public void setHeader(eu.davidea.flexibleadapter.items.IHeader group)
    {
        // A header of any other type throws ClassCastException; null is stored as is.
        setGroup((ExpandableMakeupGroup) group);
    }

    @Override
    public eu.davidea.flexibleadapter.items.IHeader getHeader()
    {
        return getGroup();
    }

    public ExpandableMakeupGroup getGroup()
    {
        return m_Group;
    }
    public void setGroup(ExpandableMakeupGroup group) { m_Group = group; }

    /**
     * Where the row sits in its group: ONLY_ONE for a single row, FIRST and LAST at the two ends,
     * NORMAL in between.
     */
    enum LayoutType
    {
        ONLY_ONE,
        FIRST,
        NORMAL,
        LAST
    }


    static final class SubItemViewHolder extends MakeupMenuItem.MakeupMenuItemHolder
    {
        View leftBorderHider;
        View rightBorderHider;

        SubItemViewHolder(View view, FlexibleAdapter adapter)
        {
            super(view, adapter);

            leftBorderHider = view.findViewById(R.id.makeup_menu_sub_item_border_left_hider);
            rightBorderHider = view.findViewById(R.id.makeup_menu_sub_item_border_right_hider);
        }

        /**
         * A hider is made INVISIBLE on each outer edge: the left one for FIRST, the right one for
         * LAST, and both for ONLY_ONE. NORMAL keeps both hiders visible.
         */
        void applyLayoutType(LayoutType layoutType)
        {
            switch (layoutType)
            {
                case ONLY_ONE:
                    leftBorderHider.setVisibility(View.INVISIBLE);
                    rightBorderHider.setVisibility(View.INVISIBLE);
                    break;

                case FIRST:
                    leftBorderHider.setVisibility(View.INVISIBLE);
                    rightBorderHider.setVisibility(View.VISIBLE);
                    break;

                case NORMAL:
                    leftBorderHider.setVisibility(View.VISIBLE);
                    rightBorderHider.setVisibility(View.VISIBLE);
                    break;

                case LAST:
                    leftBorderHider.setVisibility(View.VISIBLE);
                    rightBorderHider.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }
}
