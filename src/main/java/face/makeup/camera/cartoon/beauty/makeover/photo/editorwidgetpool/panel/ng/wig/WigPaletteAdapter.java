/*
 * Wig color-swatch adapter with a single row layout. Each holder sets a hair texture image once,
 * when it is created. On update only the first ColorInfo is used: it sets the serial color and
 * paints the swatch background in that RGB at a fixed alpha.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.wig;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.Arrays;
import java.util.List;

class WigPaletteAdapter extends ColorItemAdapter<ColorItemAdapter.ColorItem, WigPaletteAdapter.ColorViewHolder>
{
    enum ViewType implements RecyclerAdapter.ViewTypeFactory<WigPaletteAdapter.ColorViewHolder>
    {
        COLOR
                {
                    @NonNull
                    @Override
                    public ColorViewHolder createViewHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent)
                    {
                        return new ColorViewHolder(inflater.inflate(R.layout.item_color_feature, parent, false));
                    }
                }
    }

    WigPaletteAdapter(@NonNull final Activity activity)
    {
        // The row type list has one entry, so COLOR's ordinal 0 is the only view-type id.
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public int getItemViewType(final int position)
    {
        // Every row uses the COLOR layout, whatever its position.
        return ViewType.COLOR.ordinal();
    }

    @NonNull
    @Override
    public ColorItemAdapter.ColorItem createItem(@NonNull final SkuUnit2.Palette palette)
    {
        return new ColorItemAdapter.ColorItem(palette);
    }

    public static class ColorViewHolder extends ColorItemAdapter.ColorViewHolder
    {
        public ColorViewHolder(@NonNull final View itemView)
        {
            super(itemView);
            // The texture is set once per holder, not on each bind, because recycled holders keep
            // it.
            final ImageView imageView = (ImageView) findView(R.id.colorItemColorTexture);
            imageView.setImageResource(R.drawable.texture_hair);
        }

        @Override
        public final void updateChildren(@NonNull final List<YMKPrimitiveData.ColorInfo> colors)
        {
            // An empty list leaves the swatch as it was, with no color cleared or reset.
            if (!colors.isEmpty())
            {
                final YMKPrimitiveData.ColorInfo color = colors.get(0);
                updateSerialColor(color);
                // Alpha 204 of 255 is about 80% opacity; for example, red (255, 0, 0) becomes
                // 0xCCFF0000.
                this.colorView.setBackgroundColor(Color.argb(204, color.getRed(), color.getGreen(), color.getBlue()));
            }
        }
    }
}
