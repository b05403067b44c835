// Stand-in for the community module's bottom tab bar: one button a tab, reporting the tab the user picks.
package com.cyberlink.beautycircle.controller.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.EnumMap;
import java.util.Map;

public class BottomBarFragment extends Fragment {
    /** The tabs of the bar, in their order. */
    public enum Tab {
        Home, Search, Shop, Add, Notifications, Me
    }

    /** Told when the user picks a tab; returns false to refuse the change. */
    public interface OnTabSelectedListener {
        boolean onTabSelected(Tab tab);
    }

    /** Set when the user (not the code) picked the last tab; the owner clears it. */
    public boolean userClicked;

    private OnTabSelectedListener listener;
    private Tab selected = Tab.Home;
    private boolean launcherTabEnabled;
    private Runnable cameraRunnable;
    private Runnable launcherRefreshRunnable;
    private final Map<Tab, Button> buttons = new EnumMap<>(Tab.class);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout bar = new LinearLayout(inflater.getContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(Color.WHITE);
        buttons.clear();
        for (final Tab tab : Tab.values()) {
            Button b = new Button(inflater.getContext());
            b.setText(tab.name());
            b.setAllCaps(false);
            b.setOnClickListener(v -> onTabClicked(tab));
            if (tab == Tab.Add) {
                b.setOnLongClickListener(v -> {
                    if (launcherTabEnabled && cameraRunnable != null) {
                        cameraRunnable.run();
                        return true;
                    }
                    return false;
                });
            }
            buttons.put(tab, b);
            bar.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        refresh();
        return bar;
    }

    private void onTabClicked(Tab tab) {
        if (tab == Tab.Add && tab == selected && launcherTabEnabled && launcherRefreshRunnable != null) {
            launcherRefreshRunnable.run();
            return;
        }
        userClicked = true;
        if (listener == null || listener.onTabSelected(tab)) {
            setSelectedTab(tab, false);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    /** Marks the tab as selected; when notify is set the listener is told too. */
    public void setSelectedTab(Tab tab, boolean notify) {
        if (tab == null) {
            return;
        }
        selected = tab;
        if (notify && listener != null) {
            listener.onTabSelected(tab);
        }
        refresh();
    }

    /**
     * Turns the Add (launcher) tab on or off; a long press on it runs cameraRunnable and a tap on it while
     * it is selected runs refreshRunnable.
     */
    public void setupLauncherTab(boolean enabled, Runnable cameraRunnable, Runnable refreshRunnable) {
        launcherTabEnabled = enabled;
        this.cameraRunnable = cameraRunnable;
        launcherRefreshRunnable = refreshRunnable;
        refresh();
    }

    /** Shows the selected tab and whether the Add tab is on. */
    public void refresh() {
        for (Map.Entry<Tab, Button> e : buttons.entrySet()) {
            Button b = e.getValue();
            b.setTextColor(e.getKey() == selected ? Color.BLACK : Color.GRAY);
            if (e.getKey() == Tab.Add) {
                b.setVisibility(launcherTabEnabled ? View.VISIBLE : View.GONE);
            }
        }
    }
}
