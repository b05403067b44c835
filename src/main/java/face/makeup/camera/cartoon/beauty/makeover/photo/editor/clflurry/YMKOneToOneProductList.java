/*
 * Reports the in-call product list as YMK_1to1_Product_List, version "1". Unlike the map-based
 * builders beside it, Builder exposes public fields that a caller fills inside configure().
 * send(operation) then reads all six fields into the event and calls log(). Because the operation
 * is chosen at send time, one filled builder can report several operations.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.util.Log;

import java.util.Map;

import io.reactivex.functions.Consumer;

/**
 * YMK_1to1_Product_List: the product list shown during a one-to-one call.
 */
public class YMKOneToOneProductList extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        PRODUCT_SHOW("product_show"),
        ADD_CART("add_cart"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /**
     * The caller fills the fields, through {@link #configure}.
     */
    public static class Builder {
        public String baId;
        public String baUserId;
        public String userId;
        public String callId;
        public String productId;
        /**
         * This defaults to false, so a builder whose filler never sets it reports role "user".
         */
        public boolean isBA;

        /**
         * Runs the filler on this builder. A filler that throws leaves the fields it did not
         * reach unset.
         */
        public Builder configure(final Consumer<Builder> filler) {
            try {
                filler.accept(this);
            } catch (Exception e) {
                Log.w("YMKOneToOneProductList", "fill failed", e);
            }
            return this;
        }

        public void send(final Operation operation) {
            new YMKOneToOneProductList(this, operation).log();
        }
    }

    private YMKOneToOneProductList(final Builder builder, final Operation operation) {
        super("YMK_1to1_Product_List", "1");
        final Map<String, String> params = operationParams(operation.name);
        // Every key is put on every event, so a field left unset goes into the map as null rather
        // than being left out.
        params.put("ba_id", builder.baId);
        params.put("ba_user_id", builder.baUserId);
        params.put("user_id", builder.userId);
        params.put("call_id", builder.callId);
        params.put("product_id", builder.productId);
        params.put("role", builder.isBA ? "ba" : "user");
        addCommonParams(params);
    }
}
