/*
 * Declares several sources of a pending BeautifierTaskInfo, each returned as a Guava
 * ListenableFuture that callers can wait on or attach listeners to.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel;

import com.google.common.util.concurrent.ListenableFuture;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;

public interface BeautifierTaskProvider
{
    ListenableFuture<BeautifierTaskInfo> getDefaultTaskFuture();

    ListenableFuture<BeautifierTaskInfo> getSkuTaskFuture();

    ListenableFuture<BeautifierTaskInfo> getPreviewTaskFuture();

    ListenableFuture<BeautifierTaskInfo> getCustomTaskFuture();
}
