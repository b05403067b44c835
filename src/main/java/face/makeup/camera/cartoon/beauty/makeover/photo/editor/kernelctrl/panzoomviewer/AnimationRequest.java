package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer;

import android.graphics.PointF;

/** A pan/zoom move of the image view: where to focus, from and to which scale, how long. */
public final class AnimationRequest {
    /** Focus on a point of the image (image pixels) at the end scale. */
    public static final int FOCUS = 1;
    /** Back to the whole image fitted in the view. */
    public static final int RESET = 2;

    public final int type;
    public final PointF focusPoint;
    /** A negative start scale means "from the current scale". */
    public final float startScale;
    public final float endScale;
    public final boolean animated;
    public final boolean adjustBounds;
    public final long duration;

    private AnimationRequest(Builder b) {
        type = b.type;
        focusPoint = b.focusPoint;
        startScale = b.startScale;
        endScale = b.endScale;
        animated = b.animated;
        adjustBounds = b.adjustBounds;
        duration = b.duration;
    }

    public static final class Builder {
        private int type = FOCUS;
        private PointF focusPoint = new PointF();
        private float startScale = -1f;
        private float endScale = 1f;
        private boolean animated;
        private boolean adjustBounds = true;
        private long duration = 300L;

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setFocusPoint(PointF point) {
            this.focusPoint = point != null ? new PointF(point.x, point.y) : new PointF();
            return this;
        }

        public Builder setStartScale(float scale) {
            this.startScale = scale;
            return this;
        }

        public Builder setEndScale(float scale) {
            this.endScale = scale;
            return this;
        }

        public Builder setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder setAdjustBounds(boolean adjustBounds) {
            this.adjustBounds = adjustBounds;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public AnimationRequest build() {
            return new AnimationRequest(this);
        }
    }
}
