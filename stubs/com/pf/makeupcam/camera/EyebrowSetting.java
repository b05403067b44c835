// Stand-in for the camera library's eyebrow shape setting; plain data.
package com.pf.makeupcam.camera;

public class EyebrowSetting {

    public static class Builder {
        private final EyebrowSetting built = new EyebrowSetting();

        public Builder setCurvature(float curvature) {
            built.curvature = curvature;
            return this;
        }

        public Builder setThickness(float thickness) {
            built.thickness = thickness;
            return this;
        }

        public Builder setPositionX(float positionX) {
            built.positionX = positionX;
            return this;
        }

        public Builder setPositionY(float positionY) {
            built.positionY = positionY;
            return this;
        }

        public Builder setShapeIntensity(float shapeIntensity) {
            built.shapeIntensity = shapeIntensity;
            return this;
        }

        public Builder setHeadPosition(float headPosition) {
            built.headPosition = headPosition;
            return this;
        }

        public Builder setTailPosition(float tailPosition) {
            built.tailPosition = tailPosition;
            return this;
        }

        // The live panel's names: the brow's height is its thickness, the arch its curvature.
        public Builder positionX(int positionX) {
            return setPositionX(positionX);
        }

        public Builder positionY(int positionY) {
            return setPositionY(positionY);
        }

        public Builder width(int width) {
            built.width = width;
            return this;
        }

        public Builder height(int height) {
            return setThickness(height);
        }

        public Builder shape(int shape) {
            return setShapeIntensity(shape);
        }

        public Builder tail(int tail) {
            return setTailPosition(tail);
        }

        public Builder arch(int arch) {
            return setCurvature(arch);
        }

        public EyebrowSetting build() {
            return built;
        }
    }

    private float curvature;
    private float thickness;
    private float positionX;
    private float positionY;
    private float shapeIntensity;
    private float headPosition;
    private float tailPosition;
    private float width;

    public float getWidth() {
        return width;
    }

    public float getCurvature() {
        return curvature;
    }

    public float getThickness() {
        return thickness;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public float getShapeIntensity() {
        return shapeIntensity;
    }

    public float getHeadPosition() {
        return headPosition;
    }

    public float getTailPosition() {
        return tailPosition;
    }
}
