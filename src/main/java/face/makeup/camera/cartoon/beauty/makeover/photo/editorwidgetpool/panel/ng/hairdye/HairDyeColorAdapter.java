/*
 * Fills a hair-dye color list from color entries, lets callers append entries, and later removes
 * only those appended ones. The constructor crops both given drawables into circle bitmaps.
 * setMaskEnabled picks one of them, and each bound row uses it as its background. setColors and
 * addColors pass the colors list to the base adapter through replaceItems, while addedColors
 * records which items removeAddedColors must take out. Thumbnails are preloaded asynchronously,
 * and the whole list is rebound when the preload completes.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.hairdye;

import android.app.Activity;
import android.text.TextUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.BitmapDrawableUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.HairDyeCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.PanelItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Color chooser for hair dye. Every row uses the single COLOR view type and shows a thumbnail from
 * HairDyeCache over the circle bitmap that setMaskEnabled chose.
 */
final class HairDyeColorAdapter extends PanelItemAdapter<HairDyeColorAdapter.ColorItem, HairDyeColorAdapter.ColorViewHolder> {
    private List<ColorItem> colors = new ArrayList<>();
    // 專門保存使用者自己加入的 Color
    private Collection<ColorItem> addedColors = new ArrayList<>();
    private final Bitmap plainBitmap;
    private final Bitmap maskedBitmap;
    /**
     * Null until setMaskEnabled is first called; until then rows get no background.
     */
    private Bitmap currentBitmap;

    HairDyeColorAdapter(Activity activity, Drawable plainDrawable, Drawable maskedDrawable) {
        super(activity, Arrays.asList(ViewType.values()));
        plainBitmap = circleFromDrawable(plainDrawable);
        maskedBitmap = circleFromDrawable(maskedDrawable);
    }

