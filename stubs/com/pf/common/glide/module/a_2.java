// Stand-in for the maker's common library: the short-named Glide entry; a starts requests for a
// fragment and b loads a model, handing on to Glide through the app's Glide adapters.
package com.pf.common.glide.module;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import com.bumptech.glide.e_2;
import com.bumptech.glide.i;
import com.bumptech.glide.j;

public final class a_2 {
    private final j requests;

    private a_2(j requests) {
        this.requests = requests;
    }

    public static a_2 a(Fragment fragment) {
        return new a_2(e_2.a(fragment));
    }

    public i<Drawable> b(Object model) {
        return requests.a(model);
    }
}
