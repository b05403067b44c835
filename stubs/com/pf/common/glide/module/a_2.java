// Stand-in for the maker's common library: the short-named Glide entry; a starts requests for a
// fragment and b loads a model, handing on to Glide through the app's Glide adapters.
package com.pf.common.glide.module;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

public final class a_2 {
    private final RequestManager requests;

    private a_2(RequestManager requests) {
        this.requests = requests;
    }

    public static a_2 a(Fragment fragment) {
        return new a_2(Glide.with(fragment));
    }

    public RequestBuilder<Drawable> b(Object model) {
        return requests.load(model);
    }
}
