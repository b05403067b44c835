// Stand-in for the camera library's skin care analysis types; plain data.
package com.pf.makeupcam.camera;

public class SkinCare {
    /** How well a face is framed for skin care (qualities: 0 good, higher worse). */
    public static class SkinCareCheckResult {
        public boolean m_is_face_detected;
        public int m_face_area_quality;
        public int m_face_frontal_quality;
        public int m_lighting_quality;
        public int m_naked_eye_quality;
    }

    /** Is given skin analysis reports. */
    public interface SkinListener {
        /** How well the face in the current frame is framed. */
        void onCheckResult(SkinCareCheckResult result);

        void onSkinReport(SkinAnalysisReport report);
    }

    /** A skin analysis report: scores of 0..100 and the skin age (0 when unknown). */
    public static class SkinAnalysisReport {
        public int total_score;
        public int skin_age;
        public int spot_report;
        public int wrinkle_report;
        public int texture_report;
        public int dark_circle_report;
    }

    /** What a skin analysis looks at. */
    public static class SkinAnalysisParameters {
        private boolean debug;
        private boolean showOriginal;
        boolean wrinkle;
        boolean spot;
        boolean texture;
        boolean darkCircle;

        public static SkinAnalysisParameters create() {
            return new SkinAnalysisParameters();
        }

        public SkinAnalysisParameters setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public SkinAnalysisParameters setShowOriginal(boolean showOriginal) {
            this.showOriginal = showOriginal;
            return this;
        }

        public SkinAnalysisParameters setWrinkle(boolean wrinkle) {
            this.wrinkle = wrinkle;
            return this;
        }

        public SkinAnalysisParameters setSpot(boolean spot) {
            this.spot = spot;
            return this;
        }

        public SkinAnalysisParameters setTexture(boolean texture) {
            this.texture = texture;
            return this;
        }

        public SkinAnalysisParameters setDarkCircle(boolean darkCircle) {
            this.darkCircle = darkCircle;
            return this;
        }
    }
}
