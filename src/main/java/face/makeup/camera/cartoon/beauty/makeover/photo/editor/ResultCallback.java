/*
 * Deprecated three-way outcome callback with separate payload types for result, error and
 * cancellation.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

/** Legacy callback mechanism */
@Deprecated
public interface ResultCallback<T_Result, T_Error, T_Cancel>
{
    @Deprecated
    public void onResult(T_Result data);

    @Deprecated
    public void onError(T_Error data);

    @Deprecated
    public void onCancel(T_Cancel data);
}
