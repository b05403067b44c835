/*
 * Callback with start, finish and error notifications that carry no data.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

public interface TaskCallback {
    void onStart();

    void onFinish();

    void onError();
}
