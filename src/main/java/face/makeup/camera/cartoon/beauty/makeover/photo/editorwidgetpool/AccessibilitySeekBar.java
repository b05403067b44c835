/*
 * SeekBar whose accessibility output is replaced by a spoken announcement of its own content
 * description followed by a converted progress value. Default node info and event text are
 * blanked. When the bar gains accessibility focus or sends a selected event, an announcement is
 * posted to run after the current event is handled. setConverter lets callers map the raw progress
 * to the number spoken and falls back to identity for null.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AccessibilityUtils;

/**
 * Custom SeekBar for accessibility.
 * The content description and text of its accessibility events are cleared, and the progress is announced
 * through a posted runnable instead.
 */
@SuppressLint("AppCompatCustomView")
public class AccessibilitySeekBar extends SeekBar {

    /**
     * Converts the progress to the value that is announced.
     */
    @FunctionalInterface
    public interface ProgressConverter {
        int toAccessibilityProgress(int progress);
    }

    private static final ProgressConverter IDENTITY_CONVERTER = AccessibilitySeekBar::identity;
    /**
     * Holds the caller's listener; the wrapper installed on the superclass reads this field on
     * each callback, so a null listener turns the callbacks into no-ops.
     */
    private OnSeekBarChangeListener listener;
    private ProgressConverter converter = IDENTITY_CONVERTER;

    public AccessibilitySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccessibilitySeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setConverter(ProgressConverter theNewConverter) {
        // Null restores the identity mapping, so converter is never null when an announcement
        // runs.
        this.converter = theNewConverter == null ? IDENTITY_CONVERTER : theNewConverter;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener theListener) {
        listener = theListener;
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reports the node as a plain View rather than a SeekBar, so the spoken value comes from
        // the posted announcement instead of default range information.
        info.setClassName(View.class.getName());
        info.setContentDescription(null); // remove default contentDescription
    }


    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setContentDescription(null);
        event.getText().clear();
        // A value of -1 marks the item count and index as undefined, which removes position data
        // from the event.
        event.setItemCount(-1);
        event.setCurrentItemIndex(-1);

        // Announce the progress when the bar gains accessibility focus
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            // Posting defers the announcement until this event has been handled. The text uses the
            // view's own content description, which the clearing above does not touch; for
            // example, "Size" with progress 40 and the identity converter announces "Size 40".
            AppContext.post(this::announceProgressFromInit);
        }
        Log.d("AccessibilitySeekBar", "onInitializeAccessibilityEvent " + event.getEventType());
    }

    private void announceProgressFromInit() {
        AccessibilityUtils.announce(this, getContentDescription() + " " + converter.toAccessibilityProgress(
                getProgress()));
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        event.setContentDescription(null);
        event.getText().clear();
        event.setItemCount(-1);
        event.setCurrentItemIndex(-1);

        // The platform progress bar sends selected events when its progress changes, so each
        // change is announced with the converted value; for example, a converter p -> p - 50 turns
        // progress 70 into 20.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED) {
            AppContext.post(this::announceProgressFromPopulate);
        }
        Log.d("AccessibilitySeekBar", "onPopulateAccessibilityEvent " + event.getEventType());
    }

    private void announceProgressFromPopulate() {
        AccessibilityUtils.announce(this, getContentDescription() + " " + converter.toAccessibilityProgress(
                getProgress()));
    }

    /**
     * Default mapping used when no converter is set, so the spoken number equals the raw progress.
     */
    private static int identity(int arg) {
        return arg;
    }
}
