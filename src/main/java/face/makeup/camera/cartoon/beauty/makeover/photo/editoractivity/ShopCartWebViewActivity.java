/*
 * Hosts a web shopping cart inside the in-app web viewer and keeps the page in step with the app's
 * account and cart state. onCreate reads the current user and account id, then sends them and any
 * stored cart to the page through YouCamEvent. It also registers an account listener, which
 * onDestroy removes. Every URL load passes through shouldOverrideUrl, which tries the two "ymk" JS
 * handlers first and then the app-scheme deep-link check. After that, http/https pages load in
 * place and any other scheme goes to another activity. Cart updates sent by the page are written
 * back to SkinCareDaily's stored cart and echoed to the page.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.clflurry.TutorialTracker;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.js.JsHandler;
import com.cyberlink.beautycircle.utility.js.YouCamEvent;
import com.google.common.collect.ImmutableList;
import com.perfectcorp.model.network.account.UserInfo;
import com.perfectcorp.model.network.store.BaseQueryShoppingCartResponse;
import com.perfectcorp.utility.DeepLinkParser;
import com.pf.common.utility.ConnectivityUtils;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Shopping Cart Web View Activity, for show shopping cart in web page.
 */
public class ShopCartWebViewActivity extends WebViewerExActivity {
    //-- Variables
    private final List<JsHandler> jsHandlers = ImmutableList.of(new WebReadyHandler(), new CartJsHandler());
    /**
     * Snapshot of the signed-in user, taken in onCreate; the account listener compares it with the
     * new user to tell a login from a logout, and sets it to null after a logout.
     */
    private UserInfo userInfo;
    /**
     * Last account id reported to the page; the listener reports again only when AccountManager's
     * id differs from this value.
     */
    private String accountId;
    /**
     * Kept so that onDestroy can remove the same instance it registered.
     */
    private AccountChangeListener accountListener;

    //-- Override methods
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener passed here does nothing on cancel; it is a field initializer, so it is
        // already set when onCreate runs.
        super.setOnCancelListener(cancelListener);
        userInfo = AccountManager.getUserInfo();
        accountId = AccountManager.getAccountId();

        // Report Init
        YouCamEvent.updateAccountId(webView, accountId);

        // The listener holds this activity only through a weak reference, so AccountManager's
        // registration does not keep a destroyed activity reachable; it is still removed in
        // onDestroy.
        accountListener = new AccountChangeListener(this);
        AccountManager.addAccountListener(accountListener);

        // Report CartID
        final BaseQueryShoppingCartResponse cartResp = SkinCareDaily.getShoppingCart();
        // With no stored cart, nothing is reported and the page receives only the account id.
        if (cartResp != null) {
            YouCamEvent.updateCart(webView, cartResp.cartId, cartResp.totalQuantity);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause both set the same current-page name, "skinCareDailyActivity".
        Globals.getInstance().setCurrentPage("skinCareDailyActivity");
        if(webView != null) {
            YouCamEvent.notifyResume(webView);
        }
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setCurrentPage("skinCareDailyActivity");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AccountManager.removeAccountListener(accountListener);
        super.onDestroy();
    }

    @Override
    protected boolean handleBack() {
        hideProgress();
        return super.handleBack();
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        hideProgress();
    }

    @Override
    public void onError(final int errorCode) {
        hideProgress();
        // Only error codes that count as network errors show the failure message; any other error
        // just hides the progress indicator.
        if (ConnectivityUtils.isNetworkError(errorCode)) {
            Log.d("ShopCartWebViewActivity", "showNetworkFailMessage: " + errorCode);
            showNetworkFailMessage(true);
        }
    }

    @Override
    protected boolean shouldOverrideUrl(WebView view, String url) {
        // Uri.parse throws NullPointerException for a null url; in that case the base class
        // decides how to handle the load.
        final Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (NullPointerException e) {
            return super.shouldOverrideUrl(view, url);
        }

        boolean handled = false;
        // Handlers are tried in list order (web-ready, then cart), and the first one that reports
        // the URI as handled stops the loop.
        for (JsHandler h : jsHandlers) {
            if ((handled = h.handle(uri))) {
                break;
            }
        }

        if (handled) {
            return true;
        }

        handled = handleAppScheme(uri);
        if (!handled) {
            final String scheme = uri.getScheme();
            // For example, an "https" link returns false so the WebView loads it itself, while a
            // "mailto" link falls through to Intents.openUri.
            if (!TextUtils.isEmpty(scheme) && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                return false;
            }

            // Let another activity handle the URI.
            return Intents.openUri(this, uri);
        }
        return true;
    }

