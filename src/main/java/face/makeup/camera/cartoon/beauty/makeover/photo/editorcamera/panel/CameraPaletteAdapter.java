/*
 * Supplies the RecyclerView adapters for the live camera's colour and palette strips, with one
 * nested subclass per makeup kind, all sharing the base's extra row marks, consultation product
 * map and item-change callback. Each subclass pairs a ViewType enum with getItemViewType and
 * onBindViewHolder overrides. The enum's ordinal is the view type, and the enum inflates the row's
 * layout. The SKU face contour and eye shadow adapters flatten palettes into a header row followed
 * by its sub palette rows. The eye shadow one moves between a header and its sub rows through a
 * RecyclerView it keeps. Layout choices read static flags that each constructor overwrites, so the
 * last adapter built decides them for all adapters.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.cache.BitmapCache;
import com.pf.common.concurrent.PrefixThreadFactory;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.HairDyeCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.LiveEyelashesPaletteAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BaseItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter.ColorItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter.ColorViewHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultColorAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.ColorChooser;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.skuset.hairdye.DualBitmapDrawable;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facecontour.FaceContourPaletteAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.lipstick.LipstickPaletteAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern;

class CameraPaletteAdapter extends DefaultColorAdapter<ColorItem, ColorViewHolder> {
    /**
     * Runs after each base setItems call. It starts as a no-op so the call needs no null check.
     */
    private Runnable onItemsChanged = Runnables.doNothing();

    /**
     * Static, and read by every ViewType factory's createViewHolder below. Each constructor
     * overwrites it, so all adapters inflate with the flag of the most recently constructed one.
     */
    private static boolean isVideo = false;

    /**
     * Static like isVideo. It selects the large hair dye layouts and also forces isVideo on.
     */
    private static boolean isLarge = false;

    /**
     * Kept per adapter. When set, each bind tints the none row white.
     */
    private boolean isWhiteText = false;

    CameraPaletteAdapter(Activity activity, List<? extends RecyclerAdapter.ViewTypeFactory<ColorViewHolder>> factories, boolean isVideo) {
        super(activity, factories);
        // Read first because the next line folds it into isVideo, so a large layout always uses
        // the video layouts.
        this.isLarge = CameraCtrl.isLargeLayout(activity.getIntent());
        this.isVideo = isVideo || VideoConsultationUtility.isEnabled() || isLarge;
        // The white theme flag comes from the same launching intent.
        this.isWhiteText = CameraCtrl.isWhiteTheme(activity.getIntent());
    }

    public Runnable getOnItemsChanged() {
        return onItemsChanged;
    }

    void setOnItemsChanged(Runnable onItemsChanged) {
        // A null callback becomes a no-op, which keeps setItems free of null checks.
        this.onItemsChanged = onItemsChanged == null ? Runnables.doNothing() : onItemsChanged;
    }

    /** The row selected when nothing is: the first real palette, or the default (none) row. */
    public int getDefaultPosition() {
        // indexOfFirstNonDefault gives a negative value when the list holds no real palette, and
        // that case falls back to row 0.
        final int position = indexOfFirstNonDefault();
        return position < 0 ? 0 : position;
    }

    /** Rows drawn as selected besides the selected row (a SKU palette's header row and its sub row). */
    private final java.util.Set<Integer> markedPositions = new java.util.HashSet<>();

    /**
     * Draws these rows as selected along with the selected row, which stays as it is. The marks go
     * when another row is selected.
     */
    void setSelectedPositions(Collection<Integer> positions) {
        // Starts from the old marks so that rows losing their mark are redrawn too. Example: marks
        // {2, 3} replaced by {5, 6} redraw rows 2, 3, 5 and 6. onBindViewHolder then reads the new
        // set.
        final java.util.Set<Integer> changed = new java.util.HashSet<>(markedPositions);
        markedPositions.clear();
        markedPositions.addAll(positions);
        changed.addAll(markedPositions);
        for (int position : changed) {
            // Skips marks that no longer point at a row, for example after the list shrank.
            if (isValidPosition(position)) {
                notifyItemChanged(position);
            }
        }
    }

    @Override
    public void setSelectedPosition(int position) {
        // Marks are dropped only when the selection really moves. Reselecting the same row keeps
        // the header and sub row marks.
        if (position != getSelectedPosition() && !markedPositions.isEmpty()) {
            setSelectedPositions(Collections.<Integer>emptySet());
        }
        super.setSelectedPosition(position);
    }

    /** Whether the palette of the row has colours edited in the colour picker (see ColorPickerCache). */
    boolean isItemChanged(int position) {
        // Out-of-range positions, including NO_POSITION (-1), report unchanged instead of reaching
        // getItem.
        if (position < 0 || position >= getItemCount()) {
            return false;
        }
        final SkuUnit2.Palette palette = getItem(position).getPalette();
        // Colour picker edits are stored per sku id and palette id, so every row sharing both ids
        // gives the same answer.
        return ColorPickerCache.getInstance().hasEntry(palette.getSkuId(), palette.getId());
    }

    /** Whether the list shows a SKU's own palettes rather than the built-in (perfect) ones. */
    boolean isSkuPalette() {
        // Only the two SKU adapters flatten palettes into header and sub rows. Every other
        // subclass answers false.
        return this instanceof FaceContourSkuPaletteAdapter || this instanceof EyeShadowSkuPaletteAdapter;
    }

    /** Consultation products keyed by sku guid, with the effect controller of the consultation. */
    private java.util.Map<String, com.perfectcorp.model.network.store.QueryProductBySkuResponse> products = Collections.emptyMap();
    private com.pf.makeupcam.camera.ApplyEffectCtrl productEffectCtrl;

    /** Keeps the consultation's products for the rows and redraws them. */
    void setProducts(java.util.Map<String, com.perfectcorp.model.network.store.QueryProductBySkuResponse> products, com.pf.makeupcam.camera.ApplyEffectCtrl effectCtrl) {
        // A null map becomes an empty one, so lookups by sku guid need no null check. The effect
        // controller is kept as given, null included.
        this.products = products == null ? Collections.emptyMap() : products;
        this.productEffectCtrl = effectCtrl;
        notifyItemsChanged();
    }

    /** Drops the consultation's products, as outside a consultation. */
    void clearProducts() {
        // Passing nulls goes through setProducts, so the rows are redrawn as well.
        setProducts(null, null);
    }

    /** The holder that shows the sub palette of item; plain palettes are their own. */
    protected BaseItemAdapter.BaseViewHolder getSubPaletteHolder(Activity activity, BaseItemAdapter.BaseItem item, BaseItemAdapter.BaseViewHolder holder) {
        // The base has no separate sub rows, so the given holder is the answer.
        // EyeShadowSkuPaletteAdapter overrides this to find the matching row in its list.
        return holder;
    }

    /** The holder that shows the palette header of item; plain palettes are their own. */
    protected BaseItemAdapter.BaseViewHolder getPaletteHolder(Activity activity, BaseItemAdapter.BaseItem item, BaseItemAdapter.BaseViewHolder holder) {
        // Only EyeShadowSkuPaletteAdapter overrides this, looking up the header row by guid.
        return holder;
    }

    /** Adapters that scroll their list to a related row keep the list they are shown in. */
    public void setRecyclerView(RecyclerView recyclerView) {
    }

    @Override
    public void setItems(Iterable<SkuUnit2.Palette> palettes) {
        super.setItems(palettes);
        // Runs after the base has stored the new rows. Subclass setItems overrides that call
        // replaceItems directly never reach this line. LiveColorPaletteAdapter is the one override
        // that runs the callback itself.
        onItemsChanged.run();
    }

    @Override
    protected ColorItem createItem(SkuUnit2.Palette palette) {
        // Plain palettes need no per-row type. The SKU and perfect subclasses return their own
        // item classes here.
        return new ColorItem(palette);
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Runs after the super bind, so a marked header or sub row ends up drawn as selected
        // whatever state the super bind left.
        if (markedPositions.contains(position)) {
            holder.itemView.setSelected(true);
        }
        // Only show names on palettes which is for video consultation.
        if (VideoConsultationUtility.isEnabled()) {
            // Serial labels appear only during video consultation, at the t9dp size and in bold.
            // Otherwise they are removed from the layout.
            holder.setSerialTextSize(ResourceUtils.getDimensionPixelSize(R.dimen.t9dp));
            holder.setSerialVisibility(View.VISIBLE);
            holder.setSerialTypeface(Typeface.DEFAULT_BOLD);
        } else {
            holder.setSerialVisibility(View.GONE);
        }

        // for white theme
        if(isWhiteText){
            // This only ever turns the tint white. With isWhiteText false, the tint stays as the
            // super bind left it.
            holder.setNoneTint(ResourceUtils.getColor(R.color.white));
        }
    }

    // 臉型
    static final class FaceContourSkuPaletteAdapter extends CameraPaletteAdapter {
        @Override
        protected ColorItem createItem(SkuUnit2.Palette palette) {
            // Every palette the base creates becomes a sub palette row. Header rows are made only
            // in setItems.
            return createSubItem(palette);
        }

        enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public FaceContourSkuHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // The none row layout follows the static isVideo flag, so it depends on the
                    // last adapter constructed.
                    return new FaceContourSkuHolder(inflater.inflate(isVideo ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
                }
            },
            PALETTE {
                @Override
                public FaceContourSkuHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_live_face_contour, parent, false);
                    return new FaceContourSkuHolder(view);
                }
            },
            SUB_PALETTE {
                @Override
                public FaceContourSkuHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_face_contour_sub_palette, parent, false);
                    return new FaceContourSkuHolder(view);
                }
            },
        }

        FaceContourSkuPaletteAdapter(Activity activity, boolean isVideo) {
            // Passes all three view types, whose ordinals are what getItemViewType returns.
            super(activity, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        public void setItems(Iterable<SkuUnit2.Palette> paletteIterable) {
            // Flattens palettes into the row list. The default row comes first. For each new
            // palette id a header row is added, and after it one sub palette row per palette.
            // Example: ids A, A, B give default, A header, A sub, A sub, B header, B sub. With A,
            // B, A the second A sub lands after B's sub, so same-id palettes should arrive
            // together.
            List<ColorItem> items = new ArrayList<>();
            // A list, so the contains check scans every id seen so far for each palette.
            final Collection<String> paletteIds = new ArrayList<>();
            items.add(defaultItem);
            for (SkuUnit2.Palette palette: paletteIterable) {
                if (!paletteIds.contains(palette.getId())) {
                    items.add(new FaceContourSkuItem(palette, ViewType.PALETTE));
                    paletteIds.add(palette.getId());
                }
                items.add(createSubItem(palette));
            }

            // Goes straight to replaceItems, bypassing the base setItems and its onItemsChanged
            // call.
            replaceItems(items);
        }

        protected FaceContourSkuItem createSubItem(SkuUnit2.Palette palette) {
            // Sub rows keep the palette's own id, so indexOfPalette reaches the header first for
            // that id.
            return new FaceContourSkuItem(palette, ViewType.SUB_PALETTE);
        }

        @Override
        public int getItemViewType(int position) {
            // Rows that describeItem flags use the none layout. Every other row carries the type
            // set in setItems or createSubItem.
            if (describeItem(position)) {
                return ViewType.NONE.ordinal();
            } else {
                return ((FaceContourSkuItem) getItem(position)).type.ordinal();
            }
        }

        int indexOfPalette(final String paletteId) {
            // Returns the first row whose palette id matches. Because setItems puts each header
            // before its sub rows, this is the header for that id. Gives NO_POSITION when no row
            // matches.
            for (ColorItem item: items) {
                if (item.getPalette().getId().equals(paletteId)) {
                    return items.indexOf(item);
                }
            }
            return RecyclerView.NO_POSITION;
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // True only for the selected row. It hides the name when the palette also has extra
            // content to describe.
            final boolean selectedItemChanged = (position == getSelectedPosition());

            holder.itemView.setActivated(isSelectedAt(position));

            FaceContourSkuItem item = (FaceContourSkuItem) getItem(position);
            // A palette is describable when it has a sub palette, an overlay or a pattern. With
            // the brand preference on, it also needs consultation mode to count.
            boolean showDescription = item.getPalette().hasSubPalette() || item.getPalette().hasOverlay() || item.getPalette().hasPattern();
            if (QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
                showDescription &= ConsultationModeUnit.getInstance().isEnabled();
            }

            FaceContourSkuHolder contourHolder = (FaceContourSkuHolder) holder;
            // Show name or nothing.
            contourHolder.setName(FaceContourPaletteAdapter.getName(item));
            contourHolder.setName(FaceContourPaletteAdapter.getItemDescription(item));
            // The name shows when a description exists, unless this is the selected row of a
            // describable palette. Example: a selected row whose palette has a pattern hides the
            // name, while the same row unselected shows it.
            final boolean showText = !TextUtils.isEmpty(FaceContourPaletteAdapter.getItemDescription(item)) && (!selectedItemChanged || !showDescription);
            contourHolder.setItemNameVisibility(showText ? View.VISIBLE : View.GONE);
            // Only sub palette rows get colour swatches. Headers and the none row keep just their
            // text.
            if (item.type == ViewType.SUB_PALETTE) {
                List<Integer> colorIndexList = item.getPalette().getColorIndexList();
                List colorEntries = new ArrayList<>();
                // With no index list, every colour is shown and no marker slot is bound. Otherwise
                // colours are picked by index, and each slot's marker follows the colour picker
                // edits. Example: index list [2, 0] shows colour 2 in slot 0 and colour 0 in slot
                // 1.
                if (CollectionUtils.isEmpty(colorIndexList)) {
                    colorEntries = item.getColors();
                } else {
                    for (int i = 0; i < colorIndexList.size(); ++i) {
                        int colorIndex = colorIndexList.get(i);
                        colorEntries.add(item.getColors().get(colorIndex));
                        contourHolder.bindColorSlot(i, item, colorIndex);
                    }
                }
                // Both branches end here, so the chooser is rebuilt on every bind of a sub row.
                contourHolder.bindColors(colorEntries);
            }
        }

        @Override
        public List<SkuUnit2.Pattern2> listSelectedFiles(SkuUnit2 item) {
            // Without a selected row nothing is applied, so the result is empty rather than the
            // defaults.
            final int selectedPosition = getSelectedPosition();
            if (selectedPosition == RecyclerView.NO_POSITION) {
                return Collections.emptyList();
            }

            final List<SkuUnit2.Pattern2> appliedPatterns = new ArrayList<>();

            // The first position is highlight for SKUs whose subtypes include HIGHLIGHT and
            // contour otherwise. The second position combines both, so patterns shared by contour
            // and highlight are found as well.
            int contourOrHighlight = (item.getSubTypes().contains(ItemSubType.HIGHLIGHT) ?
                TemplateConsts.PatternPosition.HIGHLIGHT :
                TemplateConsts.PatternPosition.CONTOUR).getValue();
            int sticker = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);

            final List<Integer> positions = Arrays.asList(contourOrHighlight, sticker);
            // Pattern ids are looked up by the selected row's colour set palette id and sub guid
            // for those two positions. The result is read here, on the calling thread.
            List<String> patternIds = PanelDataCenter.getPatternIdsByIntensityAsync(
                getItem(selectedPosition).getPalette().getColorSetData().getPaletteId(),
                getItem(selectedPosition).getPalette().getSubGuid(),
                positions,
                null
                ).getValue();
            if (!CollectionUtils.isEmpty(patternIds)) {
                for (String patternId : patternIds) {
                    appliedPatterns.add(new SkuUnit2.Pattern2(item.getSku(), patternId));
                }
            }

            // A selection with no matching pattern ids falls back to the SKU's default patterns.
            return appliedPatterns.isEmpty() ? item.getDefaultPatterns() : appliedPatterns;
        }

        // 更新陰影色和亮片色
        void updateSubPalette(List<YMKPrimitiveData.ColorEntry> entries, String subPaletteId) {
            // Every sub row with the given id gets the same entries, since several palettes can
            // share one id. Header rows are skipped, and then all rows are redrawn.
            for (int position = 0; position < getItemCount(); ++position) {
                FaceContourSkuItem item = (FaceContourSkuItem) getItem(position);
                if (item.type == ViewType.SUB_PALETTE && subPaletteId.equals(item.getPalette().getId())) {
                    item.setColors(entries);
                }
            }
            notifyItemsChanged();
        }

        static class FaceContourSkuHolder extends ColorViewHolder {
            private final TextView nameView = (TextView) findView(R.id.itemName);
            private ColorChooser colorChooser;
            private View multiColorView = findView(R.id.paletteMultiColor);
            /**
             * Holds only two marker ids, so bindColorSlot accepts slot indices 0 and 1.
             */
            private static final List<Integer> ADJUST_MARKER_IDS = ImmutableList.of(
                R.id.colorPickerAdjustMarkerIndex1,
                R.id.colorPickerAdjustMarkerIndex2);

            FaceContourSkuHolder(View view) {
                super(view);
            }

            void setName(CharSequence text) {
                // An empty name hides the view but keeps its space. setItemNameVisibility, by
                // contrast, applies whatever visibility it is given.
                if (TextUtils.isEmpty(text)) {
                    nameView.setVisibility(View.INVISIBLE);
                } else {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(text);
                }
            }

            void setItemNameVisibility(int visibility) {
                if (nameView != null) {
                    nameView.setVisibility(visibility);
                }
            }

            private void bindColorSlot(int index, FaceContourSkuItem item, int colorIndex) {
                // The marker shows when the colour picker stored an edit for this sku, palette and
                // colour index. INVISIBLE keeps the swatch layout from shifting.
                View markerView = findView(ADJUST_MARKER_IDS.get(index));
                boolean hasColor = ColorPickerCache.getInstance().hasColor(item.getPalette().getSkuId(), item.getPalette().getId(), colorIndex);
                markerView.setVisibility(hasColor ? View.VISIBLE : View.INVISIBLE);
            }

            void bindColors(List<YMKPrimitiveData.ColorEntry> colors) {

                // Uses one chooser per colour in the list, so the list can be no longer than
                // CHOOSER_IDS. Both drawables come from the shared face contour bitmap cache.
                ColorChooser.Builder builder = new ColorChooser.Builder(multiColorView)
                    .setColors(ColorChooser.CHOOSER_IDS.subList(0, colors.size()))
                    .setTextures(Collections.emptyList())
                    .setFirstDrawable(new BitmapDrawable(Globals.getInstance().getResources(), FaceContourPaletteAdapter.BITMAP_CACHE.get(R.drawable.colorbtn_eyeshadow_color)))
                    .setSecondDrawable(new BitmapDrawable(Globals.getInstance().getResources(), FaceContourPaletteAdapter.BITMAP_CACHE.get(R.drawable.colorbtn_eyeshadow_color_shine)))
                    .withDefaults();
                colorChooser = builder.build();
                // multiColorView is made visible whenever it exists, even for an empty colour
                // list.
                if (multiColorView != null) {
                    multiColorView.setVisibility(View.VISIBLE);
                }
                if (colorChooser != null) {
                    colorChooser.setColors(colors);
                    // A single colour hides the second chooser and the second marker.
                    if (colors.size() == 1) {
                        colorChooser.getRootView().findViewById(R.id.colorChooser2).setVisibility(View.GONE);
                        findView(R.id.colorPickerAdjustMarkerIndex2).setVisibility(View.GONE);
                    }
                }
            }

            /**
             * Left empty because sub rows are drawn by bindColors from onBindViewHolder.
             */
            @Override
            public void updateChildren(List<YMKPrimitiveData.ColorInfo> colorEntries) {
            }
        }

        static class FaceContourSkuItem extends ColorItem {
            /**
             * Chosen at construction. getItemViewType, onBindViewHolder and updateSubPalette read
             * it to tell header rows from sub rows.
             */
            final ViewType type;
            public FaceContourSkuItem(SkuUnit2.Palette palette, ViewType type) {
                super(palette);
                this.type = type;
            }
        }
    }

    static final class FaceContourPerfectPaletteAdapter extends CameraPaletteAdapter {
        private enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public FaceContourPerfectHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new FaceContourPerfectHolder(inflater.inflate(isVideo ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
                }
            },
            PALETTE {
                @Override
                public FaceContourPerfectHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // Palette rows use the two-colour previewer.
                    return new FaceContourPerfectHolder.FaceContourPerfectTwoColorHolder(inflater.inflate(R.layout.item_live_palette_color_previewer_two_color, parent, false));
                }
            }
        }

        static class FaceContourPerfectHolder extends ColorViewHolder {
            FaceContourPerfectHolder(View view) {
                super(view);
            }

            static final class FaceContourPerfectTwoColorHolder extends FaceContourPerfectHolder {
                private final ColorChooser palette;
                FaceContourPerfectTwoColorHolder(View view) {
                    super(view);
                    // Two choosers for the contour's two colours, drawn with the shared cache's
                    // plain and shine drawables.
                    palette = new ColorChooser.Builder(view)
                        .setColors(ColorChooser.CHOOSER_IDS.subList(0, 2))
                        .setTextures(Collections.emptyList())
                        .withDefaults()
                        .setFirstDrawable(new BitmapDrawable(Globals.getInstance().getResources(), FaceContourPaletteAdapter.BITMAP_CACHE.get(R.drawable.colorbtn_eyeshadow_color)))
                        .setSecondDrawable(new BitmapDrawable(Globals.getInstance().getResources(), FaceContourPaletteAdapter.BITMAP_CACHE.get(R.drawable.colorbtn_eyeshadow_color_shine)))
                        .build();

                    // The close icon keeps its space but stays hidden.
                    findView(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
                }

                @Override
                public void updateChildren(List<YMKPrimitiveData.ColorInfo> colorEntries) {
                    // The raw cast passes the ColorInfo list to setColors, and the row is then
                    // shown.
                    palette.setColors((List) colorEntries);
                    itemView.setVisibility(View.VISIBLE);
                }
            }
        }

        FaceContourPerfectPaletteAdapter(Activity activity, boolean isVideo) {
            super(activity, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        protected List<YMKPrimitiveData.ColorInfo> getColors(ColorItem item) {
            // A copy of the item's colours, typed as ColorInfo. For FaceContourPerfectItem these
            // may be the live spec colours.
            return new ArrayList<YMKPrimitiveData.ColorInfo>(item.getColors());
        }

        @Override
        protected ColorItem createItem(SkuUnit2.Palette palette) {
            return new FaceContourPerfectItem(palette);
        }

        @Override
        public int getItemViewType(int position) {
            // Uses only two layouts: the none row for describeItem rows and the two-colour
            // previewer for the rest.
            return (describeItem(position) ? ViewType.NONE : ViewType.PALETTE).ordinal();
        }

        @Override
        public List<SkuUnit2.Pattern2> listSelectedFiles(SkuUnit2 item) {
            // Same lookup as in FaceContourSkuPaletteAdapter: empty without a selection, and the
            // default patterns when no pattern id matches.
            final int selectedPosition = getSelectedPosition();
            if (selectedPosition == RecyclerView.NO_POSITION) {
                return Collections.emptyList();
            }

            final List<SkuUnit2.Pattern2> appliedPatterns = new ArrayList<>();

            int contourOrHighlight = (item.getSubTypes().contains(ItemSubType.HIGHLIGHT) ?
                TemplateConsts.PatternPosition.HIGHLIGHT :
                TemplateConsts.PatternPosition.CONTOUR).getValue();
            int sticker = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);

            final List<Integer> positions = Arrays.asList(contourOrHighlight, sticker);
            List<String> patternIds = PanelDataCenter.getPatternIdsByIntensityAsync(
                getItem(selectedPosition).getPalette().getColorSetData().getPaletteId(),
                getItem(selectedPosition).getPalette().getSubGuid(),
                positions,
                null
                ).getValue();
            if (!CollectionUtils.isEmpty(patternIds)) {
                for (String patternId : patternIds) {
                    appliedPatterns.add(new SkuUnit2.Pattern2(item.getSku(), patternId));
                }
            }

            return appliedPatterns.isEmpty() ? item.getDefaultPatterns() : appliedPatterns;
        }

        static class FaceContourPerfectItem extends ColorItem {
            public FaceContourPerfectItem(SkuUnit2.Palette palette) {
                super(palette);
            }

            @Override
            public List<YMKPrimitiveData.ColorEntry> getColors() {
                // The guid of the face contour recipe currently selected in the spec manager.
                final String recipeId = MakeupSpecManager.getInstance().getSelectedGuid(BeautyMode.FACE_CONTOUR);

                final SkuUnit2.Palette palette = getPalette();
                // Only the palette whose id matches that guid, ignoring case, shows the live
                // colours. Null or empty live colours fall back to the palette's own, and a live
                // list is returned read-only.
                if (!TextUtils.isEmpty(recipeId) && palette.getId().equalsIgnoreCase(recipeId)) {
                    List<YMKPrimitiveData.ColorEntry> colors = MakeupSpecManager.getInstance().getColors(BeautyMode.FACE_CONTOUR);
                    return colors != null && !colors.isEmpty() ? java.util.Collections.unmodifiableList(colors) : super.getColors();
                } else {
                    return super.getColors();
                }
            }
        }
    }

    static final class EyeShadowSkuPaletteAdapter extends CameraPaletteAdapter {
        enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public EyeShadowSkuHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new EyeShadowSkuHolder(inflater.inflate(isVideo ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
                }
            },
            PALETTE {
                @Override
                public EyeShadowSkuHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_eye_shadow, parent, false);
                    // In video consultation, the name and the border get the SKU consultation
                    // backgrounds.
                    if (VideoConsultationUtility.isEnabled()) {
                        view.findViewById(R.id.itemName).setBackgroundResource(R.drawable.item_text_background_rounded_sku_ba);
                        view.findViewById(R.id.item_border).setBackgroundResource(R.drawable.eye_shadow_item_border_sku_ba);
                    }
                    return new EyeShadowSkuHolder(view);
                }
            },
            SUB_PALETTE_COLOR_1 {
                @Override
                public EyeShadowSkuHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_1_color, parent, false);
                    // The five sub palette types differ only in layout, one per colour count, and
                    // all use EyeShadowSkuColorsHolder.
                    return new EyeShadowSkuColorsHolder(view);
                }
            },
            SUB_PALETTE_COLOR_2 {
                @Override
                public EyeShadowSkuHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_2_color, parent, false);
                    return new EyeShadowSkuColorsHolder(view);
                }
            },
            SUB_PALETTE_COLOR_3 {
                @Override
                public EyeShadowSkuHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_3_color, parent, false);
                    return new EyeShadowSkuColorsHolder(view);
                }
            },
            SUB_PALETTE_COLOR_4 {
                @Override
                public EyeShadowSkuHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_4_color, parent, false);
                    return new EyeShadowSkuColorsHolder(view);
                }
            },
            SUB_PALETTE_COLOR_5 {
                @Override
                public EyeShadowSkuHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_5_color, parent, false);
                    return new EyeShadowSkuColorsHolder(view);
                }
            },
        }

        @Override
        protected ColorItem createItem(SkuUnit2.Palette palette) {
            // As in the face contour SKU adapter, base-created items become sub rows. Headers come
            // only from setItems.
            return createSubItem(palette);
        }

        /**
         * Set by setRecyclerView and held weakly, so the adapter does not keep the list alive.
         * Both holder lookups dereference it, so setRecyclerView must run before them.
         */
        private WeakReference<RecyclerView> recyclerRef;

        EyeShadowSkuPaletteAdapter(Activity activity, boolean isVideo) {
            super(activity, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        public void setItems(Iterable<SkuUnit2.Palette> paletteIterable) {
            // Same flattening as the face contour SKU adapter: the default row, then a header per
            // new palette id, then one sub row per palette.
            List<ColorItem> items = new ArrayList<>();
            final Collection<String> paletteIds = new ArrayList<>();
            items.add(defaultItem);
            for (SkuUnit2.Palette palette: paletteIterable) {
                if (!paletteIds.contains(palette.getId())) {
                    items.add(new EyeShadowSkuItem(palette, ViewType.PALETTE));
                    paletteIds.add(palette.getId());
                }
                items.add(createSubItem(palette));
            }

            replaceItems(items);
        }

        protected EyeShadowSkuItem createSubItem(SkuUnit2.Palette palette) {
            ViewType viewType;
            // The row type follows the colour count. Without a sub guid the count is the whole
            // colour set. With one, it is the index list size capped by the set's count. Example:
            // three indexes into a five-colour set give SUB_PALETTE_COLOR_3. Zero, or more than
            // five, gives NONE.
            int colorIndexCount = TextUtils.isEmpty(palette.getSubGuid()) ?
                palette.getColorSetData().getColorCount() :
                Math.min(palette.getColorIndexList().size(), palette.getColorSetData().getColorCount());
            switch (colorIndexCount) {
                case 1:
                    viewType = ViewType.SUB_PALETTE_COLOR_1;
                    break;
                case 2:
                    viewType = ViewType.SUB_PALETTE_COLOR_2;
                    break;
                case 3:
                    viewType = ViewType.SUB_PALETTE_COLOR_3;
                    break;
                case 4:
                    viewType = ViewType.SUB_PALETTE_COLOR_4;
                    break;
                case 5:
                    viewType = ViewType.SUB_PALETTE_COLOR_5;
                    break;
                default:
                    viewType = ViewType.NONE;
                    break;
            }
            return new EyeShadowSkuItem(palette, viewType);
        }

       @Override
        public int getItemViewType(int position) {
            // Rows that describeItem flags use the none layout. The rest use the type stored on
            // their item.
            if (describeItem(position)) {
                return ViewType.NONE.ordinal();
            } else {
                return ((EyeShadowSkuItem) getItem(position)).type.ordinal();
            }
        }

        int indexOfPalette(final String paletteId) {
            // Returns the first row with the id, which is the header because setItems puts it
            // before its sub rows. Gives NO_POSITION if no row matches.
            for (ColorItem item: items) {
                if (item.getPalette().getId().equals(paletteId)) {
                    return items.indexOf(item);
                }
            }
            return RecyclerView.NO_POSITION;
        }

        /**
         * Updates every sub row of any colour count whose palette id matches. Headers and
         * NONE-typed rows keep their colours, and all rows are then redrawn.
         */
        void updateSubPaletteColors(List<YMKPrimitiveData.ColorEntry> entries, String subPaletteId) {
            for (int position = 0; position < getItemCount(); ++position) {
                EyeShadowSkuItem item = (EyeShadowSkuItem) getItem(position);
                if (subPaletteId.equals(item.getPalette().getId())) {
                    if (item.type == ViewType.SUB_PALETTE_COLOR_1 ||
                        item.type == ViewType.SUB_PALETTE_COLOR_2 ||
                        item.type == ViewType.SUB_PALETTE_COLOR_3 ||
                        item.type == ViewType.SUB_PALETTE_COLOR_4 ||
                        item.type == ViewType.SUB_PALETTE_COLOR_5) {
                        item.setColors(entries);
                    }
                }
            }
            notifyItemsChanged();
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            boolean selected = isSelectedAt(position);
            // The selected row is shown through the activated state.
            holder.itemView.setActivated(selected);

            EyeShadowSkuItem item = (EyeShadowSkuItem) getItem(position);
            // Same rule as the face contour SKU adapter: with the brand preference on, a
            // describable palette also needs consultation mode.
            boolean showDescription = item.getPalette().hasSubPalette() || item.getPalette().hasOverlay() || item.getPalette().hasPattern();
            if (QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
                showDescription &= ConsultationModeUnit.getInstance().isEnabled();
            }

            EyeShadowSkuHolder shadowHolder = (EyeShadowSkuHolder) holder;
            // Show name or nothing.
            shadowHolder.setName(EyeShadowPaletteAdapter.getPaletteName(item));
            shadowHolder.setName(EyeShadowPaletteAdapter.getPaletteDescription(item));
            // The name is hidden when there is no description, or on the selected row of a
            // describable palette.
            final boolean showText = !TextUtils.isEmpty(EyeShadowPaletteAdapter.getPaletteDescription(item)) && (!selected || !showDescription);
            shadowHolder.setItemNameVisibility(showText ? View.VISIBLE : View.GONE);
            // Sub rows of every colour count get swatches. Headers and none rows do not.
            if (item.type != ViewType.NONE && item.type != ViewType.PALETTE) {
                List<Integer> colorIndexList = item.getPalette().getColorIndexList();
                List colorEntries;
                // With no index list, each colour binds its own slot. With one, indexes past the
                // colour list are dropped. Example: list [0, 4] over three colours shows only
                // colour 0, in slot 0.
                if (CollectionUtils.isEmpty(colorIndexList)) {
                    colorEntries = item.getColors();
                    for (int i = 0; i < colorEntries.size(); ++i) {
                        shadowHolder.bindColorSlot(i, item, i);
                    }
                } else {
                    colorEntries = new ArrayList<>();
                    for (int i = 0; i < colorIndexList.size(); ++i) {
                        int colorIndex = colorIndexList.get(i);
                        if (colorIndex < item.getColors().size()) {
                            colorEntries.add(item.getColors().get(colorIndex));
                            shadowHolder.bindColorSlot(i, item, colorIndex);
                        }
                    }
                }
                shadowHolder.bindColors(colorEntries);

                // The gap shows on the last sub row of a group, the one right before the next
                // header. The final row of the list gets no gap, because no row follows it.
                final int nextPosition = position + 1;
                final boolean nextItemIsPalette = nextPosition < getItemCount() && ((EyeShadowSkuItem) getItem(nextPosition)).type == ViewType.PALETTE;
                shadowHolder.setGapVisible(nextItemIsPalette);
            }
        }

        // A palette header resolves to the holder of its first sub palette.
        @Override
        protected BaseItemAdapter.BaseViewHolder getSubPaletteHolder(Activity activity, BaseItemAdapter.BaseItem item, BaseItemAdapter.BaseViewHolder holder) {
            // For a header, the next row is its first sub row, which is scrolled into view first.
            // findViewHolderForAdapterPosition can return null if that row is not laid out yet.
            // Other rows, or a cleared list reference, keep the given holder.
            final int itemViewType = holder.getItemViewType();
            if (itemViewType == ViewType.PALETTE.ordinal()) {
                final int position = indexOfPalette(item.getGuid()) + 1;
                RecyclerView recyclerView = recyclerRef.get();
                if (recyclerView != null) {
                    RecyclerViewUtils.scrollToItem(recyclerView, position);
                    return (BaseItemAdapter.BaseViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                }
            }
            return holder;
        }

        // A sub palette resolves to the holder of its palette header.
        @Override
        protected BaseItemAdapter.BaseViewHolder getPaletteHolder(Activity activity, BaseItemAdapter.BaseItem item, BaseItemAdapter.BaseViewHolder holder) {
            // For a non-header row, the header is looked up by the item's guid. When it is found
            // and the list is still held, the list scrolls to it and returns its holder, which can
            // be null if not laid out.
            final int itemViewType = holder.getItemViewType();
            if (itemViewType != ViewType.PALETTE.ordinal()) {
                int position = indexOfPalette(item.getGuid());
                RecyclerView recyclerView = recyclerRef.get();
                if (position != RecyclerView.NO_POSITION && recyclerView != null) {
                    RecyclerViewUtils.scrollToItem(recyclerRef.get(), position);
                    return (BaseItemAdapter.BaseViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                }
            }
            return holder;
        }

        @Override
        public void setRecyclerView(RecyclerView recyclerView) {
            // Replaces any earlier reference. Only this adapter keeps the list; the base method
            // does nothing.
            recyclerRef = new WeakReference<>(recyclerView);
        }

        public static final class EyeShadowSkuItem extends ColorItem {
            /**
             * Fixed at creation, and getItemViewType returns its ordinal.
             */
            private final ViewType type;
            public EyeShadowSkuItem(SkuUnit2.Palette palette, ViewType type) {
                super(palette);
                this.type = type;
            }
        }

        static class EyeShadowSkuHolder extends ColorViewHolder {
            /**
             * The plain holder for none and header rows. Its swatch methods do nothing, so
             * onBindViewHolder can call them on any row.
             */
            private final TextView nameView = (TextView) findView(R.id.itemName);

            EyeShadowSkuHolder(View view) {
                super(view);
            }

            void setName(CharSequence text) {
                if (TextUtils.isEmpty(text)) {
                    nameView.setVisibility(View.INVISIBLE);
                } else {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(text);
                }
            }

            void setItemNameVisibility(int visibility) {
                if (nameView != null) {
                    nameView.setVisibility(visibility);
                }
            }

            void setGapVisible(boolean visible) {

            }

            void bindColors(List<YMKPrimitiveData.ColorEntry> colors) {

            }

            void bindColorSlot(int index, EyeShadowSkuItem item, int colorIndex) {

            }

            @Override
            public void updateChildren(List<YMKPrimitiveData.ColorInfo> colorEntries) {
            }
        }

        public static class EyeShadowSkuColorsHolder extends EyeShadowSkuHolder {
            /**
             * One marker per swatch, so slot indices run from 0 to 4.
             */
            private static final List<Integer> ADJUST_MARKER_IDS = ImmutableList.of(
                R.id.colorPickerAdjustMarker1, R.id.colorPickerAdjustMarker2, R.id.colorPickerAdjustMarker3,
                R.id.colorPickerAdjustMarker4, R.id.colorPickerAdjustMarker5);

            private final List<EyeShadowPaletteAdapter.ColorSwatchHolder> swatches;
            private final View gapView;

            EyeShadowSkuColorsHolder(View view) {
                super(view);
                // bindColors reaches the five swatches by slot index.
                swatches = ImmutableList.of(
                    new EyeShadowPaletteAdapter.ColorSwatchHolder(view.findViewById(R.id.color1)),
                    new EyeShadowPaletteAdapter.ColorSwatchHolder(view.findViewById(R.id.color2)),
                    new EyeShadowPaletteAdapter.ColorSwatchHolder(view.findViewById(R.id.color3)),
                    new EyeShadowPaletteAdapter.ColorSwatchHolder(view.findViewById(R.id.color4)),
                    new EyeShadowPaletteAdapter.ColorSwatchHolder(view.findViewById(R.id.color5))
                );
                gapView = findView(R.id.color_gap);
            }

            @Override
            void setGapVisible(boolean visible) {
                // GONE rather than INVISIBLE, so rows without a gap take no space for it.
                gapView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            @Override
            void bindColorSlot(int index, EyeShadowSkuItem item, int colorIndex) {
                // Same marker rule as the face contour holder. ViewGroupHelper finds the marker
                // among the item's children.
                boolean hasColor = ColorPickerCache.getInstance().hasColor(item.getPalette().getSkuId(), item.getPalette().getId(), colorIndex);
                ViewGroupHelper.findChild(itemView, ADJUST_MARKER_IDS.get(index)).setVisibility(hasColor ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void bindColors(List<YMKPrimitiveData.ColorEntry> colors) {
                // When the list is empty, the swatches keep their previous colours.
                if (CollectionUtils.isEmpty(colors)) {
                    return;
                }

                // Colours beyond five are dropped, and swatches past the list's end keep what they
                // showed before.
                for (int i = 0; i < swatches.size(); ++i) {
                    if(i < colors.size()) {
                        YMKPrimitiveData.ColorEntry colorEntry = colors.get(i);
                        EyeShadowPaletteAdapter.ColorSwatchHolder swatch = swatches.get(i);
                        swatch.colorView.setColor(colorEntry.getColor());
                        // A disabled entry swaps the texture view for the shimmer view.
                        swatch.textureView.setVisibility(colorEntry.isDisabled() ? View.INVISIBLE : View.VISIBLE);
                        swatch.shimmerView.setVisibility(colorEntry.isDisabled() ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            }
        }
    }

    static final class EyeShadowPerfectPaletteAdapter extends CameraPaletteAdapter {
        private enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public EyeShadowPerfectHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new EyeShadowPerfectHolder(inflater.inflate(isVideo ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
                }
            },
            PALETTE {
                @Override
                public EyeShadowPerfectHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // Palette rows use the multi-colour previewer.
                    return new EyeShadowPerfectHolder.EyeShadowPerfectMultiColorHolder(inflater.inflate(R.layout.item_live_palette_color_previewer_multi_color, parent, false));
                }
            },
        }

        @Override
        protected ColorItem createItem(SkuUnit2.Palette palette) {
            return new EyeShadowPerfectItem(palette);
        }

        EyeShadowPerfectPaletteAdapter(Activity activity, boolean isVideo) {
            super(activity, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        public int getItemViewType(int position) {
            return (describeItem(position) ? ViewType.NONE : ViewType.PALETTE).ordinal();
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            final List<YMKPrimitiveData.ColorEntry> colors;
            // With a sub guid, only the indexed colours are shown, in index list order, and
            // indexes past the palette's colours are dropped. Example: indexes [1, 3] over four
            // colours show colours 1 and 3. Without a sub guid, all of the item's colours are
            // shown.
            if (!TextUtils.isEmpty(getItem(position).getPalette().getSubGuid())) {
                List<YMKPrimitiveData.ColorEntry> paletteColors = getItem(position).getColors();
                List<Integer> colorIndexes = getItem(position).getPalette().getColorIndexList();
                colors = new ArrayList<>();
                for (int i = 0; i < colorIndexes.size(); ++i) {
                    if (colorIndexes.get(i) < paletteColors.size()) {
                        colors.add(paletteColors.get(colorIndexes.get(i)));
                    }
                }
            } else {
                colors = getItem(position).getColors();
            }
            ((EyeShadowPerfectHolder) holder).bindColors(colors);
        }

        static class EyeShadowPerfectHolder extends ColorViewHolder {
            EyeShadowPerfectHolder(View view) {
                super(view);
            }

            /**
             * The none row has no swatches, so this does nothing there.
             */
            void bindColors(List<YMKPrimitiveData.ColorEntry> colorEntries) {
            }

            // displayed for a selection that has multiple colors.
            static final class EyeShadowPerfectMultiColorHolder extends EyeShadowPerfectHolder {
                private final ColorChooser colorChooser;

                EyeShadowPerfectMultiColorHolder(View view) {
                    super(view);
                    // Five choosers, drawn with plain and shine drawables from colorBitmapCache.
                    colorChooser = new ColorChooser.Builder(view)
                        .setColors(ColorChooser.CHOOSER_IDS.subList(0, 5))
                        .setTextures(Collections.emptyList())
                        .withDefaults()
                        .setFirstDrawable(new BitmapDrawable(Globals.getInstance().getResources(), colorBitmapCache.get(R.drawable.colorbtn_eyeshadow_color)))
                        .setSecondDrawable(new BitmapDrawable(Globals.getInstance().getResources(), colorBitmapCache.get(R.drawable.colorbtn_eyeshadow_color_shine)))
                        .build();

                    findView(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
                }

                @Override
                void bindColors(List<YMKPrimitiveData.ColorEntry> colorEntries) {
                    colorChooser.setColors(colorEntries);
                }

                @Override
                public void updateChildren(List<YMKPrimitiveData.ColorInfo> colorEntries) {
                }

                /**
                 * Shared by every multi-colour holder.
                 */
                private final static BitmapCache<Integer> colorBitmapCache = new BitmapCache<Integer>(64) {
                    @Override
                    protected Bitmap create(Integer resId) {
                        // Tries the cache's own creation first, then decoding the resource, and
                        // last a 1×1 blank bitmap. The BitmapDrawables built from it therefore
                        // never get a null bitmap.
                        Bitmap bitmap = super.create(resId);
                        if (Bitmaps.isValid(bitmap)) {
                            return bitmap;
                        }
                        bitmap = BitmapFactory.decodeResource(Globals.getInstance().getResources(), resId);
                        if (Bitmaps.isValid(bitmap)) {
                            return bitmap;
                        }

                        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    }
                };
            }
        }

        static class EyeShadowPerfectItem extends ColorItem {
            public EyeShadowPerfectItem(SkuUnit2.Palette palette) {
                super(palette);
            }

            @Override
            public List<YMKPrimitiveData.ColorEntry> getColors() {
                // The eye shadow recipe guid currently selected in the spec manager.
                final String recipeId = MakeupSpecManager.getInstance().getSelectedGuid(BeautyMode.EYE_SHADOW);

                final SkuUnit2.Palette palette = getPalette();
                if (!TextUtils.isEmpty(recipeId) && palette.getId().equalsIgnoreCase(recipeId)) {
                    List<YMKPrimitiveData.ColorEntry> colors = MakeupSpecManager.getInstance().getColors(BeautyMode.EYE_SHADOW);
                    // With a sub guid, the live colours cover only the indexed slots and are
                    // written in order into a copy of the palette's colours. Example: defaults [a,
                    // b, c, d], indexes [1, 3] and live colours [x, y] give [a, x, c, y].
                    // Out-of-range indexes and extra live colours are skipped.
                    if (!TextUtils.isEmpty(getPalette().getSubGuid())) {
                        List<YMKPrimitiveData.ColorEntry> defaultColors = new ArrayList<>(super.getColors());
                        List<Integer> colorIndex = getPalette().getColorIndexList();
                        for (int i = 0; i < colorIndex.size(); ++i) {
                            if (colorIndex.get(i) < defaultColors.size() && i < colors.size()) {
                                defaultColors.set(colorIndex.get(i), colors.get(i));
                            }
                        }
                        // Sync back to spec.
                        getPalette().getColorSetData().setColors(defaultColors);

                        colors = defaultColors;
                    } else {
                        // Sync back to spec.
                        getPalette().getColorSetData().setColors(colors);
                    }
                    // An empty result falls back to the palette's own colours, and anything else
                    // is returned read-only.
                    return !CollectionUtils.isEmpty(colors) ? java.util.Collections.unmodifiableList(colors) : super.getColors();
                } else {
                    return super.getColors();
                }
            }
        }
    }

    static class LiveLipstickPaletteAdapter extends LivePaletteExAdapter {
        /**
         * Set by setColor and passed to every bind.
         */
        BitmapDrawable textureDrawable;
        /**
         * Holographic colour key, empty until setColor runs. It is copied onto each palette before
         * that palette binds.
         */
        String colorKey = "";

        private static MakeupPattern.MakeupEffects lookupColor(String colorKey) {
            // Looks up holographic lipstick pattern data for a colour key. The cache below calls
            // it once per key until refreshColor runs.
            return PanelDataCenter.getPatternPaletteData(
                    YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getId(),
                    colorKey);
        }

        /**
         * Guava cache with no size bound, keyed by colour key. Entries stay until refreshed.
         */
        private final LoadingCache<String, MakeupPattern.MakeupEffects> colorCache = CacheBuilder.newBuilder().build(
            CacheLoader.from(CameraPaletteAdapter.LiveLipstickPaletteAdapter::lookupColor)
        );

        LiveLipstickPaletteAdapter(Activity activity, boolean isVideo) {
            super(activity, isVideo);
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            // The key has to be on the palette before the super bind and bindColorItem read it.
            getItem(position).getPalette().setColorKey(colorKey);
            super.onBindViewHolder(holder, position);

            // bindPalette sees the palette with the key already set.
            holder.bindPalette(getItem(position).getPalette());

            // Draws the lipstick colour with the current texture and the cached pattern data for
            // the key.
            LipstickPaletteAdapter.bindColorItem(holder, getItem(position).getPalette(), textureDrawable, colorCache);
        }

        public void setColor(String colorUri, String colorKey) {
            // The texture loads through BitmapLoader. Both values apply to every row, so all rows
            // are redrawn.
            textureDrawable = BitmapLoader.getInstance(getActivity()).load(colorUri);
            this.colorKey = colorKey;

            notifyItemsChanged();
        }

        void refreshColor(String colorKey) {
            // Guava loads this key again, and until that finishes a previous value is still
            // returned.
            colorCache.refresh(colorKey);
        }
    }

    static class LiveHairPaletteAdapter extends CameraPaletteAdapter {
        enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public LiveHairHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // Hair none rows use their own layouts, chosen by the static isVideo flag.
                    return new LiveHairHolder.NoneHairHolder(inflater.inflate(isVideo ? R.layout.item_color_none_hair : R.layout.item_color_none_hair_dye_camera, parent, false));
                }
            },
            COLOR {
                @Override
                public LiveHairHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // Colour rows switch to the large layout through the static isLarge flag.
                    return new LiveHairHolder.ColorHairHolder(inflater.inflate(isLarge ? R.layout.item_color_hair_dye_large : R.layout.item_color_hair_dye_camera, parent, false));
                }
            },
            TWO_COLORS {
                @Override
                public LiveHairHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new LiveHairHolder.TwoColorsHairHolder(inflater.inflate(isLarge ? R.layout.item_two_colors_hair_dye_large : R.layout.item_two_colors_hair_dye_camera, parent, false));
                }
            }
        }

        /**
         * Every two-colour load subscription is added here as well as to its view's tag.
         */
        private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

        LiveHairPaletteAdapter(Activity activity, boolean isVideo) {
            super(activity, Arrays.asList(ViewType.values()), isVideo);
        }

        @SuppressLint("CheckResult")
        @Override
        public void setItems(Iterable<SkuUnit2.Palette> paletteIterable) {
            // Row 0 of the created list becomes defaultItem, replacing whatever createItems put
            // there.
            List<ColorItem> items = createItems(paletteIterable);
            items.set(0, defaultItem);
            replaceItems(items);
        }

        @Override
        public int getItemViewType(int position) {
            // Rows with exactly two colour entries use the two-colour layout, and the others use
            // the single-colour one.
            return describeItem(position) ? ViewType.NONE.ordinal() : (isTwoColors(position) ? ViewType.TWO_COLORS : ViewType.COLOR).ordinal();
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // Two-colour rows first cancel any pending load on the recycled view, then start a new
            // load. Other rows bind their single thumbnail.
            if (getItemViewType(position) == ViewType.TWO_COLORS.ordinal()) {
                LiveHairHolder liveHairHolder = (LiveHairHolder) holder;
                liveHairHolder.clear();
                liveHairHolder.bindTwoColors(this, getItem(position).getColorEntries());
            } else {
                ((LiveHairHolder) holder).bindItem(this, getItem(position));
            }
        }

        private boolean isTwoColors(int position) {
            // Exactly two, which matches LoadDyeTask reading entries 0 and 1.
            return getItem(position).getColorEntries().size() == 2;
        }

        static class LiveHairHolder extends ColorViewHolder {
            public LiveHairHolder(View view) {
                super(view);

                // The item turns with the display to 90 or 270 degrees. Anything else
                // resets it to 0, which also clears a rotation left on a recycled view.
                if (BaseItemAdapter.getRotation() == Surface.ROTATION_90) {
                    view.setRotation(90);
                } else if (BaseItemAdapter.getRotation() == Surface.ROTATION_270) {
                    view.setRotation(270);
                } else {
                    view.setRotation(0);
                }
            }

            /**
             * These are empty defaults that the two-colour and colour holders override as needed,
             * so the adapter can call them on any hair holder.
             */
            void bindTwoColors(LiveHairPaletteAdapter adapter, List<YMKPrimitiveData.ColorEntry> colors) {

            }

            void bindItem(CameraPaletteAdapter adapter, ColorItem item) {

            }

            void clear() {

            }

            private static class TwoColorsHairHolder extends LiveHairHolder {
                /**
                 * One scheduler over a single pool, shared by all two-colour holders.
                 */
                private static final io.reactivex.Scheduler scheduler = io.reactivex.schedulers.Schedulers.from(createExecutor());

                /**
                 * Its tag holds the current load's Disposable under LiveHairDyeSkuSetDrawableTask.
                 */
                private final View twoColorView = findView(R.id.twoColorView);

                TwoColorsHairHolder(View view) {
                    super(view);
                }

                @Override
                void clear() {
                    // Disposing the previous load cancels its FutureTask, so a late result cannot
                    // paint a recycled row with another row's colours. The background stays clear
                    // until the new drawable arrives.
                    Object task = twoColorView.getTag(R.id.LiveHairDyeSkuSetDrawableTask);
                    if (task != null) {
                        ((io.reactivex.disposables.Disposable) task).dispose();
                    }
                    twoColorView.setBackground(null);
                }

                @Override
                void bindTwoColors(LiveHairPaletteAdapter adapter, List<YMKPrimitiveData.ColorEntry> colors) {
                    // The FutureTask lets dispose interrupt the decode, which LoadDyeTask checks
                    // between steps.
                    FutureTask<Optional<DualBitmapDrawable>> task = new FutureTask<>(new LoadDyeTask(colors));
                    // Loads on the pool, drops absent results and sets the background on the main
                    // thread. Errors go to onLoadError.
                    io.reactivex.disposables.Disposable drawableTask = io.reactivex.Observable
                        .fromCallable(() -> loadDrawable(task))
                        .subscribeOn(scheduler)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .doOnDispose(() -> cancelTask(task))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(twoColorView::setBackground,
                            e -> onLoadError(task, e));

                    // Kept on the view so clear can find it, and in the adapter's composite.
                    twoColorView.setTag(R.id.LiveHairDyeSkuSetDrawableTask, drawableTask);
                    adapter.disposables.add(drawableTask);
                }

                private static Optional<DualBitmapDrawable> loadDrawable(FutureTask<Optional<DualBitmapDrawable>> task) throws Exception {
                    // Runs the task on the calling pool thread. A task cancelled before or during
                    // the run gives absent. Otherwise get returns the result, or throws an
                    // ExecutionException that wraps what call threw.
                    task.run();
                    if (task.isCancelled()) {
                        // Just ignore if it's cancelled.
                        return Optional.absent();
                    }
                    return task.get();
                }

                private static void cancelTask(FutureTask<Optional<DualBitmapDrawable>> task) throws Exception {
                    // Passing true interrupts the pool thread while it decodes.
                    task.cancel(true);
                }

                private static void onLoadError(FutureTask<Optional<DualBitmapDrawable>> task, Throwable e) throws Exception {
                    // Failures caused by cancellation are expected and not logged.
                    if (!task.isCancelled()) {
                        Log.e("LiveHairPaletteAdapter", "Prepare drawable failed", e);
                    }
                }

                private static Executor createExecutor() {
                    // Twice the processor count minus one: for example 7 threads on four cores and
                    // 1 thread on one core.
                    final int parallelism = 2 * Runtime.getRuntime().availableProcessors() - 1;
                    // Core and maximum sizes are equal and the queue is unbounded, so at most that
                    // many loads run at once and the rest wait in order.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(parallelism, parallelism, 10, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(), new PrefixThreadFactory() {
                        @Override
                        protected String getNamePrefix() {
                            return "LiveHairDyeSkuSetDrawableExecutor#";
                        }
                    });
                    // Idle threads, core ones included, end after 10 seconds, so the pool keeps no
                    // threads between bursts of loads.
                    executor.allowCoreThreadTimeOut(true);
                    return executor;
                }

                private static final class LoadDyeTask implements Callable<Optional<DualBitmapDrawable>> {
                    private final List<YMKPrimitiveData.ColorEntry> colors;

                    LoadDyeTask(List<YMKPrimitiveData.ColorEntry> colors) {
                        this.colors = colors;
                    }

                    @Override
                    public Optional<DualBitmapDrawable> call() throws Exception {
                        // Checked before and after each decode, so a cancelled load stops early.
                        checkInterrupted();
                        // Empty colours give absent, which the filter drops, leaving the
                        // background clear.
                        if (CollectionUtils.isEmpty(colors)) {
                            Log.d("LiveHairPaletteAdapter", "No color can be used.");
                            return Optional.absent();
                        }
                        // Decodes the cached thumbnails of both dyes. Only two-colour rows reach
                        // this point, so index 1 exists.
                        final Bitmap context = BitmapFactory.decodeFile(HairDyeCache.findThumb(colors.get(0).getDyeId(), colors.get(0).getDyeMode()));
                        checkInterrupted();
                        final Bitmap contour = BitmapFactory.decodeFile(HairDyeCache.findThumb(colors.get(1).getDyeId(), colors.get(1).getDyeMode()));
                        checkInterrupted();
                        return Optional.of(new DualBitmapDrawable(context, contour));
                    }

                    private static void checkInterrupted() throws InterruptedException {
                        if (Thread.currentThread().isInterrupted()) {
                            // Raised as an error, which onLoadError ignores once the task is
                            // cancelled.
                            throw new InterruptedException("Task might be canceled.");
                        }
                    }
                }
            }

            private static class ColorHairHolder extends LiveHairHolder {
                final ImageView colorTexture;

                public ColorHairHolder(View view) {
                    super(view);

                    colorTexture = (ImageView) view.findViewById(R.id.colorItemColorTexture);
                }

                @Override
                void bindItem(CameraPaletteAdapter adapter, ColorItem item) {
                    // Cleared first so a recycled view does not show the previous row's thumbnail,
                    // including when there is nothing to load.
                    colorTexture.setImageBitmap(null);
                    if (item.getPalette().getColorEntries().isEmpty()) {
                        return;
                    }

                    // Only the first entry's dye thumbnail is shown, cross-faded in by Glide.
                    YMKPrimitiveData.ColorEntry colorEntry = item.getPalette().getColorEntries().get(0);
                    Glide.with(adapter.getActivity())
                        .load(HairDyeCache.findThumb(colorEntry.getDyeId(), colorEntry.getDyeMode()))
                        .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                        .into(colorTexture);
                }
            }

            private static class NoneHairHolder extends LiveHairHolder {
                public NoneHairHolder(View view) {
                    super(view);
                }
            }
        }
    }

    static class LiveEditablePaletteAdapter extends LivePaletteAdapter {
        LiveEditablePaletteAdapter(Activity activity, boolean isVideo) {
            super(activity, isVideo);
        }

        @Override
        public void setItems(Iterable<SkuUnit2.Palette> paletteIterable) {
            // Replaces rows with createItems directly, bypassing the base setItems, so
            // onItemsChanged is not run here.
            replaceItems(createItems(paletteIterable));
        }

        @Override
        public int getItemViewType(int position) {
            return (describeItem(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }
    }

    protected static final class LiveColorPaletteAdapter extends LivePaletteAdapter {
        LiveColorPaletteAdapter(Activity activity, boolean isVideo) {
            super(activity, isVideo);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the colour layout, including any row that describeItem would flag.
            return ViewType.COLOR.ordinal();
        }

        @Override
        public void setItems(Iterable<SkuUnit2.Palette> paletteIterable) {
            // setItemsNoDefault replaces the base setItems call, so onItemsChanged is run here by
            // hand.
            setItemsNoDefault(paletteIterable);
            getOnItemsChanged().run();
        }
    }

    protected static class LivePaletteAdapter extends CameraPaletteAdapter {
        enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ColorViewHolder(inflater.inflate(isVideo ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // Colour rows choose the video or camera layout through the static isVideo
                    // flag.
                    return new ColorViewHolder(inflater.inflate(isVideo ? R.layout.item_color_video : R.layout.item_color_camera, parent, false));
                }
            }
        }

        public LivePaletteAdapter(Activity activity, boolean isVideo) {
            super(activity, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        public int getItemViewType(int position) {
            return (describeItem(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }
    }

    static class LivePaletteExAdapter extends CameraPaletteAdapter {
        LivePaletteExAdapter(Activity activity, boolean isVideo) {
            // The nested ViewType named here is this class's own enum, with the ex layouts.
            super(activity, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        public int getItemViewType(int position) {
            return (describeItem(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        // 彩妝紛飾盤
        enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ColorViewHolder(inflater.inflate(isVideo ? R.layout.item_color_none_ex_video : R.layout.item_color_none_ex_camera, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ColorViewHolder(inflater.inflate(isVideo ? R.layout.item_color_ex_video : R.layout.item_color_ex_camera, parent, false));
                }
            }
        }
    }

    // 睫毛
    static class EyelashesAdapter extends CameraPaletteAdapter {
        public enum ViewType implements RecyclerAdapter.ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public EyelashHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new EyelashHolder(inflater.inflate(isVideo ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
                }
            },
            PALETTE {
                @Override
                public EyelashHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // Pattern rows use the eyelash SKU template layout whatever isVideo says.
                    return new EyelashHolder(inflater.inflate(R.layout.item_template_eyelash_sku, parent, false));
                }
            }
        }

        EyelashesAdapter(Activity activity, boolean isVideo) {
            super(activity, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        public int getItemViewType(int position) {
            return (describeItem(position) ? ViewType.NONE : ViewType.PALETTE).ordinal();
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            EyelashHolder eyelashHolder = (EyelashHolder) holder;
            // Each row's text comes from its item.
            eyelashHolder.bind(getItem(position));
        }

        static class EyelashHolder extends ColorViewHolder {
            private final TextView nameView;
            private final View closeIcon;
            private final View newIcon;
            EyelashHolder(View view) {
                super(view);
                nameView = (TextView) findView(R.id.panel_beautify_template_name);
                closeIcon = findView(R.id.panel_beautify_template_close_icon);
                // The close and new icons are hidden once at creation, and bind never shows them.
                closeIcon.setVisibility(View.GONE);
                newIcon = findView(R.id.panel_beautify_template_new_icon);
                newIcon.setVisibility(View.GONE);
            }

            void setName(CharSequence text) {
                nameView.setText(text);
            }

            final void setTemplateNameVisibility(int visibility) {
                if (nameView != null) {
                    nameView.setVisibility(visibility);
                }
            }

            void bind(ColorItem item) {
                setName(LiveEyelashesPaletteAdapter.getPatternData(item.getPalette()).getName());
                setName(item.getName());

                // The name is removed from the layout when the item has no name.
                setTemplateNameVisibility(TextUtils.isEmpty(item.getName()) ? View.GONE : View.VISIBLE);
            }
        }
    }
}
