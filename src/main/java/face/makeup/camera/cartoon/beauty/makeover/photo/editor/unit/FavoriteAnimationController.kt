/*
 * Plays short confirmation overlays for adding, removing and deleting a favorite, each made of a
 * container, a Lottie animation and a text label looked up from the root view. Every play call
 * fades the label in from 0.3 to full alpha over 231 ms, holds it for 759 ms, then fades it out
 * over 330 ms, about 1320 ms in total. When that sequence starts, the container is shown and the
 * Lottie animation begins. When it ends, the container is hidden and the callback runs. Only the
 * add animation passes its end back to the caller; remove and delete pass a shared callback that
 * does nothing.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R

class FavoriteAnimationController(private val rootView: View) {
    interface AnimationEndListener {
        fun onAddAnimationEnd()
    }

    /**
     * Each button's three views are looked up once, when the controller is created, so the root
     * view must already hold these ids at that point.
     */
    private val addButton = FavoriteButton(
            rootView.findViewById(R.id.addFavoriteContainer),
            rootView.findViewById(R.id.addFavoriteAnimationView),
            rootView.findViewById(R.id.addFavoriteTextView)
    )

    private val removeButton = FavoriteButton(
            rootView.findViewById(R.id.removeFavoriteContainer),
            rootView.findViewById(R.id.removeFavoriteAnimationView),
            rootView.findViewById(R.id.removeFavoriteTextView)
    )

    private val deleteButton = FavoriteButton(
            rootView.findViewById(R.id.deleteFavoriteContainer),
            rootView.findViewById(R.id.deleteFavoriteAnimationView),
            rootView.findViewById(R.id.deleteFavoriteTextView)
    )

    /**
     * The listener runs only after the whole text sequence has ended and the container is hidden
     * again, about 1320 ms after the call.
     */
    fun playAddAnimation(callback: AnimationEndListener) {
        addButton.playAnimation(object : FavoriteButton.FavoriteButtonCallback {
            override fun onAnimationEnd() {
                callback.onAddAnimationEnd()
            }
        })
    }

    fun playRemoveAnimation() {
        removeButton.playAnimation(FavoriteButton.getNoOpCallback())
    }

    fun playDeleteAnimation() {
        deleteButton.playAnimation(FavoriteButton.getNoOpCallback())
    }

    private class FavoriteButton(
            val container: View,
            val animationView: LottieAnimationView,
            private val textView: TextView
    ) {

        interface FavoriteButtonCallback {
            fun onAnimationEnd()
        }

        /**
         * Each call builds a new AnimatorSet, so the timing always restarts from the first fade,
         * with alpha jumping to 0.3 on start.
         */
        fun playAnimation(callback: FavoriteButtonCallback) {
            val textInFadeDuration = 231L
            // The hold step animates alpha from 1 to 1, so the label stays fully opaque while the
            // set still waits 759 ms before the fade-out.
            val textHoldDuration = 759L
            val textOutFadeDuration = 330L

            val textFadeSequence = AnimatorSet()
            textFadeSequence.playSequentially(
                    createFadeAnimator(textInFadeDuration, textView, 0.3f, 1f),
                    createFadeAnimator(textHoldDuration, textView, 1f, 1f),
                    createFadeAnimator(textOutFadeDuration, textView, 1f, 0f)
            )

            textFadeSequence.addListener(object : AnimatorListenerAdapter() {
                // Showing the container in onAnimationStart ties its visibility to the text
                // sequence, while the Lottie animation runs on its own clock and is not stopped
                // when the container is hidden.
                override fun onAnimationStart(animation: Animator) {
                    container.visibility = View.VISIBLE
                    animationView.playAnimation()
                }

                override fun onAnimationEnd(animation: Animator) {
                    // The container is hidden before the callback runs, so the callback sees the
                    // overlay already gone.
                    container.visibility = View.GONE
                    callback.onAnimationEnd()
                }
            })

            textFadeSequence.start()
        }

        companion object {
            /**
             * Holds no state, so a single shared instance serves every button.
             */
            private val NO_OP_CALLBACK = object : FavoriteButtonCallback {
                override fun onAnimationEnd() {}
            }

            fun getNoOpCallback(): FavoriteButtonCallback {
                return NO_OP_CALLBACK
            }

            /**
             * Animates the view's ALPHA property directly, so the label's alpha is left at the
             * last end value, 0, after the sequence.
             */
            private fun createFadeAnimator(duration: Long, view: View, startValue: Float, endValue: Float): Animator {
                return ObjectAnimator.ofFloat(view, View.ALPHA, startValue, endValue)
                        .setDuration(duration)
            }
        }
    }

    companion object {
        // Listener that ignores the end of the add animation
        @JvmField
        val NO_OP_LISTENER: AnimationEndListener = object : AnimationEndListener {
            override fun onAddAnimationEnd() {}
        }
    }

}
