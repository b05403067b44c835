/*
 * Shows the image named by the "imageURL" extra in a pan-zoom viewer with touch disabled, and
 * hands look editing to a try-look fragment. The fragment is built in initViews, with an optional
 * look ID in its arguments, but it is attached only once the image has loaded. The makeup mode is
 * UNDEFINED until then and switches to LOOKS at that point. Back and save both do nothing until
 * the fragment reports ready. Save turns the current look into an image and opens a share web
 * page; on failure it logs the error and shows a dialog only when the network is down.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.pf.common.utility.ActivityGuard
import com.pf.common.utility.Log
import com.pf.ymk.model.MakeupMode
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageViewer
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.EventUnit
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.LookConfigHolder
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.WebPageDownloader
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.AiBaTryLookFragment
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.viewer.ImageViewerController
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import w.dialogs.AlertDialog

class AiBaEditViewActivity: EditViewActivity() {

    companion object

    private lateinit var backButton: View
    private lateinit var saveButton: View

    private lateinit var aiBaTryLookFragment: AiBaTryLookFragment

    override fun setContentLayout() {
        setContentView(R.layout.activity_edit_view_ai_ba)
    }

    override fun createViewerController() {
        val panZoomViewer =
            ImageViewer.ViewerOptions()
        panZoomViewer.fitOption =
            ImageViewer.FitOption.TOUCH_FROM_OUTSIDE
            viewerController = ImageViewerController(this, panZoomViewer)
    }

    override fun initViews() {
        // Stays UNDEFINED until the image-loaded action sets LOOKS, so no look mode is active
        // while the photo is still loading.
        StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, true)

        backButton = this.findViewById(R.id.backButton)
        saveButton = this.findViewById(R.id.saveButton)
        aiBaTryLookFragment = AiBaTryLookFragment()

        val tryLookID: String? = intent.getStringExtra("AI_BA_TRY_LOOK_ID")
        val bundle = Bundle()
        // A null or empty ID leaves the bundle without the key, so the fragment still gets a
        // non-null argument bundle.
        if(!TextUtils.isEmpty(tryLookID)) {
            bundle.putString("AI_BA_TRY_LOOK_ID", tryLookID)
        }
        aiBaTryLookFragment.arguments = bundle
        setupButtons()
        updatePanZoomViewer()
    }

    override fun updatePanZoomViewer() {
        // Turns off user pan and zoom; the safe call skips this when no viewer exists yet.
        getPanZoomViewer()?.setEnabled(false)
    }

    override fun initExtraViews() {

    }
    override fun initExtraListeners() {

    }

    /**
     * Runs after the base class finishes loading the image, so the fragment never starts work on a
     * missing photo.
     */
    override fun createImageLoadedAction(): Consumer<Any>? {
        return Consumer<Any> {
            getLoadingHandles().imageLoadingHandle.close()
            getLoadingHandles().contentLoadingHandle.close()

            with(supportFragmentManager.beginTransaction()) {
                replace(R.id.aiBaTryLookFragment, aiBaTryLookFragment)
                // The load can finish after the activity state is saved, and
                // commitAllowingStateLoss does not throw in that case.
                commitAllowingStateLoss()
            }

            StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, true)
        }
    }

    override fun getImageSource(): Any {
        return this.intent.getStringExtra("imageURL")
    }


    override fun handleBack() {

        // While the fragment is not ready, back presses are ignored, so the edit view cannot close
        // in the middle of loading.
        if(!isTryLookReady()) {
            return
        }

        closeEditView()
    }

    private fun setupButtons() {
        backButton.setOnClickListener(getClickGuard().wrap {
            if(ActivityGuard.of(this).pass()) {
                handleBack()
            }
        })

        saveButton.setOnClickListener(getClickGuard().wrap {
            // The same ready check as back, so the current look is never read before the fragment
            // has set it up.
            if (!isTryLookReady()) {
                return@wrap
            }

            val currentLook: String = LookConfigHolder.getCurrentLook()
            // The result is delivered on the main thread because both handlers start an activity
            // or show a dialog.
            LookConfigHolder
                .saveImage(this, currentLook)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Bitmap> { _ ->
                    EventUnit.prepareCollageBefore()

                    // The share page opens only after an image is emitted; the bitmap itself is
                    // not passed on.
                    val intentToShare = Intent(this, SharePageWebViewActivity::class.java)
                        .putExtra("HideTopBar", true)
                        .putExtra("RedirectUrl", WebPageDownloader.getSharePageUrl())
                        .putExtra("EVENT_PREFIX", "cosmetic")
                    startActivity(intentToShare)
                }, Consumer<Throwable> { throwable ->
                    Log.e("AiBaEditViewActivity", "save image error" + throwable)

                    // Errors that happen while the network is up are only logged, and the user
                    // sees nothing.
                    if (!YMKNetworkAPI.isNetworkAvailable()) {
                        AlertDialog.Builder(this).hideTitle().setMessage(R.string.network_not_available)
                            .setPositiveButton(
                                R.string.dialog_Ok,
                                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                            ).show()
                    }

                })
        })
    }

    private fun isTryLookReady(): Boolean {
        return aiBaTryLookFragment.isReady()
    }
}
