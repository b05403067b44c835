/*
 * Builds WorkUnit objects whose apply opens a busy state and whose revert ends it, for an
 * activity, an edit-view holder or a panel. Activity builders resolve the activity through a
 * Callable each time apply or revert runs, so a holder without an activity makes both do nothing.
 * PanelBusyBuilder's unit keeps its own session. PanelWorkUnitBuilder hands a session made by the
 * panel's activity to the panel's beautifier task. The item id and index set on a WorkUnitBuilder
 * default to 0.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import com.pf.common.helper.ViewHelper;
import com.pf.common.utility.CallableUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;

import java.util.concurrent.Callable;

public class WorkUnits {
    /**
     * One shared instance; apply and revert both do nothing.
     */
    public static final WorkUnit NO_OP_UNIT = new NoOpWorkUnit();

    public static class NoOpWorkUnit implements WorkUnit {

        @Override
        public void apply() {
        }

        @Override
        public void revert() {
        }
    }

    public static WorkUnitBuilder forActivity(final BaseFragmentActivity activity) {
        return new WorkUnitBuilder.ActivityWorkUnitBuilder(new Callable<BaseFragmentActivity>() {
            @Override
            public BaseFragmentActivity call() throws Exception {
                return activity;
            }
        });
    }

    public static WorkUnitBuilder forEditView(final EditViewActivity.Holder editView) {
        // The activity is read from the holder when the unit runs, not now, so a unit built before
        // the activity exists still reaches it later.
        return new WorkUnitBuilder.ActivityWorkUnitBuilder(new Callable<BaseFragmentActivity>() {
            @Override
            public BaseFragmentActivity call() throws Exception {
                return editView.getEditViewActivity();
            }
        });
    }

    /** The busy state of the activity that holds the panel, as {@link #forEditView}. */
    public static WorkUnitBuilder forActivity(final EditViewActivity.Holder panel) {
        return forEditView(panel);
    }

    /** A panel's busy state: apply shows the panel's busy indicator (after the delay, with the text), revert closes it. */
    public static PanelBusyBuilder builder(final EditViewActivity.PanelFragment panel) {
        return new PanelBusyBuilder(ViewHelper.checkNotNull(panel));
    }

    public static final class PanelBusyBuilder {
        private final EditViewActivity.PanelFragment panel;
        private int busyTextResId;
        private long delayMillis;

        private PanelBusyBuilder(EditViewActivity.PanelFragment panel) {
            this.panel = panel;
        }

        public PanelBusyBuilder setBusyText(int busyTextResId) {
            this.busyTextResId = busyTextResId;
            return this;
        }

        public PanelBusyBuilder setTextResId(int busyTextResId) {
            return setBusyText(busyTextResId);
        }

        public PanelBusyBuilder setDelay(long delayMillis) {
            this.delayMillis = delayMillis;
            return this;
        }

        public WorkUnit build() {
            // Text and delay are copied here, so setters called after build do not change units
            // already built.
            final int textResId = busyTextResId;
            final long delay = delayMillis;
            return new WorkUnit() {
                private BusySession session;

                @Override
                public void apply() {
                    // A second apply while a session is open does nothing, and no session is made
                    // while the panel has no activity.
                    if (session == null && panel.getActivity() != null) {
                        session = panel.createBusySession(delay, textResId);
                    }
                }

                @Override
                public void revert() {
                    // Clearing the field lets the same unit be applied again after a revert; a
                    // revert with no open session does nothing.
                    if (session != null) {
                        session.close();
                        session = null;
                    }
                }
            };
        }
    }

    public static WorkUnitBuilder forPanel(
            final EditingSessionPanel.LegacySessionPanel host) {
        return new WorkUnitBuilder.PanelWorkUnitBuilder(ViewHelper.checkNotNull(host));
    }

    private static abstract class ActivityWorkUnit implements WorkUnit {
        private final Callable<BaseFragmentActivity> activityProvider;
        final int itemIndex;
        final long itemId;

        /**
         * Id and index are copied at construction, so later withItemId or withIndex calls on the
         * builder do not affect this unit.
         */
        ActivityWorkUnit(final WorkUnitBuilder.ActivityWorkUnitBuilder builder) {
            activityProvider = builder.activityProvider;
            itemIndex = builder.index;
            itemId = builder.itemId;
        }

        @Override
        public void apply() {
            // If the provider yields null, nothing is applied.
            BaseFragmentActivity activity = CallableUtils.call(activityProvider);
            if (activity != null) {
                applyTo(activity);
            }
        }

        abstract void applyTo(BaseFragmentActivity curr);

        @Override
        public void revert() {
            BaseFragmentActivity activity = CallableUtils.call(activityProvider);
            if (activity != null) {
                revertTo(activity);
            }
        }

        abstract void revertTo(BaseFragmentActivity curr);

        private static class SimpleActivityWorkUnit extends ActivityWorkUnit {
            SimpleActivityWorkUnit(WorkUnitBuilder.ActivityWorkUnitBuilder builder) {
                super(builder);
            }

            @Override
            void revertTo(BaseFragmentActivity curr) {
                // Acts on whichever activity the provider yields at revert time.
                curr.hideBusyIndicator();
            }

            @Override
            void applyTo(BaseFragmentActivity curr) {
                curr.createSession(itemId, itemIndex);
            }
        }
    }

    public static abstract class WorkUnitBuilder {
        /**
         * Both default to 0 and are passed to createSession as item id and index.
         */
        int index;
        long itemId;
        /** The busy indicator's text (a string resource); the busy dialog shows none. */
        int busyTextResId;

        public abstract WorkUnit apply();

        /**
         * Each call makes a new unit from the builder's current values.
         */
        public WorkUnit build() {
            return apply();
        }

        public WorkUnitBuilder setBusyText(int busyTextResId) {
            this.busyTextResId = busyTextResId;
            return this;
        }

        /**
         * withBusyText, setMessage, setMessageRes and withMessage all store the same field through
         * setBusyText.
         */
        public WorkUnitBuilder withBusyText(int busyTextResId) {
            return setBusyText(busyTextResId);
        }

        public WorkUnitBuilder setMessage(int busyTextResId) {
            return setBusyText(busyTextResId);
        }

        public WorkUnitBuilder setMessageRes(int busyTextResId) {
            return setBusyText(busyTextResId);
        }

        public WorkUnitBuilder withMessage(int busyTextResId) {
            return setBusyText(busyTextResId);
        }

        public WorkUnitBuilder withItemId(long itemId) {
            this.itemId = itemId;
            return this;
        }

        public WorkUnitBuilder withIndex(int index) {
            this.index = index;
            return this;
        }

        private static class PanelWorkUnitBuilder extends WorkUnitBuilder {
            private final EditingSessionPanel.LegacySessionPanel panelHolder;

            private PanelWorkUnitBuilder(EditingSessionPanel.LegacySessionPanel panelHolder) {
                this.panelHolder = panelHolder;
            }

            @Override
            public WorkUnit apply() {
                return new WorkUnit() {
                    @Override
                    public void apply() {
                        // The panel's activity must be a BaseFragmentActivity for this cast; a
                        // null activity skips the task.
                        BaseFragmentActivity activity = (BaseFragmentActivity) panelHolder.getActivity();
                        if (activity != null) {
                            // itemId and index are read from the builder when apply runs, so
                            // setting them after build still changes what this unit passes.
                            panelHolder.startBeautifierTask(activity.createSession(itemId, index));
                        }
                    }

                    @Override
                    public void revert() {
                        // Runs whether or not apply started a task, since this unit keeps no state
                        // of its own.
                        panelHolder.finishBeautifierTask();
                    }
                };
            }
        }

        private static class ActivityWorkUnitBuilder extends WorkUnitBuilder {
            private final Callable<BaseFragmentActivity> activityProvider;

            private ActivityWorkUnitBuilder(Callable<BaseFragmentActivity> activityProvider) {
                this.activityProvider = activityProvider;
            }

            @Override
            public WorkUnit apply() {

                return new ActivityWorkUnit.SimpleActivityWorkUnit(this);
            }
        }
    }
}
