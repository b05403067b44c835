/*
 * Provides RecyclerView adapters for one brand's color palettes in the consultation camera panel.
 * Each subclass picks a view type per position, and a nested ViewType enum builds the matching
 * holder for that type. RecyclerView's onBindViewHolder call is routed into the overridable onBind
 * chain, so each subclass extends the base binding rather than replacing it. The base onBind
 * applies the inherited color binding, marks the selected row activated, and adds a turn-off
 * accessibility description where describeItem holds. The shade finder variant adds category
 * labels, the hair variant adds dye thumbnails, and the lipstick variant adds mask, shimmer and
 * gloss textures looked up from the pattern database.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.LipstickDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.HairDyeCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AccessibilityUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ShadeFinderUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter.ColorItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter.ColorViewHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultColorAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.hairdye.HairDyePaletteAdapter;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern;

/*
   Color palette adapters for a single brand in the consultation camera panel.
 */
class OneBrandPaletteAdapter extends DefaultColorAdapter<ColorItem, ColorViewHolder>
{
    /**
     * Used here only to name the feature in the spoken description of the turn-off row; subclasses
     * either pass it through or fix it, for example SKIN_TONE or HAIR_DYE.
     */
    private final SkuBeautyMode.FeatureMode featureMode;

    /**
     * Every subclass passes Arrays.asList(ViewType.values()) as the factories, so a constant's
     * ordinal equals its index in this list; reordering enum constants changes which layout each
     * view type inflates.
     */
    public OneBrandPaletteAdapter(final Activity activity,
                                  final List<? extends RecyclerAdapter.ViewTypeFactory<ColorViewHolder>> itemViewFactories,
                                  final SkuBeautyMode.FeatureMode featureMode)
    {
        super(activity, itemViewFactories);

        this.featureMode = featureMode;
    }

    @Override
    protected ColorItem createItem(final SkuUnit2.Palette palette)
    {
        return new ColorItem(palette);
    }

    /**
     * RecyclerView only calls this method, so it forwards to onBind, which subclasses override and
     * chain through super.onBind.
     */
    @Override
    public void onBindViewHolder(final ColorViewHolder viewHolder, final int position)
    {
        onBind(viewHolder, position);
    }

    /** The row binding of these lists; subclasses add to it. */
    public void onBind(final ColorViewHolder viewHolder, final int position)
    {
        // This calls DefaultColorAdapter's onBindViewHolder, not the override above, so there is
        // no recursion back through onBind.
        super.onBindViewHolder(viewHolder, position);

        // Every bind sets the activated flag explicitly, so a recycled row never keeps the
        // selected state of the item it showed before.
        viewHolder.itemView.setActivated((position == getSelectedPosition()));

        // Only positions for which describeItem is true get the turn-off description; it is built
        // as the turn-off string, then the feature description for featureMode, then the button
        // string.
        if (describeItem(position))
        {
            final Resources resources = AppContext.get().getResources();

            // Describes the item that turns the feature off
            viewHolder.itemView.setContentDescription(resources.getString(R.string.accessibility_turn_off)
                    + AccessibilityUtils.getFeatureDescription(featureMode)
                    + resources.getString(R.string.accessibility_button));
        }
    }

    static class ShadeFinderPaletteAdapter extends OneBrandPaletteAdapter
    {
        public ShadeFinderPaletteAdapter(final Activity activity)
        {
            // The feature mode is fixed to SKIN_TONE because this adapter always describes the
            // shade finder list.
            super(activity, Arrays.asList(ViewType.values()), SkuBeautyMode.FeatureMode.SKIN_TONE);
        }

        @Override
        public int getItemViewType(final int position)
        {
            // Rows for which describeItem holds use the NONE layout, and all others use the COLOR
            // layout with a category label.
            return describeItem(position) ? ViewType.NONE.ordinal() : ViewType.COLOR.ordinal();
        }

        @Override
        public void onBind(final ColorViewHolder viewHolder, final int position)
        {
            // The base binding runs first. The cast always succeeds because both ViewType
            // factories below create ShadeFinderViewHolder subclasses.
            super.onBind(viewHolder, position);

            ((ShadeFinderViewHolder) viewHolder).bind(this, getItem(position));
        }

