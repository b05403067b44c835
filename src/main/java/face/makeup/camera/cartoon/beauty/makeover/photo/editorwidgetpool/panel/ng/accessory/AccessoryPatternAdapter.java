/*
 * Shows accessory patterns in a RecyclerView whose first row is the default item, followed by one
 * PatternItem per SKU pattern. loadPatterns builds that list on the database query scheduler and
 * passes it to setItems. getItemViewType picks NONE for the default row and PATTERN for the rest,
 * and the matching ViewType factory inflates the layout. Every onBindViewHolder overload leads to
 * bindPattern, which sets the trigger, the name and whether the name is shown. Only NameViewHolder
 * renders a name; the plain ItemViewHolder used for the NONE row ignores the name calls.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.accessory;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BaseItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultTextureAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

final class AccessoryPatternAdapter extends DefaultTextureAdapter {

    AccessoryPatternAdapter(final Fragment fragment, final @NonNull RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    @NonNull
    @Override
    protected BasePatternAdapter.PatternItem createDefaultItem(final SkuUnit2.Pattern2 sku) {
        return newItem(sku);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // The base classes declare binding with several holder types, so each overload is
        // overridden here. Each one casts to ItemViewHolder, so every holder must come from this
        // adapter's ViewType factories.
        bindPattern((ItemViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull final BasePatternAdapter.PatternViewHolder holder, final int position) {
        bindPattern((ItemViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull final BaseItemAdapter.BaseViewHolder holder, final int position) {
        bindPattern((ItemViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerAdapter.TriggerEvent holder, final int position) {
        bindPattern((ItemViewHolder) holder, position);
    }

    @NonNull
    Single<List<PatternItem>> loadPatterns(@NonNull final List<SkuUnit2.Pattern2> all) {
        // The list is created outside the callable so that doFinally can publish the same instance
        // that buildItems fills.
        final List<PatternItem> items = new ArrayList<>();

        // Items are built on DatabaseAccessor.queryScheduler. Because doFinally comes after
        // observeOn, on success or error setItems runs on the main thread with whatever buildItems
        // has added.
        return Single.fromCallable((Callable<List<PatternItem>>) () -> buildItems(items, all))
                .subscribeOn(DatabaseAccessor.queryScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> publishItems(items));
    }

    private List buildItems(List items, List<SkuUnit2.Pattern2> all) throws Exception {
        // The default item always goes first. With three SKUs the list holds four items, and
        // positions 1 to 3 are patterns.
        items.add(defaultItem);
        for (SkuUnit2.Pattern2 sku : all) {
            items.add(new PatternItem(sku));
        }
        return items;
    }

    private void publishItems(List<PatternItem> items) throws Exception {
        setItems(items);
    }

    protected PatternItem newItem(final SkuUnit2.Pattern2 sku) {
        return new PatternItem(sku);
    }

    public void bindPattern(@NonNull final ItemViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        // The cast holds because buildItems adds only PatternItem instances; defaultItem also
        // comes from newItem through createDefaultItem.
        final PatternItem patternItem = (PatternItem) getItem(position);
        holder.setTrigger(patternItem.getTrigger());
        holder.setName(patternItem.getName());
        // The name is shown only when it is non-empty and either the row is not activated or the
        // pattern has no color, style or size option. For example, an activated row whose pattern
        // has a color option hides its name.
        holder.setNameVisibility(!TextUtils.isEmpty(patternItem.getName()) &&
                (!holder.itemView.isActivated() || (!patternItem.getPattern().hasColorOption()
                        && !patternItem.getPattern().hasStyleOption() && !patternItem.getPattern().hasSizeOption()))
                ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getPatternLayout() {
        // This returns the PATTERN view-type ordinal, not a layout resource id.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(final int position) {
        // The default row is inflated from the NONE layout; every other position uses PATTERN.
        if (isDefaultAt(position)) {
            return ViewType.NONE.ordinal();
        }

        return ViewType.PATTERN.ordinal();
    }

    enum ViewType implements RecyclerAdapter.ViewTypeFactory<ItemViewHolder> {
        NONE {
            @Override
            @NonNull
            public ItemViewHolder createViewHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent) {
                return createNoneHolder(inflater, parent);
            }

            @NonNull
            public ItemViewHolder createNoneHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent) {
                // The NONE row uses a plain ItemViewHolder, so setName and setNameVisibility do
                // nothing for it.
                return new ItemViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        PATTERN {
            @Override
            @NonNull
            public ItemViewHolder createViewHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent) {
                return createPatternHolder(inflater, parent);
            }

            @NonNull
            public ItemViewHolder createPatternHolder(@NonNull final LayoutInflater inflater,
                                                      @NonNull final ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_accessory, parent, false);
                return new ItemViewHolder.NameViewHolder(view);
            }
        };
    }

    public static class PatternItem extends BasePatternAdapter.PatternItem {
        PatternItem(SkuUnit2.Pattern2 sku) {
            super(sku);
        }
    }

    static class ItemViewHolder extends BasePatternAdapter.PatternViewHolder {
        ItemViewHolder(final View view) {
            super(view);
        }

        /**
         * These are no-ops here, so bindPattern can call them on any holder; NameViewHolder
         * overrides both.
         */
        public void setName(final String name) {
        }

        public void setNameVisibility(final int visibility) {
        }

        private static final class NameViewHolder extends ItemViewHolder {
            private final TextView nameView;

            NameViewHolder(View view) {
                super(view);
                nameView = (TextView) view.findViewById(R.id.panel_beautify_template_name);
            }

            @Override
            public void setName(final String name) {
                nameView.setText(name);
            }

            @Override
            public void setNameVisibility(final int visibility) {
                // The visibility change is skipped when the layout has no view with the name id.
                if (nameView != null) {
                    nameView.setVisibility(visibility);
                }
            }
        }
    }
}
