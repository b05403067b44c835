package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.libraryview.ItemViewTag;

/** An item of the photo library (a photo or an album) and the load state of its view. */
public class LibraryItem {
    private final long albumId;
    private final long id;
    private volatile ItemViewTag.ItemState state = ItemViewTag.ItemState.Init;

    public LibraryItem(long albumId, long id) {
        this.albumId = albumId;
        this.id = id;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getId() {
        return id;
    }

    public ItemViewTag.ItemState getState() {
        return state;
    }

    public void setState(ItemViewTag.ItemState state) {
        this.state = state;
    }
}
