/*
 * Creates busy sessions for an item id and index, or one that does nothing.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

public interface SessionFactory {
    BusySession createSession(long itemId, int itemIndex);

    BusySession noOpSession();
}
