// Stand-in for the camera library's eyebrow shape parameters; plain data.
package com.pf.makeupcam.camera;

public class EyebrowShapeParams {

    public static class Builder {
        private final EyebrowShapeParams built = new EyebrowShapeParams();

        public Builder setXPosition(float xPosition) {
            built.xPosition = xPosition;
            return this;
        }

        public Builder setYPosition(float yPosition) {
            built.yPosition = yPosition;
            return this;
        }

        public Builder setWidth(float width) {
            built.width = width;
            return this;
        }

        public Builder setHeight(float height) {
            built.height = height;
            return this;
        }

        public Builder setShape(float shape) {
            built.shape = shape;
            return this;
        }

        public Builder setTail(float tail) {
            built.tail = tail;
            return this;
        }

        public Builder setArch(float arch) {
            built.arch = arch;
            return this;
        }

        public EyebrowShapeParams build() {
            return built;
        }
    }

    private float xPosition;
    private float yPosition;
    private float width;
    private float height;
    private float shape;
    private float tail;
    private float arch;

    public float getXPosition() {
        return xPosition;
    }

    public float getYPosition() {
        return yPosition;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getShape() {
        return shape;
    }

    public float getTail() {
        return tail;
    }

    public float getArch() {
        return arch;
    }
}
