// Stand-in for the maker's common library: a Glide transformation that rounds the corners; each radius
// (left-top, top-right, right-bottom, bottom-left) is a fraction of the shorter side.
package com.pf.common.glide.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class CornerTransformation extends BitmapTransformation {
    private final RectF radii;

    public CornerTransformation(RectF radii) {
        this.radii = new RectF(radii);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap source, int outWidth, int outHeight) {
        int w = source.getWidth();
        int h = source.getHeight();
        float base = Math.min(w, h);
        Bitmap out = pool.get(w, h, Bitmap.Config.ARGB_8888);
        out.setHasAlpha(true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float[] r = {
                radii.left * base, radii.left * base, radii.top * base, radii.top * base,
                radii.right * base, radii.right * base, radii.bottom * base, radii.bottom * base};
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, w, h), r, Path.Direction.CW);
        new Canvas(out).drawPath(path, paint);
        return out;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest digest) {
        digest.update(("CornerTransformation" + radii).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CornerTransformation && ((CornerTransformation) o).radii.equals(radii);
    }

    @Override
    public int hashCode() {
        return radii.hashCode();
    }
}
