// Stand-in for the maker's common library: drops clicks that come too soon after the last handled one.
package com.pf.common.utility;

import android.os.SystemClock;
import android.view.View;
import android.widget.SeekBar;

import java.util.concurrent.TimeUnit;

public class ClickGuard {
    private static final long DEFAULT_INTERVAL_MS = 500L;

    /** A screen that shares one ClickGuard among its views. */
    public interface Host {
        ClickGuard getClickGuard();
    }

    public interface Provider {
        ClickGuard getClickGuard();
    }

    public interface ThrottleProvider {
        ClickGuard getClickGuard();
    }

    private long lastClick = -1L;

    /** True if the last handled click was within the interval; otherwise records now. */
    public synchronized boolean isTooFrequent(long interval, TimeUnit unit, View view) {
        long now = SystemClock.elapsedRealtime();
        if (now < lockedUntil || lastClick >= 0 && now - lastClick < unit.toMillis(interval)) {
            return true;
        }
        lastClick = now;
        return false;
    }

    private long lockedUntil;

    /** Drops every click for the given time from now (e.g. while a started screen opens). */
    public synchronized void lockFor(long duration, TimeUnit unit, View view) {
        lockedUntil = SystemClock.elapsedRealtime() + unit.toMillis(duration);
    }

    public synchronized void reset() {
        lockedUntil = 0L;
        lastClick = -1L;
    }

    public View.OnClickListener guard(final long interval, final TimeUnit unit, final View.OnClickListener l) {
        return v -> {
            if (!isTooFrequent(interval, unit, v)) {
                l.onClick(v);
            }
        };
    }

    public View.OnClickListener guard(View.OnClickListener l) {
        return guard(DEFAULT_INTERVAL_MS, TimeUnit.MILLISECONDS, l);
    }

    public View.OnClickListener wrap(View.OnClickListener l) {
        return guard(l);
    }

    public View.OnLongClickListener wrapLong(final View.OnLongClickListener l) {
        return v -> !isTooFrequent(DEFAULT_INTERVAL_MS, TimeUnit.MILLISECONDS, v) && l.onLongClick(v);
    }

    /** Starting a drag counts as a click; a drag started too soon is still reported. */
    public void setOnSeekBarChangeListener(SeekBar seekBar, final SeekBar.OnSeekBarChangeListener l) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                l.onProgressChanged(s, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
                isTooFrequent(DEFAULT_INTERVAL_MS, TimeUnit.MILLISECONDS, s);
                l.onStartTrackingTouch(s);
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                l.onStopTrackingTouch(s);
            }
        });
    }
}
