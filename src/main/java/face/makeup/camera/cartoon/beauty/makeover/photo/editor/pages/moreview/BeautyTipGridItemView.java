/*
 * A grid row for one film: it inflates its layout into itself and exposes the new icon,
 * description, thumbnail and thumbnail error views for the adapter to fill. The stored film id
 * lets the adapter tell whether a recycled row already shows a given film, so it can skip
 * rebinding it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.util.Objects;

public class BeautyTipGridItemView extends RelativeLayout {

    // ---------------------------------------------------------------
    // 成員變數宣告區 START
    // ---------------------------------------------------------------
    private View newIconView;
    private TextView descriptionView;
    private ImageView thumbnailView;
    private View thumbnailErrorView;

    /**
     * Id of the film this row shows; 0 until set.
     */
    private long filmId;
    // ---------------------------------------------------------------
    // 成員變數宣告區 END
    // ---------------------------------------------------------------

    // ---------------------------------------------------------------
    // 建構式區 START
    // ---------------------------------------------------------------
    public BeautyTipGridItemView(Context context) {
        super(context);
        initViews(context);
    }
    // ---------------------------------------------------------------
    // 建構式區 END
    // ---------------------------------------------------------------

    // ---------------------------------------------------------------
    // private method 區 START
    // ---------------------------------------------------------------
    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this view as the parent, so the layout's views become children of this
        // row.
        View view = Objects.requireNonNull(inflater).inflate(R.layout.view_item_beauty_tips_grid_item, this);

        newIconView = view.findViewById(R.id.beautyTipsGridItemNewIcon);
        descriptionView = view.findViewById(R.id.beautyTipsGridItemDescription);
        thumbnailView = view.findViewById(R.id.beautyTipsGridItemThumbnail);
        thumbnailErrorView = view.findViewById(R.id.beautyTipsGridItemThumbnailError);
    }
    // ---------------------------------------------------------------
    // private method 區 END
    // ---------------------------------------------------------------

    // ---------------------------------------------------------------
    // public method 區 START
    // ---------------------------------------------------------------
    public static int getDefaultThumbnail() {
        return R.drawable.preloading_frame;
    }

    public void setNewIconVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden icon takes no space.
        int value = visible ? View.VISIBLE : View.GONE;
        newIconView.setVisibility(value);
    }

    public void setDescription(CharSequence description) {
        // Null-checked, unlike the other views, so a layout without a description view is
        // tolerated.
        if (descriptionView != null) {
            descriptionView.setText(description);
        }
    }

    public ImageView getThumbnailView() {
        return thumbnailView;
    }

    public void resetThumbnail() {
        // Hides the error marker and shows the preloading frame, the same drawable the adapter's
        // Glide request uses as its placeholder.
        setThumbnailError(false);
        thumbnailView.setImageResource(getDefaultThumbnail());
    }

    private void setThumbnailError(boolean error) {
        int visibility = error ? View.VISIBLE : View.GONE;
        thumbnailErrorView.setVisibility(visibility);
    }

    public void setFilmId(long filmId) {
        this.filmId = filmId;
    }

    public long getFilmId() {
        return this.filmId;
    }

    public void setDefaultDescription() {
        if (descriptionView != null) {
            // Uses the app name as the fallback text.
            descriptionView.setText(R.string.app_name);
        }
    }
    // ---------------------------------------------------------------
    // public method 區 END
    // ---------------------------------------------------------------
}
