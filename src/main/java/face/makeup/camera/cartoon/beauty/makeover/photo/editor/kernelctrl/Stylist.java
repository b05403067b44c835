package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

public class Stylist {
    public static Stylist getInstance() { return null; }
    public static class StylistRequest {
        public static class Builder {
            public Builder(face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter c, BeautifierTaskInfo i) {}
            public StylistRequest build() { return null; }
        }
    }
    public enum StylistCategory { X }
    public enum MotionName { X }
    public static class WigController {}
    public static class LookStyle { public static class Builder {} }
}
