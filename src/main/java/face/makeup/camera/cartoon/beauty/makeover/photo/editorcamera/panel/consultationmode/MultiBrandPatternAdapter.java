/*
 * Supplies RecyclerView adapters that show makeup pattern thumbnails in consultation mode, with
 * one nested subclass per feature. loadPatterns wraps each pattern in a PatternItem on
 * DatabaseAccessor.queryScheduler, moves back to the main thread, and in doFinally passes the same
 * list to replaceItems. Each subclass maps a position to an ordinal of its own ViewType enum in
 * getItemViewType. Its constructor passes Arrays.asList(ViewType.values()), so each returned
 * ordinal matches the index of the factory that builds that holder. Every factory chooses between
 * a normal and an accessibility layout through ConsultationModeUnit.usesAccessibilityLayouts().
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter.PatternItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter.PatternViewHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultTextureAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter.ViewTypeFactory;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class MultiBrandPatternAdapter
    extends DefaultTextureAdapter<PatternItem, PatternViewHolder> {
    public MultiBrandPatternAdapter(Fragment fragment,
                                    RecyclerView v,
                                    List<? extends ViewTypeFactory<PatternViewHolder>> viewTypeFactories) {
        super(fragment, v, viewTypeFactories);
    }

    /**
     * Nothing runs until the returned Single is subscribed. doFinally fires after success, error
     * or dispose, so replaceItems always gets whatever the list holds by then: an empty input
     * clears the adapter, and a throw part way through leaves only the items built so far.
     */
    public Single<List<PatternItem>> loadPatterns(List<SkuUnit2.Pattern2> patterns) {
        final List<PatternItem> list = new ArrayList<>();
        return Single.fromCallable(() -> {
            for (SkuUnit2.Pattern2 pattern : patterns) {
                list.add(createDefaultItem(pattern));
            }
            return list;
        }).subscribeOn(DatabaseAccessor.queryScheduler).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> replaceItems(list));
    }

    /**
     * Builds an item that holds only the pattern; the base loadPatterns and the eyebrow
     * loadPatterns both rely on this hook.
     */
    @Override
    protected PatternItem createDefaultItem(SkuUnit2.Pattern2 p) {
        return new PatternItem(p);
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Selection is shown through the activated state, and it is set on every bind so a
        // recycled holder never keeps the state of its previous position.
        holder.setPatternImage(getItem(position).getThumbnail());
        holder.itemView.setActivated(position == getSelectedPosition());
    }

    /**
     * Eye color list in which the default "none" item always sits at position 0, ahead of the
     * loaded patterns.
     */
    static class LiveEyeColorPatternAdapter extends MultiBrandPatternAdapter {
        LiveEyeColorPatternAdapter(Fragment fragment, RecyclerView v) {
            super(fragment, v, Arrays.asList(ViewType.values()));
        }

        @Override
        public final Single<List<PatternItem>> loadPatterns(List<SkuUnit2.Pattern2> patterns) {
            final List<PatternItem> list = new ArrayList<>();
            // show the "none" item right away while the patterns load
            list.add(defaultItem);
            replaceItems(list);

            // Patterns are appended after the default item in the same list, so three patterns
            // give four items, with the patterns at positions 1 to 3.
            return Single.fromCallable(() -> {
                for (SkuUnit2.Pattern2 pattern : patterns) {
                    list.add(new PatternItem(pattern));
                }
                return list;
            }).subscribeOn(DatabaseAccessor.queryScheduler).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> replaceItems(list));
        }

        /**
         * Ordinal of the NONE type, used only for the default item.
         */
        private static int bindInplaceDownload() {
            return ViewType.NONE.ordinal();
        }

        @Override
        protected int getPatternLayout() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int i) {
            // Only the default item gets the NONE holder; every other position gets PATTERN.
            return isDefaultAt(i) ? bindInplaceDownload() : getPatternLayout();
        }

        /**
         * NONE has ordinal 0 and PATTERN has ordinal 1, matching their order in the factory list.
         */
        enum ViewType implements ViewTypeFactory<PatternViewHolder> {
            NONE {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternViewHolder(
                        inflater.inflate(ConsultationModeUnit.usesAccessibilityLayouts() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            },
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternViewHolder(inflater.inflate(
                        ConsultationModeUnit.usesAccessibilityLayouts() ? R.layout.item_pattern_eye_color_pattern_accessibility_consultation : R.layout.item_pattern_eye_color_pattern_consultation,
                        parent, false));
                }
            }
        }
    }

    /**
     * Eyebrow list in which an item whose guid equals "Eyebrow_general", ignoring case, gets the
     * ORIGINAL layout.
     */
    static class LiveEyebrowPatternAdapter extends MultiBrandPatternAdapter {
        LiveEyebrowPatternAdapter(Fragment fragment, RecyclerView v) {
            super(fragment, v, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getPatternLayout() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int i) {
            // The string literal is the receiver, so a null guid just compares false. An exception
            // from getItem or getGuid falls through to PATTERN.
            try {
                ViewType type = "Eyebrow_general".equalsIgnoreCase(getItem(i).getGuid()) ? ViewType.ORIGINAL : ViewType.PATTERN;
                return type.ordinal();
            } catch (Exception e) {
                // fall back to the plain pattern type
            }
            return ViewType.PATTERN.ordinal();
        }

        /**
         * Same loading path as the base class, declared final so no further subclass can change
         * it.
         */
        @Override
        public final Single<List<PatternItem>> loadPatterns(List<SkuUnit2.Pattern2> patterns) {
            final List<PatternItem> list = new ArrayList<>();
            return Single.fromCallable(() -> {
                for (SkuUnit2.Pattern2 pattern : patterns) {
                    list.add(createDefaultItem(pattern));
                }
                return list;
            }).subscribeOn(DatabaseAccessor.queryScheduler).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> replaceItems(list));
        }

        /**
         * ORIGINAL has ordinal 0 and PATTERN has ordinal 1.
         */
        enum ViewType implements ViewTypeFactory<PatternViewHolder> {
            ORIGINAL {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternViewHolder(
                        inflater.inflate(ConsultationModeUnit.usesAccessibilityLayouts() ? R.layout.item_pattern_original_accessibility : R.layout.item_pattern_original, parent, false));
                }
            },
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternViewHolder(
                        inflater.inflate(ConsultationModeUnit.usesAccessibilityLayouts() ? R.layout.item_pattern_accessibility : R.layout.item_pattern_eyebrow, parent, false));
                }
            }
        }
    }

    /**
     * Contour list with a single view type, so every position maps to ordinal 0.
     */
    protected static class LiveContourPatternAdapter extends MultiBrandPatternAdapter {
        LiveContourPatternAdapter(Fragment fragment, RecyclerView v) {
            super(fragment, v, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getPatternLayout() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int i) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements ViewTypeFactory<PatternViewHolder> {
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternViewHolder(inflater.inflate(ConsultationModeUnit.usesAccessibilityLayouts() ? R.layout.item_contour_pattern_accessibility : R.layout.item_contour_pattern, parent, false));
                }
            }
        }
    }

    /**
     * General pattern list with one view type, built like the contour adapter but with the
     * item_pattern layouts.
     */
    protected static class LivePatternAdapter extends MultiBrandPatternAdapter {
        LivePatternAdapter(Fragment fragment, RecyclerView v) {
            super(fragment, v, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getPatternLayout() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int i) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements ViewTypeFactory<PatternViewHolder> {
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternViewHolder(inflater.inflate(ConsultationModeUnit.usesAccessibilityLayouts() ? R.layout.item_pattern_accessibility : R.layout.item_pattern, parent, false));
                }
            }
        }
    }
}
