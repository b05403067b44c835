// Adapter for Glide's BitmapTransformation under the short name that the app's code uses.
package com.bumptech.glide.load.resource.bitmap;

public abstract class e extends BitmapTransformation {
}
