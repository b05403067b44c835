/*
 * Immutable pixel width and height with value equality: two instances are equal exactly when both
 * numbers match, hashCode mixes the same two fields, and toString gives width, "x", height, e.g.
 * 1920x1080.
 */
package w;

/**
 * A width and height in pixels (a camera preview or view size).
 */
public final class Size {
    private final int width;
    private final int height;

    public Size(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Size)) {
            return false;
        }
        final Size other = (Size) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // 1920 by 1080 hashes to 31 * 1920 + 1080 = 60600.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
