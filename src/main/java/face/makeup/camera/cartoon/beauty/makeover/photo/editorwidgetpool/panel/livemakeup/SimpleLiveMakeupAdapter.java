/*
 * Lists a mode's palette colors one per position, with no leading no-color entry, so position p
 * reads colors[p] and itemNames[p]. Every getView builds a new swatch and ignores convertView, and
 * there is a single view type.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

public class SimpleLiveMakeupAdapter extends LiveMakeupItemAdapter {
    public SimpleLiveMakeupAdapter(Context context, BeautyMode beautyMode) {
        super(context, beautyMode);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ColorSwatchView result = new ColorSwatchView(this.context);
        result.setColor(this.getColor(position));
        return result;
    }

    @Override
    public int getCount() {
        return this.colors == null || colors.isEmpty() ? 0 : this.colors.size();
    }

    @Override
    public YMKPrimitiveData.ColorEntry getColor(int position) {
        // Out-of-range positions give null; for example, position 4 with four colors.
        return this.colors == null || colors.size() <= position || position < 0 ? null : this.colors.get(position);
    }

    @Override
    String getItemName(int position) {
        return null != itemNames && position >= 0 ? itemNames.get(position) : null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int positiion) {
        return 0;
    }
}
