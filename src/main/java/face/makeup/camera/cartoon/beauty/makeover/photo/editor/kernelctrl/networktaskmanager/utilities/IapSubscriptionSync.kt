/*
 * Keeps the in-app subscription flags in step with the account server. checkIapSingle starts from
 * whether an account token exists. BcSignMapper then either clears the trial flag or calls
 * queryIapStatus, which asks the server or reads the cached flag. Server results pass through
 * CheckIapResponseMapper and CheckIapSubscribedMapper into parseCheckIapResults, which sets
 * IAPInfo's trial flag and records the request in IAPPreferences. Any error becomes "not
 * subscribed". Account changes only trigger refreshSubscriptionState after registerAccountListener
 * has been called; that refresh forces a server check and then reports the stored subscription
 * back through updateIapFromBc.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities

import android.annotation.SuppressLint
import android.text.TextUtils
import com.cyberlink.beautycircle.model.network.NetworkUser
import com.cyberlink.beautycircle.utility.AccountManager
import com.perfectcorp.model.network.account.UserInfo
import com.pf.common.utility.Log
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networkmanager.request.CheckAccountHoldTask
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPPreferences
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

object IapSubscriptionSync {

    /**
     * Does nothing without a token. On a SUBSCRIBE update it stores the current user id, so
     * shouldRecheckIap's id comparison matches for this user afterwards.
     */
    fun updateIapFromBc(isSubscribeWithBC: Boolean) {
        if (!isBcSigned()) {
            return
        }
        if (isSubscribeWithBC) {
            Log.g("Update Iap Start AccountToken ${AccountManager.getAccountToken()}")
            NetworkUser.updateIAP( AccountManager.getAccountToken(), "SUBSCRIBE", CheckAccountHoldTask.buildToken())
            IAPPreferences.setLastUserIdSubscribeWithBcServer(AccountManager.getUserId())
        }
    }

    /**
     * Check IAP wrapper
     */
    fun checkIapSingle(forceRequest: Boolean): Single<Boolean> {
        // The signed-in state is read when this method is called, not when the Single is
        // subscribed. onErrorReturn clears the trial flag and emits false on any failure.
        return Single.just(isBcSigned())
            .flatMap(BcSignMapper(forceRequest))
            .onErrorReturn(ErrorFallbackMapper)
    }

    /**
     * Queries the IAP state from the server when forced or when a recheck is due, otherwise from the local cache.
     *
     * @return true if the user is subscribed.
     */

    private fun queryIapStatus(forceRequest: Boolean): Single<Boolean> {

        // The server is asked when forced, when the user id changed, or when the preferences say a
        // recheck is due. Otherwise the cached flag is returned without a request.
        if (forceRequest || shouldRecheckIap()) {
            Log.g("Check Iap Start bForce:$forceRequest")
            return NetworkUser.checkIAP(AccountManager.getAccountToken())
                .toSingle()
                .map(CheckIapResponseMapper)
                .map(CheckIapSubscribedMapper)
        }
        Log.g("Check Iap by local cache, bForce:$forceRequest")
        return Single.just(IAPPreferences.isIapBcSubscribe())
    }

    /**
     * Holds the single AccountUpdateListener object once registerAccountListener has run.
     */
    private var accountListener: AccountManager.AccountListener? = null
    /**
     * Subscription of the last forced refresh. refreshSubscriptionState checks it so that
     * refreshes do not overlap.
     */
    private var disposable: Disposable? = null

    fun isBcSigned(): Boolean {
        return AccountManager.getAccountToken() != null
    }

    /**
     * Example: the user last sent to the server differs from the current getUserId after an
     * account switch, so this returns true even if the preference check returns false.
     */
    private fun shouldRecheckIap(): Boolean {
        Log.g(
            "is id change",
            IAPPreferences.getLastUserIdSubscribeWithBcServer() != AccountManager.getUserId(), " ; one day: ",
            IAPPreferences.shouldSubscribeWithBcServer()
        )
        return IAPPreferences.getLastUserIdSubscribeWithBcServer() != AccountManager.getUserId()
                || IAPPreferences.shouldSubscribeWithBcServer()
    }



    /**
     * Only the first entry is read, because the loop returns on its first pass. An empty list
     * returns false and leaves the trial flag unchanged.
     */
    private fun parseCheckIapResults(list: ArrayList<UserInfo.CheckIAPInfo>): Boolean {
        Log.g("Server Response list size: ${list.size}")
        for (result in list) {
            IAPInfo.getInstance().isTrialActive = result.subscribed
            // The request is marked, and the user id stored, only when the entry shows an account
            // hold, an order id or a product id. Example: subscribed=true with orderId "x" sets
            // the trial flag, marks the request and returns true.
            if (result.accountHold || !TextUtils.isEmpty(result.orderId) || !TextUtils.isEmpty(result.productId)) {
                IAPPreferences.markSubscribeBcServerRequest()
                IAPPreferences.setLastUserIdSubscribeWithBcServer(AccountManager.getUserId())
            }
            Log.g("parseBcResult success.")
            return result.subscribed
        }
        return false
    }

    /**
     * Shared fallback for the unsigned and error paths. It makes the trial flag agree with the
     * false result.
     */
    private fun restoreNotSubscribed(): Boolean {
        Log.g("Restore false")
        IAPInfo.getInstance().isTrialActive = false
        return false
    }



    @SuppressLint("CheckResult")
    private fun refreshSubscriptionState() {
        Log.g("isBCSign:" + isBcSigned() + " , isSubscribe:" + IAPPreferences.hasSubscription())
        // A new check starts only when none has been started or the last one was disposed. It runs
        // on the io scheduler and delivers on the main thread.
        if (disposable == null || disposable!!.isDisposed) {
            disposable = checkIapSingle(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SubscribeStateConsumer, ErrorLogConsumer)
        }
    }

    fun registerAccountListener() {
        accountListener = accountListener ?: AccountUpdateListener
        AccountManager.addAccountListener(accountListener)
    }

    /**
     * Carries the force flag from checkIapSingle into the flatMap step.
     */
    private class BcSignMapper(private val forceRequest: Boolean) : Function<Boolean, Single<out Boolean>> {
        override fun apply(isBcSign: Boolean): Single<out Boolean> {
            return checkIapFromSign(isBcSign)
        }

        private fun checkIapFromSign(isBcSign: Boolean): Single<out Boolean> {
            if (!isBcSign) {
                return Single.just(restoreNotSubscribed())
            }
            return queryIapStatus(forceRequest)
        }
    }

    private object ErrorFallbackMapper : Function<Throwable, Boolean> {
        override fun apply(it: Throwable) = handleCheckError(it)

        private fun handleCheckError(it: Throwable): Boolean {
            Log.g(it)
            return restoreNotSubscribed()
        }
    }

    private object AccountUpdateListener : AccountManager.AccountListener {
        override fun onAccountChanged(info: UserInfo?) {
            refreshSubscriptionState()
        }
    }

    /**
     * The emitted value is ignored. The locally stored hasSubscription flag decides whether a
     * SUBSCRIBE update is sent.
     */
    private object SubscribeStateConsumer : Consumer<Boolean> {
        override fun accept(it: Boolean?) {
            updateSubscribeState(it)
        }

        private fun updateSubscribeState(b: Boolean?) {
            updateIapFromBc(IAPPreferences.hasSubscription())
        }
    }

    private object ErrorLogConsumer : Consumer<Throwable> {
        override fun accept(it: Throwable?) = logError(it)

        private fun logError(e1: Throwable?) {
            Log.g(e1)
        }
    }

    /**
     * Takes the results list out of the server response for CheckIapSubscribedMapper.
     */
    private object CheckIapResponseMapper : Function<UserInfo.CheckIAPResponse, ArrayList<UserInfo.CheckIAPInfo>> {
        override fun apply(it: UserInfo.CheckIAPResponse): ArrayList<UserInfo.CheckIAPInfo> {
            return extractResults(it)
        }

        private fun extractResults(response: UserInfo.CheckIAPResponse): ArrayList<UserInfo.CheckIAPInfo> {
            Log.g("Receive server response : $response ")
            return response.results
        }
    }

    /**
     * Turns the results list into the subscribed flag through parseCheckIapResults, which also
     * updates IAPInfo and IAPPreferences.
     */
    private object CheckIapSubscribedMapper : Function<ArrayList<UserInfo.CheckIAPInfo>, Boolean> {
        override fun apply(it: ArrayList<UserInfo.CheckIAPInfo>) = checkSubscribed(it)

        private fun checkSubscribed(list: ArrayList<UserInfo.CheckIAPInfo>): Boolean {
            return parseCheckIapResults(list)
        }
    }

}
