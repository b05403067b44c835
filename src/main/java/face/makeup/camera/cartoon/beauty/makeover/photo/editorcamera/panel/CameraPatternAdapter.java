/*
 * Supplies camera makeup panels with pattern rows, turning a list of SKU patterns into PatternItem
 * entries and handing them to replaceItems. Each nested adapter passes its own ViewType enum to
 * the base constructor, and its getItemViewType returns an ordinal of that enum, which selects the
 * factory that inflates the row. The static videoMode flag is written by every constructor and
 * read by those factories when rows are inflated. Items load only once the Single returned by
 * loadPatterns is subscribed: they are collected on the database query scheduler and applied on
 * the main thread.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultTextureAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class CameraPatternAdapter extends DefaultTextureAdapter<BasePatternAdapter.PatternItem, CameraPatternAdapter.PatternViewHolder>
{
    /**
     * Static, so it is shared by every adapter and reachable from the enum factories, which have
     * no adapter instance; each constructor overwrites it, so the last adapter built decides the
     * video or camera variant of the layouts that check it.
     */
    private static boolean videoMode;

    private CameraPatternAdapter(final Fragment fragment, final RecyclerView parent, List<? extends RecyclerAdapter.ViewTypeFactory<PatternViewHolder>> types, boolean isVideoMode) {
        super(fragment, parent, types);
        // Video layouts apply when the caller asks for video mode or when video consultation is
        // enabled, even if isVideoMode is false.
        videoMode = isVideoMode || VideoConsultationUtility.isEnabled();
    }

    /**
     * The returned Single is cold, so nothing is collected until it is subscribed. doFinally
     * passes the list to replaceItems after success, error or disposal, so after an error any
     * items added before it still replace the current ones.
     */
    public io.reactivex.Single<List<BasePatternAdapter.PatternItem>> loadPatterns(final List<SkuUnit2.Pattern2> patterns) {
        final List<BasePatternAdapter.PatternItem> items = new ArrayList<>();

        return io.reactivex.Single.fromCallable(() -> collectPatterns(patterns, items))
                .subscribeOn(DatabaseAccessor.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> updateItems(items));
    }

    /**
     * Each pattern goes through the overridable createDefaultItem, in order; an empty pattern list
     * yields an empty item list.
     */
    private List<BasePatternAdapter.PatternItem> collectPatterns(final List<SkuUnit2.Pattern2> patterns, final List<BasePatternAdapter.PatternItem> items) throws Exception
    {
        for(SkuUnit2.Pattern2 pattern: patterns) {
            items.add(createDefaultItem(pattern));
        }

        return items;
    }

    private void updateItems(final List<BasePatternAdapter.PatternItem> items) throws Exception {
        replaceItems(items);
    }

    @Override
    protected BasePatternAdapter.PatternItem createDefaultItem(SkuUnit2.Pattern2 pattern) {
        return new BasePatternAdapter.PatternItem(pattern);
    }

    /** With no pattern picked (the "none" palette lists none), the default ("none") pattern is the selection. */
    @Override
    public BasePatternAdapter.PatternItem getSelectedItem() {
        final BasePatternAdapter.PatternItem item = super.getSelectedItem();
        return item != null ? item : defaultItem;
    }

    @Override
    public void onBindViewHolder(final PatternViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // Runs after the base binding, so a recycled holder always takes the trigger of the item
        // now at this position.
        holder.setTrigger(getItem(position).getTrigger());
    }

    static class PatternViewHolder extends BasePatternAdapter.PatternViewHolder
    {
        public PatternViewHolder(final View itemView) {
            super(itemView);
        }

        /**
         * Adds no behavior; the thumbnail-style factories build this type, while the eye color
         * factories build PatternViewHolder directly.
         */
        private static class ThumbnailViewHolder extends PatternViewHolder
        {
            ThumbnailViewHolder(final View itemView) {
                super(itemView);
            }
        }
    }

    protected static class LivePatternAdapter extends CameraPatternAdapter
    {
        public LivePatternAdapter(final Fragment fragment, final RecyclerView parent, boolean isVideoMode) {
            super(fragment, parent, Arrays.asList(ViewType.values()), isVideoMode);
        }

        @Override
        protected int getPatternLayout() {
            // PATTERN is the only constant, so its ordinal 0 is also its index in the factory list
            // built from ViewType.values().
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            // Every row, including any default item, uses the one pattern layout.
            return CameraPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal();
        }

        enum ViewType implements RecyclerAdapter.ViewTypeFactory<PatternViewHolder>
        {
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = inflater.inflate(R.layout.item_pattern_camera, parent, false);
                    return new CameraPatternAdapter.PatternViewHolder.ThumbnailViewHolder(view);
                }
            };
        }
    }

    /**
     * Three row kinds: a leading none row, an original row for the general eyebrow category, and
     * ordinary pattern rows.
     */
    static class LiveEyebrowPatternAdapter extends CameraPatternAdapter
    {
        @Override
        protected int getPatternLayout() {
            return ViewType.PATTERN.ordinal();
        }

        LiveEyebrowPatternAdapter(final Fragment fragment, final RecyclerView parent, boolean isVideoMode) {
            super(fragment, parent, Arrays.asList(ViewType.values()), isVideoMode);
        }

        @Override
        public int getItemViewType(int position) {
            try {
                // Position 0 holds defaultItem because this class's collectPatterns puts it first,
                // so that row is drawn as none without reading its data.
                if (position == 0) {
                    return ViewType.NONE.ordinal();
                }
                BasePatternAdapter.PatternItem item = getItem(position);
                final String category = item.getData().getData().getCategory();
                // Example: for patterns [A, B] where A's category is "eyebrow_general", positions
                // 0, 1 and 2 get NONE, ORIGINAL and PATTERN, because the comparison ignores case.
                return (("Eyebrow_general".equalsIgnoreCase(category))?ViewType.ORIGINAL:ViewType.PATTERN).ordinal();
            } catch (Exception e) {
                return ViewType.PATTERN.ordinal();
            }
        }

        /**
         * Same threading as the base loadPatterns, but it calls this class's collectPatterns,
         * which prepends defaultItem; being final, it cannot be changed further down.
         */
        public final io.reactivex.Single<List<BasePatternAdapter.PatternItem>> loadPatterns(final List<SkuUnit2.Pattern2> patterns){
            final List<BasePatternAdapter.PatternItem> items = new ArrayList();
            return io.reactivex.Single.fromCallable(() -> collectPatterns(items, patterns))
                    .subscribeOn(DatabaseAccessor.queryScheduler)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(() ->  updateItems(items));
        }

        private List<BasePatternAdapter.PatternItem> collectPatterns(final List<BasePatternAdapter.PatternItem> items, final List<SkuUnit2.Pattern2> patterns)  throws Exception {
            // Putting defaultItem first is what keeps position 0 as the none row, so an empty
            // pattern list still shows that single row.
            items.add(defaultItem);
            for (SkuUnit2.Pattern2 pattern : patterns)
            {
                items.add(createDefaultItem(pattern));
            }
            return items;
        }

        private void updateItems(final List<BasePatternAdapter.PatternItem> items) throws Exception {
            replaceItems(items);
        }


        enum ViewType implements RecyclerAdapter.ViewTypeFactory<PatternViewHolder>
        {
            NONE {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    // videoMode is read when the row is inflated, so the layout follows whichever
                    // adapter was constructed last.
                    final View view = inflater.inflate(CameraPatternAdapter.videoMode ? R.layout.item_color_none_video : R.layout.item_pattern_none, parent, false);
                    return new CameraPatternAdapter.PatternViewHolder.ThumbnailViewHolder(view);
                }
            },
            ORIGINAL {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = inflater.inflate(R.layout.item_pattern_original_camera, parent, false);
                    return new CameraPatternAdapter.PatternViewHolder.ThumbnailViewHolder(view);
                }
            },
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = inflater.inflate(R.layout.item_pattern_camera, parent, false);
                    return new CameraPatternAdapter.PatternViewHolder.ThumbnailViewHolder(view);
                }
            };
        }
    }

    /**
     * Single-layout adapter like LivePatternAdapter; only the inflated row layout differs.
     */
    static class LivePatternExAdapter extends CameraPatternAdapter
    {
        @Override
        protected int getPatternLayout() {
            return ViewType.PATTERN.ordinal();
        }

        LivePatternExAdapter(final Fragment fragment, final RecyclerView parent, boolean isVideoMode) {
            super(fragment, parent, Arrays.asList(ViewType.values()), isVideoMode);
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();

        }

        enum ViewType implements RecyclerAdapter.ViewTypeFactory<PatternViewHolder>
        {
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = inflater.inflate(R.layout.item_pattern_ex_camera, parent, false);
                    return new CameraPatternAdapter.PatternViewHolder.ThumbnailViewHolder(view);
                }
            };
        }
    }

    /**
     * Single-layout adapter whose rows use the face contour thumbnail layout.
     */
    static class LiveContourPatternAdapter extends CameraPatternAdapter
    {
        @Override
        protected int getPatternLayout() {
            return LiveContourPatternAdapter.ViewType.PATTERN.ordinal();
        }

        LiveContourPatternAdapter(final Fragment fragment, final RecyclerView parent, boolean isVideoMode) {
            super(fragment, parent, Arrays.asList(LiveContourPatternAdapter.ViewType.values()), isVideoMode);
        }

        @Override
        public int getItemViewType(int position) {
            return LiveContourPatternAdapter.ViewType.PATTERN.ordinal();
        }

        enum ViewType implements RecyclerAdapter.ViewTypeFactory<PatternViewHolder>
        {
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = inflater.inflate(R.layout.item_thumbnail_face_contour, parent, false);
                    return new CameraPatternAdapter.PatternViewHolder.ThumbnailViewHolder(view);
                }
            };
        }
    }

    static class CameraEyeColorPatternAdapter extends CameraPatternAdapter {

        /**
         * Taken from the first pattern of the last loaded list and then applied to every row, so a
         * list mixing built-in and SKU patterns is drawn entirely in the style of its first entry.
         */
        private boolean isBuiltIn;

        CameraEyeColorPatternAdapter(final Fragment fragment, final RecyclerView parent, boolean isVideoMode) {
            super(fragment, parent, Arrays.asList(ViewType.values()), isVideoMode);
        }

        @Override
        public final io.reactivex.Single<List<BasePatternAdapter.PatternItem>> loadPatterns(final List<SkuUnit2.Pattern2> patterns){
            // An empty list counts as not built in, which selects the SKU layouts.
            isBuiltIn = (!patterns.isEmpty() && patterns.get(0).isBuiltin());
            final List<BasePatternAdapter.PatternItem> items = new ArrayList();
            items.add(defaultItem);
            // The none row appears at once, on the calling thread, before the Single is
            // subscribed. The same list object then receives the patterns on the query scheduler
            // and goes to replaceItems again when the Single ends.
            replaceItems(items);
            return io.reactivex.Single.fromCallable(() -> collectPatterns(patterns, items))
                    .subscribeOn(DatabaseAccessor.queryScheduler)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(() ->  updateItems(items));
        }

        /**
         * Wraps patterns in PatternItem directly rather than through createDefaultItem; items
         * already holds defaultItem, so the patterns follow it.
         */
        private static List<BasePatternAdapter.PatternItem> collectPatterns(final List<SkuUnit2.Pattern2> patterns, final List<BasePatternAdapter.PatternItem> items) throws Exception
        {
            for(SkuUnit2.Pattern2 pattern: patterns) {
                items.add(new BasePatternAdapter.PatternItem(pattern));
            }
            return items;
        }

        private void updateItems(final List<BasePatternAdapter.PatternItem> items) throws Exception {
            replaceItems(items);
        }

        private int getNoneViewType() {
            return ((isBuiltIn)?ViewType.NONE_BUILT_IN:ViewType.NONE_SKU).ordinal();
        }

        @Override
        protected int getPatternLayout() {
            return ((isBuiltIn)?ViewType.PATTERN_BUILT_IN:ViewType.PATTERN_MAIN_SKU).ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
             // Example: for a built-in list, rows where isDefaultAt holds get NONE_BUILT_IN
             // (ordinal 0) and the rest get PATTERN_BUILT_IN (1); otherwise they get NONE_SKU (2)
             // and PATTERN_MAIN_SKU (3).
             return isDefaultAt(position) ? getNoneViewType() : getPatternLayout();
        }

        /**
         * Declaration order matters, because each ordinal is also its factory's index in the list
         * built from values().
         */
        enum ViewType implements RecyclerAdapter.ViewTypeFactory<CameraPatternAdapter.PatternViewHolder> {
            NONE_BUILT_IN {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = inflater.inflate(CameraPatternAdapter.videoMode?R.layout.item_color_none_eye_color_video:R.layout.item_color_none_eye_color, parent, false);
                    return new PatternViewHolder(view);
                }
            },
            PATTERN_BUILT_IN {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = inflater.inflate(R.layout.item_camera_pattern_eye_color_pattern, parent, false);
                    return new PatternViewHolder(view);
                }
            },
            NONE_SKU {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = inflater.inflate(CameraPatternAdapter.videoMode ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false);
                    return new PatternViewHolder(view);
                }
            },
            PATTERN_MAIN_SKU {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = inflater.inflate(R.layout.item_pattern_eye_color_pattern_camera, parent, false);
                    return new PatternViewHolder(view);
                }
            };
        }
    }

    /**
     * Its single row kind also shows a text label naming the pattern's lipstick type.
     */
    static class LipstickPatternAdapter extends CameraPatternAdapter {

        LipstickPatternAdapter(final Fragment fragment, final RecyclerView parent, boolean isVideoMode) {
            super(fragment, parent, Arrays.asList(ViewType.values()), isVideoMode);
        }

        @Override
        public void onBindViewHolder(final PatternViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            BasePatternAdapter.PatternItem item = getItem(position);
            final TextView name = (TextView) holder.itemView.findViewById(R.id.camera_lipstick_pattern_text);
            // The label view is looked up on every bind in the inflated lipstick layout. The
            // item's inner data is cast to PatternData to read its lipstick type, which
            // PanelDataCenter maps to a string resource id.
            name.setText(Globals.getAppContext().getString(PanelDataCenter.getLipstickPatternResId(((YMKPrimitiveData.PatternData)item.getData().getData()).getLipstickSpec().getLipstickType())));
        }

        @Override
        protected int getPatternLayout() {
            return CameraPatternAdapter.LipstickPatternAdapter.ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            return CameraPatternAdapter.LipstickPatternAdapter.ViewType.PATTERN.ordinal();

        }

        enum ViewType implements RecyclerAdapter.ViewTypeFactory<CameraPatternAdapter.PatternViewHolder> {
            PATTERN {
                @Override
                public CameraPatternAdapter.PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = inflater.inflate(CameraPatternAdapter.videoMode?R.layout.item_pattern_lipstick_video:R.layout.item_pattern_lipstick, parent, false);
                    return new CameraPatternAdapter.PatternViewHolder.ThumbnailViewHolder(view);
                }
            };
        }
    }
}
