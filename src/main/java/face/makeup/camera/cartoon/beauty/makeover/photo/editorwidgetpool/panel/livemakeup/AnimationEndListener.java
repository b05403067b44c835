/*
 * Runs after the panel's slide-in animator ends and hides the fragment's panel button unit,
 * reaching the fragment through the ShowAnimationAction's LayoutChangeHandler; the hide is skipped
 * when that handler's hang-up token does not pass.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.pf.common.utility.ActivityUtils;

class AnimationEndListener extends AnimatorListenerAdapter
{

    final ShowAnimationAction showAction;

    AnimationEndListener(ShowAnimationAction showAction)
    {
        this.showAction = showAction;
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        ActivityUtils.HangUpToken hangUpToken = showAction.layoutHandler.hangUpToken;
        if (hangUpToken.pass())
        {
            showAction.layoutHandler.fragment.hideButtonUnit();
        }
    }

}
