/*
 * Base category; unless overridden, getters return -1 for id and time and false for the new flag.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk;

public abstract class Category {
    public long getCategoryId() {
        return -1L;
    }

    public boolean isShowNew() {
        return false;
    }

    public long getLastModified() {
        return -1L;
    }
}
