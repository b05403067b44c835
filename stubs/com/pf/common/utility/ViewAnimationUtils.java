// Stand-in for the maker's common library: view animation helpers and listener adapters.
package com.pf.common.utility;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public final class ViewAnimationUtils {
    private static final long FADE_MS = 300L;

    private ViewAnimationUtils() {
    }

    /** An AnimationListener with empty methods. */
    public static class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    public static class AnimationEndListener extends AnimationListenerAdapter {
    }

    public static class SimpleAnimationListener extends AnimationListenerAdapter {
    }

    public static Animation createFadeInAnimation() {
        Animation a = new AlphaAnimation(0f, 1f);
        a.setDuration(FADE_MS);
        return a;
    }

    public static void showWithAnimation(View view) {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(createFadeInAnimation());
    }
}
