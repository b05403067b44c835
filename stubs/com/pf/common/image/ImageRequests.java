// Stand-in for the maker's common library: starts image requests for an activity, handing on to Glide.
package com.pf.common.image;

import android.app.Activity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public final class ImageRequests {
    private ImageRequests() {
    }

    public static RequestManager forActivity(Activity activity) {
        return Glide.with(activity);
    }
}
