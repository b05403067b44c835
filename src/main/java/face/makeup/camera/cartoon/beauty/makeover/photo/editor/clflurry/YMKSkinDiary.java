/*
 * Builds YMK_Skin_Diary events through a fluent Builder. setInitialSource, or its alias event,
 * creates a Builder holding ver 6 and the account country code; optional setters add keys, and
 * send() logs the map. Page maps SkinCareDaily scores to page names, and joinVendorCustomers
 * flattens a per-vendor BrandCount map into one vendor_customer string.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.text.TextUtils;

import com.cyberlink.beautycircle.utility.AccountManager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.BrandCount;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Skin_Diary
 */
public class YMKSkinDiary extends FlurryEvent {
    private YMKSkinDiary(final Map<String, String> params) {
        super("YMK_Skin_Diary");
        addCommonParams(params);
    }

    public static Builder setInitialSource(final String operation) {
        // A null or empty operation gives a builder with no operation key at all.
        return TextUtils.isEmpty(operation) ? new Builder() : new Builder(operation);
    }

    public static Builder event(final String operation) {
        return setInitialSource(operation);
    }

    /**
     * Each entry becomes brandId^vendor:count, joined with ", " in keySet order, so {"v1" -> brand
     * 7, count 3} gives "7^v1:3". A null map gives "", and a null BrandCount leaves its brand id
     * and count blank, as in "^v1:".
     */
    static String joinVendorCustomers(final Map<String, BrandCount> customerByVendor) {
        StringBuilder builder = new StringBuilder();
        if (customerByVendor == null) {
            return builder.toString();
        }
        for (String vendor : customerByVendor.keySet()) {
            BrandCount bc = customerByVendor.get(vendor);
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(bc != null ? bc.getBrandId() : "").append("^").append(vendor).append(":").append(bc != null ? bc.getCount() : "");
        }
        return builder.toString();
    }

    public enum Page {
        ALL("all", SkinCareDaily.Score.ALL),
        SPOTS("spots", SkinCareDaily.Score.SPOT),
        WRINKLES("wrinkles", SkinCareDaily.Score.WRINKLE),
        TEXTURE("texture", SkinCareDaily.Score.TEXTURE),
        DARK_CIRCLE("dark_circle", SkinCareDaily.Score.DARK_CIRCLE),
        ACNE("acne", SkinCareDaily.Score.ACNE);

        private final String name;
        private final SkinCareDaily.Score score;

        Page(final String name, final SkinCareDaily.Score score) {
            this.name = name;
            this.score = score;
        }

        public static Page from(SkinCareDaily.Score score) {
            return fromScore(score);
        }

        /**
         * This searches the pages in order. A score with no matching page returns ALL, as
         * Score.ALL itself does.
         */
        public static Page fromScore(SkinCareDaily.Score score) {
            for (Page page : Page.values()) {
                if (page.score == score) {
                    return page;
                }
            }
            return ALL;
        }
    }

    /**
     * Every setter overwrites any earlier value for its key, since all of them write into one
     * HashMap.
     */
    public static class Builder {
        private final Map<String, String> params;

        public Builder() {
            this.params = new HashMap<>();
            params.put("ver", "6");
            params.put("app_country", AccountManager.getCountryCode());
        }

        public Builder(final String operation) {
            this();
            params.put("operation", operation);
        }

        public Builder setProductId(final String productId) {
            params.put("product_id", productId);
            return this;
        }

        public Builder setNumItem(final int numItem) {
            params.put("num_item", String.valueOf(numItem));
            return this;
        }

        public Builder setShopCartShow(final boolean shopCartShow) {
            params.put("shop_cart_show", shopCartShow ? "yes" : "no");
            return this;
        }

        public Builder setViewPast(final boolean viewPast) {
            params.put("view_past", viewPast ? "yes" : "no");
            return this;
        }

        public Builder setPage(final Page page) {
            // The value sent is the lowercase name passed to the enum constructor, such as
            // "dark_circle", not the constant's own name.
            params.put("page", page.name);
            return this;
        }

        public Builder setBrand(String brand) {
            params.put("brand", brand);
            return this;
        }

        public Builder setAcneRingShow(boolean acneRingShow) {
            params.put("acne_ring_show", FlurryEvent.yesNo(acneRingShow));
            return this;
        }

        public Builder setTookAcnePhotos(boolean tookAcnePhotos) {
            params.put("took_acne_photos", FlurryEvent.yesNo(tookAcnePhotos));
            return this;
        }

        public Builder setVendorCustomers(Map<String, BrandCount> customerByVendor) {
            String value = YMKSkinDiary.joinVendorCustomers(customerByVendor);
            // A null or empty map produces an empty string, and then no vendor_customer key is
            // added rather than an empty value.
            if (!TextUtils.isEmpty(value)) {
                params.put("vendor_customer", value);
            }
            return this;
        }

        public Builder setRoutineId(String routineId) {
            params.put("routine_id", routineId);
            return this;
        }

        public void send() {
            // The builder keeps one map, so a later setter call followed by another send logs the
            // earlier values plus the change.
            new YMKSkinDiary(params).log();
        }
    }
}
