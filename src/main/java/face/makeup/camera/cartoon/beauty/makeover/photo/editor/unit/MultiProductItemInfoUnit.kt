/*
 * Shows one row of product details (brand, product name, item name) for each palette id of a
 * beauty mode. The unit finds the RecyclerView in the given view, attaches the adapter, and only
 * toggles its visibility afterwards. Each row starts out holding the shared empty ProductInfo. On
 * its first bind, the row is hidden and createProductInfo runs on the io scheduler. On the main
 * thread, the result is stored on the item and the row is rebound, and this second bind fills and
 * shows the text. The item name comes from the SKU manager's item name, or else from a lookup
 * chosen by beauty mode. The product name falls back from the long name to the SKU name.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pf.common.rx.RxObservers
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.BeautyMode
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter
import java.util.concurrent.Callable
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.PatternInfoDao
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.PaletteInfoDao

/**
 * The view parameter is nullable, but it is dereferenced with !!, so passing null throws a
 * NullPointerException during construction.
 */
class MultiProductItemInfoUnit(activity: Activity, beautyMode: BeautyMode, view: View?, paletteIds: List<String>, showBrandName: Boolean) : Any() {

    private val recyclerView: RecyclerView?

    init {
        recyclerView = view!!.findViewById(R.id.productItemsInfo)

        recyclerView?.adapter = MultiProductItemInfoAdapter(activity, beautyMode, paletteIds, showBrandName)
    }

    fun show() {
        recyclerView?.visibility = View.VISIBLE
    }

    fun hide() {
        // INVISIBLE keeps the list's layout space, so surrounding views do not shift between show
        // and hide.
        recyclerView?.visibility = View.INVISIBLE
    }

