// Stand-in for the camera library's acne capture result; plain data.
package com.pf.makeupcam.camera.acne;

import android.graphics.Bitmap;

import java.util.List;

public class AcneCaptureResult {
    private final Bitmap originalImage;
    private final Bitmap resultImage;
    private final Bitmap afterImage;
    private final AcneScore score;
    private final List<?> faceInfos;

    public AcneCaptureResult(Bitmap originalImage, Bitmap resultImage, Bitmap afterImage, AcneScore score, List<?> faceInfos) {
        this.originalImage = originalImage;
        this.resultImage = resultImage;
        this.afterImage = afterImage;
        this.score = score;
        this.faceInfos = faceInfos;
    }

    public Bitmap getOriginalImage() {
        return originalImage;
    }

    public Bitmap getResultImage() {
        return resultImage;
    }

    public Bitmap getAfterImage() {
        return afterImage;
    }

    public AcneScore getScore() {
        return score;
    }

    public List<?> getFaceInfos() {
        return faceInfos;
    }
}
