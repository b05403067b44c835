// Stand-in for the camera library's skin analysis engine: it measures the face in a picture from its pixels.
package com.pf.makeupcam.camera;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pf.makeupcam.camera.acne.AcneScore;

/**
 * The face is the skin-toned part of the picture, its features (eyes, brows, mouth) the dark
 * pixels inside it. Framing, turn, scores and acne counts are measured on a grid of at most 160
 * columns.
 */
public final class SkinAnalyzer {
    private static final int MAX_COLUMNS = 160;

    private final int cols;
    private final int rows;
    private final int[] rgb;
    private final boolean[] skin;
    private int skinCount;
    private float meanLuma;
    private int left = Integer.MAX_VALUE;
    private int top = Integer.MAX_VALUE;
    private int right = -1;
    private int bottom = -1;
    private float centreX;
    private float centreY;
    private int featureCount;
    private float featureX;
    private int eyeFeatures;

    private SkinAnalyzer(Bitmap picture) {
        int step = Math.max(1, (picture.getWidth() + MAX_COLUMNS - 1) / MAX_COLUMNS);
        cols = picture.getWidth() / step;
        rows = picture.getHeight() / step;
        rgb = new int[cols * rows];
        skin = new boolean[cols * rows];
        int[] line = new int[picture.getWidth()];
        float lumaSum = 0;
        for (int y = 0; y < rows; y++) {
            picture.getPixels(line, 0, picture.getWidth(), 0, y * step, picture.getWidth(), 1);
            for (int x = 0; x < cols; x++) {
                int c = line[x * step];
                int i = y * cols + x;
                rgb[i] = c;
                if (isSkin(c)) {
                    skin[i] = true;
                    skinCount++;
                    lumaSum += luma(c);
                    centreX += x;
                    centreY += y;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (!hasFace()) {
            return;
        }
        meanLuma = lumaSum / skinCount;
        centreX /= skinCount;
        centreY /= skinCount;
        int middle = (top + bottom) / 2;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                if (isFeature(y * cols + x)) {
                    featureCount++;
                    featureX += x;
                    if (y < middle) {
                        eyeFeatures++;
                    }
                }
            }
        }
        if (featureCount > 0) {
            featureX /= featureCount;
        }
    }

    static SkinAnalyzer of(Bitmap picture) {
        return new SkinAnalyzer(picture);
    }

    /** A face is found when at least 3% of the picture is skin. */
    boolean hasFace() {
        return skinCount >= 50 && skinCount >= cols * rows * 0.03f;
    }

    /** How well the face is framed (qualities 0 when there is none). */
    SkinCare.SkinCareCheckResult check() {
        SkinCare.SkinCareCheckResult result = new SkinCare.SkinCareCheckResult();
        result.m_is_face_detected = hasFace();
        if (!result.m_is_face_detected) {
            return result;
        }
        float width = right - left + 1;
        if (width < cols * 0.25f) {
            result.m_face_area_quality = 1;
        } else if (Math.abs(centreX - cols / 2f) > cols * 0.15f || Math.abs(centreY - rows / 2f) > rows * 0.15f) {
            result.m_face_area_quality = 2;
        } else {
            result.m_face_area_quality = 3;
        }
        result.m_lighting_quality = meanLuma < 80 || meanLuma > 235 ? 1 : meanLuma < 120 ? 2 : 3;
        result.m_face_frontal_quality = Math.abs(tilt()) < 10 ? 2 : 1;
        // Bare eyes show as a few dark pixels in the upper half of the face; none, or a dark band
        // over much of it (glasses), is not bare.
        float upperHalf = width * ((bottom - top) / 2 + 1);
        result.m_naked_eye_quality = eyeFeatures > 0 && eyeFeatures < upperHalf * 0.15f ? 1 : 0;
        return result;
    }

    /** The face's turn in degrees: how far its features sit from the middle of the face. */
    float tilt() {
        if (featureCount == 0) {
            return 0f;
        }
        float half = (right - left + 1) / 2f;
        float offset = (featureX - (left + right) / 2f) / half;
        return (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, offset))));
    }

    /**
     * Scores of 1..100 (higher is better skin) for the items looked at; 0 for the rest, and for
     * all while the face is not well framed (in the middle, near, frontal and lit).
     */
    SkinCare.SkinAnalysisReport report(boolean wrinkle, boolean spot, boolean texture, boolean darkCircle) {
        SkinCare.SkinAnalysisReport report = new SkinCare.SkinAnalysisReport();
        SkinCare.SkinCareCheckResult framing = check();
        if (framing.m_face_area_quality != 3 || framing.m_face_frontal_quality != 2 || framing.m_lighting_quality == 1) {
            return report;
        }
        float variance = 0;
        float gradient = 0;
        int pairs = 0;
        int spots = 0;
        int inside = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                int i = y * cols + x;
                float l = luma(rgb[i]);
                if (skin[i]) {
                    variance += (l - meanLuma) * (l - meanLuma);
                    if (y + 1 <= bottom && skin[i + cols]) {
                        gradient += Math.abs(l - luma(rgb[i + cols]));
                        pairs++;
                    }
                }
                if (isInsideFace(x, y)) {
                    inside++;
                    if (!isFeature(i) && l < meanLuma * 0.85f) {
                        spots++;
                    }
                }
            }
        }
        float deviation = (float) Math.sqrt(variance / skinCount);
        int textureScore = score(100 - 2 * deviation);
        int wrinkleScore = score(100 - 3 * (pairs > 0 ? gradient / pairs : 0));
        int spotScore = score(100 - 400f * spots / Math.max(1, inside));
        // Under the eyes: the band at 45..55% of the face height against the whole face.
        float band = 0;
        int bandCount = 0;
        int from = top + (bottom - top) * 45 / 100;
        int to = top + (bottom - top) * 55 / 100;
        for (int y = from; y <= to; y++) {
            for (int x = left; x <= right; x++) {
                if (skin[y * cols + x]) {
                    band += luma(rgb[y * cols + x]);
                    bandCount++;
                }
            }
        }
        float darkness = bandCount > 0 ? Math.max(0, (meanLuma - band / bandCount) / meanLuma) : 0;
        int darkCircleScore = score(100 - 200 * darkness);
        report.texture_report = texture ? textureScore : 0;
        report.wrinkle_report = wrinkle ? wrinkleScore : 0;
        report.spot_report = spot ? spotScore : 0;
        report.dark_circle_report = darkCircle ? darkCircleScore : 0;
        report.total_score = Math.round((textureScore + wrinkleScore + spotScore + darkCircleScore) / 4f);
        report.skin_age = Math.max(18, Math.min(80, Math.round(18 + (100 - report.total_score) * 0.6f)));
        return report;
    }

    /** Counts of small blobs on the face: red ones (pimples), black ones (blackheads), brown ones (marks). */
    AcneScore acne() {
        if (!hasFace()) {
            return new AcneScore(0, 0, 0, 0);
        }
        int maxBlob = Math.max(4, skinCount / 200);
        int[] counts = new int[3];
        boolean[] seen = new boolean[cols * rows];
        int[] stack = new int[cols * rows];
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                int kind = blemish(y * cols + x);
                if (kind < 0 || seen[y * cols + x] || !isInsideFace(x, y)) {
                    continue;
                }
                // One blob: the connected pixels of the same kind.
                int size = 0;
                int n = 0;
                stack[n++] = y * cols + x;
                seen[y * cols + x] = true;
                while (n > 0) {
                    int i = stack[--n];
                    size++;
                    int bx = i % cols;
                    int by = i / cols;
                    int[] next = {bx > left ? i - 1 : -1, bx < right ? i + 1 : -1, by > top ? i - cols : -1, by < bottom ? i + cols : -1};
                    for (int j : next) {
                        if (j >= 0 && !seen[j] && blemish(j) == kind) {
                            seen[j] = true;
                            stack[n++] = j;
                        }
                    }
                }
                if (size <= maxBlob) {
                    counts[kind]++;
                }
            }
        }
        int pimples = counts[0];
        int grade = pimples == 0 ? 0 : pimples <= 2 ? 1 : pimples <= 10 ? 2 : pimples <= 20 ? 3 : pimples <= 40 ? 4 : 5;
        return new AcneScore(grade, counts[1], pimples, counts[2]);
    }

    /** 0 red, 1 black, 2 brown, or -1 for a plain pixel. */
    private int blemish(int i) {
        int c = rgb[i];
        float l = luma(c);
        if (Color.red(c) > 140 && Color.red(c) - Color.green(c) > 70) {
            return 0;
        }
        if (l < 60) {
            return 1;
        }
        if (l < meanLuma * 0.8f && Color.red(c) > Color.blue(c)) {
            return 2;
        }
        return -1;
    }

    /** Inside the face's ellipse, as the skin's bounding box draws it. */
    private boolean isInsideFace(int x, int y) {
        float rx = (right - left + 1) / 2f;
        float ry = (bottom - top + 1) / 2f;
        float dx = (x - (left + right) / 2f) / rx;
        float dy = (y - (top + bottom) / 2f) / ry;
        return dx * dx + dy * dy <= 0.81f;
    }

    private boolean isFeature(int i) {
        return !skin[i] && luma(rgb[i]) < meanLuma * 0.55f && isInsideFace(i % cols, i / cols);
    }

    /** The classic RGB skin rule (daylight); the face detector stand-in finds faces by it too. */
    public static boolean isSkin(int c) {
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);
        return r > 95 && g > 40 && b > 20 && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 15
                && Math.abs(r - g) > 15 && r > g && r > b;
    }

    private static float luma(int c) {
        return 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
    }

    private static int score(float value) {
        return Math.max(1, Math.min(100, Math.round(value)));
    }
}
