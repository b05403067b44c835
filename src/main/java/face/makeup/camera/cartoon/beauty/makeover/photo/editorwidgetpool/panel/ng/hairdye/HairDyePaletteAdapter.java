/*
 * Shows hair-dye palettes as rows of two kinds. A palette with no color entries gets the ORIGINAL
 * layout and no binding work. Any other palette gets the COLOR layout with a thumbnail of its
 * first color entry. setItems hands the palettes to the base adapter, then preloads all palette
 * ids and rebinds every row once that completes. getItemViewType returns an enum ordinal, and
 * ViewType supplies the matching holder.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.hairdye;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pf.common.rx.RxSchedulers;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.HairDyeCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HairDyePaletteAdapter extends ColorItemAdapter<ColorItemAdapter.ColorItem, HairDyePaletteAdapter.PaletteViewHolder> {
    HairDyePaletteAdapter(Activity activity) {
        // The factory list is given in ordinal order, ORIGINAL then COLOR, matching the ordinals
        // that getItemViewType returns.
        super(activity, Arrays.asList(ViewType.values()));
    }

    /**
     * The Disposable returned by subscribe is not kept, and the lint suppression allows that.
     */
    @Override
    @SuppressLint("CheckResult")
    public void setItems(Iterable<SkuUnit2.Palette> items) {
        super.setItems(items);

        // Completion arrives on the main thread, and notifyDataSetChanged then rebinds the rows so
        // preloaded thumbnails show; errors go to RxSchedulers.ON_ERROR.
        requestPreload(items).subscribe(this::notifyDataSetChanged, RxSchedulers.ON_ERROR);

    }

    public void setPalettes(Iterable<SkuUnit2.Palette> palettes) {
        setItems(palettes);
    }

    /**
     * Preloads by palette id, not by color entry, and delivers only completion, on the main
     * thread; two palettes give a two-element id list in iteration order. Being static, it works
     * without an adapter instance.
     */
    public static io.reactivex.Completable requestPreload(Iterable<SkuUnit2.Palette> palettes) {

        List<String> colors = new ArrayList<>();
        for (SkuUnit2.Palette palette : palettes) {
            colors.add(palette.getId());
        }

        return VenusHelper.getInstance().preloadHairDyePalettes(colors).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).ignoreElement();

    }

    @Override
    public int getItemViewType(int position) {
        ColorItemAdapter.ColorItem item = this.getItem(position);
        boolean isOriginal = isOriginal(item.getPalette());
        // ORIGINAL has ordinal 0 and COLOR has ordinal 1, from their declaration order.
        ViewType viewType = isOriginal ? ViewType.ORIGINAL : ViewType.COLOR;
        return viewType.ordinal();
    }

    static boolean isOriginal(SkuUnit2.Palette palette) {
        //如果 color number为空,则认为是原始type
        List<YMKPrimitiveData.ColorEntry> colorEntryList = palette.getColorEntries();
        // A null entry list and an empty one both count as original.
        return colorEntryList == null || colorEntryList.isEmpty();
    }

    @Override
    public void onBindViewHolder(PaletteViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.bind(this, getItem(position));
    }

    @Override
    public ColorItemAdapter.ColorItem createItem(SkuUnit2.Palette palette) {
        // Each palette becomes a plain base ColorItem; the holders read the palette back from it
        // through getPalette.
        return new ColorItemAdapter.ColorItem(palette);
    }

    enum ViewType implements RecyclerAdapter.ViewTypeFactory<PaletteViewHolder> {
        ORIGINAL {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return newViewHolder(inflater, parent);
            }

            public PaletteViewHolder newViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new PaletteViewHolder.OriginalViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        COLOR {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return newViewHolder(inflater, parent);
            }

            public PaletteViewHolder newViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new PaletteViewHolder.ColorPaletteViewHolder(inflater.inflate(R.layout.item_color_hair_dye, parent, false));
            }
        }
    }

    /**
     * Base holder whose bind does nothing, so ORIGINAL rows show only their inflated layout;
     * ColorPaletteViewHolder overrides bind.
     */
    static class PaletteViewHolder extends ColorItemAdapter.ColorViewHolder {
        public PaletteViewHolder(View itemView) {
            super(itemView);
        }

        // Nothing
        void bind(HairDyePaletteAdapter adapter, ColorItemAdapter.ColorItem item) {
        }

        private static class ColorPaletteViewHolder extends PaletteViewHolder {

            final ImageView textureView;

            public ColorPaletteViewHolder(View itemView) {
                super(itemView);
                textureView = (ImageView) itemView.findViewById(R.id.colorItemColorTexture);
            }

            @Override
            void bind(HairDyePaletteAdapter adapter, ColorItemAdapter.ColorItem item) {
                textureView.setImageBitmap(null);
                // 显示预览图片
                List<YMKPrimitiveData.ColorEntry> entryList = item.getPalette().getColorEntries();
                // COLOR holders only get palettes that isOriginal rejected, which have at least
                // one entry; if the list is empty, the method returns with the image already
                // cleared.
                if (entryList.isEmpty()) {
                    return;
                }
                // Only the first entry is previewed, even when a palette holds several colors.
                YMKPrimitiveData.ColorEntry color = entryList.get(0);

                String sha1 = color.getSha1();
                int hairCluster = color.getHairCluster();
                // Loaded by the entry's sha1 and hair cluster, with a cross-fade.
                Glide.with(adapter.getActivity())
                        .load(HairDyeCache.findThumb(sha1, hairCluster))
                        .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                        .into(textureView);

            }
        }

        private static class OriginalViewHolder extends PaletteViewHolder {
            public OriginalViewHolder(View itemView) {
                super(itemView);
            }
        }

    }

}
