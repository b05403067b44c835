/*
 * Shows the face-contour colour palettes as list cells. Each palette becomes a ColorPaletteItem,
 * which takes the live FACE_CONTOUR colours from MakeupSpecManager when the palette is the one
 * currently in use. Otherwise it takes the palette's own colours. getItemViewType picks a "none"
 * cell or a two-colour cell for each position, and the ViewType constants build the matching
 * holder. Every two-colour holder builds a ColorChooser whose background and shine bitmaps come
 * from one static cache.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.cache.BitmapCache;
import com.pf.common.utility.Bitmaps;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultColorAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.ColorChooser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ContourPaletteAdapter extends DefaultColorAdapter<ColorItemAdapter.ColorItem, ColorItemAdapter.ColorViewHolder> {
    /**
     * getItemViewType returns these ordinals, and the constructor passes values() in declaration
     * order, so each ordinal equals that constant's index in the factory list; reordering the
     * constants changes which holder a type gets.
     */
    protected enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorItemAdapter.ColorViewHolder> {
        NONE {
            @Override
            public ColorItemAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                // The "none" cell reuses the base PaletteViewHolder with its own layout, so it has
                // no ColorChooser.
                return new PaletteViewHolder(layoutInflater.inflate(R.layout.item_color_none_eye_color_video, viewGroup, false));
            }
        },
        PALETTE {
            @Override
            public ColorItemAdapter.ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                // The two-colour holder builds its ColorChooser in its constructor.
                return new PaletteViewHolder.TwoColorViewHolder(layoutInflater.inflate(R.layout.item_live_palette_color_previewer_two_color, viewGroup, false));
            }
        }
    }



    public ContourPaletteAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    protected List<YMKPrimitiveData.ColorEntry> getColors(ColorItemAdapter.ColorItem colorItem) {
        return colorItem.getColorEntries();
    }

    @Override
    protected ColorItemAdapter.ColorItem createItem(SkuUnit2.Palette pallete) {
        return new ColorPaletteItem(pallete);
    }

    @Override
    public int getItemViewType(int position) {

            // A true result from describeItem selects the NONE layout; false selects PALETTE.
            return describeItem(position) ? ViewType.NONE.ordinal() : ViewType.PALETTE.ordinal();

    }

    static class ColorPaletteItem extends ColorItemAdapter.ColorItem {

        public ColorPaletteItem(final SkuUnit2.Palette pallete) {
            super(pallete);
        }

        @Override
        public List<YMKPrimitiveData.ColorEntry> getColorEntries() {
            // The spec's colour list replaces the palette's own colours only if three things hold:
            // the current contour palette guid is non-empty, it matches this palette's id ignoring
            // case, and the list is non-null and non-empty. For example, an empty guid or a
            // different id falls through to super.getColorEntries().
            final String guid = MakeupSpecManager.getInstance().getPaletteGuid(BeautyMode.FACE_CONTOUR);
            final SkuUnit2.Palette pallete = getPalette();
            if (!TextUtils.isEmpty(guid) && pallete.getId().equalsIgnoreCase(guid)) {
                final List<YMKPrimitiveData.ColorEntry> colors = MakeupSpecManager.getInstance().getColorList(BeautyMode.FACE_CONTOUR);
                // unmodifiableList wraps the spec's list as a read-only view instead of copying
                // it, so later changes to that list show through.
                return (colors == null || colors.isEmpty()) ? super.getColorEntries() : Collections.unmodifiableList(colors);
            }
            return super.getColorEntries();
        }
    }

    static class PaletteViewHolder extends ColorItemAdapter.ColorViewHolder {

        PaletteViewHolder(final View itemView) {
            super(itemView);
        }

        static final class TwoColorViewHolder extends PaletteViewHolder {
            /**
             * This cache is static, so every TwoColorViewHolder shares the same bitmaps, keyed by
             * drawable resource id. The cache is constructed with 64. create runs only on a miss.
             */
            private static final BitmapCache<Integer> BITMAP_CACHE = new BitmapCache(64) {
                @Override
                protected Object create(Object key) {
                    return createBitmap((Integer) key);
                }

                // Falls back to decoding the resource, and finally to a blank 1x1 bitmap.
                protected Bitmap createBitmap(Integer resId) {
                    // The raw BitmapCache type is why keys and values pass through as Object and
                    // are cast here.
                    Bitmap bitmap = (Bitmap) super.create(resId);
                    if (Bitmaps.isValid(bitmap)) {
                        return bitmap;
                    } else {
                        bitmap = BitmapFactory.decodeResource(Globals.getInstance().getResources(), resId.intValue());
                        // The 1x1 bitmap means create never returns null, so the BitmapDrawables
                        // built in the constructor always get a bitmap.
                        return Bitmaps.isValid(bitmap) ? bitmap : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    }
                }
            };
            private final ColorChooser palette;

            TwoColorViewHolder(View itemView) {
                super(itemView);

                // The chooser gets the first two chooser ids as colour slots and no secondary
                // colours. Its background and shine images are both taken from the shared cache.
                this.palette = (new ColorChooser.Builder(this.itemView)).setColors(ColorChooser.CHOOSER_IDS.subList(0, 2)).setSecondaryColors(Collections.emptyList()).enableBackground().setBackground(new BitmapDrawable(Globals.getInstance().getResources(), BITMAP_CACHE.get(Integer.valueOf(R.drawable.colorbtn_eyeshadow_color)))).setShineBackground(new BitmapDrawable(Globals.getInstance().getResources(), BITMAP_CACHE.get(Integer.valueOf(R.drawable.colorbtn_eyeshadow_color_shine)))).build();
                // INVISIBLE hides the close icon but keeps its space in the layout.
                this.findView(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
            }

            @Override
            public void updateChildren(List<YMKPrimitiveData.ColorInfo> colors) {
                // The double cast hands the same list object to the chooser as ColorEntry
                // elements; it converts nothing and copies nothing.
                this.palette.updateColors((List<YMKPrimitiveData.ColorEntry>) (List<?>) colors);
                // The cell is shown only after its colours are set.
                this.itemView.setVisibility(View.VISIBLE);
            }
        }


    }
}
