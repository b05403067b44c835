package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.unzipped;

import java.io.File;

/** An unzipped template with the plain layout: its files in one folder. */
public class UnzippedBasicMetadata extends UnzippedMetadata {
    public UnzippedBasicMetadata(String folderPath, int version) {
        super(folderPath, version);
    }

    public UnzippedBasicMetadata(File folder, int version) {
        super(folder.getAbsolutePath(), version);
    }
}
