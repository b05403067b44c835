/*
 * Separator row for the makeup menu. It inflates the divider layout, binds nothing, and treats
 * every DividerItem as equal to every other.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.makeupmenu;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.util.List;

public class DividerItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem
{
    /**
     * Generic entry point from the adapter; it forwards to the typed overload below.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads)
    {
        // The cast holds only for holders made by createViewHolder below.
        bindViewHolder(adapter, (DividerViewHolder) holder, position, payloads);
    }

    public DividerViewHolder createViewHolder(View view, FlexibleAdapter adapter)
    {
        return new DividerViewHolder(view, adapter);
    }

    public void bindViewHolder(FlexibleAdapter adapter, DividerViewHolder holder, int position, List payloads)
    {
        // a divider has nothing to bind
    }


    @Override
    public boolean shouldNotifyChange(eu.davidea.flexibleadapter.items.IFlexible o)
    {
        // Returning false means a divider is never reported as changed when the adapter compares
        // old and new items.
        return false;
    }

    @Override
    public boolean equals(Object o)
    {
        // Every divider equals every other divider, regardless of position.
        return o instanceof DividerItem;
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }


    @Override
    public int getLayoutRes()
    {
        return R.layout.makeup_menu_divider;
    }


    @Override
    public String toString()
    {
        return "Divider[" + super.toString() + "]";
    }


    static final class DividerViewHolder extends eu.davidea.viewholders.FlexibleViewHolder
    {
        DividerViewHolder(View view, FlexibleAdapter adapter)
        {
            super(view, adapter);
        }

        /**
         * When scrolled into view, the row fades in starting from alpha 0.
         */
        @Override
        public void scrollAnimators(List<Animator> animators, int position, boolean isForward)
        {
            eu.davidea.flexibleadapter.helpers.AnimatorHelper.alphaAnimator(animators, itemView, 0f);
        }


    }
}
