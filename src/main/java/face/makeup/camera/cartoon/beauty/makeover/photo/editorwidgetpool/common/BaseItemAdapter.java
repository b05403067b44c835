package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateMetaBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;

import java.util.List;

/**
 * List adapter whose items carry a GUID, a thumbnail and a "new" flag (BaseItem), bound to
 * holders that show the item's selected state (BaseViewHolder).
 */
public abstract class BaseItemAdapter<ITEM extends BaseItemAdapter.BaseItem, VH extends BaseItemAdapter.BaseViewHolder> extends ItemListAdapter<ITEM, VH> {

    public BaseItemAdapter(Activity activity, List<? extends RecyclerAdapter.ViewTypeFactory<VH>> factories) {
        super(activity, factories);
    }

    /**
     * Rotation of the default display (0 to 3, as Surface.ROTATION_*); 0 when unknown. Item views
     * turn with it so they stay upright on a rotated screen.
     */
    public static int getDisplayRotation() {
        Context context = Globals.getAppContext();
        if (context == null) {
            return 0;
        }
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager == null ? null : manager.getDefaultDisplay();
        return display == null ? 0 : display.getRotation();
    }

    public static int getRotation() {
        return getDisplayRotation();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.itemView.setActivated(position == this.getSelectedPosition());
        holder.showAfterLayout();
    }

    public ITEM getItem(int position) {
        return this.getItem2(position);
    }

    public final int itemCount() {
        return this.getItemCount();
    }

    /**
     * The selected item, or null with no selection.
     */
    public ITEM getSelectedItem() {
        return this.hasSelection() ? this.getItem(this.getSelectedPosition()) : null;
    }

    public final boolean isSelectedAt(int position) {
        return position != NO_POSITION && position == this.getSelectedPosition();
    }

    /**
     * Position of the first item with this GUID, or -1.
     */
    public int indexOfId(String guid) {
        if (guid == null) {
            return NO_POSITION;
        }
        for (int i = 0; i < this.getDataCount(); ++i) {
            if (guid.equals(this.getItem(i).getGuid())) {
                return i;
            }
        }
        return NO_POSITION;
    }

    public final int findPosition(String guid) {
        return this.indexOfId(guid);
    }

    public final int indexOf(String guid) {
        return this.indexOfId(guid);
    }

    /**
     * Position of the item of this SKU item, matched by GUID; -1 if absent.
     */
    public int getPosition(SkuUnit2.SkuItem<?> item) {
        return item == null ? NO_POSITION : this.indexOfId(item.getId());
    }

    /**
     * Selects the item with this GUID; returns its position, or -1 (selection cleared).
     */
    public int selectById(String guid) {
        int position = this.indexOfId(guid);
        this.setSelectedPosition(position);
        return position;
    }

    /**
     * One entry of a BaseItemAdapter.
     */
    public static class BaseItem implements ItemListAdapter.ListItem, ColorItems.ColorItemAdapter, PatternItemAdapter.PatternItem, SkuAdapterItems.PatternEntry {
        private final String guid;
        private final TemplateMetaBuilder templateMeta;
        private final String thumbnail;
        private final String name;
        private final YMKPrimitiveData.SourceType source;
        private final YMKPrimitiveData.TextureSupportedMode supportMode;
        private boolean isNew;
        private BasePatternAdapter.Trigger trigger = BasePatternAdapter.Trigger.NONE;
        private List<YMKPrimitiveData.ColorEntry> colors;

        public BaseItem() {
            this("", new TemplateMetaBuilder(), "", "", false, YMKPrimitiveData.SourceType.DEFAULT, YMKPrimitiveData.TextureSupportedMode.ALL);
        }

        public BaseItem(String guid, TemplateMetaBuilder templateMeta, String thumbnail, YMKPrimitiveData.SourceType source, boolean isNew, YMKPrimitiveData.TextureSupportedMode supportMode) {
            this(guid, templateMeta, thumbnail, "", isNew, source, supportMode);
        }

        public BaseItem(String guid, TemplateMetaBuilder templateMeta, String thumbnail, String name, boolean isNew, YMKPrimitiveData.SourceType source) {
            this(guid, templateMeta, thumbnail, name, isNew, source, YMKPrimitiveData.TextureSupportedMode.ALL);
        }

        private BaseItem(String guid, TemplateMetaBuilder templateMeta, String thumbnail, String name, boolean isNew, YMKPrimitiveData.SourceType source, YMKPrimitiveData.TextureSupportedMode supportMode) {
            this.guid = guid;
            this.templateMeta = templateMeta;
            this.thumbnail = thumbnail;
            this.name = name;
            this.isNew = isNew;
            this.source = source;
            this.supportMode = supportMode;
        }

        public String getGuid() {
            return this.guid;
        }

        public String getId() {
            return this.guid;
        }

        /**
         * The key that identifies this entry in caches (its GUID).
         */
        public String getKey() {
            return this.guid;
        }

        public String getName() {
            return this.name;
        }

        public String getThumbnail() {
            return this.thumbnail;
        }

        public TemplateMetaBuilder getTemplateMeta() {
            return this.templateMeta;
        }

        public YMKPrimitiveData.SourceType getSource() {
            return this.source;
        }

        public YMKPrimitiveData.TextureSupportedMode getSupportMode() {
            return this.supportMode;
        }

        public boolean isNew() {
            return this.isNew;
        }

        /**
         * Clears the "new" badge of this item.
         */
        public void markAsSeen() {
            this.isNew = false;
        }

        /**
         * Re-reads the item's state after its content changed; the base item only drops its badge.
         */
        public void refresh() {
            this.markAsSeen();
        }

        /**
         * The SKU item behind this entry; null for items without one.
         */
        public SkuUnit2.SkuItem<?> getSku() {
            return null;
        }

        public SkuUnit2.SkuItem<?> getSkuItem() {
            return this.getSku();
        }

        public SkuUnit2.SkuItem<?> getItemHolder() {
            return this.getSkuItem();
        }

        /**
         * The palette this item shows, or null when it shows no palette.
         */
        @Override
        public SkuUnit2.Palette getPalette() {
            SkuUnit2.SkuItem<?> sku = this.getSkuItem();
            return sku instanceof SkuUnit2.Palette ? (SkuUnit2.Palette) sku : null;
        }

        public String getPaletteGuid() {
            SkuUnit2.Palette palette = this.getPalette();
            return palette == null ? null : palette.getId();
        }

        /**
         * The pattern this item shows, or null when it shows no pattern.
         */
        @Override
        public SkuUnit2.Pattern2 getPattern() {
            SkuUnit2.SkuItem<?> sku = this.getSkuItem();
            return sku instanceof SkuUnit2.Pattern2 ? (SkuUnit2.Pattern2) sku : null;
        }

        /**
         * Colours set on this item (e.g. after the user tuned them), or null when none were set.
         */
        public List<YMKPrimitiveData.ColorEntry> getColors() {
            return this.colors;
        }

        @Override
        public void setColors(List<YMKPrimitiveData.ColorEntry> colors) {
            this.colors = colors == null ? null : new java.util.ArrayList<>(colors);
        }

        public BeautyMode getBeautyMode() {
            SkuUnit2.SkuItem<?> sku = this.getSkuItem();
            return sku == null ? BeautyMode.UNDEFINED : SkuTemplateUtils.toBeautyMode(sku.getSkuType());
        }

        public BasePatternAdapter.Trigger getTrigger() {
            return this.trigger;
        }

        public void setTrigger(BasePatternAdapter.Trigger trigger) {
            this.trigger = trigger == null ? BasePatternAdapter.Trigger.NONE : trigger;
        }
    }
}
