/*
 * Loads the default eye-shadow colors on the io scheduler and shows each one as a swatch in a
 * list. The constructor turns the normal and selected drawables into circular bitmaps, then starts
 * loadColors. When loading finishes, the main thread appends the items to the colors list and
 * hands that list to replaceItems. Every row is bound with the same currentBitmap plus its own
 * color id. setSelectedState swaps that bitmap for every row at once.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.BitmapDrawableUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.PanelItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import w.NailColorView;

final class EyeShadowColorAdapter extends PanelItemAdapter<EyeShadowColorAdapter.ColorItem, EyeShadowColorAdapter.ColorViewHolder> {

    /**
     * Has a single constant, and getItemViewType returns its ordinal for every position, so all
     * rows use this one layout.
     */
    enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorViewHolder> {
        COLOR {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Inflates from the parent's context rather than the passed inflater, and passes
                // attachToRoot false so the list can attach the row itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_eye_shadow, parent, false);
                return new ColorViewHolder(view);
            }
        }
    }

    static class ColorItem extends PanelItemAdapter.PanelItem {
        private final YMKPrimitiveData.ColorEntry color;

        public ColorItem(YMKPrimitiveData.ColorEntry color) {
            // Builds its own ColorEntry from the given one rather than keeping the caller's
            // reference.
            this.color = new YMKPrimitiveData.ColorEntry(color);
        }

        public int getColorId() {
            return this.color.getColor();
        }
    }

    static class ColorViewHolder extends PanelItemAdapter.ItemViewHolder {
        private final NailColorView colorView;

        public ColorViewHolder(View view) {
            super(view);
            this.colorView = (NailColorView)view.findViewById(R.id.colorView);
        }

        public void setColor(Bitmap bitmap, int colorId) {
            this.colorView.setColor(bitmap, colorId);
        }
    }

    private final Bitmap normalBitmap;
    private final Bitmap selectedBitmap;
    /**
     * Stays null until setSelectedState is first called, so rows bound before then receive a null
     * bitmap.
     */
    private Bitmap currentBitmap;

    private final List<ColorItem> colors = new ArrayList<>();

    public EyeShadowColorAdapter(Activity activity, Drawable normalDrawable, Drawable selectedDrawable) {
        super(activity, Arrays.asList(ViewType.values()));
        this.normalBitmap = drawableToCircleBitmap(normalDrawable);
        this.selectedBitmap = drawableToCircleBitmap(selectedDrawable);

        // Loading is asynchronous, so the adapter has no items when the constructor returns.
        loadColors();
    }

    private Disposable loadColors() {
        return
            Single.fromCallable(new Callable<List<ColorItem>>() {
                @Override
                public List<ColorItem> call() throws Exception {
                    List<ColorItem> colors = new ArrayList<>();
                    // Runs on the io scheduler, keeping the PanelDataCenter lookup off the main
                    // thread.
                    for (YMKPrimitiveData.ColorEntry color : PanelDataCenter.getDefaultColors(BeautyMode.EYE_SHADOW)) {
                        colors.add(new ColorItem(color));
                    }
                    return colors;
                }
            })
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(new Consumer<List<ColorItem>>() {
                @Override
                public void accept(List<ColorItem> colors) throws Exception {
                    // Runs on the main thread, where the adapter's items may be changed.
                    EyeShadowColorAdapter.this.colors.addAll(colors);
                    replaceItems(EyeShadowColorAdapter.this.colors);
                }
            }, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    public int indexOfColor(int colorId) {
        // Scans the adapter's shown items in order and returns the first match. For example, with
        // ids [red, blue, red], searching for red gives 0, and an id that is not present gives -1.
        for (int i = 0, len = itemCount(); i < len; i += 1) {
            if (getItem(i).getColorId() == colorId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(EyeShadowColorAdapter.ColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        ColorItem colorItem = getItem(position);
        holder.setColor(this.currentBitmap, colorItem.getColorId());
    }

    @Override
    public int getItemViewType(int position) {
        return ViewType.COLOR.ordinal();
    }

    public ColorItem setColorAt(int location, ColorItem o) {
        // Replaces the entry in the backing colors list and returns the previous one; List.set
        // throws IndexOutOfBoundsException for a location outside the list.
        return this.colors.set(location, o);
    }

    public void setSelectedState(boolean selected) {
        this.currentBitmap = selected ? this.selectedBitmap : this.normalBitmap;
        // Every row is bound with the shared bitmap, so all rows have to be rebound.
        notifyItemsChanged();
    }

    private static Bitmap drawableToCircleBitmap(Drawable drawable) {
        return toCircleBitmap(BitmapDrawableUtils.drawableToBitmap(drawable));
    }

    private static Bitmap toCircleBitmap(Bitmap input) {
        // The output has the input's size and uses ARGB_8888, so pixels outside the oval stay
        // transparent.
        Bitmap output = Bitmaps.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);

        Paint paint = BitmapDrawableUtils.createPaint();

        Canvas canvas = new Canvas();
        canvas.setBitmap(output);

        // Draw an oval mask, then keep only the source pixels inside it.
        paint.setColor(Color.BLACK);
        // The oval spans the full bounds, so a 100x60 input gives an ellipse 100 wide and 60 tall,
        // not a circle.
        canvas.drawOval(new RectF(0.f, 0.f, input.getWidth(), input.getHeight()), paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, 0.f, 0.f, paint);

        // Detaches the canvas from the output before the output is returned.
        canvas.setBitmap(null);
        return output;
    }
}
