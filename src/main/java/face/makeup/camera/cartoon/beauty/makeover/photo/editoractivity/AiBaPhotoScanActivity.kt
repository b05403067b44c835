/*
 * Shows the photo to analyse, runs it through a face pre-processing and upload chain, and opens
 * the result page once look recommendations come back. The bitmap comes from AiBaUtils or from a
 * path extra loaded by Glide. processAndUpload chains the pipeline function classes, saves the
 * crop with Exporter and uploads it on the io scheduler while a looping Lottie scan animation
 * plays. The success callback sets uploadFinished; the next animation repeat cancels it, and the
 * cancel handler calls openResultPage. Companion helpers do the rect arithmetic, and cropAndSave
 * fills avatarImagePath during the chain for openResultPage to read.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.RequestListener
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation
import com.pf.common.utility.ActivityGuard
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LookListResponse
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AiBaUtils
import io.reactivex.Single
import java.io.IOException
import java.net.SocketTimeoutException
import kotlin.math.ceil
import w.dialogs.AlertDialog

class AiBaPhotoScanActivity : BaseFragmentActivity() {
    private lateinit var photoImageView: ImageView
    private lateinit var backButton: View
    private lateinit var defaultWatermark: View
    private lateinit var brandWatermark: ImageView
    private lateinit var scanFaceAnimation: LottieAnimationView
    /**
     * Set only when the response holds at least one look, so openResultPage opens nothing after an
     * empty or failed response.
     */
    private var uploadResponse: LookListResponse? = null
    /**
     * Set on the main thread by the success callback and read by the animation listener on each
     * repeat; the error path leaves it false, so the animation keeps looping behind the error
     * dialog.
     */
    private var uploadFinished = false
    /**
     * Taken from the AI_BA_BACK_TO_CAMERA extra and false when the extra is missing; it decides
     * whether leaving by back or by the error dialog's OK reopens AiBaCameraActivity.
     */
    private var backToCamera = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_ba_photo_scan)
        readBackToCameraExtra()
        bindViews()
        setupBackButton()
    }

    private fun readBackToCameraExtra() {
        intent?.let { backToCamera = it.getBooleanExtra("AI_BA_BACK_TO_CAMERA", false) }
    }

    private fun bindViews() {
        photoImageView = findViewById(R.id.photoImageView)
        backButton = findViewById(R.id.backButton)
        defaultWatermark = findViewById(R.id.consultation_watermark)
        brandWatermark = findViewById(R.id.consultation_watermark_with_brand)
        scanFaceAnimation = findViewById(R.id.scanFaceAnimation)
        // loadPhoto can start processAndUpload, which uses scanFaceAnimation, so it runs only
        // after every view is bound.
        updateWatermark()
        loadPhoto()
    }

    private fun loadPhoto() {
        val session = AiBaUtils
        session.sourceBitmap?.let { bitmap ->
            // The shot is scanned once; a photo chosen later comes by its path.
            session.updateSourceBitmap(null)
            photoImageView.setImageBitmap(bitmap)
            processAndUpload(bitmap)
            return
        }
        // Reached only when AiBaUtils holds no bitmap; with neither source nothing is shown and no
        // scan starts.
        intent?.getStringExtra("AI_BA_IMAGE_PATH")?.let { path ->
            if (!TextUtils.isEmpty(path)) {
                val request: com.bumptech.glide.RequestBuilder<Bitmap> = Glide.with(this).asBitmap().load(path)
                    .transition(com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions().crossFade())
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                            Log.e(TAG, "load image failed: ", e)
                            // Returning false leaves the failure to Glide's own handling, and no
                            // processing starts.
                            return false
                        }

                        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            Log.d(TAG, "load image success")
                            // The loaded bitmap itself feeds the pipeline; returning false below
                            // still lets Glide show it in photoImageView.
                            resource?.let { processAndUpload(it) }
                            return false
                        }
                    })
                request.into(photoImageView)
            }
        }
    }

    private fun setupBackButton() {
        backButton.setOnClickListener(getClickGuard().wrap(View.OnClickListener {
            if (ActivityGuard.of(this).pass()) {
                handleBackPress()
            }
        }))
    }

    override fun handleBackPress() {
        // The camera is started before finish, with no transition animation, so the camera screen
        // replaces this one.
        if (backToCamera) openCamera()
        finish()
    }

    private fun openCamera() {
        val intent = Intent(this, AiBaCameraActivity::class.java)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    private fun updateWatermark() {
        val brandUri = QuickLaunchPreferenceHelper.getBrandWatermarkUri()
        // A non-empty brand URI shows the brand image and hides the default watermark; otherwise
        // the reverse, so exactly one is visible.
        if (!TextUtils.isEmpty(brandUri)) {
            brandWatermark.setImageURI(Uri.parse(brandUri))
            brandWatermark.setVisibility(View.VISIBLE)
            defaultWatermark.setVisibility(View.GONE)
        } else {
            brandWatermark.setVisibility(View.GONE)
            defaultWatermark.setVisibility(View.VISIBLE)
        }
    }

    private fun processAndUpload(bitmap: Bitmap) {
        setupScanAnimation()
        // Detect the first face, reject an empty rect, save the avatar crop and pad, crop the
        // padded region to a 160-pixel shorter side, then pair it with the DEFAULT format. A
        // failing stage throws PreProcessedImageException, which ends in the error consumer.
        val pipeline: Single<Pair<Bitmap, Exporter.ExportFormat>> =
            Single.fromCallable(DetectFaceCallable(bitmap))
                .map(ValidateRectFunction(bitmap))
                .map(CropBitmapFunction(bitmap))
                .map(WrapWithFormatFunction.instance)
        // Exporter's saveToFile turns the pair into a File; ProcessFileFunction uploads it with a
        // server timestamp and deletes the file afterwards.
        val stream: Single<LookListResponse> =
            pipeline.map(Exporter.getInstance().saveToFile)
                .flatMap(ProcessFileFunction())
        // subscribeOn moves detection, export and upload to the io scheduler; observeOn delivers
        // both callbacks on the main thread, where they touch views and fields.
        val disposable = stream
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe(
                io.reactivex.functions.Consumer { response ->
                    Log.d(TAG, "process and upload image success with response: $response")
                    uploadFinished = true
                    // A null response gets the face message. A response with no looks gets its own
                    // message and leaves uploadResponse null, so the cancelled animation opens
                    // nothing.
                    if (response == null) {
                        showErrorDialog(R.string.ai_ba_face_incorrect_message)
                    } else if (!CollectionUtils.isEmpty(response.looks)) {
                        uploadResponse = response
                        AiBaUtils.updateLookResponse(response)
                    } else {
                        showErrorDialog(R.string.ai_ba_no_look_recommendations_message)
                    }
                },
                io.reactivex.functions.Consumer { e ->
                    Log.e(TAG, "process and upload image failed: ", e)
                    // Offline gives network_not_available, and so does being online with a
                    // SocketTimeoutException cause. Any other failure, including
                    // PreProcessedImageException (which has no cause), gives
                    // ai_ba_face_incorrect_message.
                    val errMsgId = if (YMKNetworkAPI.isNetworkAvailable()) {
                        if (e.cause is SocketTimeoutException) R.string.network_not_available else R.string.ai_ba_face_incorrect_message
                    } else {
                        R.string.network_not_available
                    }
                    showErrorDialog(errMsgId)
                }
            )
        addDisposable(disposable)
    }

    /**
     * Runs from the animation's cancel callback. It opens AiBaResultPageActivity only when the
     * response held looks and cropAndSave stored an avatar path. It passes that path plus the
     * launching intent's image path and sample-photo flag, and otherwise does nothing.
     */
    private fun openResultPage() {
        if (ActivityGuard.of(this).pass()) {
            uploadResponse?.let { res ->
                if (!CollectionUtils.isEmpty(res.looks) && !TextUtils.isEmpty(AiBaPhotoScanActivity.avatarImagePath)) {
                    val intent = Intent(this, AiBaResultPageActivity::class.java)
                        .putExtra("AI_BA_AVATAR_IMAGE_PATH", AiBaPhotoScanActivity.avatarImagePath)
                        .putExtra("AI_BA_IMAGE_PATH", getIntent().getStringExtra("AI_BA_IMAGE_PATH"))
                        .putExtra("AI_BA_IS_SAMPLE_PHOTO", getIntent().getBooleanExtra("AI_BA_IS_SAMPLE_PHOTO", false))
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    private fun showErrorDialog(messageId: Int) {
        if (ActivityGuard.of(this).pass()) {
            // OK reopens the camera when backToCamera is set, then finishes; any dismissal also
            // releases AiBaUtils resources with a no-op completion action and finishes.
            val dialog = AlertDialog.Builder(this)
                .applyDefaultStyle()
                .setPositiveButton(R.string.dialog_Ok, DialogInterface.OnClickListener { _, _ ->
                    if (backToCamera) openCamera()
                    finish()
                })
                .setMessage(messageId)
                .create()
            dialog.setOnDismissListener(DialogInterface.OnDismissListener {
                AiBaUtils.cleanResources(io.reactivex.functions.Action { })
                finish()
            })
            dialog.show()
        }
    }

    private fun setupScanAnimation() {
        // Keeps the scan animation looping until the upload is done, then opens the result page
        scanFaceAnimation.addAnimatorListener(object : AnimatorListenerAdapter() {
            override fun onAnimationRepeat(animation: Animator?) {
                // The flag is checked only at repeat boundaries, so the result page opens at the
                // end of the loop that is playing when the upload completes.
                if (uploadFinished) animation?.cancel() else scanFaceAnimation.resumeAnimation()
            }

            override fun onAnimationCancel(animation: Animator?) {
                openResultPage()
            }
        })
        scanFaceAnimation.setVisibility(View.VISIBLE)
        scanFaceAnimation.playAnimation()
    }

    /**
     * Thrown by each pre-processing stage on failure; as an IOException it fails the Single and
     * reaches the error consumer.
     */
    internal class PreProcessedImageException(msg: String) : IOException(msg)

    companion object {
        private const val TAG = "AiBaPhotoScanActivity"
        /**
         * Both the value a face rect's shorter side must exceed and the shorter side of the
         * cropped image that is uploaded.
         */
        private const val LOOKBOOK_FACE_IMAGE_SIZE = 160
        /**
         * Shared across instances. cropAndSave writes it on the io thread, and openResultPage will
         * not open while it is empty.
         */
        private var avatarImagePath = ""

        private fun setAvatarImagePath(path: String) { avatarImagePath = path }

        /**
         * Returns null unless the rect's shorter side exceeds 160. Otherwise it draws that region
         * of source into a new bitmap of scaleToMaxSide's size in source's config, resampling the
         * face to a 160-pixel shorter side.
         */
        internal fun cropFaceRegion(source: Bitmap, faceRect: Rect): Bitmap? {
            if (!hasMinimumSize(faceRect)) return null
            val scaled = scaleToMaxSide(faceRect)
            val out = Bitmap.createBitmap(scaled.width(), scaled.height(), source.config)
            val canvas = Canvas(out)
            val paint = Paint(2)
            canvas.drawBitmap(source, faceRect, scaled, paint)
            return out
        }

        // Scales the rect so that its shorter side becomes LOOKBOOK_FACE_IMAGE_SIZE
        private fun scaleToMaxSide(rect: Rect): Rect {
            val w = rect.width()
            val h = rect.height()
            // For 320×480, w<h gives height ceil(160/320·480) = 240, so 160×240; a 200×200 square
            // takes the else branch and gives 160×160.
            return if (w < h) {
                val hh = ceil(LOOKBOOK_FACE_IMAGE_SIZE.toDouble() / w * h).toInt()
                Rect(0, 0, LOOKBOOK_FACE_IMAGE_SIZE, hh)
            } else {
                val ww = ceil(LOOKBOOK_FACE_IMAGE_SIZE.toDouble() / h * w).toInt()
                Rect(0, 0, ww, LOOKBOOK_FACE_IMAGE_SIZE)
            }
        }

        internal fun hasMinimumSize(rect: Rect): Boolean {
            val w = rect.width()
            val h = rect.height()
            // The check is strict: 200×160 fails and 200×161 passes; a square is judged by its
            // width.
            return if (w > h) h > LOOKBOOK_FACE_IMAGE_SIZE else w > LOOKBOOK_FACE_IMAGE_SIZE
        }

        /**
         * When several faces are found only faces[0] is used; the result is null when none are
         * found.
         */
        internal fun detectFaceRect(bitmap: Bitmap): Rect? {
            val src = EngineImage(bitmap)
            val faces = VenusHelper.getFaceDetector().detectFaces(src, UIImageOrientation.ImageRotate0)
            return if (CollectionUtils.isEmpty(faces)) null else {
                faces[0].faceRect.let { Rect(it.left, it.top, it.right, it.bottom) }
            }
        }

        // Crops a padded area around the face and stores it as the avatar image
        internal fun cropAndSave(bitmap: Bitmap, rect: Rect) {
            val maxW = bitmap.width
            val maxH = bitmap.height
            val w = rect.width()
            val h = rect.height()
            val padX: Float
            val padTop: Float
            val padBottom: Float
            // Both branches aim at a square twice the longer side, with more room above. 200×100
            // gives padX 100, padTop 170 and padBottom 130, so 400×400. 100×200 gives padX 150,
            // padTop 120 and padBottom 80, also 400×400.
            if (w > h) {
                val size = ((1.0f * w).toInt()).toFloat()
                val diff = ((w - h) / 2).toFloat()
                padX = 0.5f * size
                padTop = 0.6f * size + diff
                padBottom = diff + size * 0.4f
            } else {
                val diff = ((h - w) / 2).toFloat()
                val size = ((1.0f * h).toInt()).toFloat()
                padX = 0.5f * size + diff
                padTop = 0.6f * size
                padBottom = size * 0.4f
            }

            // Each side is clamped to the bitmap, so near an edge the crop is no longer square.
            val l = (rect.left - padX).toInt().let { if (it < 0) 0 else it }
            val r = (rect.right + padX).toInt().let { if (it > maxW) maxW else it }
            val t = (rect.top - padTop).toInt().let { if (it < 0) 0 else it }
            val b = (rect.bottom + padBottom).toInt().let { if (it > maxH) maxH else it }

            val k = Rect(l, t, r, b)
            // Clamping keeps the region inside the bitmap, as createBitmap requires.
            val cropped = Bitmap.createBitmap(bitmap, k.left, k.top, k.width(), k.height())
            // Runs on the io scheduler inside the pipeline; the saved file's path becomes
            // avatarImagePath.
            val path = AiBaUtils.saveBitmap(cropped)
            setAvatarImagePath(path)
        }

        // Enlarges the face rect by 8.7% within the bitmap bounds, with extra room above the face
        internal fun computePaddedRect(maxWidth: Int, maxHeight: Int, rect: Rect): Rect {
            val w = rect.width()
            val h = rect.height()

            // Take a 400×500 face in a 1000×1000 bitmap. pw = 34 + 400 = 434, ph = 43 + 500 = 543,
            // dx = 17, dy = 21.5 and extraTop = 64.5. After truncation the rect grows 17 left and
            // right, 86 up and 21 down.
            var pw = (w * 0.087f).toInt() + w
            var ph = (h * 0.087f).toInt() + h

            // When the enlarged size exceeds the bitmap, the bitmap size is used instead, so the
            // growth shrinks to the room left; each side is then clamped again.
            val dx = ((if (pw > maxWidth) maxWidth else pw) - w) * 0.5f
            val dy = ((if (ph > maxHeight) maxHeight else ph) - h) * 0.5f
            val extraTop = 3 * dy

            val l = (rect.left - dx).toInt().let { if (it < 0) 0 else it }
            val r = (rect.right + dx).toInt().let { if (it > maxWidth) maxWidth else it }
            val t = (rect.top - dy - extraTop).toInt().let { if (it < 0) 0 else it }
            val b = (rect.bottom + dy).toInt().let { if (it > maxHeight) maxHeight else it }

            return Rect(l, t, r, b)
        }
    }
}
