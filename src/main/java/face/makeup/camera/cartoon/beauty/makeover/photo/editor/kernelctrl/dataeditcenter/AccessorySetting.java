package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter;

/**
 * The accessories of a render: up to six slots (eye wear, hair band, necklace, the paired
 * earrings and a hat), each an {@link Item} placed on the face by a transform.
 */
public class AccessorySetting {
    /**
     * Where an accessory image is drawn: its centre on the photo (fractions of its width and
     * height, so the same at any size of the photo), scale and rotation.
     */
    public static class Transform {
        private float centerX;
        private float centerY;
        private float scale = 1f;
        private float rotation;

        public Transform() {
        }

        public Transform(Transform other) {
            centerX = other.centerX;
            centerY = other.centerY;
            scale = other.scale;
            rotation = other.rotation;
        }

        public Transform(float centerX, float centerY, float scale, float rotation) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.scale = scale;
            this.rotation = rotation;
        }

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public float getScale() {
            return scale;
        }

        public void setScale(float scale) {
            this.scale = scale;
        }

        public float getRotation() {
            return rotation;
        }

        public void set(float centerX, float centerY, float scale, float rotation) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.scale = scale;
            this.rotation = rotation;
        }
    }

    /** One accessory: its pattern (image), whether it is on, and where it is drawn. */
    public static class Item {
        public String patternGuid;
        public String imagePath;
        public boolean enabled;
        public boolean visible = true;
        /** The transform already holds the export scale, so drawing must not scale it again. */
        public boolean scaleApplied;
        public Transform transform;

        public Item() {
        }

        public Item(String patternGuid, String imagePath, boolean enabled) {
            this.patternGuid = patternGuid;
            this.imagePath = imagePath;
            this.enabled = enabled;
        }

        public Item(Item other) {
            patternGuid = other.patternGuid;
            imagePath = other.imagePath;
            enabled = other.enabled;
            visible = other.visible;
            scaleApplied = other.scaleApplied;
            transform = other.transform != null ? new Transform(other.transform) : null;
        }
    }

    private Item first;
    private Item second;
    private Item third;
    private Item leftPaired;
    private Item rightPaired;
    private Item sixth;

    public AccessorySetting() {
    }

    public AccessorySetting(AccessorySetting other) {
        if (other != null) {
            first = copy(other.first);
            second = copy(other.second);
            third = copy(other.third);
            leftPaired = copy(other.leftPaired);
            rightPaired = copy(other.rightPaired);
            sixth = copy(other.sixth);
        }
    }

    private static Item copy(Item item) {
        return item == null ? null : new Item(item);
    }

    /** True for an item that is on and shown. */
    public static boolean isVisible(Item item) {
        return item != null && item.enabled && item.visible;
    }

    public boolean hasAccessories() {
        return isVisible(first) || isVisible(second) || isVisible(third) || isVisible(leftPaired)
                || isVisible(rightPaired) || isVisible(sixth);
    }

    public Item getFirstAccessory() {
        return first;
    }

    public void setFirstAccessory(Item item) {
        first = item;
    }

    public Item getSecondAccessory() {
        return second;
    }

    public void setSecondAccessory(Item item) {
        second = item;
    }

    public Item getThirdAccessory() {
        return third;
    }

    public void setThirdAccessory(Item item) {
        third = item;
    }

    public Item getLeftPairedAccessory() {
        return leftPaired;
    }

    public void setLeftPairedAccessory(Item item) {
        leftPaired = item;
    }

    public Item getRightPairedAccessory() {
        return rightPaired;
    }

    public void setRightPairedAccessory(Item item) {
        rightPaired = item;
    }

    public Item getSixthAccessory() {
        return sixth;
    }

    public void setSixthAccessory(Item item) {
        sixth = item;
    }
}
