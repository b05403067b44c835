/*
 * Drives the eye shadow tool area of a panel, a ViewFlipper whose child 0 shows a palette preview
 * image and name and whose children 1 to 5 each hold a ColorChooser sized for that many colors.
 * The constructor builds the five choosers once, all sharing one half-resolution shine drawable as
 * background. bind returns to child 0 and loads the SKU's preview image and name. setColors then
 * switches to the chooser that matches the color count, or falls back to a blank child 0 when the
 * list is empty or longer than five.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeshadow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.pf.common.image.ImageRequests;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.ColorChooser;

import java.util.Collections;
import java.util.List;

final class EyeShadowPaletteView
{
  /**
   * Start positions for the adjust markers: entry i goes to the chooser for i + 1 colors, so the
   * one- and two-color choosers both start at 0.4.
   */
  private static final List<Float> ALPHA_STEPS = ImmutableList.of(Float.valueOf(0.4F), Float.valueOf(0.4F), Float.valueOf(0.6F), Float.valueOf(0.7F), Float.valueOf(0.8F));
  private final BitmapLoader colorManager;
  private final String featureType = BeautyMode.EYE_SHADOW.getFeatureType().toString();
  private final ImageView paletteImage;
  private final TextView paletteText;
  private final List<ColorChooser> swatchViews;
  private final ViewFlipper toolFlipper;

  EyeShadowPaletteView(EyeShadowPanel panel)
  {
    this.colorManager = BitmapLoader.create(ImageRequests.forActivity(panel.getActivity()));
    this.toolFlipper = ((ViewFlipper)panel.findView(R.id.customToolView));
    this.paletteImage = ((ImageView)this.toolFlipper.findViewById(R.id.palette_image));
    this.paletteText = ((TextView)this.toolFlipper.findViewById(R.id.palette_text));
    BitmapFactory.Options options = new BitmapFactory.Options();
    // A sample size of 2 decodes the shine image at half width and half height, a quarter of the
    // pixels.
    options.inSampleSize = 2;
    Bitmap bitmap = BitmapFactory.decodeResource(panel.getResources(), R.drawable.colorbtn_eyeshadow_color_shine, options);
    // This single drawable is set as the background of all five choosers.
    BitmapDrawable shineDrawable = new BitmapDrawable(panel.getResources(), bitmap);
    ImmutableList.Builder<ColorChooser> builder = ImmutableList.builder();
    // flipper child 0 shows the palette image, children 1..5 hold choosers for 1..5 colors
    for (int i = 0; i < 5; i++)
    {
      int count = i + 1;
      View child = this.toolFlipper.getChildAt(count);
      ColorChooser.Builder chooserBuilder = new ColorChooser.Builder(child);
      // The chooser for count colors takes the first count ids of CHOOSER_IDS (count 3 takes ids 0
      // to 2) and starts with nothing selected.
      builder.add(chooserBuilder.setColors(ColorChooser.CHOOSER_IDS.subList(0, count)).setSelected(Collections.emptyList()).enableAdjustMarker().setAdjustMarkerPosition(ALPHA_STEPS.get(i).floatValue()).setBackground(shineDrawable).build());
    }
    this.swatchViews = builder.build();
  }

  private static void setTextOrHide(TextView view, CharSequence text)
  {
    int visibility;
    // INVISIBLE rather than GONE keeps the text's layout space, and the text is still set so an
    // empty name clears the previous one.
    if (TextUtils.isEmpty(text))
      visibility = View.INVISIBLE;
    else
      visibility = View.VISIBLE;
    view.setVisibility(visibility);
    view.setText(text);
  }

  /**
   * Returns the first non-empty palette id, or an empty string when the SKU has no palettes or
   * every id is empty.
   */
  private String firstNonEmptyName(SkuUnit2 sku)
  {
    for (SkuUnit2.Palette palette : sku.getPalettes())
    {
      if (!TextUtils.isEmpty(palette.getId()))
        return palette.getId();
    }
    return "";
  }

  public final void bind(SkuUnit2 sku)
  {
    // Going back to child 0 hides any swatch chooser left showing by an earlier setColors call.
    this.toolFlipper.setDisplayedChild(0);
    SkuMetadata metadata = sku.getSku();
    String skuId = metadata.getGuid();
    String paletteId = sku.getPalette().getId();
    if (TextUtils.isEmpty(paletteId))
      paletteId = firstNonEmptyName(sku);
    String previewId = SkuManager3.getInstance().getItemImagePath(skuId, paletteId, SkuUnit2.isWhiteListed(skuId));
    // When no item image path exists for this SKU and palette, the SKU's palette icon URL is
    // loaded instead.
    if (TextUtils.isEmpty(previewId))
      previewId = SkuManager3.getInstance().getPaletteIconUrl(skuId, SkuUnit2.isWhiteListed(skuId));
    this.colorManager.load(previewId, this.paletteImage);
    setTextOrHide(this.paletteText, metadata.getName());
  }

  public final void setColors(List<YMKPrimitiveData.ColorEntry> colors)
  {
    int count = colors.size();
    // A list of six colors, for example, has no matching flipper child, so the preview is cleared
    // and its name hidden.
    if ((colors.isEmpty()) || (count > 5))
    {
      this.toolFlipper.setDisplayedChild(0);
      this.paletteImage.setImageDrawable(null);
      setTextOrHide(this.paletteText, "");
      return;
    }
    // The child index equals the color count and the chooser index is one less: three colors show
    // child 3 and fill swatchViews index 2.
    this.toolFlipper.setDisplayedChild(count);
    this.swatchViews.get(count - 1).setColors(colors);
  }
}
