// Stand-in for the camera library's skin care analysis types; plain data.
package com.pf.makeupcam.camera;

public class SkinCare {
    /** Check results while framing a face for skin care. */
    public enum SkinCareCheckResult {
        OK
    }

    /** Is given skin analysis reports. */
    public interface SkinListener {
    }

    /** A skin analysis report. */
    public static class SkinAnalysisReport {
    }

    /** What a skin analysis looks at. */
    public static class SkinAnalysisParameters {
        public static SkinAnalysisParameters create() {
            return new SkinAnalysisParameters();
        }
    }
}
