// Stand-in for the community module's account session: the session id of the signed-in account, of which there is none.
package com.cyberlink.beautycircle.controller.account;

import com.cyberlink.beautycircle.utility.AccountManager;

public final class AccountSession {
    private AccountSession() {
    }

    /** The session token of the signed-in account; null, as there is never one. */
    public static String get() {
        return AccountManager.getAccountToken();
    }
}
