/*
 * Watermark picker fragment, plus the static state and drawing code that put the chosen logo on an
 * image. WatermarkDrawer holds the selected index and the lock and override flags, maps thumbnails
 * to logo drawables, and draws the logo into the bottom-right of a rectangle. WatermarkViewAdapter
 * lists the thumbnails; a click saves the index through the drawer and refreshes the host's
 * preview. Setup runs in onActivityCreated, after onCreateView has produced the layout, because
 * the view lookups need getView.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.pf.common.utility.ViewHelper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WatermarkToolbar extends EditViewActivity.EditFragment {
    private View view;
    private RecyclerView recyclerView;
    private WatermarkViewAdapter adapter;
    /**
     * Set by the back button and cleared by consumeBackPressed, so the activity can tell a toolbar
     * back press from a system one.
     */
    private boolean backPressed;

    /**
     * Static watermark state shared by the picker and the drawing code. selectedIndex starts
     * from the persisted index and is updated by saveIndex.
     */
    public static class WatermarkDrawer {
        /**
         * Read once when the class loads; after that only saveIndex changes it.
         */
        private static int selectedIndex = PreferenceHelper.getWatermarkIndex();
        /**
         * When false, isDefault is true and the watermark is drawn whatever else is set.
         */
        private static boolean locked;
        /**
         * When true, shouldDraw returns true regardless of isDefault.
         */
        private static boolean overridden;
        /**
         * Index 0 holds the sentinel -1, which maps to -1 in thumbToLogo; index 1 is
         * watermark_thumb_00 and index 2 is btn_none_logo_n. Saved indices must stay in 0..2.
         */
        private static final List<Integer> thumbIds = ImmutableList.<Integer>builder().add(
                Integer.valueOf(-1)).add(Integer.valueOf(R.drawable.watermark_thumb_00)).add(
                        Integer.valueOf(R.drawable.btn_none_logo_n)).build();
        /**
         * watermark_thumb_00 maps to a separate logo drawable, btn_none_logo_n maps to itself, and
         * -1 maps to -1.
         */
        private static final Map<Integer, Integer> thumbToLogo = ImmutableMap.<Integer, Integer>builder().put(
                Integer.valueOf(-1), Integer.valueOf(-1)).put(Integer.valueOf(
                        R.drawable.btn_none_logo_n), Integer.valueOf(R.drawable.btn_none_logo_n)).put(
                                Integer.valueOf(R.drawable.watermark_thumb_00),
                                Integer.valueOf(R.drawable.watermark_live_video)).build();
        /**
         * Holds at most one bitmap, because loadBitmap clears the map before inserting.
         */
        private static final Map<Integer, Bitmap> bitmapCache = new HashMap<>();
        /**
         * Reused across draws; draw sets its style, color and alpha each time before using it.
         */
        private static final Paint shadowPaint = new Paint();

        public static List<Integer> getThumbIds() {
            return thumbIds;
        }

        public static int getSavedIndex() {
            return PreferenceHelper.getWatermarkIndex();
        }

        public static void saveIndex(int i) {
            selectedIndex = i;
            PreferenceHelper.setWatermarkIndex(i);
        }

        public static boolean isWatermarkSelected() {
            // Index 2 is the btn_none_logo_n entry in thumbIds.
            return 2 == selectedIndex;
        }

        public static int getLogoResId() {
            // Index goes through thumbIds to thumbToLogo; an index outside 0..2 fails in the list
            // lookup. Example: index 1 gives watermark_thumb_00, which maps to
            // watermark_live_video.
            return ViewHelper.checkNotNull(
                    thumbToLogo.get(thumbIds.get(selectedIndex))).intValue();
        }

        public static boolean shouldDraw() {
            // The override flag forces drawing even when isDefault is false.
            return overridden || isDefault();
        }

        public static boolean isDefault() {
            // Example: locked, index 1 and the watermark preference enabled gives false, so
            // shouldDraw depends on the override flag.
            return !locked || getLogoResId() == -1 || !PreferenceHelper.isWatermarkEnabled();
        }

        public static void setLocked(boolean locked) {
            WatermarkDrawer.locked = locked;
        }

        public static void setOverridden(boolean overridden) {
            WatermarkDrawer.overridden = overridden;
        }

        public static void draw(Canvas canvas, RectF outer) {
            int logoId = getLogoResId();
            // loadBitmap is called again inside computeBounds with the same id, and that second
            // call is a cache hit.
            Bitmap bm = loadBitmap(logoId);
            RectF bounds = computeBounds(outer, getLogoResId());
            if (logoId == R.drawable.btn_none_logo_n) {
                // Simplifies to bounds.width() * 98 / 154; for a drawn width of 154 the diameter
                // is 98 and the circle radius is 49, centred on the logo.
                float h = ((((float) bm.getWidth()) / 154.0f) * 98.0f) * (bounds.width() / ((float) bm.getWidth()));
                shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                // Alpha 63 of 255 makes the shadow about 25% opaque.
                shadowPaint.setColor(Color.BLACK);
                shadowPaint.setAlpha(63);
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), h / 2.0f, shadowPaint);
            }
            canvas.drawBitmap(bm, null, bounds, null);
        }

        // Places the logo in the bottom-right corner of the given rectangle, scaled to a fraction of its width.
        private static RectF computeBounds(RectF outer, int logoId) {
            // These defaults apply only to btn_none_logo_n; every other logo uses 0.238, 0 and 40.
            float widthRatio = 0.12f;
            float rightPadding = 6.0f;
            float bottomPadding = 15.0f;
            Bitmap bm = loadBitmap(logoId);
            if (logoId != R.drawable.btn_none_logo_n) {
                widthRatio = 0.238f;
                rightPadding = 0.0f;
                bottomPadding = 40.0f;
            }
            float bm_w = (float) bm.getWidth();
            float bm_h = (float) bm.getHeight();
            // Paddings are in bitmap pixels and are scaled with the logo. Example: outer width
            // 1000 and a 200 px wide non-none logo give scale 1.19, a drawn width of 238, a bottom
            // offset of 47.6 and no right padding.
            float scale = (outer.width() * widthRatio) / bm_w;
            float bottomOffset = scale * bottomPadding;
            rightPadding *= scale;
            RectF bounds = new RectF();
            bounds.left = (outer.right - (bm_w * scale)) - rightPadding;
            bounds.top = (outer.bottom - (bm_h * scale)) - bottomOffset;
            bounds.right = outer.right - rightPadding;
            bounds.bottom = outer.bottom - bottomOffset;
            return bounds;
        }

        public static RectF getThumbBounds(RectF outer) {
            // Always sizes by the watermark_thumb_00 bitmap with the non-none ratios, whatever is
            // selected.
            return computeBounds(outer, R.drawable.watermark_thumb_00);
        }

        /**
         * A single-entry cache: asking for a different id evicts the previous bitmap, so
         * alternating between two ids decodes each one every time.
         */
        private static Bitmap loadBitmap(int id) {
            if (!bitmapCache.containsKey(Integer.valueOf(id))) {
                bitmapCache.clear();
                bitmapCache.put(Integer.valueOf(id),
                        BitmapFactory.decodeResource(Globals.getInstance().getResources(), id));
            }
            return bitmapCache.get(Integer.valueOf(id));
        }

        public static void reset() {
            // The selected index is not reset here; it keeps its current value.
            bitmapCache.clear();
            locked = false;
            overridden = false;
        }
    }

    private static class WatermarkViewAdapter extends RecyclerView.Adapter {
        /**
         * Static, so WatermarkViewHolder.setSelectedState can read it. It is separate from
         * WatermarkDrawer's index, seeded from the saved preference by the constructor and changed
         * by select.
         */
        private static int selectedIndex;
        private final EditViewActivity.EditFragment host;
        private final List<Integer> thumbIds;

        /**
         * Ordinals are the view type ints, and createItemHolder maps them back through values(),
         * so the constant order must match getItemViewType.
         */
        enum ViewType implements RecyclerAdapter.ViewTypeFactory<WatermarkViewHolder> {
            NONE {
                @Override
                public WatermarkViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new WatermarkViewHolder(LayoutInflater.from(
                            parent.getContext()).inflate(R.layout.view_item_watermark_none, parent,
                                    false));
                }
            },
            WATERMARK {
                @Override
                public WatermarkViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new WatermarkViewHolder(LayoutInflater.from(
                            parent.getContext()).inflate(R.layout.view_item_watermark, parent,
                                    false));
                }
            }
        }

        static class WatermarkViewHolder extends RecyclerView.ViewHolder {
            private final ImageView thumbView;

            public WatermarkViewHolder(View root) {
                super(root);
                this.thumbView = (ImageView) root.findViewById(R.id.watermarkThumb);
            }

            public void setThumb(int id) {
                this.thumbView.setImageResource(id);
            }

            public void setSelectedState(int i) {
                // setSelected drives the item's selected look; exactly one position matches the
                // static index.
                if (i == selectedIndex) {
                    this.itemView.setSelected(true);
                } else {
                    this.itemView.setSelected(false);
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindItem((WatermarkViewHolder) holder, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public WatermarkViewAdapter(EditViewActivity.EditFragment activity) {
            host = activity;
            thumbIds = WatermarkDrawer.getThumbIds();
            selectedIndex = WatermarkDrawer.getSavedIndex();
        }

        public WatermarkViewHolder createItemHolder(ViewGroup parent, int viewType) {
            return ViewType.values()[viewType].createViewHolder(
                    LayoutInflater.from(parent.getContext()), parent);
        }

        /**
         * A click on the already selected item does nothing. Otherwise notifyDataSetChanged
         * rebinds every row, so the highlight moves to the new position.
         */
        public void bindItem(WatermarkViewHolder holder, final int i) {
            holder.itemView.setOnClickListener(wrapClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (WatermarkViewAdapter.selectedIndex != i) {
                        WatermarkViewAdapter.this.select(i);
                        WatermarkViewAdapter.this.notifyDataSetChanged();
                    }
                }
            }));
            holder.setSelectedState(i);
            // Position 0 keeps the thumbnail from its layout, because its entry in thumbIds is the
            // -1 sentinel.
            if (i != 0) {
                holder.setThumb(this.thumbIds.get(i).intValue());
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 gets the NONE layout and every other position the WATERMARK layout.
            if (position == 0) {
                return ViewType.NONE.ordinal();
            }
            return ViewType.WATERMARK.ordinal();
        }

        @Override
        public int getItemCount() {
            // Three rows, one per entry in the drawer's thumbnail list.
            return this.thumbIds.size();
        }

        private View.OnClickListener wrapClickListener(View.OnClickListener clickListener) {
            return this.host.getClickHelper().wrap(clickListener);
        }

        private void select(int i) {
            selectedIndex = i;
            // Persists through the drawer so both the drawer's index and the preference change,
            // then refreshes the preview to redraw the logo.
            WatermarkDrawer.saveIndex(i);
            refreshPreview();
        }

        private void refreshPreview() {
            this.host.getPreview().refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.toolbar_watermark, container, false);
        return this.view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindButtons();
        findRecyclerView();
        setupAdapter();
    }

    public final void close() {
        closeWatermark();
    }

    public final boolean consumeBackPressed() {
        // Returns true at most once for each back-button press, because the flag is cleared when
        // it is read.
        boolean r = this.backPressed;
        if (r) {
            this.backPressed = false;
        }
        return r;
    }

    private void bindButtons() {
        // Unlike save and close, the back button is not wrapped by the click helper.
        findViewInLayout(R.id.watermarkToolBarBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WatermarkToolbar.this.backPressed = true;
                WatermarkToolbar.this.goBack();
            }
        });
        findViewInLayout(R.id.watermarkToolBarSaveBtn).setOnClickListener(
                getClickHelper().wrap(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WatermarkToolbar.this.save();
                    }
                }));
        findViewInLayout(R.id.watermarkToolBarCloseBtn).setOnClickListener(
                getClickHelper().wrap(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WatermarkToolbar.this.closeWatermark();
                    }
                }));
    }

    private void goBack() {
        getEditViewActivity().onBackPressed();
    }

    private void save() {
        getSaveController().save();
    }

    private void closeWatermark() {
        getEditViewActivity().closeWatermarkToolbar();
    }

    private void findRecyclerView() {
        this.recyclerView = (RecyclerView) findViewInLayout(R.id.watermarkRecyclerView);
    }

    private void setupAdapter() {
        this.adapter = new WatermarkViewAdapter(this);
        this.recyclerView.setAdapter(this.adapter);
    }

    public final <V extends View> V findViewInLayout(int id) {
        // getView() is null before onCreateView returns, so this lookup only works once the layout
        // exists.
        return ViewHelper.checkNotNull(getView()).findViewById(id);
    }
}
