// Stand-in for the community module's product model.
package com.cyberlink.beautycircle.model;

public class Sku {
    /** A product's SKU id and the time it last changed. */
    public static class SkuId {
        public Long id;
        public String exSkuId;
        public Long lastModified;
    }
}
