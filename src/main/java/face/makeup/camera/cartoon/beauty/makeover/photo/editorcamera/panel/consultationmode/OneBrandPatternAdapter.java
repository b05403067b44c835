/*
 * Builds RecyclerView adapters that show one list of pattern choices for consultation mode, one
 * adapter per kind of pattern (general, contour, eyebrow, eye color). A caller passes SKU patterns
 * to loadItems, which turns each one into a PatternItem on the database query scheduler and hands
 * the finished list to replaceItems once the Single ends. Each nested adapter supplies an enum of
 * view-holder factories, and each view-type number it returns is that enum constant's ordinal.
 * Every factory picks an accessibility layout or a normal layout when
 * ConsultationModeUnit.isAccessibilityMode() is true or false at the moment the holder is created.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultTextureAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

abstract class OneBrandPatternAdapter extends DefaultTextureAdapter<BasePatternAdapter.PatternItem, BasePatternAdapter.PatternViewHolder> {

    /**
     * Private, so only the adapters nested in this class can extend it; the factory list fixes
     * which view types the base adapter can create.
     */
    private OneBrandPatternAdapter(
            @Nonnull Fragment fragment,
            @Nonnull RecyclerView view,
            @Nonnull List<? extends RecyclerAdapter.ViewTypeFactory<BasePatternAdapter.PatternViewHolder>> list) {
        super(fragment, view, list);
    }

    /**
     * Nothing runs until the Single is subscribed; the result is delivered on the main thread, and
     * the same list is applied to the adapter whether loading succeeds, fails or is disposed.
     */
    @Nonnull
    public Single<List<BasePatternAdapter.PatternItem>> loadItems(@Nonnull List<SkuUnit2.Pattern2> skus) {
        // One list per call is shared by the build step and the apply step, so a second
        // subscription to the same Single appends the items again to that list.
        List<BasePatternAdapter.PatternItem> list = new ArrayList<>();
        return Single.fromCallable(() -> buildItems(skus, list))
                .subscribeOn(DatabaseAccessor.queryScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> applyItems(list));
    }

    /**
     * Keeps the order of the SKUs, so for skus [A, B] the list becomes [item(A), item(B)]; an
     * empty input gives an empty list.
     */
    private List<BasePatternAdapter.PatternItem> buildItems(List<SkuUnit2.Pattern2> skus, List<BasePatternAdapter.PatternItem> list) throws Exception {
        for (SkuUnit2.Pattern2 sku : skus) {
            list.add(createDefaultItem(sku));
        }
        return list;
    }

    /**
     * Called from doFinally, so after an error the items built before the failure are still shown.
     */
    private void applyItems(List<BasePatternAdapter.PatternItem> list) throws Exception {
        replaceItems(list);
    }

    @Override
    public void onBindViewHolder(@Nonnull BasePatternAdapter.PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Runs after the base binding; activated is true only for the row at the selected
        // position, so other rows reset it when they are rebound.
        BasePatternAdapter.PatternItem item = getItem(position);
        holder.setTrigger(item.getTrigger());
        holder.itemView.setActivated(position == getSelectedPosition());
    }

    /**
     * Wraps each SKU one-to-one; subclasses that call buildItems get whatever this returns.
     */
    @Override
    protected BasePatternAdapter.PatternItem createDefaultItem(@Nonnull SkuUnit2.Pattern2 sku) {
        return new BasePatternAdapter.PatternItem(sku);
    }

    /**
     * One view type only, so every row uses the general pattern layout.
     */
    protected static class LivePatternAdapter extends OneBrandPatternAdapter {

        LivePatternAdapter(@Nonnull Fragment fragment, @Nonnull RecyclerView view) {
            // values() is in ordinal order, so each constant's ordinal equals its index in the
            // factory list given to the base adapter.
            super(fragment, view, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getPatternLayout() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            // Position is ignored; every row reports PATTERN, ordinal 0.
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements RecyclerAdapter.ViewTypeFactory<BasePatternAdapter.PatternViewHolder> {
            PATTERN {
                @Override
                public BasePatternAdapter.PatternViewHolder createViewHolder(
                        @Nonnull LayoutInflater inflater, @Nonnull ViewGroup group) {
                    // The mode is read when a holder is created, so holders built before a mode
                    // change keep their old layout until they are recreated.
                    return new BasePatternAdapter.PatternViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?
                            R.layout.item_pattern_accessibility :
                            R.layout.item_pattern, group, false));
                }
            }
        }

    }

    /**
     * Same structure as the general adapter, but its holders inflate the contour pattern layouts.
     */
    protected static class LiveContourPatternAdapter extends OneBrandPatternAdapter {

        LiveContourPatternAdapter(@Nonnull Fragment fragment, @Nonnull RecyclerView view) {
            super(fragment, view, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getPatternLayout() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements RecyclerAdapter.ViewTypeFactory<BasePatternAdapter.PatternViewHolder> {
            PATTERN {
                @Override
                public BasePatternAdapter.PatternViewHolder createViewHolder(
                        @Nonnull LayoutInflater inflater, @Nonnull ViewGroup group) {
                    return new BasePatternAdapter.PatternViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?
                            R.layout.item_contour_pattern_accessibility :
                            R.layout.item_contour_pattern, group, false));
                }
            }
        }
    }

    /**
     * Two view types: the general eyebrow entry gets the ORIGINAL layout and every other eyebrow
     * pattern gets PATTERN.
     */
    static class LiveEyebrowPatternAdapter extends OneBrandPatternAdapter {

        LiveEyebrowPatternAdapter(@Nonnull Fragment fragment, @Nonnull RecyclerView view) {
            super(fragment, view, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getPatternLayout() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            try {
                BasePatternAdapter.PatternItem item = getItem(position);
                // Comparing from the literal makes a null GUID yield PATTERN instead of throwing;
                // "EYEBROW_GENERAL" matches too, since case is ignored.
                return ("Eyebrow_general".equalsIgnoreCase(item.getGuid()) ?
                        ViewType.ORIGINAL : ViewType.PATTERN).ordinal();
            } catch (Exception e) {
                // Any failure while reading the item, such as an out-of-range position, falls back
                // to the PATTERN type, ordinal 1.
                return ViewType.PATTERN.ordinal();
            }
        }

        /**
         * Final, so subclasses of the eyebrow adapter cannot change how items are loaded; the flow
         * matches the base loadItems.
         */
        @Nonnull
        @Override
        public final Single<List<BasePatternAdapter.PatternItem>> loadItems(@Nonnull List<SkuUnit2.Pattern2> skus) {
            List<BasePatternAdapter.PatternItem> list = new ArrayList<>();
            return Single.fromCallable(() -> buildItems(skus, list))
                    .subscribeOn(DatabaseAccessor.queryScheduler)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> applyItems(list));

        }

        private List<BasePatternAdapter.PatternItem> buildItems(List<SkuUnit2.Pattern2> skus, List<BasePatternAdapter.PatternItem> list) throws Exception {
            for (SkuUnit2.Pattern2 sku : skus) {
                list.add(createDefaultItem(sku));
            }
            return list;
        }

        private void applyItems(List<BasePatternAdapter.PatternItem> list) throws Exception {
            replaceItems(list);
        }

        /**
         * ORIGINAL is ordinal 0 and PATTERN is ordinal 1, which are the numbers getItemViewType
         * returns.
         */
        enum ViewType implements RecyclerAdapter.ViewTypeFactory<BasePatternAdapter.PatternViewHolder> {
            ORIGINAL {
                @Override
                public BasePatternAdapter.PatternViewHolder createViewHolder(
                        @Nonnull LayoutInflater inflater, @Nonnull ViewGroup group) {
                    return new BasePatternAdapter.PatternViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?
                            R.layout.item_pattern_original_accessibility :
                            R.layout.item_pattern_original, group, false));
                }
            },
            PATTERN {
                @Override
                public BasePatternAdapter.PatternViewHolder createViewHolder(
                        @Nonnull LayoutInflater inflater, @Nonnull ViewGroup group) {
                    // In accessibility mode, eyebrow patterns use the same layout as the general
                    // adapter's accessibility one.
                    return new BasePatternAdapter.PatternViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?
                            R.layout.item_pattern_accessibility :
                            R.layout.item_pattern_eyebrow, group, false));
                }
            }
        }

    }

    /**
     * Puts a "none" entry from defaultItem at the head of the list, ahead of the eye-color
     * patterns, and gives it its own view type.
     */
    static class LiveEyeColorPatternAdapter extends OneBrandPatternAdapter {

        LiveEyeColorPatternAdapter(@Nonnull Fragment fragment, @Nonnull RecyclerView view) {
            super(fragment, view, Arrays.asList(ViewType.values()));
        }

        @Nonnull
        @Override
        public final Single<List<BasePatternAdapter.PatternItem>> loadItems(@Nonnull List<SkuUnit2.Pattern2> skus) {
            List<BasePatternAdapter.PatternItem> list = new ArrayList<>();
            // The default item goes first, so in the final list the SKU items start at position 1.
            list.add(defaultItem);
            // Shows the one-entry list at once on the calling thread, before the load is
            // subscribed; for skus [A, B] the adapter first holds [default] and later [default, A,
            // B].
            replaceItems(list);
            return Single.fromCallable(() -> buildItems(skus, list))
                    .subscribeOn(DatabaseAccessor.queryScheduler)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> applyItems(list));
            
        }

        /**
         * Static, and builds PatternItem directly rather than through createDefaultItem, so
         * overriding createDefaultItem does not change the eye-color list.
         */
        private static List<BasePatternAdapter.PatternItem> buildItems(List<SkuUnit2.Pattern2> skus, List<BasePatternAdapter.PatternItem> list) throws Exception {
            for (SkuUnit2.Pattern2 sku : skus) {
                list.add(new BasePatternAdapter.PatternItem(sku));
            }
            return list;
        }

        private void applyItems(List<BasePatternAdapter.PatternItem> list) throws Exception {
            replaceItems(list);
        }

        @Override
        protected int getPatternLayout() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            // NONE (ordinal 0) for the default entry, otherwise the type from getPatternLayout,
            // which is PATTERN (ordinal 1).
            return isDefaultAt(position) ? noneViewType() : getPatternLayout();
        }

        private static int noneViewType() {
            return ViewType.NONE.ordinal();
        }

        /**
         * Constant order matters: NONE must stay first and PATTERN second, because their ordinals
         * are the view types.
         */
        enum ViewType implements RecyclerAdapter.ViewTypeFactory<BasePatternAdapter.PatternViewHolder> {
            NONE {
                @Override
                public BasePatternAdapter.PatternViewHolder createViewHolder(
                        @Nonnull LayoutInflater inflater, @Nonnull ViewGroup group) {
                    return new BasePatternAdapter.PatternViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?
                            R.layout.item_color_none_accessibility :
                            R.layout.item_color_none, group, false));
                }
            },
            PATTERN {
                @Override
                public BasePatternAdapter.PatternViewHolder createViewHolder(
                        @Nonnull LayoutInflater inflater, @Nonnull ViewGroup group) {
                    return new BasePatternAdapter.PatternViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?
                            R.layout.item_pattern_eye_color_pattern_accessibility_consultation :
                            R.layout.item_pattern_eye_color_pattern_consultation, group, false));
                }
            },
        }
    }



}
