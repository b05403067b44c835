/*
 * Lists eyelash palettes as ColorItems with two view types: NONE for the position that
 * describeItem reports and COLOR for every other position. Each bind reads the palette's first
 * pattern from the database through getPatternData and uses its name as the row's spoken
 * description. It then sets the visible name, the selection state and, for the NONE row, a
 * turn-off description that replaces the pattern name. EyelashViewHolder holds the name view and
 * hides its close and new icons.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultColorAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.Arrays;
import java.util.List;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.LipstickDao;

public class LiveEyelashesPaletteAdapter extends DefaultColorAdapter<ColorItemAdapter.ColorItem, LiveEyelashesPaletteAdapter.EyelashViewHolder> {

    LiveEyelashesPaletteAdapter(Activity activity) {
        // getItemViewType returns ordinals of this enum, so this list must keep the NONE, COLOR
        // order.
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public void onBindViewHolder(EyelashViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        ColorItemAdapter.ColorItem colorItem = getItem(position);
        // This runs a database query on every bind, on whichever thread binds the row.
        YMKPrimitiveData.Pattern pattern = getPatternData(colorItem.getPalette());

        // This is overwritten below for the described turn-off item.
        holder.itemView.setContentDescription(pattern.getName());
        holder.setName(colorItem.getName());
        // TextUtils.isEmpty treats both null and "" as empty, so a missing name hides the label
        // instead of showing a blank.
        holder.setNameVisibility(TextUtils.isEmpty(colorItem.getName()) ? View.GONE : View.VISIBLE);

        // Selection is recomputed on every bind, so a recycled holder does not keep the state of
        // its previous position.
        holder.itemView.setSelected(position == getSelectedPosition());
        if (describeItem(position)) {
            Resources resources = AppContext.getContext().getResources();
            holder.itemView.setContentDescription(resources.getString(R.string.accessibility_turn_off) + resources.getString(R.string.accessibility_eye_lashes) + resources.getString(R.string.accessibility_button));
        }
    }


    public static YMKPrimitiveData.Pattern getPatternData(SkuUnit2.Palette palette) {
        // Only the first pattern id for the palette is used. When the query returns nothing (the
        // "none" row), the empty pattern stands for it.
        List<String> patterns = LipstickDao.getPatternIds(DatabaseAccessor.getReadableDatabase3(), palette.getId(), (YMKPrimitiveData.SourceType) null);
        return CollectionUtils.isEmpty(patterns) ? YMKPrimitiveData.Pattern.NONE : PanelDataCenter.getPattern(patterns.get(0));
    }

    @Override
    protected ColorItemAdapter.ColorItem createItem(SkuUnit2.Palette palette) {
        return new ColorItemAdapter.ColorItem(palette);
    }

    @Override
    public int getItemViewType(int position) {
        // The choice is made per position: for example, if describeItem(0) is true, position 0
        // gets NONE.ordinal() = 0 and every other position gets COLOR.ordinal() = 1.
        return (describeItem(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    public enum ViewType implements RecyclerAdapter.ViewTypeFactory<EyelashViewHolder> {
        NONE {
            @Override
            public EyelashViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public EyelashViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                return new EyelashViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
            }
        },
        COLOR {
            @Override
            public EyelashViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public EyelashViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                return new EyelashViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_live_sku_eyelash_accessibility_palette : R.layout.item_live_sku_eyelash_palette, parent, false));
            }
        },
    }

    /**
     * The name view and icons are looked up once per holder. The close and new icons are hidden at
     * construction, and no bind step here shows them again.
     */
    static class EyelashViewHolder extends ColorItemAdapter.ColorViewHolder {
        private final TextView nameView;
        private final View closeIcon;
        private final View newIcon;

        public EyelashViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView)findView(R.id.panel_beautify_template_name);

            this.closeIcon = findView(R.id.panel_beautify_template_close_icon);
            closeIcon.setVisibility(View.GONE);

            this.newIcon = findView(R.id.panel_beautify_template_new_icon);
            newIcon.setVisibility(View.GONE);
        }

        public void setName(CharSequence name) {
            // Every name set during binding is written to the debug log under the "eyelash" tag.
            Log.d("eyelash", "itemName: " + name);
            nameView.setText(name);
        }

        /**
         * Declared final, so subclasses cannot change how the null check guards the name view.
         */
        public final void setNameVisibility(int visibility) {
            if (nameView != null) {
                nameView.setVisibility(visibility);
            }
        }

    }

}
