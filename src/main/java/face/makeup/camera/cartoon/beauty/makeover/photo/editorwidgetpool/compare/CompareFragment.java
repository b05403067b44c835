package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.compare;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows the "before" picture over the editor while the user holds the compare button. The bitmap
 * may arrive after the fragment is shown; it belongs to the caller, who recycles it after clear().
 */
public class CompareFragment extends Fragment {
    private ImageView imageView;
    private Bitmap bitmap;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.imageView = new ImageView(inflater.getContext());
        this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.imageView.setImageBitmap(this.bitmap);
        return this.imageView;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (this.imageView != null) {
            this.imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Lets go of the bitmap, so the caller can recycle it.
     */
    public void clear() {
        this.bitmap = null;
        if (this.imageView != null) {
            this.imageView.setImageDrawable(null);
        }
    }

    @Override
    public void onDestroyView() {
        this.imageView = null;
        super.onDestroyView();
    }
}
