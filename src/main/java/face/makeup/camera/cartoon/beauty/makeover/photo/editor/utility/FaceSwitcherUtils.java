/*
 * Opens a face-switcher dialog over the current pan-zoom image. The dialog is created and returned
 * at once. It only gets its bitmap and listener, and is only shown, after the viewer's load future
 * succeeds; that callback runs on the main thread and is wrapped by ActivityGuard for this
 * activity.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.app.Activity;
import android.graphics.Bitmap;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.PanZoomViewer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.FaceSwitcherDialog;

public final class FaceSwitcherUtils {
    public static FaceSwitcherDialog openSwitcher(Activity activity, final Bitmap bitmap, final FaceSwitcherDialog.Listener listener) {
        PanZoomViewer viewer = activity.findViewById(R.id.panZoomViewer);
        // Returns null without creating a dialog when the layout has no viewer or the viewer holds
        // no image.
        if(viewer == null || viewer.getCurrentImage() == null){
            return null;
        }
        final FaceSwitcherDialog dialog = new FaceSwitcherDialog(activity);
        FutureHelper.addCallback(viewer.getLoadFuture(), ActivityGuard.wrap(ActivityGuard.of(activity), new FileDownloadCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean aBoolean) {
                // A null or recycled bitmap falls back to the current image, fetched from
                // ViewEngine at scale 1.0. If that image or its buffer is missing, the throwable
                // is logged, a null path is dispatched and the dialog is never shown.
                if (bitmap == null || bitmap.isRecycled()) {
                    final long imageId = StatusManager.getInstance().getImageId();
                    final EngineImage engineImage = ViewEngine.getInstance().getImage(imageId, 1.0, null);
                    if (null == engineImage || null == engineImage.getBuffer()) {
                        Log.logThrowable("FaceSwitcherUtils", "openSwitcher", new Throwable("get ViewEngine Buffer null"));
                        StatusManager.getInstance().dispatchNullPath();
                        return;
                    }
                    dialog.setFaceBitmap(engineImage.getBitmap());
                    // The bitmap is handed to the dialog before the engine image is released.
                    engineImage.release();
                } else {
                    dialog.setFaceBitmap(bitmap);
                }
                dialog.setListener(listener);
                dialog.show();
            }
        }), CallingThread.MAIN);

        return dialog;
    }
}
