/*
 * Shows eye shadow palettes in consultation mode on top of EyeShadowPaletteAdapter, adding
 * selection state, accessibility text and luxury styling when each row is bound. The ViewType
 * constants act as holder factories, and each one picks an accessibility or a regular layout by
 * asking ConsultationModeUnit.isAccessibilityMode() when the holder is created. Binding lets the
 * superclass fill the row first and then layers this adapter's changes on top. The turn-off item
 * gets a spoken description, and PALETTE rows whose SKU is luxury get a different name background
 * and border.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.AppContext;
import com.pf.ymk.model.SkuBeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AccessibilityUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;

import java.util.Arrays;

public class LiveEyeShadowPaletteAdapter extends EyeShadowPaletteAdapter {

    LiveEyeShadowPaletteAdapter(Activity activity) {
        // All ViewType constants are passed in declaration order, and onBindViewHolder compares
        // holder view types with ViewType ordinals, so the list order and the enum order must stay
        // in step.
        super(activity, Arrays.asList(LiveEyeShadowPaletteAdapter.ViewType.values()));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The superclass binds first, so the selection state and backgrounds set below override
        // whatever it applied.
        super.onBindViewHolder(holder, position);
        holder.itemView.setSelected(isPositionSelected(position));
        if (describeItem(position)) {
            // The description joins the turn-off text, the eye shadow feature description and the
            // button text with no separator added here.
            Resources resources = AppContext.getContext().getResources();
            holder.itemView.setContentDescription(resources.getString(R.string.accessibility_turn_off) + AccessibilityUtils.getFeatureDescription(SkuBeautyMode.FeatureMode.EYE_SHADOW) + resources.getString(R.string.accessibility_button));
        } else if (holder.getItemViewType() == ViewType.PALETTE.ordinal()) {
            // The cast assumes every PALETTE-typed position holds a PaletteItem.
            PaletteItem paletteItem = (PaletteItem)getItem(position);
            // Luxury SKUs get their own name and border styling
            if (SkuUnit2.isLuxury(paletteItem.getPalette().getSku())) {
                // Both views are looked up inside the bound row's own layout, so the luxury
                // backgrounds apply only to this holder.
                View itemName = holder.itemView.findViewById(R.id.itemName);
                View itemBorder = holder.itemView.findViewById(R.id.itemBorder);
                itemName.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
                itemBorder.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
            }
        }
    }

    /**
     * Each constant's createViewHolder just delegates to its own createHolder. The layout is fixed
     * at creation time, so a holder built before accessibility mode changes keeps its earlier
     * layout until a new holder is created.
     */
    enum ViewType implements RecyclerAdapter.ViewTypeFactory<ItemViewHolder> {
        NONE {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public ItemViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                // NONE inflates with the inflater it is given, while the other constants build a
                // fresh inflater from the parent's context.
                return new ItemViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
            }
        },
        PALETTE {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public ItemViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_template_live_eye_shadow_accessibility : R.layout.item_template_live_eye_shadow, parent, false);
                // The flag passed to the holder is true only outside accessibility mode.
                return new ItemViewHolder(itemView, !ConsultationModeUnit.isAccessibilityMode());
            }
        },
        /**
         * The five SUB_PALETTE_COLOR constants differ only in the layout pair they inflate. All of
         * them return a SubPaletteViewHolder through the ItemViewHolder type.
         */
        SUB_PALETTE_COLOR_1 {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public ItemViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_palette_sku_1_color_cm_accessibility : R.layout.item_palette_sku_1_color_cm, parent, false);
                return new SubPaletteViewHolder(itemView);
            }
        },

        SUB_PALETTE_COLOR_2 {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public ItemViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_palette_sku_2_color_cm_accessibility : R.layout.item_palette_sku_2_color_cm, parent, false);
                return new SubPaletteViewHolder(itemView);
            }
        },

        SUB_PALETTE_COLOR_3 {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public ItemViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_palette_sku_3_color_cm_accessibility : R.layout.item_palette_sku_3_color_cm, parent, false);
                return new SubPaletteViewHolder(itemView);
            }
        },

        SUB_PALETTE_COLOR_4 {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public ItemViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_palette_sku_4_color_cm_accessibility : R.layout.item_palette_sku_4_color_cm, parent, false);
                return new SubPaletteViewHolder(itemView);
            }
        },

        SUB_PALETTE_COLOR_5 {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public ItemViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_palette_sku_5_color_cm_accessibility : R.layout.item_palette_sku_5_color_cm, parent, false);
                return new SubPaletteViewHolder(itemView);
            }
        };
    }
}
