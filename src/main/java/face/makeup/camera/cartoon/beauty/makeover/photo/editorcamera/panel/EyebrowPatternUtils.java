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
