// Stand-in for the community module's banner media: a fragment showing a banner image that opens its action link.
package com.cyberlink.beautycircle.controller.media.live;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyberlink.beautycircle.Intents;

public final class BeautyCircleMediaHelper {
    private static final String ARG_URI = "MediaUri";
    private static final String ARG_ACTION = "ActionUrl";
    private static final String ARG_CLICKABLE = "Clickable";

    private BeautyCircleMediaHelper() {
    }

    /** Shows the media file (an image) and opens the action link on tap when clickable. */
    public static class MediaFragment extends Fragment {
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            ImageView image = new ImageView(inflater.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bundle args = getArguments() != null ? getArguments() : new Bundle();
            Uri uri = args.getParcelable(ARG_URI);
            if (uri != null && !isVideoUri(uri)) {
                image.setImageURI(uri);
            }
            final String action = args.getString(ARG_ACTION);
            if (args.getBoolean(ARG_CLICKABLE) && action != null) {
                image.setOnClickListener(v -> {
                    Activity activity = getActivity();
                    if (activity != null) {
                        Intents.openUri(activity, Uri.parse(action));
                    }
                });
            }
            return image;
        }
    }

    /** A fragment for the media; null when there is no media to show. */
    public static Fragment createFragment(Uri media, String actionUrl, boolean clickable) {
        if (media == null) {
            return null;
        }
        MediaFragment f = new MediaFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, media);
        args.putString(ARG_ACTION, actionUrl);
        args.putBoolean(ARG_CLICKABLE, clickable);
        f.setArguments(args);
        return f;
    }

    public static boolean isVideo(Fragment fragment) {
        Uri uri = mediaOf(fragment);
        return uri != null && isVideoUri(uri);
    }

    /** The length of a video banner in milliseconds; 0 for images (videos are not played here). */
    public static Long getDuration(Fragment fragment) {
        return 0L;
    }

    private static Uri mediaOf(Fragment fragment) {
        return fragment instanceof MediaFragment && fragment.getArguments() != null ? fragment.getArguments().getParcelable(ARG_URI) : null;
    }

    static boolean isVideoUri(Uri uri) {
        String path = uri.getPath() != null ? uri.getPath().toLowerCase() : "";
        return path.endsWith(".mp4") || path.endsWith(".webm") || path.endsWith(".3gp");
    }
}
