/*
 * Shows eyelash palettes in a recycler grid, with the inherited default item placed ahead of the
 * items built from the given palettes. getItemViewType picks a layout for each row, and the
 * ViewType enum inflates it into a PaletteViewHolder. On binding, each palette is turned into a
 * pattern through a pattern-id lookup in the database and the panel data center, and that
 * pattern's thumbnail is loaded into the row. The row's name label is hidden when the name is
 * empty, or when the row is activated and its palette is builtin, downloaded or premium.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.eyelashes;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.common.utility.ListUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultColorAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.LipstickDao;

class EyelashesPaletteAdapter extends DefaultColorAdapter<ColorItemAdapter.ColorItem, EyelashesPaletteAdapter.PaletteViewHolder> {
    /**
     * Passing every ViewType to the superclass lets it create holders by ordinal. The item list
     * puts defaultItem first, so position 0 is always the default row and the palette items follow
     * from position 1.
     */
    EyelashesPaletteAdapter(Activity activity, List<SkuUnit2.Palette> colorsList) {
        super(activity, Arrays.asList(ViewType.values()));
        setItems(ListUtils.concat(Collections.singletonList(defaultItem), createItems(colorsList)));
    }

    @Override
    public void onBindViewHolder(PaletteViewHolder holder, int position) {
        // The base binding runs first, so the activated state read in the visibility check below
        // reflects whatever the superclass set on this view.
        super.onBindViewHolder(holder, position);
        ColorItemAdapter.ColorItem item = getItem(position);
        SkuUnit2.Palette palette = item.getPalette();
        // This does a database lookup on every bind. resolveColorPattern never returns null, so
        // getThumbnail is safe to call directly.
        holder.setThumbnail(resolveColorPattern(palette).getThumbnail());
        holder.setItemName(item.getName());
        // For example, an activated downloaded palette named "A" hides its label, while the same
        // palette unactivated shows it. An empty name hides the label in every case.
        holder.setNameVisibility(TextUtils.isEmpty(item.getName()) || (holder.itemView.isActivated() && (palette.isBuiltin() || palette.isDownloaded() || palette.isPremium())) ? View.GONE : View.VISIBLE);
    }

    // Uses the palette's first stored pattern, or the default pattern when none is stored.
    private static YMKPrimitiveData.PatternData resolveColorPattern(SkuUnit2.Palette palette) {
        // The palette's data must be a PaletteData for this cast to hold. Its palette id is looked
        // up with a null source type.
        List<String> eyelashIds = LipstickDao.getPatternIds(DatabaseAccessor.getReadableDatabase3(), ((YMKPrimitiveData.PaletteData) palette.getData()).getPaletteId(), (YMKPrimitiveData.SourceType) null);
        String pattern_id = YMKPrimitiveData.PatternData.DEFAULT.getPatternId();
        // When no ids are stored, the default id is kept, and a Throwable is logged so the log
        // shows the calling stack.
        if (!eyelashIds.isEmpty()) {
            pattern_id = eyelashIds.get(0);
        } else {
            Log.wtf("EyelashesPaletteAdapter", "no available pattern for the palette: " + palette, new Throwable());
        }
        // The default pattern is a builtin one; without the builtin template database it stands for itself.
        YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPattern(pattern_id);
        // The fallback covers any id the panel data center cannot resolve, not only the default
        // one.
        return pattern != null ? pattern : YMKPrimitiveData.PatternData.DEFAULT;
    }

    @Override
    public int getItemViewType(int position) {
        // Rows for which describeItem is true get the NONE layout. The ordinal equals the type's
        // index in the list given to the superclass, because that list was built from values() in
        // declaration order.
        return (describeItem(position) ? ViewType.NONE : ViewType.PATTERN).ordinal();
    }

    @Override
    public ColorItemAdapter.ColorItem createItem(SkuUnit2.Palette entry) {
        return new ColorItemAdapter.ColorItem(entry);
    }

    enum ViewType implements RecyclerAdapter.ViewTypeFactory<EyelashesPaletteAdapter.PaletteViewHolder> {
        NONE {
            @Override
            public EyelashesPaletteAdapter.PaletteViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                return new EyelashesPaletteAdapter.PaletteViewHolder(layoutInflater.inflate(R.layout.item_color_feature_none, viewGroup, false));
            }
        },
        PATTERN {
            @Override
            public EyelashesPaletteAdapter.PaletteViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                return new EyelashesPaletteAdapter.PaletteViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_template_eyelash_sku_feature, viewGroup, false));
            }
        }
    }

    /**
     * Caches the name label and the two icons when the holder is built. The close icon and the new
     * icon are hidden here, and nothing in this class shows them again.
     */
    public static class PaletteViewHolder extends ColorItemAdapter.ColorViewHolder {
        private final View closeIcon;
        private final View newIcon;
        private final TextView nameView;

        public PaletteViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView) findView(R.id.panel_beautify_template_name);
            this.closeIcon = findView(R.id.panel_beautify_template_close_icon);
            // Both item layouts must contain the close icon and new icon views, since they are
            // used here without a null check.
            this.closeIcon.setVisibility(View.GONE);
            this.newIcon = findView(R.id.panel_beautify_template_new_icon);
            this.newIcon.setVisibility(View.GONE);
        }

        /**
         * Loads the pattern thumbnail into the item's mask view; a layout without one shows none.
         */
        public void setThumbnail(String thumbnail) {
            final android.widget.ImageView thumbnailView = findView(R.id.colorItemMask);
            if (thumbnailView != null) {
                BitmapLoader.with(thumbnailView).load(thumbnail, thumbnailView);
            }
        }

        public void setItemName(CharSequence name) {
            // Logs each bound name at debug level, once per bind.
            Log.d("eyelash", "itemName: " + name);
            this.nameView.setText(name);
        }

        /**
         * The null check lets layouts without a name view ignore visibility changes.
         */
        final void setNameVisibility(int visibility) {
            if (this.nameView != null) {
                this.nameView.setVisibility(visibility);
            }
        }
    }
}
