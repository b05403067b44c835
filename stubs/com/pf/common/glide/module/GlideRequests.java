// Stand-in for the maker's common library: the Glide entry; with starts requests for a
// fragment and load loads a model, handing on to Glide.
package com.pf.common.glide.module;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

public final class GlideRequests {
    private final RequestManager requests;

    private GlideRequests(RequestManager requests) {
        this.requests = requests;
    }

    public static GlideRequests with(Fragment fragment) {
        return new GlideRequests(Glide.with(fragment));
    }

    public RequestBuilder<Drawable> load(Object model) {
        return requests.load(model);
    }
}
