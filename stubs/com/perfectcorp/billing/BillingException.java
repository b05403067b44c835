// Stand-in for the maker's billing library: answers unpaid (nothing purchased); only a test's own call
// (BillingManager.setPurchasedForTest) may set a purchase.
package com.perfectcorp.billing;

/** A billing failure. */
public class BillingException extends Exception {
    private final int code;

    public BillingException(int code, String message) {
        super(message);
        this.code = code;
    }

    public BillingException(String message) {
        this(-1, message);
    }

    public int getCode() {
        return code;
    }
}
