/*
 * Holds the views of a face contour panel and keeps them in step with the chosen SKU and colors.
 * The constructor finds the view flipper with its palette image, palette text and brand indicator.
 * It also builds color choosers for flipper children 1 and 2 and for the two perfect-brand
 * palettes. showSku switches to child 0 and loads an item image. showColors switches to the child
 * matching the color count and pushes the colors into that chooser and both perfect-brand holders.
 * Subclasses supply onPaletteClicked, and the panel is held weakly, so showShimmer does nothing
 * once the panel is gone.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facecontour;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.pf.common.helper.ViewHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.ColorChooser;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Stores all views of a FR panel
 */
abstract class FaceContourPanelViews {

    /**
     * Only indices 0 and 1 are read: 0.4 for the one-color chooser, and 0.4 for the two-color
     * chooser and both perfect-brand holders.
     */
    private static final List<Float> ratios = ImmutableList.of(0.4F, 0.4F, 0.6F, 0.7F, 0.8F);
    /**
     * A weak reference, so these views do not keep the panel alive; showShimmer must check it
     * before use.
     */
    private final WeakReference<EditingSessionPanel> panelRef;
    private final ImageView paletteImage;
    private final TextView paletteText;
    private View perfectBrandPaletteWithSkuView;
    private final View brandIndicator;
    private final TextView brandIndicatorText;
    private final BitmapLoader imageLoader;
    private final ViewFlipper flipper;
    private final View toolViewImage;
    private final String featureType = BeautyMode.FACE_CONTOUR.getFeatureType().toString();

    private final View shimmerView;

