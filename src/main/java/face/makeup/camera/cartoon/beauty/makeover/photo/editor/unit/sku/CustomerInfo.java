/*
 * Immutable customer record with an id, name, timestamp and logo URL, created only through the
 * nested SkuInfoBuilder: chain its setters, then call build, which copies the builder's current
 * values into a new instance.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

public class CustomerInfo {
    public final long id;
    public final String name;
    public final long timestamp;
    /** The URL of the customer's logo. */
    public final String imageUrl;

    /**
     * Private, so instances come only from SkuInfoBuilder.build, which passes itself so its fields
     * can be read directly.
     */
    private CustomerInfo(final SkuInfoBuilder builder){
        this.id = builder.id;
        this.name = builder.name;
        this.timestamp = builder.timestamp;
        this.imageUrl = builder.imageUrl;
    }

    public static class SkuInfoBuilder {
        private long id;
        private String name;
        private long timestamp;
        private String imageUrl;

        public SkuInfoBuilder setId(final long id) {
            this.id = id;
            return this;
        }

        public SkuInfoBuilder setName(final String name){
            this.name = name;
            return this;
        }

        public SkuInfoBuilder setTimestamp(final long timestamp){
            this.timestamp = timestamp;
            return this;
        }

        public SkuInfoBuilder setImageUrl(final String imageUrl){
            this.imageUrl = imageUrl;
            return this;
        }

        /**
         * Each call makes a new instance from the current values, so one builder can be reused;
         * fields never set stay 0 or null.
         */
        public CustomerInfo build(){
            return new CustomerInfo(this);
        }
    }
}
