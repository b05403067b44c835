/*
 * Configures the camera screen used for previewing a look or product shade. The GPU image is
 * stretched to the camera buffer, the layout is arranged through ViewGroupHelper, and in debug
 * mode a label shows the SKU or look GUID taken from the intent extras. The overrides also remove
 * padding, fix the first argument of applyCameraEnabled to false, and accept every face range.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.clgpuimage.GPUImage;
import com.google.common.collect.Range;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.GPUImageCameraView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

public class LookCameraCtrl extends CameraCtrl {
    public LookCameraCtrl(FragmentActivity activity, EditorHost editorHost, BaseFragmentActivity.ActivityDialogHelper dialogHelper, View view, GPUImageCameraView gpuImageCameraView, CameraCtrl.CameraBackListener cameraBackListener) {
        super(activity, editorHost, dialogHelper, view, gpuImageCameraView, cameraBackListener);
    }

    @Override
    public void setupCameraView() {
        super.setupCameraView();
        cameraView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        ViewGroupHelper.of(cameraLayout, topPanel, bottomPanel, gson,
                R.id.cameraMediaButtons, R.id.cameraResetEffectIcon).apply();
        // Both default to empty, so missing extras or a missing bundle still leave usable strings.
        String look_sku = "";
        String look_guid = "";
        {
            final Bundle bundle = activity.getIntent().getExtras();
            if (null != bundle) {
                look_sku = bundle.getString("SkuGuid", "");
                look_guid = bundle.getString("Guid", "");
            }
        }
        if (BcLib.isDebugMode()) {
            View debugView = findView(R.id.shopDebugInfoContainer);
            TextView cameraSkuInfo = (TextView)findView(R.id.cameraSkuTextView);
            if (null != debugView && null != cameraSkuInfo) {
                // A SKU takes precedence: SkuGuid "abc" gives "Sku GUID : abc"; otherwise the
                // label shows the look GUID, which may be empty.
                if (!look_sku.isEmpty()) {
                    look_guid = "Sku GUID : " +look_sku;
                } else {
                    look_guid = "Look GUID : " + look_guid;
                }
                cameraSkuInfo.setText(look_guid);
                debugView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    void resetPadding(View cameraView, Rect initialParry) {
        // Padding is always cleared; the initial rect is ignored.
        cameraView.setPadding(0,0,0,0);
    }

    @Override
    public void setCameraEnabled(boolean enabled) {
        applyCameraEnabled(false, enabled);
    }

    @Override
    boolean acceptsRange(Range<Float> faceRange, int selectedFaceIdx, int lastAutoUpdateFace) {
        // Returning true means no face range is ever rejected, whatever face is selected.
        return true;
    }
}
