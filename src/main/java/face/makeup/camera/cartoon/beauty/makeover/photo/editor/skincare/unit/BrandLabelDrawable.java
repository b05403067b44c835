/*
 * Draws a brand label: a bold centered title with a wrapped subtitle below it, placed at the left
 * or the right quarter of the canvas. Positions are measured in the canvas's own size, counted up
 * from its bottom, and then scaled by the ratio of the drawable's bounds to the canvas. The scale
 * and the text sizes are recomputed only when the size of the bounds changes. The subtitle's
 * StaticLayout is built on the first draw and reused after that, so its wrap width and alignment
 * keep the scale and locale of that first draw.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.pf.common.utility.AppLocale;
import com.pf.common.utility.ResourceUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

public class BrandLabelDrawable extends Drawable {

  /**
   * Both offsets are distances up from the canvas bottom, before scaling: the title baseline sits
   * at base_h minus 182dp and the subtitle's top at base_h minus 160dp, which puts the subtitle
   * 22dp below the title baseline.
   */
  private static final int TITLE_OFFSET = ResourceUtils.getDimensionPixelSize(R.dimen.t182dp);
  private static final int SUBTITLE_OFFSET = ResourceUtils.getDimensionPixelSize(R.dimen.t160dp);
  private static final int TITLE_SIZE = ResourceUtils.getDimensionPixelSize(R.dimen.t30dp);
  private static final int SUBTITLE_SIZE = ResourceUtils.getDimensionPixelSize(R.dimen.t13dp);
  private final Paint titlePaint;
  private final TextPaint subtitlePaint;
  private final boolean rightAligned;
  private final String title;
  private final String subtitle;
  private StaticLayout layout;
  private int lastWidth;
  private int lastHeight;
  private float scaleX;
  private float scaleY;

  BrandLabelDrawable(final String title, final String subtitle, final boolean rightAligned) {
    super();
    this.title = title;
    this.subtitle = subtitle;
    this.rightAligned = rightAligned;

    titlePaint = new Paint();
    titlePaint.setColor(Color.parseColor("#8de3ff"));
    titlePaint.setAntiAlias(true);
    titlePaint.setFakeBoldText(true);
    titlePaint.setShadowLayer(ResourceUtils.getDimensionPixelSize(R.dimen.t1dp), 0, ResourceUtils.getDimensionPixelSize(R.dimen.t1dp), Color.parseColor("#b3000000"));
    titlePaint.setStyle(Paint.Style.FILL);
    titlePaint.setTextAlign(Paint.Align.CENTER);

    subtitlePaint = new TextPaint();
    subtitlePaint.setColor(Color.WHITE);
    subtitlePaint.setAntiAlias(true);
    subtitlePaint.setShadowLayer(ResourceUtils.getDimensionPixelSize(R.dimen.t1dp), 0, ResourceUtils.getDimensionPixelSize(R.dimen.t1dp), Color.parseColor("#b3000000"));
    subtitlePaint.setStyle(Paint.Style.FILL);
    subtitlePaint.setTextAlign(Paint.Align.CENTER);
  }

  @Override
  public void draw(final Canvas canvas) {
    final int base_w = canvas.getWidth();
    final int base_h = canvas.getHeight();
    // lastWidth and lastHeight start at 0, so the first draw with non-empty bounds computes the
    // scale; while the bounds stay 0 by 0, the scale stays 0.
    if (lastWidth != getBounds().width() || lastHeight != getBounds().height()) {
      lastWidth = getBounds().width();
      lastHeight = getBounds().height();
      // With bounds 540 wide on a 1080-wide canvas, scaleX is 0.5, so both text sizes are halved.
      scaleX = getBounds().width() / (float) base_w;
      scaleY = getBounds().height() / (float) base_h;
      titlePaint.setTextSize(TITLE_SIZE * scaleX);
      subtitlePaint.setTextSize(SUBTITLE_SIZE * scaleX);
    }
    int y = Math.round((base_h - TITLE_OFFSET) * scaleY);
    int subtitleY = Math.round((base_h - SUBTITLE_OFFSET) * scaleY);
    if (rightAligned) {
      // With base_w 1080 and scaleX 1, 270 is rounded and then tripled, giving x 810. Because
      // rounding happens before the multiply, any rounding step is tripled.
      int x = Math.round(base_w / 4.0f * scaleX) * 3;
      canvas.drawText(title, x, y, titlePaint);
      drawSubtitle(canvas, x, subtitleY);
    }
    else {
      int x = Math.round(base_w / 4.0f * scaleX);
      canvas.drawText(title, x, y, titlePaint);
      drawSubtitle(canvas, x, subtitleY);
    }
  }

  /**
   * Only Arabic and Persian, read from the app locale, count as right-to-left.
   */
  private static boolean isRtl() {
    return AppLocale.getLocale().getLanguage().equals("ar")
        || AppLocale.getLocale().getLanguage().equals("fa");
  }

  private void drawSubtitle(Canvas canvas, int x, int y) {
    if (null == layout) {
      // The wrap width is half the canvas width less 45dp, scaled. It is fixed when the layout is
      // first built, so later changes to the bounds do not rewrap the subtitle.
      int subtitle_width = (int) Math.round((canvas.getWidth() * 0.5 - ResourceUtils.getDimensionPixelSize(R.dimen.f45dp)) * scaleX);
      layout = new StaticLayout(subtitle, subtitlePaint, subtitle_width,
          isRtl() ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
    }

    // save and restore keep the translation from carrying over into later drawing on the same
    // canvas.
    canvas.save();
    if (isRtl()) {
      // In right-to-left locales the centered subtitle block is moved 15dp left of the title's x.
      // Otherwise the layout's left edge sits at x.
      canvas.translate(x - ResourceUtils.getDimensionPixelSize(R.dimen.f15dp), y);
    }
    else {
      canvas.translate(x, y);
    }

    layout.draw(canvas);
    canvas.restore();
  }

  @Override
  public void setAlpha(int alpha) {
    // Only the title paint takes alpha and color filters; the subtitle paint keeps its own.
    titlePaint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(final ColorFilter cf) {
    titlePaint.setColorFilter(cf);
  }

  @Override
  public int getOpacity() {
    // Reported as translucent because only the text pixels are painted.
    return PixelFormat.TRANSLUCENT;
  }
}
