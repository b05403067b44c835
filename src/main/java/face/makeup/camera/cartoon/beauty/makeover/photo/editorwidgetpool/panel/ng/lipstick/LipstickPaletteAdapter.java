/*
 * Drives a lipstick color-swatch list, where each row draws a mask image that may be tinted with a
 * shimmer color and layered with a gloss texture. setColor stores a shared texture and color key,
 * then rebinds every row. On each bind the key is stamped onto the palette, and bindColorItem
 * picks the mask: the first pattern GUID stored for a non-custom palette's SKU, or the shared
 * texture otherwise. Shimmer colors come from a cache keyed by SKU id and filled lazily through
 * lookupColor. listSelectedFiles turns the first non-default palette into pattern entries, falling
 * back to the SKU's defaults.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.lipstick;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.PatternDaos;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2.Palette;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2.Pattern2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter.ColorItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter.ColorViewHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultColorAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LipstickPaletteAdapter extends DefaultColorAdapter<ColorItem, ColorViewHolder>
{
    /**
     * Copied onto each palette at bind time; it stays empty until setColor is called.
     */
    private String colorKey = "";

    /**
     * Shared mask that bindColorItem uses when a palette yields no mask path of its own; null
     * until setColor succeeds in loading one.
     */
    @Nullable
    private BitmapDrawable textureDrawable;
    /**
     * Guava cache with no size limit or expiry, so entries last as long as the adapter; a miss
     * runs lookupColor on the calling thread.
     */
    private final LoadingCache<String, MakeupPattern.MakeupEffects> colorCache = CacheBuilder.newBuilder()
            .build(CacheLoader.from(LipstickPaletteAdapter::lookupColor));

    LipstickPaletteAdapter(@NonNull final Activity activity, @NonNull final List<Palette> palettes)
    {
        // Row view-type ids are the ViewType ordinals, so this list must keep enum order.
        super(activity, Arrays.asList(ViewType.values()));
        setItems(palettes);
    }

    @NonNull
    private static MakeupPattern.MakeupEffects lookupColor(@NonNull final String paletteData)
    {
        // Always asks with the holographic lipstick type name, whatever the palette's own type.
        return PanelDataCenter.getPatternPaletteData(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getTypeName(), paletteData);
    }

    @Override
    public void onBindViewHolder(@NonNull final ColorViewHolder holder, final int position)
    {
        final Palette palette = this.getItem(position).getPalette();
        // The key is stamped before the base bind and bindPalette, so both see the value from the
        // latest setColor.
        palette.setColorKey(colorKey);
        super.onBindViewHolder(holder, position);
        holder.bindPalette(palette);

        bindColorItem(holder, palette, this.textureDrawable, this.colorCache);
    }

    @Override
    public int getItemViewType(final int position)
    {
        // Rows that describeItem flags use the NONE layout, and all others use the COLOR layout.
        return (describeItem(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    public void setColor(String baseTexUrl, String key)
    {
        this.textureDrawable = BitmapLoader.with(getActivity()).load(baseTexUrl);
        this.colorKey = key;
        // Every row is rebound so that each one picks up the new texture and key through
        // onBindViewHolder.
        this.notifyItemsChanged();
    }

    /**
     * Static and handed its texture and cache as arguments, so it reads no adapter fields. For a
     * custom palette the palette id is the texture GUID and the shared texture is the mask. For
     * other palettes the first database GUID supplies both, and an empty lookup gives an empty
     * GUID and leaves the shared texture as the mask.
     */
    public static void bindColorItem(@NonNull final ColorViewHolder holder, @NonNull final Palette palette,
                                     @Nullable final BitmapDrawable textureDrawable,
                                     @NonNull final LoadingCache<String, MakeupPattern.MakeupEffects> colorCache)
    {
        String texGuidUrl = palette.getId();
        String texBaseUrl = null;
        BitmapDrawable maskDrawable = textureDrawable;
        if (!palette.isCustom())
        {
            final List<String> patternGuidList = PatternDaos.getPatternGuids(DatabaseAccessor.getReadableDatabase3(), palette.getSkuId(), (YMKPrimitiveData.SourceType) null);
            if (!patternGuidList.isEmpty())
            {
                texBaseUrl = YMKPrimitiveData.LipstickType.fromGuid(patternGuidList.get(0)).getMaskPath();
            }

            // An empty GUID list yields an empty string here; hasGloss then decides on that value.
            texGuidUrl = (!patternGuidList.isEmpty() ? patternGuidList.get(0) : "");
        }

        if (texBaseUrl != null)
        {
            // A mask path found in the database replaces the shared texture for this row only.
            maskDrawable = BitmapLoader.with(holder.itemView).load(texBaseUrl);
        }
        @ColorInt final int shimmerColor;
        final Bitmap maskBitMap;
        if (YMKPrimitiveData.hasGloss(texGuidUrl))
        {
            // The cache is keyed by SKU id, not by the pattern GUID used for the gloss check.
            final MakeupPattern.MakeupEffects effects = getCachedColor(palette.getSkuId(), colorCache);
            // The empty entry marks a failed lookup, so the default shimmer color is used instead
            shimmerColor = effects != MakeupPattern.emptyEffects ? effects.getShimmerColorValue() : YMKPrimitiveData.DEFAULT_SHIMMER_COLOR;
            maskBitMap = (maskDrawable != null ? maskDrawable.getBitmap() : null);
            holder.setMaskBitmapTinted(maskBitMap, shimmerColor);
            final BitmapDrawable glossDrawable = BitmapLoader.with(holder.itemView).load(YMKPrimitiveData.getGlossTexture(texGuidUrl));
            holder.setGlossBitmap(glossDrawable != null ? glossDrawable.getBitmap() : null);
        }
        else
        {
            holder.hideGloss();
            holder.setMaskBitmap(maskDrawable != null ? maskDrawable.getBitmap() : null);
        }
    }

    @NonNull
    private static MakeupPattern.MakeupEffects getCachedColor(@NonNull final String colorId, @NonNull final LoadingCache<String, MakeupPattern.MakeupEffects> cache)
    {
        try
        {
            // get can throw checked or unchecked wrappers of a loader failure. Every Throwable is
            // turned into the emptyEffects marker, which bindColorItem tests by identity.
            return cache.get(colorId);
        }
        catch (Throwable e)
        {
            return MakeupPattern.emptyEffects;
        }
    }

    void refreshColor(final String resourceGuid)
    {
        // Guava reloads the entry for this key, keeping the old value until the reload finishes
        // and loading it fresh if it is absent.
        this.colorCache.refresh(resourceGuid);
    }

    @NonNull
    @Override
    public ColorItem createItem(@NonNull final Palette palette)
    {
        return new ColorItem(palette);
    }

    @NonNull
    @Override
    public List<Pattern2> listSelectedFiles(@NonNull final SkuUnit2 skuUnit)
    {
        final int position = indexOfFirstNonDefault();
        // -1 means no row is non-default, so nothing is selected.
        if (position == -1)
        {
            return Collections.emptyList();
        }

        final List<Pattern2> result = new ArrayList<>();

        List<String> resourceList;
        if (!this.getItem(position).getPalette().isCustom())
        {
            // The cast assumes a non-custom palette carries PaletteData; its GUID selects the
            // pattern rows in the database.
            resourceList = PatternDaos.getPatternGuids(DatabaseAccessor.getReadableDatabase3(), ((YMKPrimitiveData.PaletteData) this.getItem(position).getPalette().getData()).getGuid(), (YMKPrimitiveData.SourceType) null);
        }
        else
        {
            resourceList = Collections.emptyList();
        }

        if (!CollectionUtils.isEmpty(resourceList))
        {
            for (final String resource : resourceList)
            {
                result.add(new Pattern2(skuUnit.getSku(), resource));
            }
        }

        // A custom palette or one with no stored patterns leaves the result empty, so the SKU
        // defaults are returned instead.
        return !result.isEmpty() ? result : skuUnit.getDefaultPatterns();
    }

    /**
     * The ordinals are the view-type ids returned by getItemViewType, so reordering the constants
     * changes which layout a row gets.
     */
    enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorViewHolder>
    {
        NONE
                {
                    @NonNull
                    @Override
                    public ColorViewHolder createViewHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent)
                    {
                        return new ColorViewHolder(inflater.inflate(R.layout.item_color_feature_none_ex, parent, false));
                    }
                },

        COLOR
                {
                    @NonNull
                    @Override
                    public ColorViewHolder createViewHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent)
                    {
                        // Inflates through the parent's context and ignores the inflater that is
                        // passed in.
                        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_ex, parent, false);
                        return new ColorViewHolder(view);
                    }
                }
    }
}
