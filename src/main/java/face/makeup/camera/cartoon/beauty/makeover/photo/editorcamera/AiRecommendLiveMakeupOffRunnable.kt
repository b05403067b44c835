/*
 * Stateless singleton Runnable that clears the live makeup auto-focus-moving flag when run.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

import com.pf.makeupcam.camera.LiveMakeupCtrl

internal object AiRecommendLiveMakeupOffRunnable : Runnable
{
    override fun run()
    {
        LiveMakeupCtrl.setAutoFocusMoving(false)
    }
}
