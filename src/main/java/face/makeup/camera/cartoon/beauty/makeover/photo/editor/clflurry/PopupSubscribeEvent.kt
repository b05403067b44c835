/*
 * Logs a subscription popup result with the purchase outcome, the purchase id and a source kept in
 * companion state that every send shares. send fills the builder's params, and init merges them
 * over the version parameters before adding the common ones.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry

class PopupSubscribeEvent(builder: Builder) : FlurryEvent("YMK_Popup_Subscribe", "2") {

    init {
        val params = versionParams
        params.putAll(builder.params)
        addCommonParams(params)
    }

    class Builder(private val purchaseSuccess: String, private val purchaseId: String?) {
        internal val params = HashMap<String, String?>()

        fun send() {
            params["purchase_success"] = purchaseSuccess
            params["purchase_id"] = purchaseId
            // The source is read at send time, so it is null until setSource has been called.
            params["source"] = sSource
            PopupSubscribeEvent(this).log()
        }
    }

    companion object {

        private var sSource: String? = null

        @JvmStatic
        fun setSource(source: String) {
            sSource = source
        }
    }

}
