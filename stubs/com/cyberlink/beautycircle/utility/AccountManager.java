// Stand-in for the community module's account manager: there is never a signed-in account, and every sign-in or token request is refused.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.cyberlink.beautycircle.BcPreferences;
import com.perfectcorp.model.network.account.UserInfo;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AccountManager {
    /** Told when an account token is asked for; this module always fails the request. */
    public interface AccountTokenListener {
        default void onTokenReceived(String accountToken) {
        }

        default void onSuccess(String accountToken) {
        }

        default void onTokenFailed() {
        }

        default void onFail() {
        }

        default void onFailed() {
        }

        default void onError() {
        }

        default void onTokenCancelled() {
        }

        default void onCancel() {
        }

        default void onCanceled() {
        }
    }

    /** Told when the signed-in account changes. */
    public interface AccountListener {
        default void onAccountChanged(UserInfo userInfo) {
        }

        default void onSuccess() {
        }

        default void onFail(int error) {
        }
    }

    /** Told how a sign-in or an account update ended. */
    public interface AccountCallback {
        default void onComplete(String accountToken) {
        }

        default void onSuccess() {
        }

        default void onError() {
        }

        default void onError(int errorCode) {
        }

        default void onCancel() {
        }
    }

    /** Told when the user info of the account changes. */
    public interface Listener {
        void onUserInfoChanged(UserInfo userInfo);
    }

    /** Told when the user info of the account changes. */
    public interface AccountInfoChangeListener {
        void onUserInfoChanged(UserInfo userInfo);
    }

    /** The service an account signed in with. */
    public enum AccountSource {
        EMAIL, FACEBOOK, GOOGLE, WECHAT, WEIBO, LINE
    }

    /** Error code reported when sign-in is refused. */
    public static final int ERROR_SIGN_IN_UNAVAILABLE = -1;
    /** Age reported when no birthday is known. */
    public static final int AGE_UNKNOWN = -1;

    private static final String PREF_LOCALE = "ACCOUNT_LOCALE";
    private static final String PREF_APP_LOCALE = "APP_LOCALE";

    private static final CopyOnWriteArrayList<AccountListener> ACCOUNT_LISTENERS = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<AccountInfoChangeListener> INFO_LISTENERS = new CopyOnWriteArrayList<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** A request to show the sign-in screen. */
    public static final class SignInRequest {
        final Activity activity;
        final AccountCallback callback;
        final String title;
        final String description;

        SignInRequest(Builder b) {
            activity = b.activity;
            callback = b.callback;
            title = b.title;
            description = b.description;
        }

        public static final class Builder {
            private final Activity activity;
            private final AccountCallback callback;
            private String title;
            private String description;

            public Builder(Activity activity, AccountCallback callback) {
                this.activity = activity;
                this.callback = callback;
            }

            public Builder title(String title) {
                this.title = title;
                return this;
            }

            public Builder description(String description) {
                this.description = description;
                return this;
            }

            public SignInRequest build() {
                return new SignInRequest(this);
            }
        }
    }

    private AccountManager() {
    }

    // --- the signed-in account: there is none ---

    public static UserInfo getAccount() {
        return null;
    }

    public static UserInfo getAccountInfo() {
        return null;
    }

    public static UserInfo getUserInfo() {
        return null;
    }

    public static String getAccountToken() {
        return null;
    }

    public static String getUserToken() {
        return null;
    }

    public static String getAccessToken() {
        return null;
    }

    public static String getAccountId() {
        return null;
    }

    public static String getUserGuid() {
        return null;
    }

    public static Long getUserId() {
        return null;
    }

    public static Long getAccountKey() {
        return null;
    }

    public static Long getLoginUserId() {
        return null;
    }

    public static AccountSource getAccountSource() {
        return null;
    }

    /** The account holder's age on the given day; {@link #AGE_UNKNOWN} without an account. */
    public static int getAge(Date when) {
        return AGE_UNKNOWN;
    }

    public static int getAgeAt(Date when) {
        return getAge(when);
    }

    public static int getUserAge(Date when) {
        return getAge(when);
    }

    // --- locale of the account and the app, kept in this module's preferences ---

    /** The locale code (e.g. "en_US") chosen for the account, or the device's. */
    public static String getLocale() {
        String stored = BcPreferences.getInstance().getString(PREF_LOCALE, null);
        return stored != null ? stored : toCode(Locale.getDefault());
    }

    public static void setLocale(String localeCode) {
        BcPreferences.getInstance().putString(PREF_LOCALE, localeCode);
    }

    /** Sets the locale code of the app's community content. */
    public static void setAppLocale(String localeCode) {
        BcPreferences.getInstance().putString(PREF_APP_LOCALE, localeCode);
    }

    /** The country part of the locale code. */
    public static String getCountryCode() {
        String code = getLocale();
        int sep = code.indexOf('_');
        return sep >= 0 ? code.substring(sep + 1) : code;
    }

    static String toCode(Locale locale) {
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }

    // --- sign-in and tokens: always refused ---

    public static void signIn(SignInRequest request) {
        refuse(request.activity);
        if (request.callback != null) {
            fail(request.callback);
        }
    }

    public static void login(Activity activity, String reason, AccountTokenListener listener) {
        refuse(activity);
        fail(listener);
    }

    public static void requestAccountToken(Activity activity, String reason, AccountTokenListener listener) {
        refuse(activity);
        fail(listener);
    }

    public static void getAccountToken(Activity activity, AccountTokenListener listener) {
        requestAccountToken(activity, null, listener);
    }

    public static void getAccountToken(Activity activity, String reason, AccountTokenListener listener) {
        requestAccountToken(activity, reason, listener);
    }

    /** The update runs when the returned task is executed; sign-in is not available, so it is refused. */
    public static AccountTask setAccountInfo(String accountToken, UserInfo userInfo, AccountCallback callback, boolean notify) {
        return new AccountTask(() -> {
            if (callback != null) {
                MAIN.post(() -> {
                    callback.onError(ERROR_SIGN_IN_UNAVAILABLE);
                    callback.onError();
                });
            }
        });
    }

    /** An account request that runs when executed. */
    public static final class AccountTask {
        private final Runnable work;

        AccountTask(Runnable work) {
            this.work = work;
        }

        public void execute() {
            work.run();
        }
    }

    /** Storing a signed-in user is refused; nothing is kept. */
    public static void saveUserInfo(String accountToken, UserInfo userInfo, boolean notify) {
        android.util.Log.w("AccountManager", "sign-in is not available; user info not saved");
    }

    /** Tells the listeners the current user info (none). */
    public static void dispatchAccountInfo() {
        MAIN.post(() -> {
            for (AccountInfoChangeListener l : INFO_LISTENERS) {
                l.onUserInfoChanged(null);
            }
            for (Listener l : LISTENERS) {
                l.onUserInfoChanged(null);
            }
            for (AccountListener l : ACCOUNT_LISTENERS) {
                l.onAccountChanged(null);
            }
        });
    }

    private static void refuse(Context context) {
        if (context == null) {
            return;
        }
        final Context app = context.getApplicationContext();
        MAIN.post(() -> Toast.makeText(app, "Signing in is not available in this build.", Toast.LENGTH_SHORT).show());
    }

    private static void fail(AccountTokenListener listener) {
        if (listener == null) {
            return;
        }
        MAIN.post(() -> {
            listener.onTokenFailed();
            listener.onFail();
            listener.onFailed();
            listener.onError();
        });
    }

    private static void fail(AccountCallback callback) {
        MAIN.post(() -> {
            callback.onError();
            callback.onError(ERROR_SIGN_IN_UNAVAILABLE);
        });
    }

    // --- listeners ---

    public static void addAccountListener(AccountListener l) {
        ACCOUNT_LISTENERS.addIfAbsent(l);
    }

    public static void removeAccountListener(AccountListener l) {
        ACCOUNT_LISTENERS.remove(l);
    }

    public static void addListener(Listener l) {
        LISTENERS.addIfAbsent(l);
    }

    public static void removeListener(Object l) {
        LISTENERS.remove(l);
        ACCOUNT_LISTENERS.remove(l);
    }

    public static void addAccountInfoChangeListener(AccountInfoChangeListener l) {
        INFO_LISTENERS.addIfAbsent(l);
    }

    public static void removeAccountInfoChangeListener(AccountInfoChangeListener l) {
        INFO_LISTENERS.remove(l);
    }
}
