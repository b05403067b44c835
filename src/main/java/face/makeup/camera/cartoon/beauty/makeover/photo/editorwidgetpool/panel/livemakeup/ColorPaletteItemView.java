/*
 * Multi-color palette item. It inflates its layout and builds a single-select ColorChooser that
 * shows the colors passed to setColors. It shows or hides the new badge on request, and its close
 * icon stays hidden.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.ColorChooser;

import java.util.Collections;
import java.util.List;

public final class ColorPaletteItemView extends BaseColorItemView {
    /**
     * Loaded once when the class is initialised and shared by every instance as the chooser
     * background.
     */
    private static final Drawable eyeshadowShine = Globals.getInstance().getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
    private final ColorChooser colorPalette;
    private final View newIconView;

    public ColorPaletteItemView(Context context) {
        super(context);
        inflate(context, R.layout.item_palette_color_camera_multi_color, this);

        // The chooser covers the first five ids of CHOOSER_IDS and starts with nothing selected.
        colorPalette = new ColorChooser.Builder(this)
                .setColors(ColorChooser.CHOOSER_IDS.subList(0, 5))
                .setSelected(Collections.<YMKPrimitiveData.ColorEntry>emptyList())
                .enableSingleSelect()
                .setBackground(eyeshadowShine)
                .build();

        newIconView = findViewById(R.id.panel_beautify_template_new_icon);
        findViewById(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
    }

    @Override
    public void setNewIconVisible(boolean isVisible) {
        // INVISIBLE rather than GONE keeps the badge's space in the layout while it is hidden.
        final int visibility = isVisible ? View.VISIBLE : View.INVISIBLE;
        newIconView.setVisibility(visibility);
    }

    @Override
    public void setColors(List<YMKPrimitiveData.ColorEntry> colors) {
        colorPalette.setColors(colors);
    }
}
