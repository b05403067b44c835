/*
 * Models a product-list reply as ProductEntry items. Each entry wraps a product id, a modification
 * time and a ProductDetail payload with names, links, prices, stock and purchase flags, badges, an
 * age span and per-concern SkinCareScore ranges. The Gson parser from
 * NetworkRequests.getProductListParser fills the final fields after the package-private
 * no-argument constructors run, so those constructors define what a missing JSON key leaves
 * behind. List getters return read-only views and turn null into an empty list, but the score and
 * score-range getters have no such guard.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.GsonModel;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;

import java.util.Collections;
import java.util.List;

@GsonModel
public final class ProductListResponse extends ApiResponse {
    private final List<ProductEntry> productIds;

    public ProductListResponse() {
        // An empty default means the getter never sees null for a reply without the list.
        productIds = Collections.emptyList();
    }

    public ProductListResponse(final List<ProductEntry> productIds) {
        this.productIds = productIds;
    }

    public List<ProductEntry> getProductIds() {
        return productIds != null ? Collections.unmodifiableList(productIds) : Collections.emptyList();
    }

    @GsonModel
    public static final class ScoreRange {
        /**
         * The defaults 0 and 100 apply per missing key, so a range sent as only {"minScore": 40}
         * reads as 40 to 100.
         */
        private final int minScore;
        private final int maxScore;

        /*packaging*/ ScoreRange() {
            minScore = 0;
            maxScore = 100;
        }

        public int getMinScore() {
            return minScore;
        }

        public int getMaxScore() {
            return maxScore;
        }
    }

    @GsonModel
    public static final class SkinCareScore {
        /**
         * The JSON uses upper-case keys such as "SPOT" and "DARK_CIRCLE", which these annotations
         * map onto the camel-case fields.
         */
        @SerializedName("SPOT") private final ScoreRange spot;
        @SerializedName("WRINKLE") private final ScoreRange wrinkle;
        @SerializedName("TEXTURE") private final ScoreRange texture;
        @SerializedName("DARK_CIRCLE") private final ScoreRange darkCircle;

        /*packaging*/ SkinCareScore() {
            // All four ranges start null, so any concern the JSON leaves out returns null from its
            // getter. Callers must check for null before reading min or max.
            spot = null;
            wrinkle = null;
            texture = null;
            darkCircle = null;
        }

        public ScoreRange getSpot() {
            return spot;
        }

        public ScoreRange getWrinkle() {
            return wrinkle;
        }

        public ScoreRange getTexture() {
            return texture;
        }

        public ScoreRange getDarkCircle() {
            return darkCircle;
        }
    }

    @GsonModel
    public static final class ProductDetail {
        private final String routineId;
        private final String productId;
        private final String productName;
        private final String productDesc;
        private final String brandName;
        private final String brandImageUrl;
        private final String imageUrl;
        private final String detailUrl;
        private final String postUrl;
        private final String findStoreUrl;
        /**
         * Prices arrive both as raw floats and as preformatted strings. The two are stored
         * separately, and nothing here derives one from the other.
         */
        private final float originalPrice;
        private final String formattedOriginalPrice;
        private final float sellingPrice;
        private final String formattedSellingPrice;
        private final boolean isSoldOut;
        private final boolean isBuyable;
        private final boolean isPriceDisplayed;
        private final String titleOfProductDetailUrl;
        /**
         * The JSON key writes the last word in lower case ("...Detailurl"), so this field is
         * filled only through the annotation.
         */
        @SerializedName("iconTypeOfProductDetailurl") private final String iconTypeOfProductDetailUrl;
        private final String productDetailUrl;
        private final List<String> badges;
        private final int minAge;
        private final int maxAge;
        private final SkinCareScore skinCareScore;

        /*packaging*/ ProductDetail() {
            routineId = "";
            productId = "";
            productName = "";
            productDesc = "";
            brandName = "";
            brandImageUrl = "";
            imageUrl = "";
            detailUrl = "";
            postUrl = "";
            findStoreUrl = "";
            originalPrice = 0.0f;
            formattedOriginalPrice = "";
            sellingPrice = 0.0f;
            formattedSellingPrice = "";
            // With no stock or purchase keys, a product reads as sold out, not buyable, and with
            // its price hidden.
            isSoldOut = true;
            isBuyable = false;
            isPriceDisplayed = false;
            titleOfProductDetailUrl = "";
            iconTypeOfProductDetailUrl = "";
            productDetailUrl = "";
            badges = Collections.emptyList();
            minAge = 0;
            // Missing age keys give the span 0 to Integer.MAX_VALUE, so these limits exclude no
            // non-negative age.
            maxAge = Integer.MAX_VALUE;
            // A product without a score object still gets a non-null SkinCareScore, though its
            // four ranges stay null.
            skinCareScore = new SkinCareScore();
        }

        public String getRoutineId() {
            return routineId;
        }

        public String getProductId() {
            return productId;
        }

        public String getProductName() {
            return productName;
        }

        public String getProductDesc() {
            return productDesc;
        }

        public String getBrandName() {
            return brandName;
        }

        public String getBrandImageUrl() {
            return brandImageUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getDetailUrl() {
            return detailUrl;
        }

        public String getPostUrl() {
            return postUrl;
        }

        public String getFindStoreUrl() {
            return findStoreUrl;
        }

        public float getOriginalPrice() {
            return originalPrice;
        }

        public String getFormattedOriginalPrice() {
            return formattedOriginalPrice;
        }

        public float getSellingPrice() {
            return sellingPrice;
        }

        public String getFormattedSellingPrice() {
            return formattedSellingPrice;
        }

        public boolean isSoldOut() {
            return isSoldOut;
        }

        public boolean isBuyable() {
            return isBuyable;
        }

        public boolean isPriceDisplayed() {
            return isPriceDisplayed;
        }

        public String getTitleOfProductDetailUrl() {
            return titleOfProductDetailUrl;
        }

        public String getIconTypeOfProductDetailUrl() {
            return iconTypeOfProductDetailUrl;
        }

        public String getProductDetailUrl() {
            return productDetailUrl;
        }

        public List<String> getBadges() {
            // Read-only view of the badges; null reads as an empty list.
            return badges != null ? Collections.unmodifiableList(badges) : Collections.emptyList();
        }

        public int getMinAge() {
            return minAge;
        }

        public int getMaxAge() {
            return maxAge;
        }

        public SkinCareScore getSkinCareScore() {
            return skinCareScore;
        }
    }

    @GsonModel
    public static final class ProductEntry {
        private final String productId;
        private final ProductDetail payload;
        private final long lastModified;

        /*packaging*/ ProductEntry() {
            productId = "";
            // A fresh ProductDetail is the default payload, so an entry whose JSON lacks the key
            // still carries the detail defaults above.
            payload = new ProductDetail();
            lastModified = 0;
        }

        public String getProductId() {
            return productId;
        }

        public ProductDetail getPayload() {
            return payload;
        }

        public long getLastModified() {
            return lastModified;
        }
    }
}