    FaceContourPanelViews(FaceContourPanel panel) {
        panelRef = new WeakReference<>(panel);
        imageLoader = BitmapLoader.from(ViewHelper.fromActivity(panel.getActivity()));
        flipper = (ViewFlipper) panel.findView(R.id.customToolView);
        paletteImage = (ImageView) flipper.findViewById(R.id.palette_image);
        paletteText = (TextView) flipper.findViewById(R.id.palette_text);
        brandIndicator = flipper.findViewById(R.id.brandNumberIndicator);
        brandIndicatorText = (TextView) flipper.findViewById(R.id.brandNumberIndicatorText);

        final Resources resources = panel.getResources();

        final Drawable shine = resources.getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
        final ImmutableList.Builder<ColorChooser> builder = ImmutableList.builder();
        // Flipper children 1 and 2 show palettes with one and two colors
        for (int left = 0; left < 2; ++left) {
            // count is both the flipper child index and the number of chooser ids: left 0 gives
            // child 1 with one id, left 1 gives child 2 with two ids.
            final int count = left + 1;
            final View colorView = flipper.getChildAt(count);
            final ColorChooser chooser = new ColorChooser.Builder(colorView).setColors(ColorChooser.CHOOSER_IDS.subList(0, count)).
                    setSecondaryColors(Collections.emptyList()).useDefaultStyle().
                    setRatio(ratios.get(left)).
                    setShine(shine).build();
            builder.add(chooser);
        }

        // Index is color count minus one, which showColors relies on when it calls
        // paletteViews.get(length - 1).
        paletteViews = builder.build();

        final View perfectBrandPalette = panel.findView(R.id.perfectBrandPalette);
        perfectBrandPaletteHolder = new ColorChooser.Builder(perfectBrandPalette).setColors(ColorChooser.CHOOSER_IDS.subList(0, 2)).setSecondaryColors(Collections.emptyList()).useDefaultStyle().setRatio(ratios.get(1)).setShine(shine).build();
        // Clicks on the perfect-brand palette go to the subclass through onPaletteClicked.
        perfectBrandPalette.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPaletteClicked();
            }
        });

        perfectBrandPaletteWithSku = panel.findView(R.id.perfectBrandPaletteWithSku);
        perfectBrandPaletteWithSkuHolder = new ColorChooser.Builder(perfectBrandPaletteWithSku).setColors(ColorChooser.CHOOSER_IDS.subList(0, 2)).setSecondaryColors(Collections.emptyList()).useDefaultStyle().setRatio(ratios.get(1)).setShine(shine).build();
        toolViewImage = panel.findView(R.id.toolViewImage);

        shimmerView = perfectBrandPalette.findViewById(R.id.shimmer_animation);
        // Kept invisible until showShimmer makes it visible.
        shimmerView.setVisibility(View.INVISIBLE);

    }

    /**
     * Shows flipper child 0 with an image for the SKU, its name and its brand indicator.
     */
    final void showSku(SkuUnit2 sku) {
        flipper.setDisplayedChild(0);
        final SkuMetadata metadata = sku.getSku();
        final String guid = metadata.getGuid();
        final String palette;
        // With no palette chosen, the palette id comes from the SKU's template, or is "" when no
        // template exists for the guid.
        if (SkuUnit2.Palette.NONE == sku.getPalette()) {
            palette = null == SkuTemplateUtils.getTemplate(guid) ? "" : ViewHelper.wrap(SkuTemplateUtils.getTemplate(guid)).getPaletteGuid();
        } else {
            palette = sku.getPalette().getId();
        }
        String p = SkuManager3.getInstance().getItemImagePath(guid, palette, SkuUnit2.isWhiteListed(guid));
        // An empty or null item image path falls back to the palette icon URL.
        if (TextUtils.isEmpty(p)) {
            p = SkuManager3.getInstance().getPaletteIconUrl(guid, SkuUnit2.isWhiteListed(guid));
        }
        imageLoader.load(p, paletteImage);
        paletteImage.setVisibility(View.VISIBLE);
        setTextOrHide(paletteText, metadata.getName());
        updateBrandIndicator(sku);
    }

    /**
     * The indicator shows the number of SKU entries only while the unit has a SKU and is showing.
     * Otherwise both views turn INVISIBLE, keeping their layout space.
     */
    final void updateBrandIndicator(SkuUnit2 sku) {
        if (sku.hasSku() && sku.isShowing()) {
            brandIndicatorText.setVisibility(View.VISIBLE);
            brandIndicator.setVisibility(View.VISIBLE);
            brandIndicatorText.setText(String.valueOf(sku.getSkuEntries().size()));
        } else {
            brandIndicatorText.setVisibility(View.INVISIBLE);
            brandIndicator.setVisibility(View.INVISIBLE);
        }
    }

    final void showColors(List<YMKPrimitiveData.ColorEntry> colors) {
        final int length = colors.size();
        // Only one or two colors can be drawn. For example, three colors show child 0 with the
        // image gone and the text hidden, and leave the perfect-brand holders unchanged. Two
        // colors show child 2 and fill paletteViews.get(1).
        if (colors.isEmpty() || 2 < length) {
            paletteImage.setVisibility(View.GONE);
            flipper.setDisplayedChild(0);
            setTextOrHide(paletteText, "");
        } else {
            flipper.setDisplayedChild(length);
            paletteViews.get(length - 1).setColors(colors);

            perfectBrandPaletteHolder.setColors(colors);
            perfectBrandPaletteWithSkuHolder.setColors(colors);
        }
    }

    /**
     * Null or empty text hides the view as INVISIBLE, but the text is still set so the view never
     * keeps stale content.
     */
    private static void setTextOrHide(TextView self, CharSequence text) {
        self.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
        self.setText(text);
    }

    /**
     * The two views swap, so exactly one of the SKU palette and the tool image is visible.
     */
    final void setPerfectBrandVisible(boolean visible) {
        perfectBrandPaletteWithSku.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        toolViewImage.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    abstract void onPaletteClicked();

    final private ColorChooser perfectBrandPaletteHolder;
    final private ColorChooser perfectBrandPaletteWithSkuHolder;
    private final View perfectBrandPaletteWithSku;
    final private List<ColorChooser> paletteViews;

    final void showShimmer() {
        final EditingSessionPanel panel = panelRef.get();
        // Returns quietly once the panel has been collected.
        if (null == panel) {
            return;
        }
        final View shimmer = shimmerView;
        shimmer.setVisibility(View.VISIBLE);
        // A new animator is bound to the panel's activity guard and reset each time the shimmer is
        // shown.
        new SkuPanel.BounceAnimator(shimmer, ActivityGuard.of(panel)).reset();
    }
}
