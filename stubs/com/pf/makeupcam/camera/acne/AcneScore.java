// Stand-in for the camera library's acne score; plain data.
package com.pf.makeupcam.camera.acne;

public class AcneScore {
    private final int geaGrade;
    private final int blackheadCount;
    private final int pimpleCount;
    private final int pigmentedMarkCount;

    public AcneScore(int geaGrade, int blackheadCount, int pimpleCount, int pigmentedMarkCount) {
        this.geaGrade = geaGrade;
        this.blackheadCount = blackheadCount;
        this.pimpleCount = pimpleCount;
        this.pigmentedMarkCount = pigmentedMarkCount;
    }

    public int getGeaGrade() {
        return geaGrade;
    }

    public int getBlackheadCount() {
        return blackheadCount;
    }

    public int getPimpleCount() {
        return pimpleCount;
    }

    public int getPigmentedMarkCount() {
        return pigmentedMarkCount;
    }
}
