package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A row of downloaded looks: each added look becomes a DownloadGridItem at the end of the row.
 */
public class LookGridView extends LinearLayout {

    private final DownloadGridItem.LayoutType layoutType;

    public LookGridView(Context context, DownloadGridItem.LayoutType layoutType) {
        super(context);
        this.layoutType = layoutType;
        setOrientation(HORIZONTAL);
    }

    /** Adds the look picture at the path, width by height pixels, with its name when showName is set. */
    public void addLook(int width, int height, String path, String name, boolean showName) {
        DownloadGridItem item = new DownloadGridItem(getContext(), layoutType, width, height);
        item.setImagePath(path);
        item.setName(name, showName);
        addView(item);
    }
}
