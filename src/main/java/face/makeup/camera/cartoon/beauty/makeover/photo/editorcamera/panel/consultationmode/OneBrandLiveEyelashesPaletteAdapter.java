/*
 * Eyelash palette adapter for consultation mode. setItems converts palettes into ColorItems and
 * puts defaultItem in front, so position 0 is the "none" entry and palette n shows at position n +
 * 1. On each bind, the mask comes from the thumbnail of the first pattern linked to the palette in
 * the database, the item name is shown, and position 0 gets a spoken description. getItemViewType
 * uses describeItem to pick the NONE or COLOR holder.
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
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter.ColorItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter.ColorViewHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultColorAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter.ViewTypeFactory;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import java.util.Arrays;
import java.util.List;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.LipstickDao;

class OneBrandLiveEyelashesPaletteAdapter extends DefaultColorAdapter<ColorItem, OneBrandLiveEyelashesPaletteAdapter.EyelashPaletteViewHolder> {
    @Override
    public void setItems(Iterable<SkuUnit2.Palette> palettes) {
        // The list returned by createItems must accept add at index 0 for the default item to be
        // prepended.
        List<ColorItem> items = createItems(palettes);
        items.add(0, defaultItem);
        replaceItems(items);
    }

    @Override
    public void onBindViewHolder(EyelashPaletteViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        ColorItem colorItem = getItem(position);
        // Looks up the palette's pattern each time a holder is bound, then decodes its thumbnail
        // file into the mask; createFromPath returns null when the file cannot be decoded.
        YMKPrimitiveData.PatternData patternData = buildColorName(colorItem.getPalette());
        holder.setMaskDrawable(android.graphics.drawable.Drawable.createFromPath(patternData.getThumbnailPath()));
        holder.setItemName((CharSequence) colorItem.getName());
        // An empty name hides the name view instead of leaving a blank label.
        holder.setNewIconVisibility(TextUtils.isEmpty(colorItem.getName()) ? View.GONE : View.VISIBLE);
        holder.itemView.setSelected(position == getSelectedPosition());

        // Position 0 holds the default item from setItems. Its description joins three strings
        // with no separator between them.
        if (position == 0) {
            Resources resources = AppContext.get().getResources();
            holder.itemView.setContentDescription(
                    resources.getString(R.string.accessibility_turn_off) +
                            resources.getString(R.string.accessibility_eye_lashes) +
                            resources.getString(R.string.accessibility_button)
            );
        }
    }

    /**
     * Uses only the first pattern id linked to the palette id. When that list is empty, an empty
     * id goes to PanelDataCenter.getPattern instead of indexing into the list.
     */
    private static YMKPrimitiveData.PatternData buildColorName(SkuUnit2.Palette palette) {
        List<String> colors = LipstickDao.getPatternIds(DatabaseAccessor.getReadableDatabase3(), palette.getId(), (YMKPrimitiveData.SourceType) null);
        return PanelDataCenter.getPattern(CollectionUtils.isEmpty(colors) ? "" : colors.get(0));
    }

    OneBrandLiveEyelashesPaletteAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    protected ColorItem createItem(SkuUnit2.Palette c) {
        return new ColorItem(c);
    }

    static class EyelashPaletteViewHolder extends ColorViewHolder {
        /**
         * Child views found by id in the constructor. The layouts inflated by both ViewType
         * factories must contain all three ids.
         */
        private final TextView nameView;
        private final View closeIcon;
        private final View newIcon;

        public EyelashPaletteViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) findView(R.id.panel_beautify_template_name);
            closeIcon = findView(R.id.panel_beautify_template_close_icon);
            // Both icons start hidden, and nothing in this class makes them visible again.
            closeIcon.setVisibility(View.GONE);
            newIcon = findView(R.id.panel_beautify_template_new_icon);
            newIcon.setVisibility(View.GONE);
        }

        public void setItemName(CharSequence name) {
            Log.d("eyelash", "itemName: " + name);
            nameView.setText(name);
        }

        /**
         * Applies the given visibility to the name view, and skips it when that view is null.
         */
        private void setNewIconVisibility(int visible) {
            if (nameView != null) {
                nameView.setVisibility(visible);
            }
        }
    }

    @Override
    public int getItemViewType(int i) {
        // describeItem picks the NONE holder; every other position gets COLOR.
        return describeItem(i) ? ViewType.NONE.ordinal() : ViewType.COLOR.ordinal();
    }

    /**
     * NONE has ordinal 0 and uses the shared "none" layout; COLOR has ordinal 1 and uses the
     * eyelash palette layout.
     */
    enum ViewType implements ViewTypeFactory<EyelashPaletteViewHolder> {
        NONE {
            @Override
            public EyelashPaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new EyelashPaletteViewHolder(
                        inflater.inflate(ConsultationModeUnit.usesAccessibilityLayouts() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
            }
        },
        COLOR {
            @Override
            public EyelashPaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new EyelashPaletteViewHolder(inflater.inflate(
                        ConsultationModeUnit.usesAccessibilityLayouts() ? R.layout.item_live_sku_eyelash_accessibility_palette : R.layout.item_live_sku_eyelash_palette, parent, false));
            }
        };
    }
}
