/*
 * Lists each device camera as a tappable row. For each index, CameraInfoMapper opens the camera on
 * a computation thread, reads its facing and flattened parameters, then releases it. Rows are
 * added on the main thread, and tapping one shows the parameters as key-value pairs split on ";"
 * and "=". Any error is logged by ErrorLogger.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import android.hardware.Camera
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.cyberlink.beautycircle.Intents
import com.pf.common.utility.Log
import com.pf.makeupcam.utility.CameraUtils
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Observable

class ShowAllCameraInfoActivity : BaseFragmentActivity() {

    /**
     * The lazy lookup runs on first access in onCreate, which comes after setContentView.
     */
    val showAllBackImageView: ImageView by lazy { findViewById(R.id.show_all_back_image) as ImageView }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_all_camera_info_layout)

        showAllBackImageView.setOnClickListener { finish() }

        populateCameraList()
    }

    private fun populateCameraList() {
        val cameraInfoLayoutView = findViewById(R.id.list_show_all_camera_info) as LinearLayout

        // range(0, n) emits 0 to n-1, so with zero cameras nothing is added. An error ends the
        // stream, and any cameras after the failing one are not listed.
        addDisposable(Observable.range(0, Camera.getNumberOfCameras()).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).map(CameraInfoMapper).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Triple<Int, Int, String>> {
            val cameraId = it.first
            val cameraLabel = this@ShowAllCameraInfoActivity.getString(R.string.u_camera) + " " + cameraId
            val cameraType = it.second
            val cameraInfo = it.third
            cameraInfoLayoutView.addView(TestSettingActivity.PreferenceItem(this@ShowAllCameraInfoActivity).setTitle(cameraLabel).setValue(getString(cameraType)).setOnClickListener(View.OnClickListener { _ -> Intents.showKeyValuePairs(this@ShowAllCameraInfoActivity, "Camera Flatten", cameraInfo, ";", "=") }).build())
        }, ErrorLogger))

    }

    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable){
            Log.e("ShowAllCameraInfoActivity", "Init show all camera info error!", t)
        }
    }

    private  object CameraInfoMapper : Function<Int, Triple<Int,Int,String>>{
        override fun apply(t: Int): Triple<Int, Int, String> {
            return queryCameraInfo(t)
        }

        /**
         * finally releases the camera even if reading the parameters throws. A facing of 0 is the
         * back camera and 1 the front camera, as in Camera.CameraInfo; any other value maps to
         * R.string.unknown.
         */
        fun queryCameraInfo(i: Int): Triple<Int,Int,String> {
            var mCamera: Camera? = null
            try {
                val info = CameraUtils.getCameraInfo(i)
                mCamera = Camera.open(i)
                val cameraInfo = mCamera!!.getParameters().flatten()

                val cameraType = when (info.facing) {
                    0 -> R.string.test_setting_back_camera
                    1 -> R.string.test_setting_front_camera
                    else -> R.string.unknown
                }
                return Triple(i, cameraType, cameraInfo)
            } finally {
                if (mCamera != null) {
                    mCamera!!.release()
                }
            }
        }
    }

    companion object {
    }
}
