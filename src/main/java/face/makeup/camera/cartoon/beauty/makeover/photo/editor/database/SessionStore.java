package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;

/** The images that editing sessions open, by image id. */
public class SessionStore {
    public ImageEntity getImage(long imageId) {
        return MediaData.getSettingStore().getImageEntity(imageId);
    }
}
