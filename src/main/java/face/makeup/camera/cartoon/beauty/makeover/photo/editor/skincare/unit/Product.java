/*
 * Holds one skin care product as an immutable value, built from either a brand catalog entry
 * through fromEntry or a local list product through its constructor. Every string passes through
 * Strings.nullToEmpty, so the getters return "" rather than null. Score ranges are kept per Type
 * in a map. getScore looks one up and getTags lists the types that have one. The copy constructor
 * builds the same product tagged with the score type it was picked for, sharing the score map.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit;

import android.text.TextUtils;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.ProductListResponse;

import java.util.Map;
import java.util.Set;

import static java.util.Objects.requireNonNull;

/**
 * A skin care product as the skin pages show it: from the brand catalog (with the score ranges and
 * ages it suits) or from a local product list (acne products, no ranges).
 */
public final class Product {

    /** The skin scores a product is recommended for. */
    public enum Type {
        SPOT,
        WRINKLE,
        TEXTURE,
        DARK_CIRCLE
    }

    /** The inclusive score range a product is recommended for. */
    public static final class Score {
        /**
         * For min 40 and max 60, matches(40) and matches(60) are true, and matches(61) is false.
         */
        private final int min;
        private final int max;

        Score(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }

        public boolean matches(int score) {
            return score >= min && score <= max;
        }
    }

    private final String id;
    private final String routineId;
    private final String name;
    private final String description;
    private final String brandName;
    private final String imageUrl;
    private final String brandId;
    private final String brandImageUrl;
    private final String readMoreUrl;
    private final String url;
    private final String moreUrl;
    private final String storeUrl;
    private final String price;
    private final boolean soldOut;
    private final boolean purchasable;
    private final boolean priceDisplayed;
    private final int minAge;
    private final int maxAge;
    /**
     * Both public ways of building a product set an ImmutableMap here. The copy constructor reuses
     * the original's map.
     */
    private final Map<Type, Score> scores;
    /** The score type this product was picked for, or null. */
    private final Type type;

    /**
     * Strings are normalised here, so a null price becomes "" and TextUtils.isEmpty checks work on
     * the getters.
     */
    private Product(String id, String routineId, String name, String description, String brandName, String imageUrl,
                    String brandId, String brandImageUrl, String readMoreUrl, String url, String moreUrl, String storeUrl, String price, boolean soldOut, boolean purchasable,
                    boolean priceDisplayed, int minAge, int maxAge, Map<Type, Score> scores, Type type) {
        this.id = Strings.nullToEmpty(id);
        this.routineId = Strings.nullToEmpty(routineId);
        this.name = Strings.nullToEmpty(name);
        this.description = Strings.nullToEmpty(description);
        this.brandName = Strings.nullToEmpty(brandName);
        this.imageUrl = Strings.nullToEmpty(imageUrl);
        this.brandId = Strings.nullToEmpty(brandId);
        this.brandImageUrl = Strings.nullToEmpty(brandImageUrl);
        this.readMoreUrl = Strings.nullToEmpty(readMoreUrl);
        this.url = Strings.nullToEmpty(url);
        this.moreUrl = Strings.nullToEmpty(moreUrl);
        this.storeUrl = Strings.nullToEmpty(storeUrl);
        this.price = Strings.nullToEmpty(price);
        this.soldOut = soldOut;
        this.purchasable = purchasable;
        this.priceDisplayed = priceDisplayed;
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.scores = scores;
        this.type = type;
    }

    /** The same product, picked for the score type. */
    public Product(Product product, Type type) {
        this(product.id, product.routineId, product.name, product.description, product.brandName, product.imageUrl,
                product.brandId, product.brandImageUrl, product.readMoreUrl, product.url, product.moreUrl, product.storeUrl, product.price, product.soldOut, product.purchasable,
                product.priceDisplayed, product.minAge, product.maxAge, product.scores, requireNonNull(type));
    }

    /** A product of a local product list: no score ranges, any age, opened by its action URL. */
    public Product(SkinCareDaily.Product product) {
        this(product.id, product.routineId, product.name, "", product.brandName, product.imageUrl,
                TextUtils.isEmpty(product.brandId) ? product.brandName : product.brandId, product.brandImageUrl,
                product.readMoreUrl, product.actionUrl, product.actionUrl, product.storeUrl, "", false, false,
                false, 0, Integer.MAX_VALUE, ImmutableMap.<Type, Score>of(), null);
    }

    /** A product of the brand catalog; the score types it has ranges for are its tags. */
    public static Product fromEntry(ProductListResponse.ProductEntry entry) {
        ProductListResponse.ProductDetail d = requireNonNull(entry.getPayload());
        ImmutableMap.Builder<Type, Score> scores = ImmutableMap.builder();
        ProductListResponse.SkinCareScore s = d.getSkinCareScore();
        if (s != null) {
            put(scores, Type.SPOT, s.getSpot());
            put(scores, Type.WRINKLE, s.getWrinkle());
            put(scores, Type.TEXTURE, s.getTexture());
            put(scores, Type.DARK_CIRCLE, s.getDarkCircle());
        }
        String id = TextUtils.isEmpty(d.getProductId()) ? entry.getProductId() : d.getProductId();
        String moreUrl = TextUtils.isEmpty(d.getProductDetailUrl()) ? d.getDetailUrl() : d.getProductDetailUrl();
        return new Product(id, d.getRoutineId(), d.getProductName(), d.getProductDesc(), d.getBrandName(), d.getImageUrl(),
                d.getBrandName(), d.getBrandImageUrl(), d.getPostUrl(), d.getDetailUrl(), moreUrl, d.getFindStoreUrl(), d.getFormattedSellingPrice(), d.isSoldOut(), d.isBuyable(),
                d.isPriceDisplayed(), d.getMinAge(), d.getMaxAge(), scores.build(), null);
    }

    /**
     * Each type is put at most once per builder, which ImmutableMap.Builder needs because
     * duplicate keys make build() throw.
     */
    private static void put(ImmutableMap.Builder<Type, Score> scores, Type type, ProductListResponse.ScoreRange range) {
        if (range != null) {
            scores.put(type, new Score(range.getMinScore(), range.getMaxScore()));
        }
    }

    public String getId() {
        return id;
    }

    public String getProductId() {
        return id;
    }

    public String getRoutineId() {
        return routineId;
    }

    public String getRoutine() {
        return routineId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getBrandImageUrl() {
        return brandImageUrl;
    }

    /** The page about the product's skin care routine (read more). */
    public String getReadMoreUrl() {
        return readMoreUrl;
    }

    /** The product's detail page. */
    public String getUrl() {
        return url;
    }

    public String getMoreUrl() {
        return moreUrl;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public String getPrice() {
        return price;
    }

    public boolean isSoldOut() {
        return soldOut;
    }

    public boolean isPurchasable() {
        return purchasable;
    }

    public boolean isPriceDisplayed() {
        return priceDisplayed;
    }

    public Type getType() {
        return type;
    }

    /**
     * Both bounds are inclusive: with ages 20 to 35, 35 passes and 36 fails.
     */
    public boolean isSuitableForAge(int age) {
        return age >= minAge && age <= maxAge;
    }

    public Optional<Score> getScore(Type type) {
        // The result is absent when the product has no range for the type.
        return Optional.fromNullable(scores.get(type));
    }

    /**
     * The copy is a fresh ImmutableSet, so callers cannot change the product's score map through
     * it.
     */
    public Set<Type> getTags() {
        return ImmutableSet.copyOf(scores.keySet());
    }
}
