/*
 * Clickable makeup menu entry tied to a makeup mode, a beauty mode and an optional sub-type.
 * Binding sets the icon and title, styles and activates the row when isSelected matches
 * StatusManager's current state, and starts an animated icon. triggerClick runs the stored click
 * listener directly.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.makeupmenu;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;

import java.util.List;

public abstract class MakeupMenuItem<VH extends MakeupMenuItem.MakeupMenuItemHolder>
        extends BaseMakeupItem<VH>
{
    /**
     * Run only by triggerClick in this class; it is not attached to any view here.
     */
    private final View.OnClickListener m_ClickListener;

    private final MakeupMode m_MarketingMode;
    private final BeautyMode m_BeautyMode;

    /**
     * NONE unless the six-argument constructor is used. It is read only for FACE_CONTOUR items.
     */
    private ItemSubType m_ItemSubType = ItemSubType.NONE;

    MakeupMenuItem(int iconRes, int titleRes, View.OnClickListener clickListener, MakeupMode makeupMode, BeautyMode beautyMode)
    {
        super(iconRes, titleRes);

        m_ClickListener = clickListener;
        m_MarketingMode = makeupMode;
        m_BeautyMode = beautyMode;
    }

    MakeupMenuItem(int iconRes, int titleRes, View.OnClickListener clickListener, MakeupMode makeupMode, BeautyMode beautyMode, ItemSubType subType)
    {
        super(iconRes, titleRes);

        m_ClickListener = clickListener;
        m_MarketingMode = makeupMode;
        m_BeautyMode = beautyMode;
        m_ItemSubType = subType;
    }

    @Override
    public boolean shouldNotifyChange(eu.davidea.flexibleadapter.items.IFlexible o)
    {
        // Assumes the other item is a MakeupMenuItem; any other type throws ClassCastException.
        // Only a different title counts as a change, so an icon or mode difference alone is not
        // reported.
        MakeupMenuItem other = (MakeupMenuItem) o;

        return getTitleRes() != other.getTitleRes();
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, final VH holder, int position, List<Object> payloads)
    {
        super.bindViewHolder(adapter, holder, position, payloads);

        boolean isSelected = isSelected();
        holder.itemView.setActivated(isSelected);
        holder.icon.setImageResource(getIconRes());
        holder.title.setText(getTitleRes());

        holder.title.setTextAppearance(
                holder.title.getContext(),
                isSelected ? R.style.EditBottomBarItemTextActivated : R.style.EditBottomBarItemText);


        // start animated icons
        Drawable drawable = holder.icon.getDrawable();
        // Only an AnimationDrawable that is not already running is started, so a rebind does not
        // restart it. setVisible(true, true) resets it to its first frame before start.
        if( drawable instanceof AnimationDrawable){
            AnimationDrawable animationDrawable = (AnimationDrawable)drawable;
            if(!animationDrawable.isRunning()){
                animationDrawable.setVisible(true,true);
                animationDrawable.start();
            }
        }
    }

    /**
     * For FACE_CONTOUR items, selection depends only on the sub-type matching StatusManager's
     * current sub-type. Otherwise an item is selected when its defined beauty mode equals the
     * current one, or when both its makeup mode and the current one are LOOKS. The && operators
     * bind tighter than ||. For example, an UNDEFINED beauty mode with LOOKS on both sides gives
     * true.
     */
    boolean isSelected()
    {
        if(m_BeautyMode == BeautyMode.FACE_CONTOUR)
        {
            if(m_ItemSubType != StatusManager.getInstance().getItemSubType())
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        if (m_BeautyMode != BeautyMode.UNDEFINED &&
            m_BeautyMode == StatusManager.getInstance().getBeautyMode() ||
            m_MarketingMode == MakeupMode.LOOKS &&
                    MakeupMode.LOOKS == StatusManager.getInstance().getMakeupMode())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void triggerClick()
    {
        // Passes null as the view, so a listener that reads its argument gets null.
        m_ClickListener.onClick(null);
    }

    @Override
    public int getLayoutRes()
    {
        return R.layout.makeup_menu_item;
    }

    public BeautyMode getBeautyMode()
    {
        return m_BeautyMode;
    }

    public ItemSubType getSubType()
    {
        return m_ItemSubType;
    }


    /**
     * Looks up the row's icon, title and badge views once per holder.
     */
    static class MakeupMenuItemHolder extends eu.davidea.viewholders.FlexibleViewHolder
    {
        ImageView icon;
        TextView title;
        TextView adBadge;

        MakeupMenuItemHolder(View view, FlexibleAdapter adapter)
        {
            super(view, adapter);
            icon = (ImageView) view.findViewById(R.id.makeup_menu_item_icon);
            title = (TextView) view.findViewById(R.id.makeup_menu_item_title);
            adBadge = (TextView) view.findViewById(R.id.makeup_menu_item_ad);
        }
    }


}
