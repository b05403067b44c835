/*
 * Lists a beauty mode's palettes as color swatches behind a leading no-color entry. The
 * constructor fetches palettes from PanelDataCenter and lets addTemplates append the mode's
 * default palette. It then records each palette's id and first color in itemNames and colors,
 * whose indexes match data. Adapter position p shows colors[p - 1], so getCount is one more than
 * the number of colors. A bitmap loaded with loadImage is scaled to the swatch size on layout and
 * set on the color swatches.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorEntry;
import com.pf.ymk.model.YMKPrimitiveData.PaletteData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class LiveMakeupItemAdapter extends SelectableAdapter {
    final List<String> itemNames = new ArrayList<>();
    /**
     * First color of each palette, at the palette's index in data.
     */
    final List<YMKPrimitiveData.ColorEntry> colors = new ArrayList<>();
    final List<YMKPrimitiveData.PaletteData> data;
    /**
     * Shared by all swatches; replaced by a scaled copy when the swatch width changes.
     */
    protected Bitmap image;
    private boolean allItemsEnabled = true;
    /**
     * Width the image was last scaled to.
     */
    private int imageWidth;

    LiveMakeupItemAdapter(Context context, BeautyMode beautyMode) {
        // Asks PanelDataCenter for one-color palettes.
        this(context, beautyMode, 1);
    }

    LiveMakeupItemAdapter(Context context, BeautyMode beautyMode, int count) {
        super(context);

        data = PanelDataCenter.getFeatureSpecifiedPalettes(beautyMode, count);
        // Runs before addItem, so a default palette appended here also gets a name and a color.
        addTemplates(data, beautyMode);


        for (YMKPrimitiveData.PaletteData data1 : data) {
            addItem(data1);
        }
    }

    protected void addTemplates(List<YMKPrimitiveData.PaletteData> data, BeautyMode beautyMode) {
        String paletteId = MakeupSpecManager.getInstance().getDefaultPaletteId(beautyMode);
        if (!itemNames.contains(paletteId)) {
            if (PanelDataCenter.hasPalette(paletteId)) {
                PaletteData template = PanelDataCenter.getPaletteById(paletteId);
                final List<ColorEntry> lipColors = PanelDataCenter.getColorsOfPalette(template);
                // Skip the default palette when an equal one is already listed.
                for (PaletteData curr : data) {
                    if (SkuUnit2.isSameColorSet(PanelDataCenter.getColorsOfPalette(curr), curr.getIndex(), lipColors, template.getIndex())) {
                        return;
                    }
                }
                data.add(template);
            }
        }
    }

    private void addItem(YMKPrimitiveData.PaletteData palette) {
        final List<YMKPrimitiveData.ColorEntry> lipColors = PanelDataCenter.getColorsOfPalette(palette);
        // A palette without colors still gets a ColorEntry(0) entry, so colors stays aligned with
        // data and itemNames.
        YMKPrimitiveData.ColorEntry color = lipColors.isEmpty() ?
                new YMKPrimitiveData.ColorEntry(0) : lipColors.get(0);
        this.itemNames.add(palette.getPaletteId());

        this.colors.add(color);
    }

    @Override
    public Object getItem(int position) {
        return this.getColor(position);
    }

    public long getItemId(int i) {
        return 0L;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ColorSwatchView result;
        // The list hands back only views of the same type (see getItemViewType), so the none item
        // and color swatches never share views, and the setup done at creation stays valid.
        if (convertView != null) {
            result = (ColorSwatchView) convertView;
        } else {
            result = new ColorSwatchView(this.context);
            // Position 0 is the "no color" item.
            if (position == 0) {
                View zero = result.findViewById(R.id.nullItemBackground);
                zero.setBackgroundResource(R.drawable.texture_contact_none);
            } else {
                final ColorSwatchView swatch = result;
                // Layout happens after getView returns, so this listener fits the shared image to
                // the swatch's real size and binds it again.
                result.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (image == null) {
                            return;
                        }

                        // Rescales only on a width change: after the image is scaled for one 120
                        // px swatch, another 120 px swatch reuses the scaled bitmap.
                        if (imageWidth != v.getWidth()) {
                            image = Bitmap.createScaledBitmap(image, v.getWidth(), v.getHeight(), true);
                            imageWidth = v.getWidth();
                        }

                        bindColorView(swatch, position);
                    }
                });
            }
        }

        if (position == 0)
            return result;
        else {
            result.setColor(this.getColor(position));
            bindColorView(result, position);
            return result;
        }

    }

    protected void bindColorView(ColorSwatchView view, int position) {
        if (image != null) {
            view.setImage(image);
        }
    }

    public void loadImage(String filePath) {
        if (filePath != null) {
            InputStream instream = null;
            try {
                if (filePath.indexOf("assets://") == 0) {
                    instream = new BufferedInputStream(context.getAssets().open(filePath.substring("assets://".length())));
                    image = BitmapFactory.decodeStream(instream);
                } else {
                    instream = null;
                    // decodeFile returns null when the file can't be decoded, and bindColorView
                    // then sets no image.
                    image = BitmapFactory.decodeFile(filePath);
                }
                // A width of 0 makes the next layout rescale the new bitmap.
                imageWidth = 0;
            } catch (IOException e) {
                Log.e("BeautyToolPanelItemAdapter", e.toString());
            } finally {
                if (instream != null) {
                    try {
                        instream.close();
                    } catch (IOException e) {
                        Log.e("BeautyToolPanelItemAdapter", e.toString());
                    }
                }
            }
        }
    }

    public boolean areAllItemsEnabled() {
        return this.allItemsEnabled;
    }

    String getItemName(int position) {
        // Position 0, the no-color entry, has no name; position p reads itemNames[p - 1].
        if (null != itemNames && position > 0)
            return this.itemNames.get(position - 1);
        else
            return null;
    }

    public int getCount() {
        if (this.colors != null)
            return this.colors.size() + 1;
        else
            return 0;
    }

    /**
     * Position 0 has no color; for example, position 2 returns colors[1].
     */
    public YMKPrimitiveData.ColorEntry getColor(int position) {
        if (this.colors != null && position > 0)
            return this.colors.get(position - 1);
        else
            return null;
    }

    /**
     * Type 0 is the no-color entry and type 1 is every color swatch.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int positiion) {
        return positiion == 0 ? 0 : 1;
    }
}
