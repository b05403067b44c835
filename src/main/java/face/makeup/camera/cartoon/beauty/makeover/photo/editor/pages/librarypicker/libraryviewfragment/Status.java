/*
 * Holds the library picker's view state, meaning which view type is shown (album view by default)
 * and an optional album id, in a Serializable object so it can be saved and restored through Java
 * serialization.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.libraryviewfragment;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.LibraryViewFragment;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Status implements Serializable {
    private static final long serialVersionUID = 1L;

    private LibraryViewFragment.ViewType mViewType = LibraryViewFragment.ViewType.ALBUM_VIEW;
    /**
     * Boxed so it can be null, and it stays null until setAlbumId is called.
     */
    private Long mAlbumId;

    public LibraryViewFragment.ViewType getViewType() {
        return mViewType;
    }

    public void setViewType(LibraryViewFragment.ViewType viewType) {
        mViewType = viewType;
    }

    public Long getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(Long albumId) {
        this.mAlbumId = albumId;
    }

    /**
     * Uses default field deserialization, and any exception it throws is caught here and not
     * passed on to the caller.
     */
    private void readObject(ObjectInputStream aInputStream) {
        try {
            aInputStream.defaultReadObject();
        } catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * Same as readObject: default field serialization, with any exception caught here.
     */
    private void writeObject(ObjectOutputStream aOutputStream) {
        try {
            aOutputStream.defaultWriteObject();
        } catch (Exception ex) {
            // Ignore
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        return sb.toString();
    }

}
