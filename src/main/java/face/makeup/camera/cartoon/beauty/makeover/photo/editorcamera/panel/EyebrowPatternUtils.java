package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyebrows.EyebrowsPanel;

import java.util.Map;

/**
 * The eyebrow pattern values (colour/shape intensities per pattern mode, and the 3D shape
 * parameters) shared by the live eyebrow panels. The work is CameraEyebrowPanel's; this keeps the
 * values in the field names the livemakeup panel uses.
 */
public final class EyebrowPatternUtils {
    private EyebrowPatternUtils() {
    }

    /** The 3D eyebrow parameters: colour (3D shape), position, size, tail and arch. */
    public static final class PatternParams {
        public int colorValue;
        public int xPosition;
        public int yPosition;
        public int widthValue;
        public int heightValue;
        public int tailValue;
        public int archValue;

        public PatternParams(int colorValue, int xPosition, int yPosition, int widthValue, int heightValue, int tailValue, int archValue) {
            this.colorValue = colorValue;
            this.xPosition = xPosition;
            this.yPosition = yPosition;
            this.widthValue = widthValue;
            this.heightValue = heightValue;
            this.tailValue = tailValue;
            this.archValue = archValue;
        }
    }

    /**
     * The 3D eyebrow parameters under the makeup library's names (see EyebrowSetting and
     * YMKPrimitiveData.Mask): definition, curvature, thickness, position, head and tail.
     */
    public static final class ShapeParams {
        public int definition;
        public int curvature;
        public int thickness;
        public int positionX;
        public int positionY;
        public int headPosition;
        public int tailPosition;

        public ShapeParams(int definition, int curvature, int thickness, int positionX, int positionY, int headPosition, int tailPosition) {
            this.definition = definition;
            this.curvature = curvature;
            this.thickness = thickness;
            this.positionX = positionX;
            this.positionY = positionY;
            this.headPosition = headPosition;
            this.tailPosition = tailPosition;
        }
    }

    /**
     * Seeds THREE_D from the current edit. For an applied 3D edit the 3D shape (definition),
     * thickness and position are overwritten; the edit carries no curvature, head or tail, so those
     * keep their values.
     */
    public static void restorePatternState(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternSize> values, ShapeParams params) {
        final CameraEyebrowPanel.EyebrowParams eyebrow = new CameraEyebrowPanel.EyebrowParams(params.definition, params.positionX,
                params.positionY, params.thickness, 0, 0, 0);
        CameraEyebrowPanel.restorePatternState(values, eyebrow);
        params.definition = eyebrow.shape;
        params.positionX = eyebrow.x;
        params.positionY = eyebrow.y;
        params.thickness = eyebrow.thickness;
    }

    /** Seeds THREE_D from the current edit; for an applied 3D edit the params are overwritten. */
    public static void restorePatternState(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternSize> values, PatternParams params) {
        final CameraEyebrowPanel.EyebrowParams eyebrow = new CameraEyebrowPanel.EyebrowParams(params.colorValue, params.xPosition,
                params.yPosition, params.widthValue, params.heightValue, params.tailValue, params.archValue);
        CameraEyebrowPanel.restorePatternState(values, eyebrow);
        params.colorValue = eyebrow.shape;
        params.xPosition = eyebrow.x;
        params.yPosition = eyebrow.y;
        params.widthValue = eyebrow.thickness;
        params.heightValue = eyebrow.strength;
        params.tailValue = eyebrow.dx;
        params.archValue = eyebrow.dy;
    }

    public static void putPatternParams(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternSize> values, EyebrowsPanel.PatternMode mode, int color, int shape) {
        CameraEyebrowPanel.putPatternParams(values, mode, color, shape);
    }

    public static EyebrowsPanel.PatternSize getPatternParams(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternSize> values, EyebrowsPanel.PatternMode mode) {
        return CameraEyebrowPanel.getPatternParams(values, mode);
    }
}
