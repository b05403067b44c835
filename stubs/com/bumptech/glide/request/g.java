// Adapter for Glide's RequestOptions under the short name that the app's code uses: the mangled calls hand
// on to the real options and return this.
package com.bumptech.glide.request;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Transformation;

public class g extends RequestOptions {
    /** placeholder(resId) */
    public g a(int resId) {
        placeholder(resId);
        return this;
    }

    /** placeholder(drawable) */
    public g a(Drawable drawable) {
        placeholder(drawable);
        return this;
    }

    /** transform */
    public g a(Transformation<Bitmap> transformation) {
        transform(transformation);
        return this;
    }

    /** centerCrop */
    public g l() {
        centerCrop();
        return this;
    }

    /** fallback(resId) */
    public g b(int resId) {
        fallback(resId);
        return this;
    }

    /** circleCrop */
    public g j() {
        circleCrop();
        return this;
    }
}
