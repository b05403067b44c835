/*
 * Runs a set of tab views inside one root view, with subclasses supplying the Tab descriptors that
 * tie each tab to a view ID. bindTabClicks() wires each view so that clicking an unselected tab
 * selects it and logs a tab-change event, while selectTab() selects programmatically without
 * logging. The selection lives only in the views' selected state, so getSelectedTabIndex() reads
 * it back by scanning. Every method calls getTabs() again, so the order of that list defines the
 * tab indices.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.view.View;

import com.pf.common.utility.ViewGroupHelper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKFeatureRoomOperationEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class FeatureTabUnit {
    private final View rootView;

    protected FeatureTabUnit(View rootView) {
        this.rootView = rootView;
    }

    /**
     * Call only once rootView holds every tab view. A click on the already selected tab does
     * nothing, so re-taps neither repeat the callback nor log another event.
     */
    public void bindTabClicks() {
        for (final Tab tab : getTabs()) {
            rootView.findViewById(tab.viewId).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!v.isSelected()) {
                            applySelection(tab, true);
                            new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.CHANGE_TAB)
                                .setFeatureName(tab.getFeatureName())
                                .send();
                        }
                    }
                });
        }
    }

    public void selectTab(Tab tab) {
        applySelection(tab, false);
    }

    /**
     * The target's callback runs before its view is marked selected, so inside onTabSelected the
     * view still shows its earlier state; every other tab view is deselected. The index passed is
     * the target's position in getTabs().
     */
    private void applySelection(Tab target, boolean byUser) {
        final List<Tab> tabs = getTabs();
        for (View tv : getTabViews(tabs)) {
            if (tv.getId() == target.viewId) {
                target.onTabSelected(tv, tabs.indexOf(target), byUser);
                tv.setSelected(true);
            }
            else {
                tv.setSelected(false);
            }
        }
    }

    /**
     * Wraps the tab views so callers can iterate them in getTabs() order.
     */
    private ViewGroupHelper getTabViews(Iterable<Tab> tabs) {
        Collection<View> tabViews = new ArrayList<>();
        for (Tab tab : tabs) {
            tabViews.add(findTabView(tab));
        }
        return ViewGroupHelper.of(tabViews);
    }

    public View findTabView(Tab tab) {
        return rootView.findViewById(tab.viewId);
    }

    /**
     * Matches by viewId, so a different Tab instance with the same view ID counts as found; it
     * returns -1 when none matches.
     */
    public int indexOfTab(Tab tab) {
        List<Tab> tabs = getTabs();
        for (int i = 0; i < tabs.size(); ++i) {
            if (tabs.get(i).viewId == tab.viewId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first selected tab view's index, or -1 when none is selected, as before any
     * selection has been made.
     */
    public int getSelectedTabIndex() {
        List<Tab> tabs = getTabs();
        for (int i = 0; i < tabs.size(); ++i) {
            if (rootView.findViewById(tabs.get(i).viewId).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the views' enabled flag changes; their selection is left as it is.
     */
    public void setTabsEnabled(boolean enabled) {
        for (View tabView : getTabViews(getTabs())) {
            tabView.setEnabled(enabled);
        }
    }

    protected abstract List<Tab> getTabs();

    /**
     * Called when a tab becomes selected.
     */
    interface OnTabSelectedListener {
        void onTabSelected(View view, int index, boolean byUser);
    }

    public enum FeatureTab {
        COLOR("color"),
        PATTERN("pattern"),
        EYELASHES("eyelashes"),
        MASCARA("mascara"),
        PALETTE("palette"),
        TEXTURE("texture"),
        STYLE("style");

        private final String name;

        FeatureTab(String v) {
            this.name = v;
        }

        public String getValue() {
            return name;
        }
    }

    /**
     * viewId ties the descriptor to its view; subclasses supply the selection callback from
     * OnTabSelectedListener.
     */
    public static abstract class Tab implements OnTabSelectedListener {
        final int viewId;

        public Tab(int viewId) {
            this.viewId = viewId;
        }

        protected abstract String getFeatureName();
    }

    /**
     * Fixes the view ID and the feature name logged on tab change; concrete subclasses still
     * supply onTabSelected.
     */
    public static abstract class ColorTab extends Tab {
        protected ColorTab() {
            super(R.id.room_tab_color);
        }

        @Override
        protected String getFeatureName() {
            return FeatureTab.COLOR.getValue();
        }
    }

    public static abstract class PatternTab extends Tab {
        protected PatternTab() {
            super(R.id.room_tab_pattern);
        }

        @Override
        protected String getFeatureName() {
            return FeatureTab.PATTERN.getValue();
        }
    }
}
