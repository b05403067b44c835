/*
 * Base adapter for palette items. Each PanelItem wraps a SkuUnit2.Palette whose data is a
 * PaletteData and fills the base item from it. When accessible, each bind looks up a display name
 * off the main thread and sets it as the holder's content description. A per-holder token makes
 * sure only the latest bind's result is applied. positionOf exposes the adapter as a read-only
 * list for SkuUnit2.indexOfPalette. A PanelItem also keeps its own cached child colors, which
 * updateChildren keeps in step with the sku's colors.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateMetaBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import io.reactivex.Single;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

public abstract class PanelItemAdapter<ITEM extends PanelItemAdapter.PanelItem, VH extends PanelItemAdapter.ItemViewHolder> extends BaseItemAdapter<ITEM, VH> {

    /**
     * Defaults to true through the two-argument constructor. When false, no content descriptions
     * are computed.
     */
    private final boolean accessible;
    /**
     * Holds the token of each holder's latest bind. Weak keys let recycled holders be collected,
     * and tokens are compared by identity.
     */
    private final Map<ItemViewHolder, Object> bindTokens = new WeakHashMap<>();

    public PanelItemAdapter(Activity activity, List<? extends RecyclerAdapter.ViewTypeFactory<VH>> factories) {
        this(activity, factories, true);
    }

    public PanelItemAdapter(Activity activity, List<? extends RecyclerAdapter.ViewTypeFactory<VH>> factories, boolean accessible) {
        super(activity, factories);
        this.accessible = accessible;
    }

    @Override
    public int getPosition(SkuUnit2.SkuItem<?> item) {
        // The item must be a SkuUnit2.Palette, or the cast throws ClassCastException.
        return positionOf((SkuUnit2.Palette)(item));
    }

    public final int positionOf(final SkuUnit2.Palette palette) {
        // A read-only view over the current items with nothing copied. size is getItemCount, and
        // each get casts that item's getSku to Palette.
        return SkuUnit2.indexOfPalette(new AbstractList<SkuUnit2.Palette>() {
            @Override
            public SkuUnit2.Palette get(int location) {
                return paletteAt(location);
            }

            public SkuUnit2.Palette paletteAt(int location) {
                return (SkuUnit2.Palette) getItem(location).getSku();
            }

            @Override
            public int size() {
                return PanelItemAdapter.this.getItemCount();
            }
        }, palette);
    }

    @Override
    public void onBindViewHolder(VH holder, final int position) {
        super.onBindViewHolder(holder, position);

        if (accessible) {
            // position is captured at bind time. The description is dropped if the holder is
            // rebound before it arrives.
            final Object token = new Object();
            bindTokens.put(holder, token);
            // The name lookup runs on DatabaseAccessor.queryScheduler. The result is applied on
            // the Android main thread, where the holder's view may be changed.
            Single.fromCallable(() -> this.describeItem(position))
                    .subscribeOn(DatabaseAccessor.queryScheduler)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(com.pf.common.rx.Consumers.wrap((String s) -> {
                        if (bindTokens.get(holder) == token) {
                            setDescription(holder, s);
                        }
                    }));
        }
    }

    private String describeItem(int position) throws Exception {
        // The BeautyMode used for the name comes from the palette's own sku type.
        SkuUnit2.Palette palette = getItem(position).getSkuItem();
        return ConsultationModeUnit.getDisplayName(BeautyMode.valueOfSkuType(palette.getSkuType()), palette);
    }

    private static void setDescription(ItemViewHolder holder, String s) throws Exception {
        // A null or empty name leaves the holder's description as it was. Otherwise the
        // accessibility_button string is appended to the name.
        if (!TextUtils.isEmpty(s)) {
            holder.setContentDescription(s +
                    Globals.getAppContext().getString(R.string.accessibility_button));
        }
    }

    public void refreshById(String guid) {
        // -1 means no item has that guid, and then nothing is refreshed.
        int index = indexOfId(guid);
        if (index != -1) {
            getItem(index).refresh();
        }
    }

    public static class ItemViewHolder extends BaseItemAdapter.BaseViewHolder {

        public ItemViewHolder(View itemView) {
            // Defaults postDelayVisible to true.
            this(itemView, true);
        }

        public ItemViewHolder(View itemView, boolean postDelayVisible) {
            super(itemView, postDelayVisible);
        }
    }

    public static class PanelItem extends BaseItemAdapter.BaseItem implements ColorPalette.Item<SkuUnit2.Palette> {

        /**
         * Null until setChildren is called. It is kept apart from the sku's own color list.
         */
        private List<YMKPrimitiveData.TemplateColorEntry> childItems;
        private final SkuUnit2.Palette skuItem;

        public PanelItem(SkuUnit2.Palette skuItem) {
            // Every base field comes from the palette's PaletteData, so getData must return one. A
            // null template meta is replaced by a new TemplateMetaBuilder.
            super(((YMKPrimitiveData.PaletteData)skuItem.getData()).getGuid(),
                    ((YMKPrimitiveData.PaletteData)skuItem.getData()).getTemplateMeta() == null ? new TemplateMetaBuilder() : ((YMKPrimitiveData.PaletteData)skuItem.getData()).getTemplateMeta(), ((YMKPrimitiveData.PaletteData)skuItem.getData()).getThumbnail(),
                    ((YMKPrimitiveData.PaletteData)skuItem.getData()).getSource(), ((YMKPrimitiveData.PaletteData)skuItem.getData()).isNew(), ((YMKPrimitiveData.PaletteData)skuItem.getData()).getSupportMode());
            this.skuItem = skuItem;
        }

        public PanelItem() {
            // Stands for "no palette" by wrapping SkuUnit2.Palette.NONE.
            this.skuItem = SkuUnit2.Palette.NONE;
        }

        final public int getTypeId() {
            return ((YMKPrimitiveData.PaletteData)skuItem.getData()).getTypeId();
        }

        final public String getTitle() {
            return ((YMKPrimitiveData.PaletteData)skuItem.getData()).getTitle();
        }

        final public List<YMKPrimitiveData.TemplateColorEntry> getChildren() {
            return childItems;
        }

        final public void setChildren(List<YMKPrimitiveData.TemplateColorEntry> childItems) {
            // Copies into a new LinkedList, so later changes to the caller's list do not reach the
            // children.
            this.childItems = new LinkedList<>();
            this.childItems.addAll(childItems);
        }

        public List<YMKPrimitiveData.TemplateColorEntry> getPanelItems() {
            // The caller gets a read-only wrapper over PanelDataCenter's list for this palette.
            return Collections.unmodifiableList(PanelDataCenter.getColorsOfPalette((YMKPrimitiveData.PaletteData)skuItem.getData()));
        }

        /**
         * Async form of getPanelItems, returning a Single from PanelDataCenter.
         */
        public Single<List<YMKPrimitiveData.TemplateColorEntry>> loadPanelItems() {
            return PanelDataCenter.getColorsAsync((YMKPrimitiveData.PaletteData)skuItem.getData());
        }

        final public void updateChildren(List<YMKPrimitiveData.TemplateColorEntry> colors) {
            // The old sku colors are read before setColors replaces them, because the check below
            // compares against them. Example: sku colors [A,B], children [A,B] and new [C] give
            // children [C]. Children [A] would stay [A].
            List<YMKPrimitiveData.TemplateColorEntry> colorsOfSku = ((YMKPrimitiveData.PaletteData)skuItem.getData()).getColors();
            List<YMKPrimitiveData.TemplateColorEntry> cachedColors = getChildren();
            ((YMKPrimitiveData.PaletteData)skuItem.getData()).setColors(colors);
            if (!CollectionUtils.isEmpty((Collection<?>) colorsOfSku)
                    && !CollectionUtils.isEmpty((Collection<?>) cachedColors)
                    && colorsOfSku.equals(cachedColors)) {
                // The cached children matched the previous colors of the sku, so keep them in sync
                setChildren(colors);
            }
        }

        final public SkuUnit2.Palette getSkuItem() {
            return this.skuItem;
        }

        @Override
        public SkuUnit2.SkuItem<?> getSku() {
            return getSkuItem();
        }

        @Override
        final public void refresh() {
            super.refresh();
            // After the base refresh, the palette's guid is marked as not live-supported in
            // PanelDataCenter.
            PanelDataCenter.setPaletteLiveSupported(getGuid(), false);
        }
    }
}
