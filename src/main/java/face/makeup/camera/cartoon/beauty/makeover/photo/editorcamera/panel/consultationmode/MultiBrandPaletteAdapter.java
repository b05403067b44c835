/*
 * Color-swatch adapters for the consultation-mode palette lists, built on DefaultColorAdapter. The
 * base class's binding calls the superclass binding, marks the selected position as activated and,
 * at positions where describeItem returns true, sets a spoken "turn off" description built from
 * the feature mode. Each nested subclass gets its NONE or COLOR view type from describeItem and
 * inflates an accessibility layout or a regular layout, depending on
 * ConsultationModeUnit.isAccessibilityMode() at the moment the holder is created. The hair-dye
 * subclass also preloads palettes and loads dye texture thumbnails, and the lipstick subclass
 * draws tinted or plain mask bitmaps taken from the database and a lookup cache.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pf.common.AppContext;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.HairDyeCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AccessibilityUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultColorAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.hairdye.HairDyePaletteAdapter;

import java.util.Arrays;
import java.util.List;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.LipstickDao;

class MultiBrandPaletteAdapter extends DefaultColorAdapter<ColorItemAdapter.ColorItem, ColorItemAdapter.ColorViewHolder> {

    /**
     * Feature mode passed to AccessibilityUtils when building the turn-off content description; it
     * is not used for anything else here.
     */
    private final SkuBeautyMode.FeatureMode mode;

    /**
     * Private, so only the nested subclasses can create instances; each of them passes
     * Arrays.asList(ViewType.values()), which keeps the list order the same as the ordinals its
     * getItemViewType returns.
     */
    private MultiBrandPaletteAdapter(final Activity activity, List<? extends RecyclerAdapter.ViewTypeFactory<ColorItemAdapter.ColorViewHolder>> viewTypes, SkuBeautyMode.FeatureMode mode) {
        super(activity, viewTypes);
        this.mode = mode;
    }

    @Override
    protected ColorItemAdapter.ColorItem createItem(SkuUnit2.Palette palette) {
        return new ColorItemAdapter.ColorItem(palette);
    }

    @Override
    public void onBindViewHolder(ColorItemAdapter.ColorViewHolder holder, int position) {
        // Binding goes through bindColorViewHolder so that subclasses can override one method and
        // chain to it with super.
        bindColorViewHolder(holder, position);
    }

    /** The row binding of these lists; subclasses add to it. */
    public void bindColorViewHolder(ColorItemAdapter.ColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Set on every bind, not only when true, so a recycled row that was the selected one loses
        // its activated state at other positions.
        holder.itemView.setActivated(position == getSelectedPosition());
        if (describeItem(position)){
            final Resources resources = AppContext.get().getResources();
            // The three parts are joined with no separator between them, so any spacing has to
            // come from the string resources and the feature description.
            holder.itemView.setContentDescription(resources.getString(R.string.accessibility_turn_off)+ AccessibilityUtils.getFeatureDescription(mode)+resources.getString(R.string.accessibility_button));
        }
    }

    /**
     * Plain live-camera variant; its two factories differ only in the layouts they inflate.
     */
    protected static class LivePaletteAdapter extends MultiBrandPaletteAdapter {
        public LivePaletteAdapter(Activity activity, SkuBeautyMode.FeatureMode mode) {
            super(activity, Arrays.asList(ViewType.values()), mode);
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the ordinal, which is this enum's index in the viewTypes list handed to the
            // constructor.
            return (describeItem(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorItemAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorItemAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // The layout is chosen once, when the holder is created, so a change to
                    // accessibility mode has no effect on holders that already exist.
                    return new ColorItemAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode()? R.layout.item_color_none_accessibility :R.layout.item_color_none, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorItemAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ColorItemAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?
                            R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_item_color, parent, false));
                }
            }
        }
    }

    /**
     * Same view-type logic as LivePaletteAdapter, but outside accessibility mode it inflates the
     * _ex layouts; LipstickPaletteAdapter builds on this class.
     */
    static class MultiBrandPaletteExAdapter extends MultiBrandPaletteAdapter {
        MultiBrandPaletteExAdapter(Activity activity, SkuBeautyMode.FeatureMode mode) {
            super(activity, Arrays.asList(ViewType.values()), mode);
        }

        @Override
        public int getItemViewType(int position) {
            return (describeItem(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorItemAdapter.ColorViewHolder> {
            NONE {
                @Override
                public ColorItemAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ColorItemAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility :R.layout.item_color_none_ex, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorItemAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ColorItemAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?R.layout.consultation_camera_item_accessibility_color : R.layout.item_color_ex, parent, false));
                }
            }
        }
    }

    /**
     * Hair-dye variant with a fixed HAIR_DYE mode; its holders are HairColorViewHolder subclasses
     * that can show a dye texture.
     */
    static class LiveHairPaletteAdapter extends MultiBrandPaletteAdapter {
        LiveHairPaletteAdapter(Activity activity) {
            super(activity, Arrays.asList(ViewType.values()), SkuBeautyMode.FeatureMode.HAIR_DYE);
        }

        @Override
        public void setItems(Iterable<SkuUnit2.Palette> palettes) {
            List items = createItems(palettes);
            // The entry at index 0 is replaced by defaultItem before the list is handed over.
            items.set(0, defaultItem);
            replaceItems(items);
            // The rows are shown right away, and once the palette preload completes every row is
            // re-bound through notifyDataSetChanged so that thumbnails can load; errors go to the
            // shared Rx error handler.
            HairDyePaletteAdapter.requestPreload(palettes).subscribe(this::notifyDataSetChanged, RxSchedulers.ERROR_HANDLER);
        }

        @Override
        public int getItemViewType(int position) {
            return describeItem(position)? ViewType.NONE.ordinal(): OneBrandPaletteAdapter.LiveHairPaletteAdapter.ViewType.COLOR.ordinal();
        }

        @Override
        public void bindColorViewHolder(ColorItemAdapter.ColorViewHolder holder, int position) {
            // The cast relies on this adapter's ViewType factories, both of which create
            // HairColorViewHolder subclasses.
            super.bindColorViewHolder(holder, position);
            ((HairColorViewHolder) holder).bindItem(this, getItem(position));
        }

        static class HairColorViewHolder extends ColorItemAdapter.ColorViewHolder {

            public HairColorViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * Does nothing by default, which is the behavior NoneViewHolder keeps;
             * ColorTextureViewHolder overrides it to load a texture.
             */
            void bindItem(MultiBrandPaletteAdapter adapter, ColorItemAdapter.ColorItem item) {
            }

            private static class NoneViewHolder extends HairColorViewHolder {
                public NoneViewHolder(View itemView) {
                    super(itemView);
                }
            }

            private static class ColorTextureViewHolder extends HairColorViewHolder {
                final ImageView colorTexture;

                public ColorTextureViewHolder(View itemView) {
                    super(itemView);
                    colorTexture = itemView.findViewById(R.id.colorItemColorTexture);
                }

                @Override
                void bindItem(MultiBrandPaletteAdapter adapter, ColorItemAdapter.ColorItem item) {
                    // Cleared first so that a recycled holder does not go on showing the previous
                    // row's texture while Glide loads, or when the palette has no colors.
                    colorTexture.setImageBitmap(null);
                    if (item.getPalette().getColors().isEmpty()) {
                        return;
                    }
                    // Only the first color entry of the palette decides the thumbnail; its dye id
                    // and dye mode are the lookup key for HairDyeCache.findThumb.
                    final YMKPrimitiveData.ColorEntry entry = item.getPalette().getColors().get(0);
                    // Load the texture thumbnail of the first color into the item.
                    Glide.with(adapter.getActivity())
                                 .load(HairDyeCache.findThumb(entry.getDyeId(), entry.getDyeMode()))
                                 .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                                 .into(colorTexture);
                }
            }
        }

        /**
         * Factories return HairColorViewHolder, so the cast in bindColorViewHolder holds for every
         * holder that this enum creates.
         */
        enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorItemAdapter.ColorViewHolder> {
            NONE {
                @Override
                public HairColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new HairColorViewHolder.NoneViewHolder(inflater.inflate(ConsultationModeUnit.
                            isAccessibilityMode() ? R.layout.item_color_none_accessibility:R.layout.item_color_none, parent, false));
                }
            },
            COLOR {
                @Override
                public HairColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new HairColorViewHolder.ColorTextureViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_hair_dye_item_color, parent, false));
                }
            }
        }
    }

    /**
     * Inherits the _ex layouts and the NONE/COLOR selection from MultiBrandPaletteExAdapter and
     * adds mask rendering on top of them.
     */
    static class LipstickPaletteAdapter extends MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter {
        /**
         * Unbounded Guava cache from a string key to pattern effects, filled on first use through
         * findLipstickData; bindColorViewHolder uses the palette id as the key.
         */
        private final LoadingCache<String, MakeupPattern.MakeupEffects> textureCache = CacheBuilder.newBuilder()
                .build(CacheLoader.from(guid -> findLipstickData(guid)));
        final BitmapLoader textureLoader;

        private static MakeupPattern.MakeupEffects findLipstickData(String guid) {
            // Looks the key up under the HOLOGRAPHIC lipstick type's name.
            return PanelDataCenter.getPatternPaletteData(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getName(), guid);
        }

        LipstickPaletteAdapter(Activity activity) {
            super(activity, SkuBeautyMode.FeatureMode.LIPSTICK);
            // The loader is tied to the activity and is used for the per-type mask bitmaps.
            textureLoader = BitmapLoader.of(activity);
        }

        @Override
        public void bindColorViewHolder(ColorItemAdapter.ColorViewHolder holder, int position) {
            super.bindColorViewHolder(holder, position);
            holder.bindPalette(getItem(position).getPalette());
            final SQLiteDatabase db = DatabaseAccessor.getReadableDatabase3();
            final String sku = getItem(position).getPalette().getId();
            final String guid;
            {
                    // The guid is the first one LipstickDao finds for this palette's SKU, or ""
                    // when there are none.
                    final List<String> guids = LipstickDao.findGuids(db, sku, (YMKPrimitiveData.SourceType) null);
                    guid = !CollectionUtils.isEmpty(guids) ? guids.get(0) : "";
            }
            String colorPath;
            {
                // With no guid there is no lipstick type to ask for a mask path, so colorPath
                // stays null and no bitmap is loaded.
                if (!TextUtils.isEmpty(guid)) {
                    final YMKPrimitiveData.LipstickType type = YMKPrimitiveData.LipstickType.fromKey(guid);
                    colorPath = type.getMaskPath();
                } else {
                    colorPath = null;
                }
            }
            final BitmapDrawable bitmap = !TextUtils.isEmpty(colorPath) ? textureLoader.load(colorPath) : null;
            // The tinted-plus-gloss path runs only when the guid passes YMKPrimitiveData.isValid
            // and the mask bitmap loaded; otherwise the plain mask is set, and null clears it.
            if (YMKPrimitiveData.isValid(guid) && bitmap != null) {
                final MakeupPattern.MakeupEffects effects =
                        getCachedLipstick(getItem(position).getPalette().getId(), textureCache);
                // The fallback is chosen by reference comparison with MakeupPattern.emptyEffects,
                // which is what getCachedLipstick returns on any failure; in that case
                // DEFAULT_INTENSITY stands in as the tint value.
                final int colorValue = effects != MakeupPattern.emptyEffects ?
                        effects.getShimmerColorValue() : YMKPrimitiveData.DEFAULT_INTENSITY;
                holder.setMaskBitmapTinted(bitmap.getBitmap(), colorValue);
                // The gloss overlay always comes from the default mask path, loaded through a
                // loader bound to the row view; a failed load passes null.
                final BitmapDrawable mask = BitmapLoader.forView(holder.itemView).load(YMKPrimitiveData.getDefaultMaskPath());
                holder.setGlossBitmap(mask != null ? mask.getBitmap() : null);
            } else {
                holder.setMaskBitmap(bitmap != null ? bitmap.getBitmap() : null);
            }
        }

        /**
         * Catches Throwable, so ExecutionException, unchecked loader errors and Guava's
         * InvalidCacheLoadException (thrown when the loader returns null) all end as emptyEffects.
         * Guava does not cache failed loads, so the key is tried again on the next bind.
         */
        private static MakeupPattern.MakeupEffects getCachedLipstick(String guid, LoadingCache<String, MakeupPattern.MakeupEffects> cache) {
            try {
                return cache.get(guid);
            } catch (Throwable e) {
                return MakeupPattern.emptyEffects;
            }
        }
    }
}
