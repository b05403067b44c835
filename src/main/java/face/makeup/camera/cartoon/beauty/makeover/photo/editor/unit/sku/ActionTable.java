package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

import com.google.common.collect.ImmutableMap;

/**
 * The brand target actions of the result page, by the guid of the SKU that earns them. The table's
 * entries are not in this tree, so it lists none and the result page falls back to its lip action.
 */
public final class ActionTable {
    public static final ImmutableMap<String, BrandAction> BRAND_ACTIONS = ImmutableMap.of();

    private ActionTable() {
    }

    /** A brand's target action; its code goes out as the result page's target action. */
    public static final class BrandAction {
        public final String mActionCode;

        public BrandAction(String actionCode) {
            mActionCode = actionCode;
        }
    }
}
