// Stand-in for the camera library's eyebrow effect parameters; plain data.
package com.pf.makeupcam.camera;

public class EyebrowEffectParams {

    public static class Builder {
        private final EyebrowEffectParams built = new EyebrowEffectParams();

        public Builder setX(float x) {
            built.x = x;
            return this;
        }

        public Builder setY(float y) {
            built.y = y;
            return this;
        }

        public Builder setThickness(float thickness) {
            built.thickness = thickness;
            return this;
        }

        public Builder setStrength(float strength) {
            built.strength = strength;
            return this;
        }

        public Builder setShape(float shape) {
            built.shape = shape;
            return this;
        }

        public Builder setDx(float dx) {
            built.dx = dx;
            return this;
        }

        public Builder setDy(float dy) {
            built.dy = dy;
            return this;
        }

        public EyebrowEffectParams build() {
            return built;
        }
    }

    private float x;
    private float y;
    private float thickness;
    private float strength;
    private float shape;
    private float dx;
    private float dy;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getThickness() {
        return thickness;
    }

    public float getStrength() {
        return strength;
    }

    public float getShape() {
        return shape;
    }

    public float getDx() {
        return dx;
    }

    public float getDy() {
        return dy;
    }
}
