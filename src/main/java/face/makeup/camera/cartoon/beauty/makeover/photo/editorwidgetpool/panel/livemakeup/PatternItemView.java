/*
 * A selectable list cell that shows one pattern thumbnail. The constructor inflates the layout
 * chosen by getLayoutId and looks up the image view and the "new" badge. loadImage and
 * setNewIconVisible skip either view if the layout lacks it. Checked state is stored as the view's
 * selected state. PatternInfo captures the name, key, source type and new flag from a PatternData.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader;

public class PatternItemView extends RelativeLayout implements Checkable {
    protected ImageView imageView;
    private View newIconView;

    /**
     * Everything except isNew is fixed when the PatternInfo is constructed.
     */
    public static class PatternInfo {
        public final String name;
        public final String key;
        public final YMKPrimitiveData.SourceType sourceType;
        public boolean isNew;

        public PatternInfo(final YMKPrimitiveData.PatternData patternData) {
            this.name = patternData.getName();
            this.key = patternData.getKey();
            this.sourceType = patternData.getSourceType();
            this.isNew = patternData.isNew();
        }
    }

    /**
     * Subclasses override this to choose their layout. It runs from the base constructor, before
     * subclass fields are set, so an override must not read instance fields.
     */
    protected int getLayoutId() {
        return R.layout.item_live_pattern;
    }

    public PatternItemView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(getLayoutId(), this);
        // Either lookup can return null if the inflated layout lacks that id.
        imageView = (ImageView)findViewById(R.id.panel_beautify_template_button_image);
        newIconView = findViewById(R.id.panel_beautify_template_new_icon);
    }

    public void loadImage(BitmapLoader controller, String name) {
        if (imageView != null) {
            // The old bitmap is cleared first so a reused cell shows no stale thumbnail while the
            // loader works.
            imageView.setImageBitmap(null);
            controller.load(name, imageView);
        }
    }

    public void setNewIconVisible(boolean isNew) {
        if (newIconView != null) {
            // GONE hides the badge and also removes its space.
            int visibility = isNew ? VISIBLE : GONE;
            newIconView.setVisibility(visibility);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Checkable is backed by selected state, so a checked cell also takes on its selected
        // appearance.
        this.setSelected(checked);
    }

    @Override
    public boolean isChecked() {
        return this.isSelected();
    }

    @Override
    public void toggle() {
        this.setSelected(!this.isSelected());
    }
}
