package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.util.Log;

import java.util.Map;

import io.reactivex.functions.Consumer;

/**
 * YMK_1to1_History: operations on the call history page (the calls between a BA and a customer).
 */
public class YMKOneToOneHistory extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        CALL("call"),
        MESSAGE("message"),
        BA_PROFILE("ba_profile"),
        CART("cart"),
        ADD_TO_CART("add_to_cart"),
        TRY_IT("try_it"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /**
     * The page that opened the history, as the caller names it. Static, like the page itself.
     */
    private static String backActivity = "";

    public static void setBackActivity(final String backActivity) {
        YMKOneToOneHistory.backActivity = backActivity;
    }

    /**
     * The caller fills the fields, through {@link #apply}.
     */
    public static class Builder {
        public String baId;
        public String storeId;
        public String userId;
        public String productGuid;
        public String backActivity = YMKOneToOneHistory.backActivity;
        /**
         * Whether the signed-in user is the BA.
         */
        public boolean isBa;

        /**
         * Runs the filler on this builder. A filler that throws leaves the fields it did not
         * reach unset.
         */
        public Builder apply(final Consumer<Builder> filler) {
            try {
                filler.accept(this);
            } catch (Exception e) {
                Log.w("YMKOneToOneHistory", "fill failed", e);
            }
            return this;
        }

        public void send(final Operation operation) {
            new YMKOneToOneHistory(this, operation).log();
        }
    }

    private YMKOneToOneHistory(final Builder builder, final Operation operation) {
        super("YMK_1to1_History", "1");
        final Map<String, String> params = operationParams(operation.name);
        params.put("ba_id", builder.baId);
        params.put("store_id", builder.storeId);
        params.put("user_id", builder.userId);
        params.put("product_guid", builder.productGuid);
        params.put("back_activity", builder.backActivity);
        params.put("role", builder.isBa ? "ba" : "user");
        addCommonParams(params);
    }
}