    /**
     * Linear scan that returns the first index whose color id matches, or -1; TextUtils.equals
     * treats two nulls as equal. With items whose ids are A, B and C, looking up B returns 1 and
     * looking up D returns -1.
     */
    int describeItem(String colorId) {
        int pos = -1;
        int size = getItemCount();
        for (int i = 0; i < size; i++) {
            ColorItem item = getItem(i);
            if (TextUtils.equals(item.getColorId(), colorId)) {
                pos = i;
                break;
            }
        }
        return pos;
    }


    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.bind(this, getItem(position));
    }

    @Override
    public int getItemViewType(int position) {
        // ViewType has one constant, so every position maps to COLOR's ordinal, 0.
        return ViewType.COLOR.ordinal();
    }


    public void setColors(Iterable<YMKPrimitiveData.ColorEntry> colorEntries) {
        List<ColorItem> items = new ArrayList<>();
        for (YMKPrimitiveData.ColorEntry color : colorEntries) {
            items.add(new ColorItem(color));
        }
        // The colors field now points to a new list, so items appended earlier by addColors are no
        // longer in it.
        colors = items;
        replaceItems(items);
        Log.i("HairDyeColorAdapter", "setColors, colorSize:" + items.size());
        // The preload completes on the main thread, and notifyDataSetChanged then rebinds the rows
        // so thumbnails that were not ready before can load; errors go to RxSchedulers.ON_ERROR.
        preloadColors(colorEntries).subscribe(this::notifyDataSetChanged, RxSchedulers.ON_ERROR);
    }

    void addColors(Collection<YMKPrimitiveData.ColorEntry> colorEntries) {
        if (!CollectionUtils.isEmpty(colorEntries)) {
            List<ColorItem> newItems = new ArrayList<>();
            for (YMKPrimitiveData.ColorEntry colorEntry : colorEntries) {
                // Entries whose id already appears in the adapter are skipped; with A and B shown,
                // adding B and C appends only C.
                if (describeItem(colorEntry.getColorId()) < 0) {
                    ColorItem item = new ColorItem(colorEntry);
                    newItems.add(item);
                }
            }
            addedColors.addAll(newItems);
            colors.addAll(newItems);
            // Both collections get the same item instances, so removeAddedColors can later take
            // exactly these out of colors.
            replaceItems(colors);
        }
    }

    void removeAddedColors() {
        // With nothing added, the method returns without calling replaceItems.
        if (!CollectionUtils.isEmpty(addedColors)) {
            colors.removeAll(addedColors);
            addedColors.clear();
            replaceItems(colors);
        }
    }


    public void setMaskEnabled(boolean isMask) {
        currentBitmap = isMask ? maskedBitmap : plainBitmap;
        // Each visible row must be rebound, because the background bitmap is applied only in bind.
        this.notifyDataSetChanged();
    }

    private static io.reactivex.Completable preloadColors(Iterable<YMKPrimitiveData.ColorEntry> colors) {
        // ignoreElement drops the preload's value so only completion or an error reaches the
        // subscriber, and observeOn moves that signal to the main thread, where adapter updates
        // run.
        return VenusHelper.getInstance().preloadHairDyeColors(colors).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).ignoreElement();
    }

    private static Bitmap circleFromDrawable(Drawable drawable) {
        return makeCircleBitmap(BitmapDrawableUtils.toBitmap(drawable));
    }

    /**
     * Draws an opaque oval that fills the bitmap bounds, then draws the source with SRC_IN so only
     * pixels inside the oval are kept and the rest stay transparent. A 100 by 80 source gives an
     * ellipse 100 wide and 80 tall, so only square inputs give a true circle. Detaching the canvas
     * at the end leaves the target bitmap free for use.
     */
    private static Bitmap makeCircleBitmap(Bitmap origin) {
        Bitmap target = Bitmaps.createBitmap(origin.getWidth(), origin.getHeight(), Bitmap.Config.ARGB_8888);

        Paint mPaint = BitmapDrawableUtils.newPaint();
        Canvas canvas = new Canvas();
        canvas.setBitmap(target);

        final int color = Color.BLACK;
        mPaint.setColor(color);
        canvas.drawOval(new RectF(0, 0, origin.getWidth(), origin.getHeight()), mPaint);

        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(origin, 0, 0, mPaint);
        canvas.setBitmap(null);

        return target;
    }

    static class ColorItem extends PanelItemAdapter.PanelItem {

        private YMKPrimitiveData.ColorEntry color;

        /**
         * Holds a ColorEntry built from the given entry with ColorEntry's copy constructor.
         */
        public ColorItem(YMKPrimitiveData.ColorEntry color) {
            this.color = new YMKPrimitiveData.ColorEntry(color);
        }

        public YMKPrimitiveData.ColorEntry getColor() {
            return color;
        }

        public String getColorId() {
            return color.getColorId();
        }
    }

    static class ColorViewHolder extends PanelItemAdapter.ItemViewHolder {

        private final ImageView textureView;

        public ColorViewHolder(View itemView) {
            super(itemView);
            textureView = (ImageView) itemView.findViewById(R.id.colorItemColorTexture);
        }

        void bind(HairDyeColorAdapter adapter, ColorItem item) {
            // Clearing the image first keeps a recycled row from showing its previous thumbnail
            // while the new one loads.
            textureView.setImageBitmap(null);
            textureView.setBackground(adapter.currentBitmap == null ? null : new BitmapDrawable(textureView.getResources(), adapter.currentBitmap));

            YMKPrimitiveData.ColorEntry color = item.getColor();
            String sha1 = color.getSha1();
            int hairCluster = color.getHairCluster();

            // The thumbnail is found by the entry's sha1 and hair cluster and cross-fades in once
            // loaded.
            Glide.with(adapter.getActivity())
                    .load(HairDyeCache.findThumb(sha1, hairCluster))
                    .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                    .into(textureView);
        }

    }

    enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorViewHolder> {
        COLOR {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return newViewHolder(inflater, parent);
            }

            public HairDyeColorAdapter.ColorViewHolder newViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // The inflater argument is unused and the view is inflated from the parent's
                // context; attachToRoot is false, so the parent only supplies layout parameters
                // and the row is not added to it here.
                View item_color_hair_dye = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_chooser_hair_dye, parent, false);
                return new ColorViewHolder(item_color_hair_dye);
            }

        };
    }
}
