/*
 * Waits for the panel view's first layout, hides the view, then waits for the fragment's
 * loadCompletable on the main thread and hands the view to ShowAnimationAction, which slides it
 * in. The hang-up token made by ActivityGuard gates both this subscription and the later hide when
 * the animation ends.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.support.annotation.UiThread;
import android.view.View;

import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;

/**
 * パネルのレイアウト完了後に一度だけ、パネルをAnimationで出す。
 */
class LayoutChangeHandler implements View.OnLayoutChangeListener
{

    final LiveBaseFragment      fragment;
    ActivityUtils.HangUpToken hangUpToken;

    LayoutChangeHandler(LiveBaseFragment fragment)
    {
        this.fragment    = fragment;
        this.hangUpToken = ActivityGuard.create(fragment);
    }

    @Override
    @UiThread
    public void onLayoutChange(View v, int l, int t, int r, int b, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // Removing itself first makes the handler one-shot, so later layout passes do not
        // subscribe again.
        v.removeOnLayoutChangeListener(this);
        v.setVisibility(View.INVISIBLE);

        fragment.addDisposable(
                        fragment.loadCompletable
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .compose(RxHangUpCompletable.hangUp(hangUpToken))
                                .subscribe(new ShowAnimationAction(this, v), io.reactivex.internal.functions.Functions.emptyConsumer())
        );
    }
}
