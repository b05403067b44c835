package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.albumpage;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.AlbumEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.LibraryItem;

/** An album of the photo library as the album page shows it: name, photo count and cover. */
public class AlbumItem extends LibraryItem {
    public final String albumName;
    public final long albumId;
    private final int photoCount;
    private final long coverId;
    private final boolean sample;
    private final AlbumEntity album;

    public AlbumItem(AlbumEntity album) {
        super(album.getId(), album.getId());
        this.album = album;
        this.albumName = album.getName();
        this.albumId = album.getId();
        this.photoCount = album.getPhotoCount();
        this.coverId = album.getCoverImageId();
        this.sample = album.isSample();
    }

    public String getAlbumName() {
        return albumName;
    }

    @Override
    public long getAlbumId() {
        return albumId;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    /** The image id of the album's cover. */
    public long getCoverId() {
        return coverId;
    }

    /** The album of the app's sample photos. */
    public boolean isSample() {
        return sample;
    }

    public AlbumEntity getAlbumEntity() {
        return album;
    }
}
