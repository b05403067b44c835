package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

/**
 * Result of an asynchronous task: exactly one of the three methods is called once.
 *
 * @param <T_Result> the result payload
 * @param <T_Error>  the error payload
 * @param <T_Cancel> the cancel payload
 */
public interface TaskCallback<T_Result, T_Error, T_Cancel> {
    void onComplete(T_Result result);

    void onError(T_Error error);

    void onCancel(T_Cancel cancel);
}
