/*
 * Pairs a stored photo record with its image record for the picker grid; the album id and photo id
 * for the PhotoItem base are read from the photo, so the photo must not be null.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.photopicker;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ImageEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.PhotoEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photopage.PhotoItem;

final class PhotoPickerItem extends PhotoItem {
    final PhotoEntity photo;
    final ImageEntity info;

    PhotoPickerItem(PhotoEntity photo, ImageEntity info) {
        super(photo.getAlbumId(), photo.getId());
        this.photo = photo;
        this.info = info;
    }
}
