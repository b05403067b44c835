package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.SeekBar;

/**
 * Colors of the color picker's seek bars: the thumb shows the picked color, the track a solid
 * color or a gradient. With redraw set the bar is invalidated at once (for changes after layout).
 */
final class SeekBarStyles {
    private static final int[] HUES = {
            Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    private SeekBarStyles() {
    }

    static void applyTint(SeekBar bar, int color, boolean redraw) {
        bar.setThumbTintList(ColorStateList.valueOf(color));
        if (redraw) {
            bar.invalidate();
        }
    }

    static void applyThumbColor(SeekBar bar, int color) {
        applyTint(bar, color, true);
    }

    /**
     * The whole track shows the colors from left to right; the progress part is not drawn apart.
     */
    static void applyGradient(SeekBar bar, int[] colors, boolean redraw) {
        final GradientDrawable track = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        track.setCornerRadius(bar.getResources().getDisplayMetrics().density * 2);
        final int level = bar.getProgressDrawable() != null ? bar.getProgressDrawable().getLevel() : 0;
        bar.setProgressDrawable(track);
        track.setLevel(level);
        if (redraw) {
            bar.invalidate();
        }
    }

    static void applyTrackColor(SeekBar bar, int color) {
        applyGradient(bar, new int[]{color, color}, false);
    }

    static void applyHueGradient(SeekBar bar) {
        applyGradient(bar, HUES, false);
    }

    /**
     * The part of the track past the thumb.
     */
    static void applyBackgroundColor(SeekBar bar, int color) {
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }
}
