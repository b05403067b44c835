/*
 * Library item for one photo, identified by album id and photo id; EMPTY and PLACEHOLDER are two
 * separate shared instances, both built with -1 for each id.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photopage;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.LibraryItem;

public class PhotoItem extends LibraryItem {
    public static final PhotoItem EMPTY = new PhotoItem(-1, -1);
    public static final PhotoItem PLACEHOLDER = new PhotoItem(-1, -1);

    public PhotoItem(long albumId, long id) {
        super(albumId, id);
    }

}
