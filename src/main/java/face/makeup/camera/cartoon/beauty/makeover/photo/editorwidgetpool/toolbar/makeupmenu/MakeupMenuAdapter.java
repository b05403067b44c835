/*
 * Flexible adapter for the makeup menu that puts one shared touch guard on every row it binds.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.makeupmenu;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;

import java.util.List;

/**
 * Adapter that swallows touches on the Makeup menu items while an operation is in progress
 */

public class MakeupMenuAdapter extends FlexibleAdapter<eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder>>
{
    /**
     * A single stateless instance serves all rows.
     */
    private final View.OnTouchListener m_TouchListener = new TouchGuardListener();

    public MakeupMenuAdapter(List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder>> items, Object listeners)
    {
        super(items, listeners);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads)
    {
        super.onBindViewHolder(holder, position, payloads);
        // Set after super's bind, on every bind, because row views are recycled. It replaces any
        // touch listener already on itemView.
        holder.itemView.setOnTouchListener(m_TouchListener);
    }

    private final static class TouchGuardListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Returning true consumes the event, so the row's click handling never sees it. For
            // example, with the persist state true and the task manager neither busy nor pending,
            // this returns false and the tap goes through.
            return !StatusManager.getInstance().getPersistState() || BeautifierTaskManager.getInstance().isBusy() || BeautifierTaskManager.getInstance().isPending();
        }
    }
}