    //-- Private methods
    private void updateCart(String cartId, int totalQuantity) {
        final BaseQueryShoppingCartResponse cartResp = SkinCareDaily.getShoppingCart();
        if (cartResp == null) {
            return;
        }

        cartResp.cartId = cartId;
        cartResp.totalQuantity = totalQuantity;
        SkinCareDaily.setShoppingCart(cartResp);

        // Report Update Cart-ID
        YouCamEvent.updateCart(webView, cartId, totalQuantity);
    }
    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
        }
    };

    /**
     * Matches three scheme strings, ignoring case. Any matching URI counts as handled (returns
     * true), even when its host is neither the back action nor the redirect host, so such a URI is
     * consumed and nothing happens.
     */
    private boolean handleAppScheme(final Uri uri) {
        if (Globals.getInstance().getString(R.string.appscheme).equalsIgnoreCase(uri.getScheme()) ||
                Globals.getInstance().getString(R.string.bc_scheme).equalsIgnoreCase(uri.getScheme()) ||
                Globals.getInstance().getString(R.string.bc_appscheme).equalsIgnoreCase(uri.getScheme())) {
            final DeepLinkParser.DeepLinkInfo parser = DeepLinkParser.parse(uri);
            // Host comparisons use equals, so they are case-sensitive, unlike the scheme check.
            // The redirect host passes the whole URI to DeepLinkActivity.
            if (parser.host.equals(Globals.getInstance().getString(R.string.bc_host_action_back))) {
                handleBack();
            } else if(parser.host.equals(getString(R.string.host_redirect))) {
                startActivity(new Intent().setClass(this, DeepLinkActivity.class).setData(uri));
            }
            return true;
        }
        return false;
    }

    //-- Inner classes
    private final class CartJsHandler extends JsHandler {
        /**
         * Claims URIs with scheme "ymk" and the shop-cart host from resources.
         */
        CartJsHandler() {
            super("ymk", Globals.getInstance().getString(R.string.host_shop_cart));
        }

        @Override
        protected void handleUri(Uri uri) {
            final DeepLinkParser.DeepLinkInfo parser = DeepLinkParser.parse(uri);
            // The "update" action needs a "count" parameter, parsed with Integer.parseInt, so it
            // must be a decimal integer. Without a count nothing happens; a missing "id" still
            // passes a null cart id. Actions other than "update" and "delete" are ignored.
            switch (parser.action) {
                case "update":
                    final String cartId = uri.getQueryParameter("id");
                    final String qty = uri.getQueryParameter("count");
                    if (qty != null) {
                        updateCart(cartId, Integer.parseInt(qty));
                    }
                    break;

                case "delete":
                    // Removes the stored cart item whose id comes from the "id" query parameter.
                    SkinCareDaily.removeCartItem(uri.getQueryParameter("id"));
                    break;
            }
        }
    }

    private final class WebReadyHandler extends JsHandler {
        WebReadyHandler() {
            super("ymk", Globals.getInstance().getString(R.string.host_web_ready));
        }

        @Override
        protected void handleUri(Uri uri) {
            // Tells the web view that the page has signalled it is ready.
            webView.onWebReady();
        }
    }

    /**
     * Static, with a weak reference, so the listener holds no implicit reference to the activity;
     * after the activity is collected, callbacks return early.
     */
    private static final class AccountChangeListener implements AccountManager.AccountListener {
        private final WeakReference<ShopCartWebViewActivity> activityRef;

        AccountChangeListener(final ShopCartWebViewActivity acitivty) {
            activityRef = new WeakReference<>(acitivty);
        }

        @Override
        public void onAccountChanged(UserInfo userInfo) {
            final ShopCartWebViewActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // A login is a change from no stored user to a non-null user; it reports the user id,
            // token and account source. A logout is a stored user plus an empty token.
            boolean isLogout = false;
            if (activity.userInfo == null && userInfo != null) {
                final AccountManager.AccountSource accountSource = AccountManager.getAccountSource();
                YouCamEvent.notifyLogin(activity.webView,
                        userInfo.id,
                        AccountManager.getAccountToken(),
                        accountSource != null ? accountSource.toString() : null,
                        TutorialTracker.LOGIN_SOURCE);
            } else if (activity.userInfo != null && TextUtils.isEmpty(AccountManager.getAccountToken())) {
                // Log-out
                isLogout = true;
                // Report Log-out
                YouCamEvent.notifyLogout(activity.webView);
            }

            // TextUtils.equals treats two nulls as equal, so the id is reported only on a real
            // change, including a change to or from null.
            if (!TextUtils.equals(activity.accountId, AccountManager.getAccountId())) {
                activity.accountId = AccountManager.getAccountId();
                // Report Account ID
                YouCamEvent.updateAccountId(activity.webView, activity.accountId);
            }

            // After a logout the snapshot is cleared; otherwise it becomes the user passed to this
            // callback, so the next change is compared with it.
            activity.userInfo = isLogout ? null : userInfo;
        }
    }
}
