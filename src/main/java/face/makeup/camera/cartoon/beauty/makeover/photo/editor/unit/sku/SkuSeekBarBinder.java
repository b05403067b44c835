/*
 * Shows or hides the contour and highlight seek bars for the selected SKU items. Each non-null bar
 * gets one binding. update asks every binding whether to hide its bar and sets it GONE or VISIBLE,
 * while setVisible forces all bars at once. Contour and highlight subtypes are judged by the first
 * palette among the items; other subtypes are judged by asking the SKU manager about each item.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

import android.view.View;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2.Palette;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2.SkuItem;

import java.util.ArrayList;
import java.util.List;

import static face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2.isWhiteListed;

/*package*/ class SkuSeekBarBinder {
    private static abstract class SeekBarBinding {
        private final SeekBarUnit unit;

        SeekBarBinding(SeekBarUnit unit) {
            this.unit = unit;
        }

        void update(ItemSubType subType, SkuItem<?>... items) {
            // A bar is shown only when shouldHide finds no reason to hide it.
            this.setVisible(!this.shouldHide(subType, items));
        }

        void setVisible(boolean visible) {
            this.unit.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private boolean shouldHide(ItemSubType subType, SkuItem<?>... items) {
            // For these two subtypes the decision comes only from matchesSubType. Otherwise the
            // bar is hidden as soon as one item with a non-null item matches, and shown if none
            // match or the array is empty.
            if (subType == ItemSubType.CONTOUR || subType == ItemSubType.HIGHLIGHT) {
                return matchesSubType(subType, items);
            } else {
                for (SkuItem<?> item : items) {
                    if (item.getItem() != null && this.matches(item)) {
                        return true;
                    }
                }
                return false;
            }
        }

        abstract boolean matches(SkuItem<?> item);

        abstract boolean matchesSubType(ItemSubType subType, SkuItem<?>... items);
    }

    private final List<SeekBarBinding> bindings;

    /*package*/ SkuSeekBarBinder(final SeekBarUnit contourSeekBar, final SeekBarUnit highlightSeekBar) {
        // Holds at most two bindings; a null bar adds no binding, so update and setVisible leave
        // it untouched.
        this.bindings = new ArrayList<>(2);

        if (contourSeekBar != null) {
            this.bindings.add(new SeekBarBinding(contourSeekBar) {
                @Override
                boolean matches(SkuItem<?> item) {
                    return EditorFacade.skuManager.shouldHideContour(item.getSkuId(), item.getId(), isWhiteListed(item.getSkuId()));
                }

                @Override
                boolean matchesSubType(ItemSubType subType, SkuItem<?>... items) {
                    // Only the first Palette in the array is judged and later palettes are
                    // ignored; with no palette the bar stays visible.
                    for (SkuItem<?> item : items) {
                        if (item instanceof Palette) {
                            Palette palette = (Palette) item;
                            // A palette counts as single-colour when its data declares one colour
                            // or it holds exactly one colour.
                            boolean isSeparable = (((YMKPrimitiveData.PaletteData) palette.getData()).getColorCount() == 1) || (palette.getColors().size() == 1);
                            // && binds tighter than ||, so this reads (isSeparable && CONTOUR) ||
                            // matches. A single-colour palette hides the contour bar only under
                            // the contour subtype, while the SKU manager can hide it under either
                            // subtype.
                            return isSeparable && subType == ItemSubType.CONTOUR || this.matches(palette);
                        }
                    }
                    return false;
                }
            });
        }

        if (highlightSeekBar != null) {
            this.bindings.add(new SeekBarBinding(highlightSeekBar) {
                @Override
                boolean matches(SkuItem<?> item) {
                    return EditorFacade.skuManager.shouldHideHighlight(item.getSkuId(), item.getId(), isWhiteListed(item.getSkuId()));
                }

                @Override
                boolean matchesSubType(ItemSubType subType, SkuItem<?>... items) {
                    for (SkuItem<?> item : items) {
                        if (item instanceof Palette) {
                            Palette palette = (Palette) item;
                            boolean isSeparable = (((YMKPrimitiveData.PaletteData) palette.getData()).getColorCount() == 1) || (palette.getColors().size() == 1);
                            // Same rule as the contour binding, except that the single-colour case
                            // hides this bar only under the highlight subtype.
                            return isSeparable && subType == ItemSubType.HIGHLIGHT || this.matches(palette);
                        }
                    }

                    return false;
                }
            });
        }
    }

    void update(ItemSubType skuType, SkuItem<?>... items) {
        for (SeekBarBinding binding : this.bindings) {
            binding.update(skuType, items);
        }
    }

    void setVisible(boolean visible) {
        for (SeekBarBinding binding : this.bindings) {
            binding.setVisible(visible);
        }
    }
}
