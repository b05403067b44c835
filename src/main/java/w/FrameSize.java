/*
 * An immutable width and height pair that is compared by value, so two sizes with the same
 * dimensions are equal and hash alike. It prints as, for example, 1920x1080.
 */
package w;

/**
 * The size of a camera frame in pixels.
 */
public final class FrameSize {
    private final int width;
    private final int height;

    public FrameSize(final int width, final int height) {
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
        if (!(o instanceof FrameSize)) {
            return false;
        }
        final FrameSize other = (FrameSize) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // For 1920x1080 this gives 31 * 1920 + 1080 = 60600, and equal sizes always give equal
        // hashes.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
