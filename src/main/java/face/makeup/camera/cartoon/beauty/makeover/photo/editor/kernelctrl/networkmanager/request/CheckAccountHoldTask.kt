/*
 * Builds a signed JWT that reports the stored subscription account-hold details to a server, and
 * holds the response model for that check. buildToken reads the hold record and the order id from
 * IAPPrefHelper, puts them into claims next to fixed issuer, audience and subject values, and
 * signs with an RSA private key that loadPrivateKey rebuilds from a string resource. buildToken
 * must only be called after a hold record has been saved, because it dereferences that record
 * without a null check.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networkmanager.request

import com.android.vending.billing.util.Base64
import com.android.vending.billing.util.Base64DecoderException
import com.google.gson.annotations.SerializedName
import com.perfectcorp.billing.BillingKeyDecoder
import com.perfectcorp.model.Model
import com.pf.common.utility.ResourceUtils
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPPrefHelper
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import java.security.Key
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Calendar
import java.util.HashMap

object CheckAccountHoldTask {

    // RS256-signed token that expires five minutes after it is issued
    @Throws(Base64DecoderException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun buildToken(): String {
        // Expiry is taken from its own Calendar before the claims are built, so it sits about five
        // minutes after the issued-at time set further down, not exactly five.
        val expirationDate = Calendar.getInstance().apply { add(Calendar.MINUTE, 5) }
        val accountHoldInfo = IAPPrefHelper.getAccountHoldInfo()

        val claims = HashMap<String, Any?>().also {
            it["packageName"] = "face.makeup.camera.cartoon.beauty.makeover.photo.editor"
            // The !! throws NullPointerException when IAPPrefHelper holds no account-hold info, so
            // callers need a saved record first.
            it["subscriptionId"] = accountHoldInfo!!.purchaseId
            it["token"] = accountHoldInfo.getToken()
            // orderId is added only when a subscribe order id exists, so the claim is missing
            // rather than null. The getter is called twice, once to test and once to store.
            if (IAPPrefHelper.getSubscribeOrderId() != null) {
                it["orderId"] = IAPPrefHelper.getSubscribeOrderId()
            }
        }

        return Jwts.builder()
            .setIssuer("ymk")
            .setAudience("perfectcorp")
            .setSubject("iap_account_hold")
            .setIssuedAt(Calendar.getInstance().time)
            .setExpiration(expirationDate.time)
            .addClaims(claims)
            .signWith(SignatureAlgorithm.RS256, loadPrivateKey())
            .compact()
    }

    @Throws(Base64DecoderException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun loadPrivateKey(): Key {
        // The resource text goes through BillingKeyDecoder with its KEY, and the result is
        // Base64-decoded into PKCS#8 bytes. A bad Base64 string surfaces as
        // Base64DecoderException.
        val fullPKCS8 = BillingKeyDecoder.decode(ResourceUtils.getString(R.string.iap_account_hold), BillingKeyDecoder.KEY)
        val decodedKey = Base64.decode(fullPKCS8)
        val keyFactory = KeyFactory.getInstance("RSA")
        // Throws InvalidKeySpecException when the decoded bytes are not a PKCS#8 RSA private key.
        // The key is rebuilt on every buildToken call and is not cached.
        return keyFactory.generatePrivate(PKCS8EncodedKeySpec(decodedKey))
    }

    /**
     * Every parameter has a default, so Kotlin also generates a no-argument constructor, and an
     * instance built that way has code 300.
     */
    data class AccountHoldStatus(
        @SerializedName("code") val code: Int = 300
    ) : Model()
}
