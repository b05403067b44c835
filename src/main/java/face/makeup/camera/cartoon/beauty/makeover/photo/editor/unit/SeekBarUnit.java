/*
 * Drives one SeekBar inside a container view and turns its movements into calls to onValueChanged,
 * which subclasses override. Changes made in code are dispatched at once. User drags are recorded
 * as ProgressChange snapshots and applied through a posted DeferredUpdate, but only when
 * BeautifierTaskManager is not busy. StatusListener retries each time the current view buffer is
 * updated. The state field tracks idle, dragging, and a drag that has ended but whose final value
 * still has to be applied; the WorkUnit listener is applied when a drag ends with a change and
 * reverted once nothing is left to apply. Flags can hide the container over the requested
 * visibility, and the static helpers restyle the slider so its drawing switches at the midpoint.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.ResourceUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKFeatureRoomOperationEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ColorHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ProgressMapper;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import w.HalfColorDrawable;
import w.ReverseClipDrawable;

public class SeekBarUnit
{
    /**
     * While either flag is in the set, the container is kept INVISIBLE whatever visibility was
     * requested.
     */
    private final Set<Flag> flags = new HashSet<>();
    /**
     * Starts as the no-op unit, and setListener maps null back to it, so apply and revert are
     * always called on a real object.
     */
    @Deprecated
    private WorkUnit listener = WorkUnits.NO_OP_UNIT;
    /**
     * Latest user change that has not been dispatched yet; it is cleared after each dispatch, so a
     * non-null value means work is still waiting, for example while the task manager is busy.
     */
    private ProgressChange lastChange;
    /**
     * Set to the same snapshot as lastChange on each user move but not cleared by a dispatch;
     * cleared at drag start, so at drag end it shows whether the drag moved the slider and holds
     * the final value.
     */
    private ProgressChange pendingChange;
    private State state = State.IDLE;
    private final DeferredUpdate deferredUpdate = new DeferredUpdate();
    /**
     * Registered at drag start, and also by a zero-label tap, so that refresh runs after each
     * curView buffer update until nothing is pending.
     */
    private final StatusListener statusListener = new StatusListener(this);
    /**
     * The progress text view may be missing from the layout, so both text helpers check this
     * before touching it.
     */
    private boolean hasProgressText;

    protected void updateProgressText(int progress)
    {
        if (this.hasProgressText)
        {
            this.progressText.setText(String.valueOf(progress));
        }
    }

    private void setProgressTextVisibility(int visibility)
    {
        if (this.hasProgressText)
        {
            this.progressText.setVisibility(visibility);
        }
    }

    /**
     * PENDING_STOP_TRACKING_EVENT marks a drag that ended with a change whose final value
     * applyPendingChange still has to dispatch; applyPendingChange returns the state to IDLE when
     * it does.
     */
    private enum State
    {
        IDLE, TRACKING, PENDING_STOP_TRACKING_EVENT,
    }

    private final SeekBar seekBar;
    private final TextView zeroText;
    protected final View container;

    private final TextView progressText;
    private final TextView titleText;

    /**
     * Last visibility requested through setVisibility (initially the container's own), restored by
     * updateVisibility when no hiding flag is set.
     */
    private int visibility;

    /**
     * Looks up the parts under the given container id, except the progress text, which is searched
     * in the outer layout. The seek bar's context must implement ClickGuard.Provider, because the
     * change listener is installed through its click guard.
     */
    protected SeekBarUnit(View layoutContainer, int seekBarUnitId)
    {
        this.container = layoutContainer.findViewById(seekBarUnitId);
        this.visibility = this.container.getVisibility();
        this.seekBar = (SeekBar) this.container.findViewById(R.id.unitSeekBar);

        this.titleText = (TextView) this.container.findViewById(R.id.seekbarTitleText);
        this.progressText = (TextView) layoutContainer.findViewById(R.id.seekbarProgressText);
        this.zeroText = (TextView) this.container.findViewById(R.id.bidirectionalZeroText);
        this.hasProgressText = this.progressText != null;
        // setupBidirectional later casts this drawable to LayerDrawable and swaps its layers with
        // the progress and background ids.
        seekBar.setProgressDrawable(Globals.getInstance().getResources().getDrawable(R.drawable
                .layer_list_slider_vertical));
        ((ClickGuard.Provider) this.seekBar.getContext()).getClickGuard().setOnSeekBarChangeListener(this.seekBar, new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress,
                                          boolean fromUser)
            {
                SeekBarUnit.this.updateProgressText(progress);

                // Changes made in code, such as setProgress, bypass the deferred path and reach
                // onValueChanged right away with fromUser false.
                if (!fromUser)
                {
                    assert SeekBarUnit.this.state != State.TRACKING;

                    SeekBarUnit.this.dispatchProgress(progress, false);
                    return;
                }

                // user changes are applied by the deferred update
                SeekBarUnit.this.pendingChange = SeekBarUnit.this.lastChange = new ProgressChange(progress, true);
                // schedule posts at most once until the post runs, so a burst of moves collapses.
                // For example, moves to 40, 48 and 55 before the post runs produce one dispatch of
                // 55.
                SeekBarUnit.this.deferredUpdate.schedule();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                SeekBarUnit.this.updateProgressText(seekBar.getProgress());
                SeekBarUnit.this.setProgressTextVisibility(View.VISIBLE);

                SeekBarUnit.this.state = State.TRACKING;
                // Clearing this lets onStopTrackingTouch tell whether this drag changed the value
                // at all.
                SeekBarUnit.this.pendingChange = null;
                SeekBarUnit.this.statusListener.register();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.INTENSITY).send();

                SeekBarUnit.this.setProgressTextVisibility(View.INVISIBLE);
                // A touch without movement goes straight back to IDLE without applying the
                // listener; the status listener stays registered until a later curView update lets
                // refresh revert and unregister.
                if (SeekBarUnit.this.pendingChange == null)
                {
                    SeekBarUnit.this.state = State.IDLE;
                    return;
                }

                // With this state set, applyPendingChange copies the drag's final value into
                // lastChange. That value is sent again with isTrack false even if it was already
                // dispatched during the drag; if the task manager is busy, refresh retries later.
                SeekBarUnit.this.state = State.PENDING_STOP_TRACKING_EVENT;
                SeekBarUnit.this.listener.apply();
                SeekBarUnit.this.applyPendingChange();
            }
        });
    }

    /**
     * Flags form a set, so adding one twice has no extra effect; visibility is re-evaluated
     * immediately.
     */
    public final void addFlag(Flag f)
    {
        flags.add(f);
        updateVisibility();
    }

    public final void removeFlag(Flag f)
    {
        flags.remove(f);
        updateVisibility();
    }

    @Deprecated
    public final void setListener(WorkUnit listener)
    {
        this.listener = listener == null ? WorkUnits.NO_OP_UNIT : listener;
    }

    /** The busy state shown while a change applies, as {@link #setListener}. */
    public final void addFlag(WorkUnit busyUnit)
    {
        setListener(busyUnit);
    }

    /**
     * Same effect as setListener, as are setBusyUnit and the WorkUnit overload of addFlag.
     */
    public final void setBusyIndicator(WorkUnit busyUnit)
    {
        setListener(busyUnit);
    }

    public final void setBusyUnit(WorkUnit busyUnit)
    {
        setListener(busyUnit);
    }

    public final void setTitleText(int titleResId){
        if(this.titleText != null){
            this.titleText.setText(titleResId);
        }
    }

    /**
     * Runs on each curView buffer update. It first tries to dispatch. If a change is still blocked
     * by a busy task manager, it posts again. Only when idle with nothing left does it revert the
     * listener and stop listening.
     */
    private void refresh()
    {
        if (applyPendingChange())
        {
            return;
        }

        // Reached only when a change exists but applyPendingChange declined it because the task
        // manager is busy.
        if (lastChange != null)
        {
            deferredUpdate.schedule();
            return;
        }

        if (state == State.IDLE)
        {
            listener.revert();
            statusListener.unregister();
        }
    }

    /**
     * Returns true only when a change was dispatched. The busy check comes first, so even the
     * drag-end handoff below waits for a later call while tasks are running.
     */
    private boolean applyPendingChange()
    {
        if (isBusy())
        {
            return false;
        }

        if (state == State.PENDING_STOP_TRACKING_EVENT)
        {
            state = State.IDLE;

            // the drag has ended, so its last change becomes the one to apply
            lastChange = pendingChange;
            pendingChange = null;
        }

        if (lastChange == null)
        {
            return false;
        }

        // isTracking is read at dispatch time, so changes during a drag carry isTrack true, while
        // the drag-end value carries false because the state was set to IDLE above.
        dispatchProgress(lastChange.progress, lastChange.userInitiated);
        lastChange = null;
        return true;
    }

    private void dispatchProgress(int progress, boolean userInitiated)
    {
        onValueChanged(progress, userInitiated, this.isTracking());
    }

    protected boolean isBusy()
    {
        return BeautifierTaskManager.getInstance().isBusy();
    }

    /**
     * SeekBar reports a changed value to onProgressChanged with fromUser false, which dispatches
     * it immediately; setting the same value dispatches nothing.
     */
    public final void setProgress(final int progress)
    {
        this.seekBar.setProgress(progress);
        this.updateProgressText(progress);
    }

    public final int getProgress()
    {
        return this.seekBar.getProgress();
    }

    public final boolean isTracking()
    {
        return this.state == State.TRACKING;
    }

    /**
     * Called when the slider value has changed.
     *
     * @param i        the new progress
     * @param fromUser the changed value is initiated by the user
     * @param isTrack  true if the control is being tracked
     */
    protected void onValueChanged(int i, boolean fromUser, boolean isTrack)
    {
    }

    public final void setEnabled(boolean enabled)
    {
        this.seekBar.setEnabled(enabled);
    }

    /**
     * The value is remembered even while a flag hides the container, so removing the flag later
     * shows it as requested.
     */
    public final void setVisibility(int i)
    {
        this.visibility = i;
        if (flags.contains(Flag.MODE_COLOR_PICKER) ||
                flags.contains(Flag.MODE_FORCE_HIDE))
        {
            this.container.setVisibility(View.INVISIBLE);
            return;
        }

        this.container.setVisibility(i);
    }

    /**
     * Restores the value last passed to setVisibility unless MODE_COLOR_PICKER or MODE_FORCE_HIDE is set.
     */
    private void updateVisibility()
    {
        if (flags.contains(Flag.MODE_COLOR_PICKER) ||
                flags.contains(Flag.MODE_FORCE_HIDE))
        {
            this.container.setVisibility(View.INVISIBLE);
            return;
        }

        this.container.setVisibility(this.visibility);
    }


    public void setMax(int max)
    {
        this.seekBar.setMax(max);
    }

    /** Tints the track behind the progress. */
    public void setProgressBackgroundColor(int color)
    {
        this.seekBar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(color));
    }

    public void setZeroTextColor(int color){
        if(zeroText != null) {
            zeroText.setTextColor(color);
        }
    }

    /**
     * Requires the zero label to exist in the layout; the argument is handed on and painted as a
     * colour value, not resolved as a resource.
     */
    public void setupBidirectional(int colorRes){
        this.zeroText.setVisibility(View.VISIBLE);
        this.zeroText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final int from = 0;
                // Tapping the zero label moves to the progress ProgressMapper gives for value 0.
                // The same progress is then queued as a user change, so it is applied like the end
                // of a drag.
                final int value = ProgressMapper.toProgress(from);
                setProgress(value);
                // A tap has no drag, so this registers and applies the listener itself. The state
                // stays IDLE, so after the dispatch a later refresh finds nothing pending, reverts
                // the listener and unregisters.
                statusListener.register();
                listener.apply();
                pendingChange = lastChange = new ProgressChange(value, true);
                deferredUpdate.schedule();
            }
        });
        setupBidirectional(this.seekBar, colorRes);
    }

    /**
     * Replaces the progress layer with a level-switching bar plus a circular thumb t5dp across,
     * and the background with a thin bar in the given colour. The progress drawable must be a
     * LayerDrawable carrying both layer ids.
     */
    public static void setupBidirectional(SeekBar seekBar, int color)
    {
        final int dimen = ResourceUtils.getDimensionPixelSize(R.dimen.t5dp);

        // 設定 thumb
        final Drawable thumb = createThumbDrawable(dimen, dimen, color);

        // 抓出原本的 layer list
        final Drawable originLayerList = seekBar.getProgressDrawable();

        // 建立新的 layer list
        final Drawable progress = createBidirectionalDrawable();
        final LayerDrawable newLayerList = new LayerDrawable(new Drawable[]{progress, thumb});

        // 設定 progress 與 background
        final LayerDrawable ld = (LayerDrawable) originLayerList;
        ld.setDrawableByLayerId(android.R.id.progress, newLayerList);
        ld.setDrawableByLayerId(android.R.id.background, createColorBar(color));

        // 設定新的 layer list, 並且刷新
        seekBar.setProgressDrawable(ld);
        // Changing max and restoring it makes the SeekBar recompute the drawable level for the
        // current progress, so the new layers draw correctly without altering max.
        seekBar.setMax(seekBar.getMax() + 1);
        seekBar.setMax(seekBar.getMax() - 1);
    }

    private static Drawable createColorBar(final int color)
    {
        final ShapeDrawable ret = new ShapeDrawable(new RectShape())
        {
            private final int height = ResourceUtils.getDimensionPixelSize(R.dimen.t2dp);

            @Override
            public void setBounds(int left, int top, int right, int bottom)
            {
                // Centres a bar t2dp tall vertically in the given bounds. For example, top 0,
                // bottom 40 and height 4 give h = 40 and bounds 18 to 22.
                final int h = bottom + top;
                super.setBounds(left, (h - this.getIntrinsicHeight()) / 2, right, (h + this.getIntrinsicHeight()) / 2);
            }

            @Override
            public int getIntrinsicWidth()
            {
                return super.getIntrinsicWidth();
            }

            @Override
            public int getIntrinsicHeight()
            {
                return height;
            }
        };

        ret.getPaint().setColor(color);
        return ret;
    }

    /**
     * Progress drawables receive a level from 0 to 10000 in proportion to progress/max; this list
     * picks a different child for each half of that range and passes the level on to it.
     */
    private static LevelListDrawable createBidirectionalDrawable()
    {
        final LevelListDrawable levels = new LevelListDrawable()
        {
            private final int height = ResourceUtils.getDimensionPixelSize(R.dimen.t2dp);

            @Override
            public void setBounds(int left, int top, int right, int bottom)
            {
                final int h = bottom + top;
                super.setBounds(left, (h - this.getIntrinsicHeight()) / 2, right, (h + this.getIntrinsicHeight()) / 2);
            }

            @Override
            public int getIntrinsicWidth()
            {
                return super.getIntrinsicWidth();
            }

            @Override
            public int getIntrinsicHeight()
            {
                return this.height;
            }
        };
        // For example, with max 100, progress 30 gives level 3000 and uses this reverse-clipped
        // layer, while progress 75 gives level 7500 and uses the next entry, whose left-gravity
        // clip shows the left 75% of its drawable.
        levels.addLevel(0, 5000, new ReverseClipDrawable(
                new HalfColorDrawable(ColorHelper.getColorCompat(R.color.seek_bar_progress),
                        HalfColorDrawable.Align.LEFT),
                ReverseClipDrawable.Orientation.HORIZONTAL));
        levels.addLevel(5001, 10000, new ClipDrawable(
                new HalfColorDrawable(ColorHelper.getColorCompat(R.color.seek_bar_progress),
                        HalfColorDrawable.Align.RIGHT),
                Gravity.LEFT, ClipDrawable.HORIZONTAL));

        return levels;
    }

    private static Drawable createThumbDrawable(final int circleWidth, final int circleHeight, final int color)
    {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape())
        {
            @Override
            public void setBounds(int left, int top, int right, int bottom)
            {
                // Centres a fixed-size circle in whatever bounds it is given. For example, bounds
                // 0 to 30 wide with a 10-pixel circle give left 10 and right 20.
                int l = left + (right - left - this.getIntrinsicWidth()) / 2;
                int t = top + (bottom - top - this.getIntrinsicHeight()) / 2;
                super.setBounds(l, t, l + getIntrinsicWidth(), t + getIntrinsicHeight());
            }

            @Override
            public int getIntrinsicWidth()
            {
                return circleWidth;
            }

            @Override
            public int getIntrinsicHeight()
            {
                return circleHeight;
            }
        };

        circle.getPaint().setColor(color);
        return circle;
    }

    public enum Flag
    {
        MODE_COLOR_PICKER, MODE_FORCE_HIDE,
    }

    /**
     * Immutable snapshot, so lastChange and pendingChange can safely point at the same object.
     */
    private static class ProgressChange
    {
        private final int progress;
        private final boolean userInitiated;

        private ProgressChange(int progress, boolean userInitiated)
        {
            this.progress = progress;
            this.userInitiated = userInitiated;
        }
    }

    private static class StatusListener
            implements StatusManager.BufferNameListener
    {
        /**
         * A weak reference, so StatusManager's hold on this listener does not keep the unit and
         * its views alive.
         */
        private final WeakReference<SeekBarUnit> unitRef;

        private StatusListener(SeekBarUnit unit)
        {
            this.unitRef = new WeakReference<>(unit);
        }

        @Override
        public void onBufferName(ImageLoader.BufferName name)
        {
            SeekBarUnit unit = unitRef.get();
            if (unit == null)
            {
                // The unit has been collected, so the listener removes itself on the first event
                // it sees.
                unregister();
                return;
            }

            // refresh once the current view buffer has been updated
            if (name == ImageLoader.BufferName.curView)
            {
                unit.refresh();
            }
        }

        void register()
        {
            StatusManager.getInstance().addBufferNameListener(this);
        }

        void unregister()
        {
            StatusManager.getInstance().removeBufferNameListener(this);
        }
    }

    /**
     * Runs on the seek bar's UI thread through View.post, batching user moves into one
     * applyPendingChange call.
     */
    private class DeferredUpdate implements Runnable
    {
        private boolean scheduled;

        private void schedule()
        {
            if (!scheduled)
            {
                seekBar.post(this);
                scheduled = true;
            }
        }

        @Override
        public void run()
        {
            SeekBarUnit.this.applyPendingChange();
            // Cleared only after the run, so a later change posts again rather than being lost.
            scheduled = false;
        }
    }

    @Deprecated
    public static class LooksSeekBarUnit extends SeekBarUnit
    {
        public LooksSeekBarUnit(final View view)
        {
            super(view, R.id.seek_bar_unit_looks);
        }
    }

    public static class DualTitleSeekBarUnit extends SeekBarUnit
    {
        private final TextView firstTitle;
        private final TextView secondTitle;

        /**
         * textColorId is passed to setTextColor as a colour value; the layout must contain both
         * title views.
         */
        public DualTitleSeekBarUnit(final View view, final int layoutId, final int textColorId)
        {
            super(view, layoutId);
            this.firstTitle = (TextView) this.container.findViewById(R.id.firstTitle);
            this.secondTitle = (TextView) this.container.findViewById(R.id.secondTitle);
            this.firstTitle.setTextColor(textColorId);
            this.secondTitle.setTextColor(textColorId);
        }

        public void setTitles(String first, String second)
        {
            this.firstTitle.setText(first);
            this.secondTitle.setText(second);
        }

        public final void setContentDescriptions(String firstTitle, String secondTitle)
        {
            this.firstTitle.setContentDescription(firstTitle);
            this.secondTitle.setContentDescription(secondTitle);
        }
    }

    public static class PrimarySeekBarUnit extends SeekBarUnit
    {
        public PrimarySeekBarUnit(final View view)
        {
            super(view, R.id.seek_bar_unit_1);
        }
    }

    public static class SecondarySeekBarUnit extends SeekBarUnit
    {
        public SecondarySeekBarUnit(final View view)
        {
            super(view, R.id.seek_bar_unit_2);
        }
    }
}
