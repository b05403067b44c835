/*
 * Animates FlexibleAdapter list items by scaling them: added items grow from zero to full size and
 * removed items shrink to zero. Each item's start is delayed according to its position, which
 * staggers the items. Whenever a rotation provider is set, the pre-animation and finish hooks copy
 * its rotation onto the item view.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility

import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.view.animation.Interpolator
import com.pf.common.utility.RotationProvider
import eu.davidea.flexibleadapter.common.FlexibleItemAnimator

class ScaleItemAnimator(interpolator: Interpolator) : FlexibleItemAnimator() {
    private var rotation: RotationProvider? = null

    /**
     * Uses ItemAnimator.isRunning(listener), which calls the listener once all running animations
     * end, or at once if none are running.
     */
    fun addListener(listener: RecyclerView.ItemAnimator.ItemAnimatorFinishedListener) {
        isRunning(listener)
    }

    override fun animateRemoveImpl(holder: RecyclerView.ViewHolder?, position: Int) {
        // The delay is ten ms per position, so the item at position 3 starts shrinking 30 ms late.
        ViewCompat.animate(holder!!.itemView).scaleX(0.0f).scaleY(0.0f).setDuration(removeDuration).setInterpolator(mInterpolator).setStartDelay(position * 10L)
                .setListener(DefaultRemoveVpaListener(holder)).start()
    }

    override fun onRemoveFinished(holder: RecyclerView.ViewHolder?) {
        rotation?.let { holder!!.itemView.rotation = it.rotation }
    }

    override fun onAddFinished(holder: RecyclerView.ViewHolder?) {
        rotation?.let { holder!!.itemView.rotation = it.rotation }
    }

    override fun animateAddImpl(holder: RecyclerView.ViewHolder?, position: Int) {
        // The add delay is fifty ms per position, so position 3 starts growing after 150 ms.
        ViewCompat.animate(holder!!.itemView).scaleX(1.0f).scaleY(1.0f).setDuration(addDuration).setInterpolator(mInterpolator).setStartDelay(position * 50L)
                .setListener(DefaultAddVpaListener(holder)).start()
    }

    override fun preAnimateRemoveImpl(holder: RecyclerView.ViewHolder?): Boolean {
        rotation?.let { holder!!.itemView.rotation = it.rotation }
        return true
    }

    override fun preAnimateAddImpl(holder: RecyclerView.ViewHolder?): Boolean {
        // Starting at zero scale lets animateAddImpl grow the item from nothing to full size.
        holder!!.itemView.scaleX = 0.0f
        holder.itemView.scaleY = 0.0f
        rotation?.let { holder.itemView.rotation = it.rotation }
        return true
    }

    init {
        this.mInterpolator = interpolator
    }
}
