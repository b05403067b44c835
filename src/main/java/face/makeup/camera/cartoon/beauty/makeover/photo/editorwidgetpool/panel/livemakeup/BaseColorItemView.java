/*
 * Base for color item views that keep their checked state in the view's activated flag, so
 * setChecked, isChecked and toggle read or flip isActivated and activated-state drawables follow
 * the selection. Subclasses supply the new-icon badge and the colors shown.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

@Deprecated
public abstract class BaseColorItemView extends FrameLayout implements Checkable {

    public BaseColorItemView(Context context) {
        super(context);
    }

    @Override
    public void setChecked(boolean checked) {
        setActivated(checked);
    }

    @Override
    public boolean isChecked() {
        return isActivated();
    }
    @Override
    public void toggle() {
        final boolean isActivated = isActivated();
        setActivated(!isActivated);
    }

    public abstract void setNewIconVisible(boolean isVisible);
    public abstract void setColors(List<YMKPrimitiveData.ColorEntry> colors);
}
