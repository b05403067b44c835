/*
 * Immutable set of width, height and left, top and right padding, filled through
 * IntParamsBuilder's chained setters and fixed by build().
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

public class IntParams {

    public final int width;
    public final int height;
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;

    /**
     * Built with no setter calls, so every field is -1.
     */
    public static IntParams DEFAULT = new IntParamsBuilder().build();

    private IntParams(IntParamsBuilder builder) {
        width = builder.width;
        height = builder.height;
        paddingLeft = builder.paddingLeft;
        paddingTop = builder.paddingTop;
        paddingRight = builder.paddingRight;
    }


    public static class IntParamsBuilder {
        /**
         * Each value stays -1 until its setter is called, so a built IntParams holds -1 for
         * anything left unset.
         */
        private int width = -1;
        private int height = -1;
        private int paddingLeft = -1;
        private int paddingTop = -1;
        private int paddingRight = -1;

        public IntParamsBuilder() {
        }

        /**
         * Copies the builder's current values, so later setter calls don't change instances
         * already built.
         */
        public IntParams build() {
            return new IntParams(this);
        }

        public IntParamsBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public IntParamsBuilder setHeight(int height) {
            this.height = height;
            return this;
        }

        public IntParamsBuilder setPaddingLeft(int paddingLeft) {
            this.paddingLeft = paddingLeft;
            return this;
        }

        public IntParamsBuilder setPaddingTop(int paddingTop) {
            this.paddingTop = paddingTop;
            return this;
        }

        public IntParamsBuilder setPaddingRight(int paddingRight) {
            this.paddingRight = paddingRight;
            return this;
        }
    }
}
