/*
 * Base for makeup menu rows that carry an icon resource and a title resource. Two items are equal
 * when both resource IDs match, even across subclasses. bindViewHolder is empty, so subclasses
 * call super and do the binding themselves.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.makeupmenu;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

abstract class BaseMakeupItem<VH extends eu.davidea.viewholders.FlexibleViewHolder> extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<VH>
{
    private final int m_TitleRes;
    private final int m_IconRes;

    BaseMakeupItem(int iconRes, int titleRes)
    {
        m_TitleRes = titleRes;
        m_IconRes = iconRes;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, VH holder, int position, List<Object> payloads)
    {

    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof BaseMakeupItem)
        {
            BaseMakeupItem item = (BaseMakeupItem) o;
            return m_TitleRes == item.m_TitleRes && m_IconRes == item.m_IconRes;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // XOR of the two IDs, consistent with equals. Swapped pairs such as (1, 2) and (2, 1) get
        // the same hash.
        return m_TitleRes ^ m_IconRes;
    }

    public int getIconRes()
    {
        return m_IconRes;
    }

    public int getTitleRes()
    {
        return m_TitleRes;
    }
}
