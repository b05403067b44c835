/*
 * Runs once the fragment's load completes. It inflates the top slide-and-fade-in animator for the
 * panel view, attaches AnimationEndListener so the button unit is hidden when the animation ends,
 * then starts the animation and makes the view visible.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.view.View;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import io.reactivex.functions.Action;

class ShowAnimationAction implements Action
{

    final LayoutChangeHandler   layoutHandler;
    final View                  view;

    ShowAnimationAction(LayoutChangeHandler handler, View view)
    {
        this.layoutHandler  = handler;
        this.view           = view;
    }


    @Override
    public void run() throws Exception
    {
        Animator anim = AnimatorInflater.loadAnimator(layoutHandler.fragment.getActivity(), R.animator.panel_slide_fade_in_top);
        anim.setTarget(view);
        anim.addListener(new AnimationEndListener(this));
        anim.start();
        // LayoutChangeHandler set the view INVISIBLE when the layout happened.
        this.view.setVisibility(View.VISIBLE);
    }
}
