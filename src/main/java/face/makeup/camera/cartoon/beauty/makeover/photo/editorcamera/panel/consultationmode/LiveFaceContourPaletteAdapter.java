/*
 * Shows face contour or highlight palettes in consultation mode on top of
 * FaceContourPaletteAdapter. The item subtype fixed at construction only decides which feature
 * name the turn-off item speaks. Binding adds selection state, the turn-off description and luxury
 * styling for PALETTE rows. listSelectedFiles turns the selected palette into Pattern2 entries by
 * querying pattern ids for a single pattern position and for the combined contour-plus-highlight
 * position, and it falls back to the SKU's defaults when the query yields none.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AccessibilityUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facecontour.FaceContourPaletteAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LiveFaceContourPaletteAdapter extends FaceContourPaletteAdapter {


    /**
     * Only CONTOUR selects the contour feature text; any other value, including null, selects the
     * highlight text.
     */
    private final ItemSubType itemSubType;

    LiveFaceContourPaletteAdapter(Activity activity, ItemSubType itemSubType) {
        // ViewType ordinals are compared against holder view types in onBindViewHolder, so this
        // list keeps the enum's declaration order.
        super(activity, Arrays.asList(LiveFaceContourPaletteAdapter.ViewType.values()));
        this.itemSubType = itemSubType;
    }

    @Override
    public void onBindViewHolder(PaletteViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.itemView.setSelected(isSelectedAt(position));
        if (describeItem(position)) {
            Resources resources = AppContext.getContext().getResources();
            String description = (itemSubType == ItemSubType.CONTOUR ? AccessibilityUtils.getFeatureDescription(SkuBeautyMode.FeatureMode.FACE_CONTOUR_PATTERN) : AccessibilityUtils.getFeatureDescription(SkuBeautyMode.FeatureMode.FACE_HIGHLIGHT));
            holder.itemView.setContentDescription(resources.getString(R.string.accessibility_turn_off) + description + resources.getString(R.string.accessibility_button));
            // The early return keeps the turn-off item from reaching the luxury styling below.
            return;
        }
        if (holder.getItemViewType() == ViewType.PALETTE.ordinal()) {
            FaceContourPaletteAdapter.PaletteItem paletteItem = (FaceContourPaletteAdapter.PaletteItem)getItem(position);
            // Luxury SKUs get their own name and border styling
            if (SkuUnit2.isLuxury(paletteItem.getPalette().getSku())) {
                View itemName = holder.itemView.findViewById(R.id.itemName);
                View itemBorder = holder.itemView.findViewById(R.id.itemBorder);
                itemName.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
                itemBorder.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
            }
        }
    }

    @Override
    public List<SkuUnit2.Pattern2> listSelectedFiles(SkuUnit2 sku) {
        int selectedPaletteIndex = getSelectedPosition();
        // -1 means nothing is selected, and this case returns an empty list rather than the SKU
        // defaults.
        if (selectedPaletteIndex == -1) {
            return Collections.emptyList();
        }
        List<SkuUnit2.Pattern2> patterns = new ArrayList<>();
        // The position comes from the SKU's subtypes, not from this adapter's itemSubType: a SKU
        // that lists HIGHLIGHT queries the highlight position, and any other SKU queries the
        // contour position.
        int position = sku.getSubTypes().contains(ItemSubType.HIGHLIGHT) ? TemplateConsts.PatternPosition.HIGHLIGHT.getValue() : TemplateConsts.PatternPosition.CONTOUR.getValue();
        final int totalPattern = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
        // Querying both the single position and the combined value also picks up patterns that
        // cover contour and highlight together.
        List<Integer> contourPatternPosition = Arrays.asList(position, totalPattern);

        // The selected palette's id and color indices together with the position list narrow which
        // pattern ids come back.
        List<String> contourPatterns = PanelDataCenter.getPatternIdsByIntensityAsync(((FaceContourPaletteAdapter.PaletteItem)getItem(selectedPaletteIndex)).getPalette().getId(),
                ((FaceContourPaletteAdapter.PaletteItem)getItem(selectedPaletteIndex)).getPalette().getColorIndices(), contourPatternPosition, null).getResult();
        if (!CollectionUtils.isEmpty(contourPatterns)) {
            // Each returned id is paired with this SKU's sku value, so two ids give two Pattern2
            // entries.
            for (String patternGuid : contourPatterns) {
                patterns.add(new SkuUnit2.Pattern2(sku.getSku(), patternGuid));
            }
        }
        // With a selection, an empty or null query result falls back to sku.getDefaultPatterns().
        // For example, index 2 selected with no matching ids returns the defaults, while ids
        // ["a","b"] return two Pattern2 entries.
        return patterns.isEmpty() ? sku.getDefaultPatterns() : patterns;
    }

    /**
     * Each constant delegates createViewHolder to its own createHolder, and picks the
     * accessibility layout only if that mode is on when the holder is created.
     */
    enum ViewType implements RecyclerAdapter.ViewTypeFactory<PaletteViewHolder> {
        NONE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                return new PaletteViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
            }
        },
        PALETTE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_template_live_contour_accessibility : R.layout.item_template_live_contour, parent, false);
                // The flag is true only outside accessibility mode. SUB_PALETTE below uses the
                // one-argument constructor instead.
                return new PaletteViewHolder(itemView, !ConsultationModeUnit.isAccessibilityMode());
            }
        },
        SUB_PALETTE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PaletteViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_template_face_contour_sub_palette_accessibility : R.layout.item_template_face_contour_sub_palette, parent, false);
                return new PaletteViewHolder(itemView);
            }
        };
    }
}
