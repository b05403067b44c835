/*
 * Builds one vertical grid cell: a picture of the fixed pixel size given at construction,
 * centre-cropped, over a centred name of the same width. The layout type is only stored and handed
 * back to callers; the cell draws the same way for every type.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One downloaded item in a grid: its picture with its name below.
 */
public class DownloadGridItem extends LinearLayout {

    /** What the grid shows; a look shows a tall picture. */
    public enum LayoutType {
        LOOK
    }

    private final LayoutType layoutType;
    private final ImageView imageView;
    private final TextView nameView;

    public DownloadGridItem(Context context, LayoutType layoutType, int width, int height) {
        super(context);
        this.layoutType = layoutType;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The picture always takes exactly width by height pixels, and the centre crop fills that
        // box by cutting off whatever overflows.
        addView(imageView, new LayoutParams(width, height));
        nameView = new TextView(context);
        nameView.setGravity(Gravity.CENTER);
        // The name gets the picture's width, so the centred text lines up under the picture.
        addView(nameView, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
    }

    public LayoutType getLayoutType() {
        return layoutType;
    }

    /** Shows the picture stored at the path. */
    public void setImagePath(String path) {
        // decodeFile returns null for a missing or unreadable file, which leaves the picture
        // empty. The file is decoded at full size on the calling thread.
        imageView.setImageBitmap(BitmapFactory.decodeFile(path));
    }

    public void setName(String name, boolean showName) {
        nameView.setText(name);
        // GONE rather than INVISIBLE, so a hidden name takes no room and the cell is only as tall
        // as its picture.
        nameView.setVisibility(showName ? View.VISIBLE : View.GONE);
    }
}
