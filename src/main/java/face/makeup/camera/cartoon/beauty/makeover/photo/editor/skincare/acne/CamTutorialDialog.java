/*
 * Shows a tutorial before the acne camera, playing two frame animations side by side from the
 * popup/left and popup/right folders under the download root. The animations start once the views
 * are bound in initViews, and the start button simply closes the dialog.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.AcneCameraCtrl;
import w.dialogs.BaseDialog;

public class CamTutorialDialog extends BaseDialog {

    /**
     * Built from the download root folder when the class loads, so both paths point at folders
     * under that root.
     */
    private static final String LEFT_PATH = DownloadFolderHelper.getRootFolder() + "/popup/left";
    private static final String RIGHT_PATH = DownloadFolderHelper.getRootFolder() + "/popup/right";
    private View startButton;
    private ImageView leftAnimation;
    private ImageView rightAnimation;

    public CamTutorialDialog(Activity activity) {
        super(activity, R.layout.dialog_acne_cam_tutorial);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // initViews must run first so both ImageViews are set before the animations are started on
        // them.
        AcneCameraCtrl.playFrameAnimation(leftAnimation, LEFT_PATH, false, 250);
        AcneCameraCtrl.playFrameAnimation(rightAnimation, RIGHT_PATH, false, 250);
    }

    private void initViews() {
        startButton = findViewById(R.id.acneGetStartBtn);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        leftAnimation = (ImageView) findViewById(R.id.leftAnimation);
        rightAnimation = (ImageView) findViewById(R.id.rightAnimation);
    }
}
