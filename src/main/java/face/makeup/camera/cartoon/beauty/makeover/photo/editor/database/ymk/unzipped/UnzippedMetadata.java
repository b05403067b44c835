package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.unzipped;

import java.io.File;

/** Where a downloaded template was unzipped, and the version of its layout. */
public abstract class UnzippedMetadata {
    private final String folderPath;
    private final int version;

    protected UnzippedMetadata(String folderPath, int version) {
        this.folderPath = folderPath;
        this.version = version;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public File getFolder() {
        return new File(folderPath);
    }

    public int getVersion() {
        return version;
    }
}
