/*
 * Holds an account-hold record that Gson builds from JSON by serialized name. The token is kept
 * encoded and run through StringXORer.decode with XOR_KEY on each getToken call.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.perfectcorp.billing.StringXORer

class AccountHoldInfo {
    @SerializedName("token")
    private var token: String? = null

    @SerializedName("purchaseId")
    var purchaseId: String? = null
        private set

    fun getToken(): String {
        return StringXORer.decode(token, StringXORer.XOR_KEY)
    }

    companion object {
        fun fromJson(json: String): AccountHoldInfo {
            return Gson().fromJson(json, AccountHoldInfo::class.java)
        }
    }

}
