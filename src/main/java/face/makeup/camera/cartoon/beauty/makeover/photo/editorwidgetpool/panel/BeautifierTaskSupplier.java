/*
 * Deprecated single-method source of a pending BeautifierTaskInfo, handed back as a Guava
 * ListenableFuture.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel;

import com.google.common.util.concurrent.ListenableFuture;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;

@Deprecated
public interface BeautifierTaskSupplier
{
    ListenableFuture<BeautifierTaskInfo> getTaskFuture();
}
