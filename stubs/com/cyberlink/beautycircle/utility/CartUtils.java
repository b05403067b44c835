// Stand-in for the community module's cart helpers: the affiliate tag a cart carries.
package com.cyberlink.beautycircle.utility;

public final class CartUtils {
    private CartUtils() {
    }

    /** A name/value pair that tells the shop which feature brought the cart. */
    public static final class AffiliateInfo {
        private final String name;
        private final String value;

        public AffiliateInfo(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
