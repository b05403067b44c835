/*
 * Expandable header in the makeup menu for one makeup mode, with an icon, a title and a
 * saving-page operation. It starts expanded and keeps its own ordered copy of its sub-items. Each
 * time a sub-item is added, it recomputes which sub-item is first, last or alone, so the rows can
 * set their border hiders. Binding shows the icon and title when collapsed and a back button when
 * expanded. It highlights the title when StatusManager's current makeup mode equals this group's
 * mode. A tap on an expanded header goes to the holder's own click handling. A tap on a collapsed
 * header goes to the sub-item click listener.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.makeupmenu;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.pf.common.utility.ResourceUtils;
import com.pf.ymk.model.MakeupMode;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKSavingPageEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;

import java.util.ArrayList;
import java.util.List;

public final class ExpandableMakeupGroup
        extends eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem
{
    /**
     * Shared by every group. It comes from the Class object's hash code, so the value can differ
     * from one run to the next.
     */
    public static final int VIEW_TYPE = ExpandableMakeupGroup.class.hashCode();

    /**
     * Sub-items in insertion order, used to assign layout types. The base class keeps its own list
     * through super.addSubItem.
     */
    private final List<SubItem> m_SubItems = new ArrayList<>();
    private final int m_TitleRes;
    private final int m_IconRes;
    private final MakeupMode m_MakeupMode;
    private final YMKSavingPageEvent.Operation m_Operation;

    /**
     * May stay null; a tap on a collapsed header then does nothing.
     */
    private SubItemClickListener m_SubItemClickListener;

    public interface SubItemClickListener
    {
        void onSubItemClick(int position, eu.davidea.viewholders.ExpandableViewHolder holder);
    }

    public ExpandableMakeupGroup(int iconRes, int titleRes, MakeupMode mode, YMKSavingPageEvent.Operation operation)
    {
        m_TitleRes = titleRes;
        m_IconRes = iconRes;

        // flags of the expandable base item
        setSelectable(false);
        setExpanded(true);
        setDraggable(false);

        m_MakeupMode = mode;
        m_Operation = operation;
    }

    @Override
    public int hashCode()
    {
        // Guava hash over the same two fields that equals compares. The mode and the operation are
        // ignored by both methods.
        return Objects.hashCode(m_TitleRes, m_IconRes);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof ExpandableMakeupGroup)
        {
            ExpandableMakeupGroup item = (ExpandableMakeupGroup) o;
            return m_TitleRes == item.m_TitleRes && m_IconRes == item.m_IconRes;
        }
        return false;
    }

    @Override
    public int getLayoutRes()
    {
        return R.layout.makeup_menu_expandable_item;
    }

    @Override
    public int getItemViewType()
    {
        return VIEW_TYPE;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads)
    {
        // The cast holds only for holders made by createViewHolder below.
        bindViewHolder(adapter, (GroupViewHolder) holder, position, payloads);
    }

    @Override
    public eu.davidea.flexibleadapter.items.AbstractExpandableItem addSubItem(eu.davidea.flexibleadapter.items.IFlexible item)
    {
        // Any item that is not a SubItem makes this cast throw ClassCastException.
        return addSubItem((SubItem) item);
    }

    public GroupViewHolder createViewHolder(View view, FlexibleAdapter adapter)
    {
        return new GroupViewHolder(view, adapter);
    }

    public YMKSavingPageEvent.Operation getOperation()
    {
        return m_Operation;
    }

    public void bindViewHolder(FlexibleAdapter adapter, final GroupViewHolder holder, final int position, List payloads)
    {
        // With payloads (a partial update), the icon and title are left as they are. The
        // state-dependent parts below are applied in both branches.
        if (!payloads.isEmpty())
        {
            Log.d(getClass().getSimpleName(), "GroupItem Payload " + payloads + " - " + m_TitleRes);
        }
        else
        {
            Log.d(getClass().getSimpleName(), "GroupItem NoPayload - " + m_TitleRes);
            holder.icon.setImageResource(m_IconRes);
            holder.title.setText(m_TitleRes);
        }

        // One isExpanded() result drives the back button, its margins and the icon and title visibility.
        // When true, the back button shows with 6dp side margins and icon and title are hidden.
        // When false, it is the reverse with 16dp margins.
        holder.backButton.setVisibility(isExpanded() ? View.VISIBLE : View.INVISIBLE);

        ViewGroup.MarginLayoutParams backMargins = (ViewGroup.MarginLayoutParams) holder.backButton.getLayoutParams();
        int backButtonMargin = ResourceUtils.getDimensionPixels(isExpanded() ?
                R.dimen.t6dp : R.dimen.t16dp);
        backMargins.setMargins(backButtonMargin, 0, backButtonMargin, 0);
        holder.backButton.setLayoutParams(backMargins);

        holder.icon.setVisibility(isExpanded() ? View.INVISIBLE : View.VISIBLE);
        holder.title.setVisibility(isExpanded() ? View.INVISIBLE : View.VISIBLE);

        // Checked only at bind time, so a change of makeup mode shows here only after the group is
        // bound again.
        boolean isActivated = isCurrentMode();
        holder.title.setTextAppearance(
                holder.title.getContext(),
                isActivated ? R.style.EditBottomBarItemTextActivated : R.style.EditBottomBarItemText);

        holder.itemView.setActivated(isActivated);

        // The listener is rebuilt on every bind and captures that bind's position. The sub-item
        // listener is called only when it is set and isExpanded() is false.
        holder.container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (isExpanded())
                {
                    holder.onClick(holder.itemView);
                }
                else if (null != m_SubItemClickListener)
                {
                    m_SubItemClickListener.onSubItemClick(position, holder);
                }
            }
        });
    }

    /**
     * Updates the local list and the layout types before passing the item to the base class.
     */
    public eu.davidea.flexibleadapter.items.AbstractExpandableItem addSubItem(SubItem subItem)
    {
        m_SubItems.add(subItem);
        updateSubItemLayouts();
        return super.addSubItem(subItem);
    }

    /**
     * Resets every sub-item to NORMAL, then marks the ends. With one sub-item it becomes ONLY_ONE.
     * With three, the first is FIRST, the middle NORMAL and the last LAST. An empty list returns
     * at once.
     */
    private void updateSubItemLayouts()
    {
        if (m_SubItems.isEmpty())
        {
            return;
        }

        for (SubItem subItem : m_SubItems)
        {
            subItem.setLayoutType(SubItem.LayoutType.NORMAL);
        }

        SubItem first = m_SubItems.get(0);
        SubItem last = m_SubItems.get(m_SubItems.size() - 1);

        if (first == last)
        {
            first.setLayoutType(SubItem.LayoutType.ONLY_ONE);
        }
        else
        {
            first.setLayoutType(SubItem.LayoutType.FIRST);
            last.setLayoutType(SubItem.LayoutType.LAST);
        }
    }

    public void setSubItemClickListener(SubItemClickListener subItemClickListener)
    {
        m_SubItemClickListener = subItemClickListener;
    }


    public MakeupMode getMakeupMode()
    {
        return m_MakeupMode;
    }

    private boolean isCurrentMode()
    {
        MakeupMode currentMode = StatusManager.getInstance().getMakeupMode();
        return m_MakeupMode == currentMode;
    }

    /**
     * Looks up the header's container, icon, back button and title once per holder.
     */
    static class GroupViewHolder extends eu.davidea.viewholders.ExpandableViewHolder
    {
        RelativeLayout container;
        ImageView icon;
        View backButton;
        TextView title;

        GroupViewHolder(View view, FlexibleAdapter adapter)
        {
            super(view, adapter, true);
            container = (RelativeLayout) view.findViewById(R.id.makeup_menu_layout);
            icon = (ImageView) view.findViewById(R.id.makeup_menu_expandable_image);
            backButton = view.findViewById(R.id.makeup_menu_expandable_back_btn);
            title = (TextView) view.findViewById(R.id.makeup_menu_expandable_title);
        }

        /**
         * A tap can both expand and collapse the group; a long click does not collapse it.
         */
        @Override
        protected boolean isViewExpandableOnClick()
        {
            return true;
        }

        @Override
        protected boolean isViewCollapsibleOnClick()
        {
            return true;
        }

        @Override
        protected boolean isViewCollapsibleOnLongClick()
        {
            return false;
        }
    }
}