        static class ShadeFinderViewHolder extends ColorViewHolder
        {
            public ShadeFinderViewHolder(final View view)
            {
                super(view);
            }

            /**
             * Does nothing by default, so the NONE holder needs no shade-specific binding.
             */
            void bind(final OneBrandPaletteAdapter adapter, final ColorItem item)
            {
            }

            private static class ShadeNoneViewHolder extends ShadeFinderViewHolder
            {
                public ShadeNoneViewHolder(final View view)
                {
                    super(view);
                }
            }

            private static class ShadeCategoryViewHolder extends ShadeFinderViewHolder
            {
                private final TextView categoryText;

                public ShadeCategoryViewHolder(final View view)
                {
                    super(view);

                    categoryText = (TextView) view.findViewById(R.id.shadeCategoryText);
                }

                @Override
                void bind(final OneBrandPaletteAdapter adapter, final ColorItem item)
                {
                    // The palette item's shade id is the key for both the category lookup and the
                    // label lookup.
                    final String shadeId = item.getPalette().getItem().getShadeId();

                    // For example, categories [BEST_MATCH] show the shade label and the hot icon,
                    // while [NONE] clears the label and hides the icon.
                    final List<ShadeFinderUtils.ShadeFinderCategory> categories = ShadeFinderUtils.getItemCategories(shadeId);

                    // Show the shade name
                    if (!categories.contains(ShadeFinderUtils.ShadeFinderCategory.NONE))
                    {
                        categoryText.setText(ShadeFinderUtils.getItemShadeLabel(shadeId));
                    }
                    else
                    {
                        // Clearing to an empty string keeps a recycled holder from showing the
                        // label of the shade it bound before.
                        categoryText.setText("");
                    }

                    // Show the best match icon for only the best match item
                    setHotIconVisible(categories.contains(ShadeFinderUtils.ShadeFinderCategory.BEST_MATCH));
                }
            }
        }

        /**
         * Its constant order must stay NONE, COLOR, because getItemViewType returns these ordinals
         * as indexes into the factory list.
         */
        enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorViewHolder>
        {
            NONE
                    {
                        @Override
                        public ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                        {
                            return new ShadeFinderViewHolder.ShadeNoneViewHolder(
                                    inflater.inflate(R.layout.item_color_none, parent, false));
                        }
                    },
            COLOR
                    {
                        @Override
                        public ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                        {
                            return new ShadeFinderViewHolder.ShadeCategoryViewHolder(inflater.inflate(R.layout.consultation_camera_shade_finder_item_color, parent, false));
                        }
                    },
                    ;
        }
    }

    protected static class LivePaletteAdapter extends OneBrandPaletteAdapter
    {
        public LivePaletteAdapter(final Activity activity, final SkuBeautyMode.FeatureMode featureMode)
        {
            super(activity, Arrays.asList(ViewType.values()), featureMode);
        }

        @Override
        public int getItemViewType(final int position)
        {
            // Chooses the type by reference identity with the inherited defaultItem rather than by
            // describeItem, so only that exact instance gets the NONE layout.
            return getItem(position) == defaultItem ? ViewType.NONE.ordinal() : ViewType.COLOR.ordinal();
        }

        enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorViewHolder>
        {
            NONE
                    {
                        @Override
                        public ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                        {
                            // Accessibility mode is read when the holder is inflated, so a mode
                            // change only affects holders RecyclerView creates after it.
                            return new ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility
                                    : R.layout.item_color_none, parent, false));
                        }
                    },
            COLOR
                    {
                        @Override
                        public ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                        {
                            return new ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?
                                    R.layout.consultation_camera_item_accessibility_color :
                                    R.layout.consultation_camera_item_color, parent, false));
                        }
                    },
        }
    }

    static class LivePaletteExAdapter extends OneBrandPaletteAdapter
    {
        LivePaletteExAdapter(final Activity activity, final SkuBeautyMode.FeatureMode featureMode)
        {
            super(activity, Arrays.asList(ViewType.values()), featureMode);
        }

        @Override
        public int getItemViewType(final int position)
        {
            // Same rule as the shade finder: rows for which describeItem holds get the NONE
            // layout, and the rest use the item_color_ex layout unless accessibility mode is on.
            return describeItem(position) ? ViewType.NONE.ordinal() : ViewType.COLOR.ordinal();
        }

        enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorViewHolder>
        {
            NONE
                    {
                        @Override
                        public ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                        {
                            return new ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility
                                    : R.layout.item_color_none, parent, false));
                        }
                    },
            COLOR
                    {
                        @Override
                        public ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                        {
                            return new ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.consultation_camera_item_accessibility_color
                                    : R.layout.item_color_ex, parent, false));
                        }
                    },
        }
    }

    static class LiveHairPaletteAdapter extends OneBrandPaletteAdapter
    {
        LiveHairPaletteAdapter(final Activity activity)
        {
            super(activity, Arrays.asList(ViewType.values()), SkuBeautyMode.FeatureMode.HAIR_DYE);
        }

        @Override
        public void setItems(final Iterable<SkuUnit2.Palette> palettes)
        {
            // Items are built from the palettes in order, and their first slot is then
            // overwritten. At least one item is needed, because set(0, ...) on an empty list
            // throws IndexOutOfBoundsException.
            final List<ColorItem> items = createItems(palettes);

            // The first item is replaced by the default item
            items.set(0, defaultItem);

            // Installs the list with defaultItem first, so position 0 is the row that reports the
            // off state.
            replaceItems(items);

            // When the preload emits, notifyDataSetChanged rebinds every row so the thumbnails
            // looked up in ColorTextureViewHolder.bind can appear.
            HairDyePaletteAdapter.requestPreload(palettes).subscribe(this::notifyDataSetChanged, RxSchedulers.DEFAULT);
        }

        @Override
        public int getItemViewType(final int position)
        {
            // Either NONE or COLOR is chosen, and its ordinal is the index into the factory list
            // given to the constructor.
            return (describeItem(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        @Override
        public void onBind(final ColorViewHolder viewHolder, final int position)
        {
            // The cast holds because both hair ViewType factories create LiveHairViewHolder
            // subclasses.
            super.onBind(viewHolder, position);

            ((LiveHairViewHolder) viewHolder).bind(this, getItem(position));
        }

        static class LiveHairViewHolder extends ColorViewHolder
        {
            public LiveHairViewHolder(final View view)
            {
                super(view);
            }

            /**
             * Does nothing by default, so the none row shows no texture.
             */
            void bind(final OneBrandPaletteAdapter adapter, final ColorItem item)
            {
            }

            private static class NoneViewHolder extends LiveHairViewHolder
            {
                public NoneViewHolder(final View view)
                {
                    super(view);
                }
            }

            private static class ColorTextureViewHolder extends LiveHairViewHolder
            {
                final ImageView colorTextureView;

                public ColorTextureViewHolder(final View view)
                {
                    super(view);

                    colorTextureView = (ImageView) view.findViewById(R.id.colorItemColorTexture);
                }

                @Override
                void bind(final OneBrandPaletteAdapter adapter, final ColorItem item)
                {
                    // The image is cleared first, so a recycled row shows nothing instead of the
                    // previous texture, including when the early return below is taken.
                    colorTextureView.setImageBitmap(null);

                    // A palette without colors has no dye to look up, so the row is left blank.
                    if (item.getPalette().getColors().isEmpty())
                    {
                        return;
                    }

                    // Only the texture of the first color is shown
                    final YMKPrimitiveData.ColorEntry colorEntry = (YMKPrimitiveData.ColorEntry) item.getPalette().getColors().get(0);

                    // Loads the thumbnail found by dye id and dye mode into the image view with a
                    // cross-fade, tied to the adapter's activity lifecycle.
                    Glide.with(adapter.getActivity())
                            .load(HairDyeCache.findThumb(colorEntry.getDyeId(), colorEntry.getDyeMode()))
                            .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                            .into(colorTextureView);
                }
            }
        }

        enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorViewHolder>
        {
            NONE
                    {
                        @Override
                        public ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                        {
                            return new LiveHairViewHolder.NoneViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?
                                    R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                        }
                    },
            COLOR
                    {
                        @Override
                        public ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                        {
                            return new LiveHairViewHolder.ColorTextureViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?
                                    R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_hair_dye_item_color, parent, false));
                        }
                    },
        }
    }

    static class LipstickPaletteAdapter extends LivePaletteExAdapter
    {
        /**
         * Keyed by the palette id passed from onBind. The builder sets no size or expiry limit, so
         * loaded entries stay for the adapter's lifetime.
         */
        private final LoadingCache<String, MakeupPattern.MakeupEffects> lipstickCache =
                CacheBuilder.newBuilder()
                        .build(CacheLoader.from(LipstickPaletteAdapter::findHolographicPattern));

        /**
         * Created once for the activity and used for the mask drawables of all rows.
         */
        final BitmapLoader bitmapLoader;

        LipstickPaletteAdapter(final Activity activity)
        {
            super(activity, SkuBeautyMode.FeatureMode.LIPSTICK);

            bitmapLoader = BitmapLoader.forActivity(activity);
        }

        private static MakeupPattern.MakeupEffects findHolographicPattern(final String shadeId)
        {
            // Looks up the pattern palette data for the HOLOGRAPHIC lipstick type and the given
            // key. It is called only by the cache when a key is missing.
            return PanelDataCenter.getPatternPaletteData(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getName(), shadeId);
        }

        @Override
        public void onBind(final ColorViewHolder viewHolder, final int position)
        {
            super.onBind(viewHolder, position);

            // Binds the palette to the holder again after super.onBind, before the mask, shimmer
            // and gloss layers are applied.
            viewHolder.bindPalette(getItem(position).getPalette());

            // The source type is passed as null, with a cast that picks the SourceType overload.
            // Only the first returned pattern id is used.
            final List<String> patternIds = LipstickDao.getPatternIds(DatabaseAccessor.getReadableDatabase3(),
                    getItem(position).getPalette().getId(), (YMKPrimitiveData.SourceType) null);
            // An empty or null list yields an empty id, which leads to a null mask code and a null
            // mask drawable in the next two steps.
            final String patternId = CollectionUtils.isEmpty((Collection) patternIds) ? "" : patternIds.get(0);
            // The mask path comes from the lipstick type that the pattern id maps to.
            final String maskCode = TextUtils.isEmpty(patternId) ? null : YMKPrimitiveData.LipstickType.fromPatternId(patternId).getMaskPath();
            // The mask can still be null if the loader has no drawable for that path.
            final BitmapDrawable maskDrawable = TextUtils.isEmpty(maskCode) ? null : bitmapLoader.getDrawable(maskCode);

            // The plain mask path covers three cases: a non-holographic pattern, no pattern at
            // all, or a missing mask. For example, an empty pattern id gives setMaskBitmap(null).
            // Only a holographic pattern with a loaded mask gets the tinted mask and gloss.
            if (!YMKPrimitiveData.isHolographicPattern(patternId) || maskDrawable == null)
            {
                viewHolder.setMaskBitmap((maskDrawable != null) ? maskDrawable.getBitmap() : null);
            }
            else
            {
                // The palette id is used as the cache key, and any load failure comes back as
                // emptyEffects.
                final MakeupPattern.MakeupEffects pattern = getCachedPattern(getItem(position).getPalette().getId(), lipstickCache);
                // If the lookup fell back to emptyEffects, the default shimmer color is used
                // instead of the pattern's own value.
                final int shimmerColorValue = pattern != MakeupPattern.emptyEffects
                        ? pattern.getShimmerColorValue()
                        : YMKPrimitiveData.DEFAULT_SHIMMER_COLOR;

                viewHolder.setMaskBitmapTinted(maskDrawable.getBitmap(), shimmerColorValue);

                // The gloss texture is resolved from the pattern id through a loader obtained for
                // this row's view. A null drawable clears the gloss.
                final BitmapDrawable glossDrawable = BitmapLoader.forView(viewHolder.itemView).getDrawable(YMKPrimitiveData.getGlossTexture(patternId));
                viewHolder.setGlossBitmap(glossDrawable != null ? glossDrawable.getBitmap() : null);
            }
        }

        private static MakeupPattern.MakeupEffects getCachedPattern(final String shadeId, final LoadingCache<String, MakeupPattern.MakeupEffects> cache)
        {
            try
            {
                // Guava's cache throws when the loader fails or returns null. The catch turns
                // every such failure into emptyEffects, so binding a row never throws from this
                // lookup.
                return cache.get(shadeId);
            }
            catch (Throwable e)
            {
                return MakeupPattern.emptyEffects;
            }
        }
    }
}
