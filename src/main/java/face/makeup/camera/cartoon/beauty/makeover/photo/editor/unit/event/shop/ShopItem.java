/*
 * Immutable Gson model of one shop look. It holds a GUID, a thumbnail, and two pairs of action
 * image and link: CloudLookManager uses the in-place pair when the item is in place and the
 * not-in-place pair when the item is the preview item. Instances come either from Gson through the
 * no-arg constructor or from Builder.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.shop;

import com.pf.common.annotation.GsonModel;

@GsonModel
public class ShopItem {
    /**
     * GUID of ShopItem
     */
    private final String guid;
    /**
     * ActionImage for in place
     */
    private final String actionImageURL;
    /**
     * ThumbImage for panel
     */
    private final String thumbnailURL;
    /**
     * ActionLink for in place
     */
    private final String actionLink;
    /**
     * The place where the item reside
     */
    private final String promotionPlace;
    /**
     * In place (TRUE) or not in place (FALSE)
     */
    private final boolean inplace;
    /**
     * ActionImage for not in place
     */
    private final String notInplaceActionImageURL;
    /**
     * ActionLink for not in place
     */
    private final String notInplaceActionLink;

    /**
     * Gson fills objects made through this constructor, so JSON fields that are left out keep
     * these values: "" for each string and false for inplace.
     */
    private ShopItem() {
        this.guid = "";
        this.actionImageURL = "";
        this.thumbnailURL = "";
        this.actionLink = "";
        this.promotionPlace = "";
        this.inplace = false;
        this.notInplaceActionImageURL = "";
        this.notInplaceActionLink = "";
    }

    /**
     * Copies each builder field. A setter that was never called leaves its string null (and
     * inplace false), unlike the "" that Gson-made objects get.
     */
    private ShopItem(Builder builder) {
        this.guid = builder.guid;
        this.actionImageURL = builder.actionImageURL;
        this.thumbnailURL = builder.thumbnailURL;
        this.actionLink = builder.actionLink;
        this.promotionPlace = builder.promotionPlace;
        this.inplace = builder.inplace;
        this.notInplaceActionImageURL = builder.notInplaceActionImageURL;
        this.notInplaceActionLink = builder.notInplaceActionLink;
    }

    public String getGuid() {
        return guid;
    }

    public String getActionImageURL() {
        return actionImageURL;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public String getActionLink() {
        return actionLink;
    }

    public String getPromotionPlace() {
        return promotionPlace;
    }

    public boolean isInplace() {
        return inplace;
    }

    public String getNotInplaceActionImageURL() {
        return notInplaceActionImageURL;
    }

    public String getNotInplaceActionLink() {
        return notInplaceActionLink;
    }

    /**
     * The GUID is fixed when the builder is created; every other field is optional, and the
     * setters chain.
     */
    public static final class Builder {
        private String actionImageURL;
        private String thumbnailURL;
        private String actionLink;
        private String promotionPlace;
        private boolean inplace;
        private String notInplaceActionImageURL;
        private String notInplaceActionLink;
        private final String guid;

        public Builder(String guid) {
            this.guid = guid;
        }

        public Builder setActionImageURL(String actionImageURL) {
            this.actionImageURL = actionImageURL;
            return this;
        }

        public Builder setThumbnailURL(String thumbnailURL) {
            this.thumbnailURL = thumbnailURL;
            return this;
        }

        public Builder setActionLink(String actionLink) {
            this.actionLink = actionLink;
            return this;
        }

        public Builder setPromotionPlace(String promotionPlace) {
            this.promotionPlace = promotionPlace;
            return this;
        }

        public Builder setInplace(boolean inplace) {
            this.inplace = inplace;
            return this;
        }

        public Builder setNotInplaceActionImageURL(String notInplaceActionImageURL) {
            this.notInplaceActionImageURL = notInplaceActionImageURL;
            return this;
        }

        public Builder setNotInplaceActionLink(String notInplaceActionLink) {
            this.notInplaceActionLink = notInplaceActionLink;
            return this;
        }


        /**
         * Each call makes a new item from the builder's current values, so one builder can produce
         * several items.
         */
        public ShopItem build() {
            return new ShopItem(this);
        }
    }

    /**
     * Pairs each promotion place with the type-name string that getTypeName returns.
     */
    public enum PromotionPlace {
        PROMOTE_NATURAL("Makeup Cam/Nature"),
        PROMOTE_COSTUME("Costume");

        private final String typeName;

        PromotionPlace(String typeName) {
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }
    }
}
