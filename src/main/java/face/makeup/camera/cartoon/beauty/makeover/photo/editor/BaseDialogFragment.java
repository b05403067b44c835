/*
 * Base dialog fragment whose Dialog relays every key, shortcut, touch, trackball and
 * generic-motion event, plus key-down, to the host activity's onUserInteraction, and recolours the
 * status bar whenever content is set. onCreate picks a full-screen or non-full-screen no-title
 * style from the host window before the dialog is built, so getTheme() in onCreateDialog sees it.
 * RxJava subscriptions handed in through addDisposable are held in one composite and disposed
 * together in onDestroy, after this fragment is unregistered from the global registry.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.ui.ViewHelper;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.WindowUtils;

public abstract class BaseDialogFragment extends DialogFragment implements DisposableHost {
    /**
     * Owns every subscription passed to addDisposable; once disposed in onDestroy, any later add
     * disposes the new item at once instead of holding it.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Optional extra dismiss callback, run after the base dismissal handling; null means none.
     */
    private DialogInterface.OnDismissListener dismissListener;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The anonymous subclass uses the dialog context derived from the activity and the theme
        // chosen in applyWindowStyle.
        return new Dialog(ViewHelper.getDialogContext(getActivity()), getTheme()) {
            @Override
            public boolean dispatchKeyEvent(@NonNull final KeyEvent event) {
                // Notified before dispatch, so the activity sees the interaction even when the
                // event is consumed.
                notifyUserInteraction();
                return super.dispatchKeyEvent(event);
            }

            @Override
            public boolean dispatchKeyShortcutEvent(@NonNull final KeyEvent event) {
                notifyUserInteraction();
                return super.dispatchKeyShortcutEvent(event);
            }

            @Override
            public boolean dispatchTouchEvent(@NonNull final MotionEvent ev) {
                notifyUserInteraction();
                return super.dispatchTouchEvent(ev);
            }

            @Override
            public boolean dispatchTrackballEvent(@NonNull final MotionEvent ev) {
                notifyUserInteraction();
                return super.dispatchTrackballEvent(ev);
            }

            @Override
            public boolean dispatchGenericMotionEvent(@NonNull final MotionEvent ev) {
                notifyUserInteraction();
                return super.dispatchGenericMotionEvent(ev);
            }

            @Override
            public boolean onKeyDown(final int keyCode, @NonNull final KeyEvent event) {
                notifyUserInteraction();
                return super.onKeyDown(keyCode, event);
            }

            @Override
            public void setContentView(@NonNull final View view, final ViewGroup.LayoutParams params) {
                // All three setContentView overloads reapply the colour after the content is set,
                // so whichever form a caller uses leaves the status bar coloured.
                super.setContentView(view, params);
                applyStatusBarColor();
            }

            @Override
            public void setContentView(@LayoutRes final int layoutResID) {
                super.setContentView(layoutResID);
                applyStatusBarColor();
            }

            @Override
            public void setContentView(@NonNull final View view) {
                super.setContentView(view);
                applyStatusBarColor();
            }

            private void applyStatusBarColor() {
                WindowUtils.setStatusBarColor(this.getWindow(), R.color.pfcommon_status_bar);
            }

            // Forwards dialog input to the host activity's user-interaction callback.
            private void notifyUserInteraction() {
                // Skipped unless ActivityUtils reports the host activity available, since
                // getActivity() may be null once the fragment is detached.
                if (ActivityUtils.isActivityAvailable(getActivity())) {
                    getActivity().onUserInteraction();
                }
            }
        };
    }

    @SuppressWarnings({"EmptyMethod", "WeakerAccess"})
    @Override
    @CallSuper
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run here, before onCreateDialog, because setStyle only affects dialogs created
        // afterwards.
        applyWindowStyle();
    }

    @SuppressWarnings("WeakerAccess")
    protected void applyWindowStyle() {
        // Without an available activity no style is set and the dialog keeps the fragment's
        // default style and theme.
        if (ActivityUtils.isActivityAvailable(getActivity())) {
            final int style = WindowUtils.isFullScreen(getActivity().getWindow()) ? R.style.FullScreenWindow : R.style.NonFullScreenWindow;
            this.setStyle(DialogFragment.STYLE_NO_TITLE, style);
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // A dismissal while not resumed is dropped entirely: neither the base handling nor
        // dismissListener runs.
        if (!this.isResumed()) {
            return;
        }
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    public void setDismissListener(final DialogInterface.OnDismissListener l) {
        dismissListener = l;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the global registry, then disposes all held subscriptions.
        Globals.getRegistry().unregister(this);
        disposables.dispose();
    }

    @Override
    public void addDisposable(final io.reactivex.disposables.Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void removeDisposable(final io.reactivex.disposables.Disposable disposable) {
        // CompositeDisposable.remove also disposes the item rather than only forgetting it.
        disposables.remove(disposable);
    }
}
