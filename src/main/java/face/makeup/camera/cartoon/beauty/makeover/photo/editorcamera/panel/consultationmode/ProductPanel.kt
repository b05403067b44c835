/*
 * Shows the recommended products for all three modes in one list, sorted as eye shadow, then
 * lipstick, then blush, with patterns hidden. hideCloseButton replaces the product adapter's
 * trigger listener. On a trigger, that listener selects every item, records each non-empty
 * paletteId once in appliedProducts, applies all product effects and marks the product button
 * unselected.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode

import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemTrigger
import android.text.TextUtils
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.BeautyMode
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter
import java.util.Comparator

/**
 * 顺序
 * 1.眼影
 * 2.唇膏
 * 3.腮红
 */
class ProductPanel: AIProductBasePanel() {

    override fun hideCloseButton() {
        productAdapter?.setOnTriggerListener(object : ItemTrigger.TriggerListener {
            override fun onTrigger(event: ItemTrigger.TriggerEvent): Boolean {
                // When every item is already selected, the trigger is consumed and nothing is
                // applied again.
                if (productAdapter?.getSelectedPositions()?.size == productAdapter?.itemCount) return true
                val list = ArrayList<Int>()
                for (i in 0 until productAdapter!!.itemCount) {
                    list.add(i)
                    val bid  = productAdapter?.getItem2(i)?.paletteId ?: ""
                    // The contains check keeps appliedProducts free of duplicates when the trigger
                    // fires more than once.
                    if (!TextUtils.isEmpty(bid) && !appliedProducts.contains(bid)) {
                        appliedProducts.add(bid)
                    }
                }

                // Selecting all positions happens only when fewer than all of them are selected,
                // and is followed by applying every product effect.
                if (CollectionUtils.isEmpty(productAdapter!!.getSelectedPositions())
                    || productAdapter!!.getSelectedPositions().size < list.size) {
                    productAdapter!!.setSelectedPositions(list)
                    applyProductEffects(true)
                    setProductButtonSelected(false)
                }
                return true
            }
        })
    }

    override fun getProductsForMode(): MutableList<AIProductAdapter.ProductItem> {
        val modes = arrayOf(BeautyMode.EYE_SHADOW, BeautyMode.LIP_STICK, BeautyMode.BLUSH)
        val list = AIProductBasePanel.loadRecommendedProducts() as MutableList<AIProductAdapter.ProductItem>
        // sortWith is stable, so products of the same mode keep the order in which they were
        // loaded.
        list.sortWith(ModeOrderComparator(modes))
        return list
    }

    override fun isPatternVisible(): Boolean = false

    private class ModeOrderComparator(private val modes: Array<BeautyMode>): Comparator<AIProductAdapter.ProductItem> {
        override fun compare(a: AIProductAdapter.ProductItem, b: AIProductAdapter.ProductItem): Int {
            return compareByMode(a, b)
        }

        fun compareByMode(a: AIProductAdapter.ProductItem, b: AIProductAdapter.ProductItem): Int {
            // A mode that is not in the array gets -1 from indexOf, so it sorts before eye shadow,
            // which has index 0.
            val idx1 = modes.indexOf(a.beautyMode)
            val idx2 = modes.indexOf(b.beautyMode)
            return if(idx1 > idx2) 1 else if (idx1 < idx2) -1 else 0
        }

    }
}
