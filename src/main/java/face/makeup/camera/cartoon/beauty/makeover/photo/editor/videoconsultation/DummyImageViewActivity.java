/*
 * Loads one image URL from the intent into the background view with Glide. It can first blur the
 * image cheaply by shrinking it and scaling it back up. With no URL the inflated layout is left as
 * it is. The request is tied to this activity, so when Glide clears it, onLoadCleared swaps the
 * bitmap for the placeholder.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

/**
 * A still screen shown between two calls: the user's avatar ("BACKGROUND_URL"), blurred when
 * "BACKGROUND_WITH_BLUR_EFFECT" is set. The call screen finishes it once the next call starts.
 */
public class DummyImageViewActivity extends BaseFragmentActivity {

    /** The avatar is drawn this many times smaller and scaled back up, which blurs it. */
    private static final int BLUR_FACTOR = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy_image_view);

        final String url = getIntent().getStringExtra("BACKGROUND_URL");
        // A missing or empty URL starts no request, and the layout's own background stays.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final boolean blur = getIntent().getBooleanExtra("BACKGROUND_WITH_BLUR_EFFECT", false);
        final ImageView background = (ImageView) findViewById(R.id.dummyImageViewBackground);
        // The image is requested as a Bitmap so that blur() can rescale it directly.
        Glide.with(this).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                background.setImageBitmap(blur ? blur(bitmap) : bitmap);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // Glide may reuse the bitmap once the load is cleared, so the view must stop
                // holding it.
                background.setImageDrawable(placeholder);
            }
        });
    }

    private static Bitmap blur(Bitmap source) {
        // max(1) keeps images under 16 px from giving a zero size, which createScaledBitmap
        // rejects. For example, 1080x1920 shrinks to 67x120 and is then stretched back to
        // 1080x1920, and a 10 px width becomes 1.
        final int width = Math.max(1, source.getWidth() / BLUR_FACTOR);
        final int height = Math.max(1, source.getHeight() / BLUR_FACTOR);
        // With filtering on, the upscale blends neighbouring pixels into a smooth blur instead of
        // showing hard blocks.
        final Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
        return Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
    }
}
