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
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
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
        View deleteButton = holder.itemView.findViewById(face.makeup.camera.cartoon.beauty.makeover.photo.editor.R.id.deleteBtn);
        if (deleteButton != null) {
            deleteButton.setVisibility(this.deleteMode && this.getItem(position).isDeletable() ? View.VISIBLE : View.GONE);
        }
        this.showProductButtons(holder, this.getItem(position).getSkuItem());
        // A pattern row's template image shows the item's thumbnail (the layout's sample image without one).
        android.widget.ImageView image = holder.itemView.findViewById(R.id.panel_beautify_template_button_image);
        if (image != null && !android.text.TextUtils.isEmpty(this.getItem(position).getThumbnail())) {
            face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader.load(image, this.getItem(position).getThumbnail());
        } else if (image != null) {
            image.setImageDrawable((android.graphics.drawable.Drawable) image.getTag(R.id.panel_beautify_template_button_image));
        }
        holder.showAfterLayout();
    }

    /** A row's product buttons show what its SKU item offers: shopping, more info, a free sample. */
    private void showProductButtons(VH holder, SkuUnit2.SkuItem<?> sku) {
        final View shopping = holder.itemView.findViewById(R.id.item_shopping_cart_button);
        if (shopping == null) {
            return;
        }
        shopping.setVisibility(sku != null && sku.isShoppingEnabled() ? View.VISIBLE : View.GONE);
        holder.itemView.findViewById(R.id.item_more_info_button).setVisibility(sku != null && sku.isMoreInfoEnabled() ? View.VISIBLE : View.GONE);
        holder.itemView.findViewById(R.id.item_free_sample_button).setVisibility(sku != null && sku.isFreeSampleEnabled() ? View.VISIBLE : View.GONE);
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

    /**
     * The GUID of the selected item, or null with no selection.
     */
    public String getSelectedGuid() {
        final ITEM item = this.getSelectedItem();
        return item != null ? item.getGuid() : null;
    }

    /**
     * Whether the item at this position is a user-made (CUSTOM) one, whose colours the picker may
     * change; false for an invalid position.
     */
    public boolean isCustomizable(int position) {
        return this.isValidPosition(position) && this.getItem(position).getSource() == YMKPrimitiveData.SourceType.CUSTOM;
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

    // ---- item actions and delete mode ------------------------------------------------------

    /**
     * The actions an item view offers besides a plain tap. The delete button (R.id.deleteBtn), the
     * product buttons (shopping, more info, free sample), a long press and the release of a touch
     * are wired here for every holder; holders of subclasses may hand others on through
     * dispatchAction.
     */
    public enum ItemAction {
        MORE_INFO, PURCHASE, FREE_SAMPLE, BEAUTY_CIRCLE, PRESS, RELEASE, DELETE
    }

    private final java.util.EnumMap<ItemAction, TriggerListener> actionListeners = new java.util.EnumMap<>(ItemAction.class);
    private boolean deleteMode;

    public final void setOnMoreInfoListener(TriggerListener listener) {
        this.actionListeners.put(ItemAction.MORE_INFO, wrap(listener));
    }

    public final void setOnPurchaseListener(TriggerListener listener) {
        this.actionListeners.put(ItemAction.PURCHASE, wrap(listener));
    }

    public final void setOnFreeSampleListener(TriggerListener listener) {
        this.actionListeners.put(ItemAction.FREE_SAMPLE, wrap(listener));
    }

    public final void setOnBeautyCircleListener(TriggerListener listener) {
        this.actionListeners.put(ItemAction.BEAUTY_CIRCLE, wrap(listener));
    }

    public final void setOnPressListener(TriggerListener listener) {
        this.actionListeners.put(ItemAction.PRESS, wrap(listener));
    }

    public final void setOnReleaseListener(TriggerListener listener) {
        this.actionListeners.put(ItemAction.RELEASE, wrap(listener));
    }

    public final void setOnDeleteListener(TriggerListener listener) {
        this.actionListeners.put(ItemAction.DELETE, wrap(listener));
    }

    public final void setOnDeleteClickListener(TriggerListener listener) {
        this.setOnDeleteListener(listener);
    }

    /**
     * Hands an action on the holder's item to its listener; false when none is set or the holder
     * is not bound.
     */
    public final boolean dispatchAction(ItemAction action, TriggerEvent holder) {
        TriggerListener listener = this.actionListeners.get(action);
        if (listener == null || holder.getAdapterPosition() == NO_POSITION) {
            return false;
        }
        return listener.onTrigger(holder);
    }

    @android.support.annotation.NonNull
    @Override
    public VH onCreateViewHolder(@android.support.annotation.NonNull android.view.ViewGroup parent, int viewType) {
        final VH holder = super.onCreateViewHolder(parent, viewType);
        android.widget.ImageView image = holder.itemView.findViewById(R.id.panel_beautify_template_button_image);
        if (image != null) {
            image.setTag(R.id.panel_beautify_template_button_image, image.getDrawable());
        }
        View deleteButton = holder.itemView.findViewById(face.makeup.camera.cartoon.beauty.makeover.photo.editor.R.id.deleteBtn);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(v -> this.dispatchAction(ItemAction.DELETE, holder));
        }
        this.setActionButton(holder, R.id.item_shopping_cart_button, ItemAction.PURCHASE);
        this.setActionButton(holder, R.id.item_more_info_button, ItemAction.MORE_INFO);
        this.setActionButton(holder, R.id.item_free_sample_button, ItemAction.FREE_SAMPLE);
        holder.itemView.setOnLongClickListener(v -> this.dispatchAction(ItemAction.PRESS, holder));
        holder.itemView.setOnTouchListener((v, event) -> {
            int masked = event.getActionMasked();
            if (masked == android.view.MotionEvent.ACTION_UP || masked == android.view.MotionEvent.ACTION_CANCEL) {
                this.dispatchAction(ItemAction.RELEASE, holder);
            }
            return itemTouchListener != null && itemTouchListener.onTouch(v, event);
        });
        return holder;
    }

    /** A tap on the row's button of this action goes to the action's listener with the row's item. */
    private void setActionButton(VH holder, int buttonId, ItemAction action) {
        View button = holder.itemView.findViewById(buttonId);
        if (button != null) {
            button.setOnClickListener(v -> this.dispatchAction(action, holder));
        }
    }

    private View.OnTouchListener itemTouchListener;

    /** Also hands every touch on an item view to the listener (null for none). */
    public void setOnItemTouchListener(View.OnTouchListener listener) {
        this.itemTouchListener = listener;
    }

    public boolean isDeleteMode() {
        return this.deleteMode;
    }

    /**
     * Shows the delete buttons of the deletable items.
     */
    public void enterDeleteMode() {
        if (!this.deleteMode) {
            this.deleteMode = true;
            this.notifyDataSetChanged();
        }
    }

    public void leaveDeleteMode() {
        if (this.deleteMode) {
            this.deleteMode = false;
            this.notifyDataSetChanged();
        }
    }

    public final void exitDeleteMode() {
        this.leaveDeleteMode();
    }

    public boolean hasDeletableItems() {
        for (int i = 0; i < this.getDataCount(); ++i) {
            if (this.getItem(i).isDeletable()) {
                return true;
            }
        }
        return false;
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
         * Only downloaded items can be deleted by the user.
         */
        public boolean isDeletable() {
            return this.source == YMKPrimitiveData.SourceType.DOWNLOAD;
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
         * Colours set on this item (e.g. after the user tuned them), else its palette's own; null
         * for an item of no palette and no colours set.
         */
        public List<YMKPrimitiveData.ColorEntry> getColors() {
            return this.colors != null || this.getPalette() == null ? this.colors : this.getPalette().getColorEntries();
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
