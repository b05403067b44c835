package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.widget.ListAdapter;

/**
 * The pattern list of a live makeup panel (its banners); every SelectableAdapter is one.
 */
public interface BaseLivePatternAdapter extends ListAdapter {
    int getSelectedPosition();

    void setSelectedPosition(int position);
}