    class MultiProductItemInfoAdapter(activity: Activity, private val beautyMode: BeautyMode, paletteIds: Collection<String>,
                                      private val showBrandName: Boolean) : ItemListAdapter<MultiProductItemInfoAdapter.PaletteItem, MultiProductItemInfoAdapter.ProductViewHolder>(activity, listOf(*MultiProductItemInfoAdapter.ViewType.values())) {

        init {
            setPaletteIds(paletteIds)
        }

        /**
         * Each id becomes its own PaletteItem, so duplicate ids give separate rows that each load
         * their info on their own, and an empty collection gives an empty list.
         */
        private fun setPaletteIds(collection: Collection<String>) {
            val data = ArrayList<PaletteItem>()
            if (!CollectionUtils.isEmpty(collection)) {
                for (paletteId in collection) {
                    data.add(PaletteItem(paletteId, beautyMode))
                }
            }
            replaceItems(data)
        }

        override fun onBindViewHolder(viewHolder: ProductViewHolder, position: Int) {
            super.onBindViewHolder(viewHolder, position)
            val item = getItem2(position)
            bindItem(viewHolder, item, position)
        }

        /**
         * The check works by identity, since ProductInfo does not override equals. A loaded
         * ProductInfo whose fields are all empty strings is still a different instance, so it goes
         * to the else branch and is shown.
         */
        fun bindItem(viewHolder: ProductViewHolder, item: PaletteItem, position: Int) {
            if (item.productInfo == ProductInfo.empty) {
                // Product info not loaded yet: load it in the background, then rebind the row
                val activity = getActivity() as BaseFragmentActivity
                // The object returned here is closed in doFinally, so it is released whether the
                // background load succeeds or fails.
                val close = activity.createSession(0L, 0)
                // The row stays hidden while its placeholder data is unloaded, so a blank row is
                // never shown.
                viewHolder.itemView.visibility = View.INVISIBLE
                io.reactivex.Single.fromCallable(Callable {
                    createProductInfo(item.beautyMode, item.paletteId)
                })
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(io.reactivex.functions.Action { close.close() })
                        .subscribe(RxObservers.fromConsumer(io.reactivex.functions.Consumer<ProductInfo> { productInfo ->
                            item.productInfo = productInfo
                            // Rebinding this position calls bindItem again, which now finds real
                            // info and takes the else branch, so each item is loaded once and then
                            // served from its stored productInfo.
                            notifyItemChanged(position)
                        }))
            } else {
                viewHolder.itemView.visibility = View.VISIBLE
                bindProductInfo(viewHolder, item.productInfo)
            }
        }

        private fun bindProductInfo(viewHolder: ProductViewHolder, productInfo: ProductInfo) {
            // Brand shows only when showBrandName is set and the brand is non-empty. Every empty
            // field is set to GONE rather than INVISIBLE, so the row collapses around the missing
            // text.
            if (showBrandName && !TextUtils.isEmpty(productInfo.brandName)) {
                viewHolder.brandNameView.text = productInfo.brandName
                viewHolder.brandNameView.visibility = View.VISIBLE
            } else {
                viewHolder.brandNameView.visibility = View.GONE
            }
            if (!TextUtils.isEmpty(productInfo.productName)) {
                viewHolder.productNameView.text = productInfo.productName
                viewHolder.productNameView.visibility = View.VISIBLE
            } else {
                viewHolder.productNameView.visibility = View.GONE
            }
            if (!TextUtils.isEmpty(productInfo.itemName)) {
                viewHolder.itemNameView.text = productInfo.itemName
                viewHolder.itemNameView.visibility = View.VISIBLE
            } else {
                viewHolder.itemNameView.visibility = View.GONE
            }
        }

        /**
         * Every row uses the single PRODUCT_ITEM type, matching the one ViewType passed to the
         * base adapter.
         */
        override fun getItemViewType(position: Int): Int {
            return ViewType.PRODUCT_ITEM.ordinal
        }

        class PaletteItem(val paletteId: String, val beautyMode: BeautyMode) : ItemListAdapter.ListItem {

            /**
             * Acts as a per-item cache: it is replaced by the loaded info and then reused on every
             * later bind of this item.
             */
            var productInfo: ProductInfo

            init {
                this.productInfo = ProductInfo.empty
            }
        }

        class ProductViewHolder(itemView: View) : RecyclerAdapter.BaseViewHolder(itemView, false) {

            val brandNameView: TextView
            val productNameView: TextView
            val itemNameView: TextView

            init {

                brandNameView = findView(R.id.productBrandName)
                productNameView = findView(R.id.productName)
                itemNameView = findView(R.id.productItemName)
            }
        }

        enum class ViewType : RecyclerAdapter.ViewTypeFactory<ProductViewHolder> {
            PRODUCT_ITEM {
                override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                    return createHolder(inflater, parent)
                }

                fun createHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                    // Inflates with the parent so the row gets its layout params, but does not
                    // attach it, because the RecyclerView adds rows itself.
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.unit_multi_product_item_info, parent, false)
                    return ProductViewHolder(view)
                }
            }
        }
    }

    /**
     * Without an equals override, two instances with the same text still compare as different,
     * which is what lets the placeholder be told apart from loaded data.
     */
    class ProductInfo constructor(private val metadata: SkuMetadata, val itemName: String, val productName: String, val brandName: String, private val featureType: String) {

        companion object {

            // Placeholder for an item whose product info has not been loaded yet
            val empty = ProductInfo(SkuManager3.perfectMetadata, "", "", "", "")
        }
    }

    companion object {

        /**
         * Runs on the io scheduler through bindItem, with database and SKU manager lookups. For a
         * "Perfect" or empty guid, or an empty palette id, the result has empty strings for every
         * field. The row then binds with all three text views gone.
         */
        private fun createProductInfo(beautyMode: BeautyMode, paletteId: String): ProductInfo {
            val metadata: SkuMetadata = SkuManager3.getInstance().getSkuMetadata(beautyMode.featureType.toString(), paletteId, SkuUnit2.getWhiteList())
            val skuGuid: String = metadata.guid
            val featureType: String
            val itemName: String
            val productName: String
            val brandName: String
            // The default "Perfect" SKU, a missing SKU or a missing palette has no product details
            if ("Perfect" == skuGuid || TextUtils.isEmpty(skuGuid) || TextUtils.isEmpty(paletteId)) {
                // The chained assignments give all four fields the same empty string.
                itemName = ""
                productName = itemName
                brandName = productName
                featureType = brandName
            } else {
                featureType = beautyMode.featureType.toString()
                val patternName: String = SkuManager3.getInstance()
                        .getItemName(skuGuid, paletteId, SkuUnit2.isWhiteListed(skuGuid))
                // Example: when the SKU manager returns an empty item name for a lipstick, the
                // palette's color number is used instead.
                itemName = if (TextUtils.isEmpty(patternName)) resolveItemName(beautyMode, skuGuid, paletteId) else patternName
                productName = resolveProductName(metadata)
                brandName = metadata.vendor
            }
            return ProductInfo(metadata, itemName, productName, brandName, featureType)
        }

        private fun resolveItemName(beautyMode: BeautyMode, skuGuid: String, paletteId: String): String {
            return when (beautyMode) {
                // Color modes show the palette's color number, and accessory modes show the
                // pattern's localized name. Face contour, eye shadow, eye contact and every other
                // mode fall back to the palette name.
                BeautyMode.BLUSH, BeautyMode.SKIN_TONER, BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES, BeautyMode.EYE_BROW, BeautyMode.LIP_STICK, BeautyMode.HAIR_DYE -> paletteColorNumber(paletteId)
                BeautyMode.WIG, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT -> patternFeatureName(paletteId)
                BeautyMode.FACE_CONTOUR, BeautyMode.EYE_SHADOW, BeautyMode.EYE_CONTACT -> SkuManager3.getInstance()
                        .getPaletteName(skuGuid, paletteId, SkuUnit2.isWhiteListed(skuGuid))
                else -> SkuManager3.getInstance().getPaletteName(skuGuid, paletteId, SkuUnit2.isWhiteListed(skuGuid))
            }
        }

        private fun resolveProductName(sku: SkuMetadata): String {
            // Example: a SKU with an empty long name but the SKU name "Matte" resolves to "Matte".
            var productName = sku.longName
            if (TextUtils.isEmpty(productName)) {
                productName = sku.skuName
            }
            return productName
        }

        private fun paletteColorNumber(paletteId: String): String {
            val paletteInfo = PaletteInfoDao.get(DatabaseAccessor.getReadableDatabase3(), paletteId)
            // A palette id missing from the table yields an empty item name rather than failing.
            return if (paletteInfo == null) "" else paletteInfo.colorNumber
        }

        private fun patternFeatureName(patternId: String): String {
            val featureName = PatternInfoDao.get(DatabaseAccessor.getReadableDatabase3(), patternId)
                    ?: return ""
            return PanelDataCenter.LocalizedName(featureName.name).localeText
        }
    }


}
