/*
 * Base fragment for editor toolbar panels. It inflates the layout a subclass picks and listens to
 * StatusManager for makeup-mode changes from onActivityCreated until onDestroyView. It also fades
 * its root view in or out. During a fade it marks itself as animating and sets StatusManager's
 * persist state to false. When the fade ends, it clears the flag, sets the persist state back to
 * true and posts a notification to every registered PanelListener on the main thread. The static
 * helpers decide whether a saved template's mode pair differs from the current valid pair.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DownloadUseUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class EditToolbarPanel extends EditViewActivity.BaseFragment
{
    /**
     * Holds the one listener object given to StatusManager, so the same instance can be removed in
     * onDestroyView.
     */
    private StatusManager.MakeupModeListener m_StatusListener;
    /**
     * Set at the start of a fade and cleared in that fade's end callback. isAnimating reads it.
     */
    private boolean m_Animating;
    /**
     * Notified after each fade. Adding and removing lock on this, and notifyListeners iterates a
     * copy.
     */
    private final List<PanelListener> m_Listeners = new ArrayList<>();
    /**
     * Bound to the main looper, so the listener notifications posted here run on the main thread.
     */
    private final Handler m_MainHandler = new Handler(Looper.getMainLooper());

    /**
     * Adds a listener only once. A listener already in the list by equals is skipped.
     */
    public void addListener(PanelListener listener)
    {
        synchronized (this)
        {
            if (!m_Listeners.contains(listener))
            {
                m_Listeners.add(listener);
            }
        }
    }

    public void removeListener(PanelListener listener)
    {
        synchronized (this)
        {
            m_Listeners.remove(listener);
        }
    }

    /**
     * Returns true only when a saved template exists, the current makeup and beauty pair passes
     * isValidModePair, and the template differs from that pair in at least one mode. For example,
     * a current LOOKS/UNDEFINED pair with a saved LOOKS/UNDEFINED template gives false, because
     * both modes match.
     */
    public static boolean isTemplateApplicable(Activity activity)
    {
        MakeupMode makeupMode = StatusManager.getInstance().getMakeupMode();
        BeautyMode beautyMode = StatusManager.getInstance().getBeautyMode();

        DownloadUseUtils.UseTemplate saveUseTemplate = DownloadUseUtils.getUseTemplate(activity);

        if (null != saveUseTemplate)
        {
            // An accessory template whose beauty mode is UNDEFINED takes its beauty mode from the
            // pattern found by its type GUID. This writes into the saved template object. If no
            // pattern is found, the mode stays UNDEFINED.
            if (MakeupMode.ACCESSORY == saveUseTemplate.makeupMode && BeautyMode.UNDEFINED == saveUseTemplate.beautyMode)
            {
                YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(saveUseTemplate.typeGUID);
                if (null != patternData)
                {
                    saveUseTemplate.beautyMode = patternData.getBeautyMode();
                }
            }
        }

        if (null != saveUseTemplate &&
                isValidModePair(makeupMode, beautyMode)

                &&

                ((saveUseTemplate.makeupMode != makeupMode || saveUseTemplate.beautyMode != beautyMode))
                )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * A pair is valid when both modes are defined, or when the makeup mode is LOOKS whatever the
     * beauty mode is. For example, (LOOKS, UNDEFINED) is true, (UNDEFINED, anything) is false, and
     * another defined mode with UNDEFINED is false.
     */
    public static boolean isValidModePair(MakeupMode mode, BeautyMode beautyMode)
    {
        if (mode != MakeupMode.UNDEFINED && beautyMode != BeautyMode.UNDEFINED)
        {
            return true;
        }
        else if (mode == MakeupMode.LOOKS)
        {
            return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Passing false keeps the inflated view unattached; it is returned for the fragment to
        // place in container.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Registered here and removed in onDestroyView, so onModeChanged can only be reached while
        // the view exists.
        registerStatusListener();
    }

    @Override
    public void onDestroyView()
    {
        unregisterStatusListener();
        super.onDestroyView();
    }

    private void registerStatusListener()
    {
        // A method reference creates a new object on each evaluation. The field keeps this one so
        // removeMakeupModeListener gets the same instance.
        m_StatusListener = this::onModeChanged;
        StatusManager.getInstance().addMakeupModeListener(m_StatusListener);
    }

    private void unregisterStatusListener()
    {
        StatusManager.getInstance().removeMakeupModeListener(m_StatusListener);
        m_StatusListener = null;
    }

    /**
     * GONE removes the panel from layout rather than only hiding it. Does nothing when getView()
     * is null.
     */
    protected void setHidden(boolean hidden)
    {
        final View view = getView();

        if (null != view)
        {
            view.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Fades in only when the view is not VISIBLE. The fade waits for the view's next layout
     * change. Otherwise alpha is set to 1 at once and the caller's listener gets
     * onAnimationEnd(null) immediately; in that case the animating flag and the persist state are
     * not touched.
     */
    void animateIn(final Animator.AnimatorListener animatorListener)
    {
        final View view = getView();

        if (null != view && view.getVisibility() != View.VISIBLE)
        {
            m_Animating = true;
            // The persist state stays false for the whole fade. MakeupMenuAdapter's touch guard
            // consumes menu touches while it is false.
            StatusManager.getInstance().setPersistState(false);

            final AnimatorListenerAdapter listener =
                    new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            if (null != animatorListener)
                            {
                                // The caller's callback runs before the flag is cleared and before
                                // the panel listeners are queued.
                                animatorListener.onAnimationEnd(animation);
                            }

                            m_Animating = false;

                            EditToolbarPanel.this.notifyListenersAsync();
                            StatusManager.getInstance().setPersistState(true);
                        }
                    };

            view.addOnLayoutChangeListener
            (
                    new View.OnLayoutChangeListener()
                    {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                        {
                            // Removed on the first layout change, so later layout passes do not
                            // start the fade again.
                            view.removeOnLayoutChangeListener(this);

                            view.animate()
                                    .alpha(1.f)
                                    .setDuration(300)
                                    .setListener(listener)
                                    .start();
                        }
                    }
            );
        }
        else
        {
            if (null != view)
            {
                view.setAlpha(1.f);
            }

            if (null != animatorListener)
            {
                animatorListener.onAnimationEnd(null);
            }
        }
    }

    /**
     * Fades the root view to alpha 0 over 300 ms without changing its visibility.
     * ViewPropertyAnimator starts on its own, so no start() call appears here.
     */
    void animateOut(final Animator.AnimatorListener animatorListener)
    {
        m_Animating = true;

        StatusManager.getInstance().setPersistState(false);

        final View view = getView();

        if (null != view)
        {
            final AnimatorListenerAdapter listener =
                    new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            if (null != animatorListener)
                            {
                                animatorListener.onAnimationEnd(animation);
                            }

                            m_Animating = false;

                            EditToolbarPanel.this.notifyListenersAsync();
                            StatusManager.getInstance().setPersistState(true);
                        }
                    };

            view.animate().alpha(0.f)
                    .setDuration(300)
                    .setListener(listener);
        }
    }

    /**
     * True while a fade started by animateIn or animateOut has not yet reached its end callback.
     */
    public boolean isAnimating()
    {
        return m_Animating;
    }

    /**
     * A busy indicator on the editor screen, closed by the caller; without the editor, one that
     * shows nothing.
     */
    protected face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession createBusySession()
    {
        EditViewActivity activity = getEditViewActivity();
        return activity != null ? activity.createSession() : face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession.NO_OP;
    }

    /**
     * The editor's top toolbar fragment; fails when the screen has none.
     */
    protected TopToolBar requireTopToolBar()
    {
        // requireActivity throws when the fragment is not attached, so this also fails before
        // attachment.
        android.support.v4.app.Fragment fragment = requireActivity().getSupportFragmentManager()
                .findFragmentById(face.makeup.camera.cartoon.beauty.makeover.photo.editor.R.id.topToolBar);
        if (!(fragment instanceof TopToolBar))
        {
            throw new IllegalStateException("no top toolbar on " + getActivity());
        }
        return (TopToolBar) fragment;
    }

    @Override
    public void onPause()
    {
        if (null != getView())
        {
            // Stops any fade still running on the root view when the fragment pauses.
            getView().animate().cancel();
        }
        super.onPause();
    }

    private void notifyListenersAsync()
    {
        // Deferred through the main handler, so the listeners run after the current animation
        // callback returns.
        m_MainHandler.post(() -> EditToolbarPanel.this.notifyListeners());
    }

    private void notifyListeners()
    {
        // Iterates a copy, so a listener can add or remove listeners inside onEvent without a
        // ConcurrentModificationException.
        List<PanelListener> listeners = new ArrayList<>(m_Listeners);

        for (PanelListener listener : listeners)
        {
            listener.onEvent();
        }
    }

    /**
     * Reached through the listener registered with StatusManager, with the mode that StatusManager
     * passes.
     */
    protected abstract void onModeChanged(MakeupMode oldMode);

    /**
     * Layout resource that onCreateView inflates for this panel.
     */
    protected abstract int getLayoutId();

    public interface PanelListener
    {
        void onEvent();
    }

    /**
     * Display flags for the edit view. bShowEditViewBottomBar starts true and the other three
     * start false. toString appends each name and value in field order.
     */
    public static class EditViewOptions
    {
        public boolean bShowEditViewBottomBar = true;
        public boolean bRemovePanel;
        public boolean bShowBasicEditMenu;
        public boolean bShowBasicBeautifierMenu;

        @Override
        public String toString()
        {
            String outString = "";

            outString = outString + "bShowEditViewBottomBar = " + bShowEditViewBottomBar;
            outString = outString + "bRemovePanel = " + bRemovePanel;
            outString = outString + "bShowBasicEditMenu = " + bShowBasicEditMenu;
            outString = outString + "bShowBasicBeautifierMenu = " + bShowBasicBeautifierMenu;

            return outString;
        }
    }
}
