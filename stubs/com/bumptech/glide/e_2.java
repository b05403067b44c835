// Adapter for Glide's Glide class under the short name that the app's code uses: hands on to Glide.
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class e_2 {
    private final Context context;

    private e_2(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Glide.get(context) */
    public static e_2 a(Context context) {
        return new e_2(context);
    }

    /** Glide.with(activity) */
    public static j a(Activity activity) {
        return new j(Glide.with(activity));
    }

    /** Glide.with(fragment) */
    public static j a(android.support.v4.app.Fragment fragment) {
        return new j(Glide.with(fragment));
    }

    /** Glide.with(view) */
    public static j a(View view) {
        return new j(Glide.with(view));
    }

    /** Glide.with(context) */
    public static j b(Context context) {
        return new j(Glide.with(context));
    }

    /** clearMemory (main thread) */
    public void f() {
        Glide.get(context).clearMemory();
    }

    /** clearDiskCache (background thread) */
    public void g() {
        Glide.get(context).clearDiskCache();
    }
}
