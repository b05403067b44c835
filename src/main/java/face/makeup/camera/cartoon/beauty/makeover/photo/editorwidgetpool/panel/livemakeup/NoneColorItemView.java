/*
 * Fixed none-button item: it inflates its layout once and ignores the new-icon and color calls,
 * since it shows neither.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.LayoutInflater;

import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.util.List;

public final class NoneColorItemView extends BaseColorItemView {

    public NoneColorItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_item_live_eye_shadow_none_btn, this);
    }

    @Override
    public void setNewIconVisible(boolean isVisible) {
    }

    @Override
    public void setColors(List<YMKPrimitiveData.ColorEntry> colors) {
    }
}
