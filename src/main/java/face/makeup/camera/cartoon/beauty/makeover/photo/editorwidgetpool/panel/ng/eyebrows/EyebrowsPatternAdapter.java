/*
 * Backs the eyebrow pattern strip. Position 0 is a "none" entry, the pattern whose GUID is
 * Eyebrow_general gets its own "original" layout, and every other pattern is an ordinary tile.
 * loadItems builds the list on DatabaseAccessor.queryScheduler, with defaultItem first and then
 * one PatternItem per unit. When the Single succeeds, fails or is disposed, the list is handed to
 * replaceItems. Binding defers to the base adapter, then attaches each item's trigger to its
 * holder.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyebrows;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultTextureAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class EyebrowsPatternAdapter extends DefaultTextureAdapter {

    EyebrowsPatternAdapter(Fragment owner, RecyclerView list) {
        super(owner, list, Arrays.asList(ViewType.values()));
    }

    @Override
    protected int getPatternLayout() {
        // Returns a view-type id (the PATTERN ordinal, 2), not a layout resource.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public void onBindViewHolder(BasePatternAdapter.PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The cast holds because every item comes from createItem, including the default built
        // through createDefaultItem.
        PatternItem item = (PatternItem) getItem2(position);
        holder.setTrigger(item.getTrigger());
    }

    @Override
    protected BasePatternAdapter.PatternItem createDefaultItem(SkuUnit2.Pattern2 pattern) {
        // The default is built through createItem so that it is this adapter's PatternItem, and
        // the casts in binding and getItemViewType succeed for it too.
        return createItem(pattern);
    }

    protected PatternItem createItem(SkuUnit2.Pattern2 pattern) {
        return new PatternItem(pattern);
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // Position 0 is always NONE without reading the item, which matches collectItems
            // putting defaultItem first.
            if (position == 0) {
                return ViewType.NONE.ordinal();
            }
            PatternItem item = (PatternItem) getItem2(position);
            // The match ignores case, so "EYEBROW_GENERAL" also gets the ORIGINAL layout. A null
            // GUID just fails the match.
            if ("Eyebrow_general".equalsIgnoreCase(item.getGuid())) {
                return ViewType.ORIGINAL.ordinal();
            }
            return ViewType.PATTERN.ordinal();
        } catch (Exception e) {
            return ViewType.PATTERN.ordinal();
        }
    }

    /**
     * Nothing runs until the Single is subscribed. Because doFinally submits the shared list even
     * after an error, a list that was only partly built is still shown.
     */
    public final Single<List<PatternItem>> loadItems(Iterable<SkuUnit2.Pattern2> units) {
        List items = new ArrayList<>();
        return Single.fromCallable(() -> collectItems(items, units))
                .subscribeOn(DatabaseAccessor.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> submitItems(items));
    }

    private List<PatternItem> collectItems(List items, Iterable<SkuUnit2.Pattern2> units) throws Exception {
        // The default entry goes first so that it lines up with the NONE row at position 0.
        items.add(defaultItem);
        for (SkuUnit2.Pattern2 unit : units) {
            items.add(createItem(unit));
        }
        return items;
    }

    private void submitItems(List items) throws Exception {
        replaceItems(items);
    }

    public static final class PatternItem extends BasePatternAdapter.PatternItem {
        public PatternItem(SkuUnit2.Pattern2 data) {
            super(data);
        }
    }

    public static class PatternViewHolder extends BasePatternAdapter.PatternViewHolder {
        public PatternViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Declaration order fixes the ids: NONE is 0, ORIGINAL is 1 and PATTERN is 2, each indexing
     * the factory list passed to the base.
     */
    enum ViewType implements RecyclerAdapter.ViewTypeFactory<PatternViewHolder> {
        NONE(){
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_pattern_none, parent, false);
                return new PatternViewHolder(view);
            }
        },
        ORIGINAL{
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_pattern_eyebrow_original, parent, false);
                return new PatternViewHolder(view);
            }
        },
        PATTERN(){
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_pattern_feature, parent, false);
                return new PatternViewHolder(view);
            }
        };
    }
}
