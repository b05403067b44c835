/*
 * Keeps the shared state of one look-generation session in a process-wide singleton: the loaded
 * result bitmap, the source bitmap, the last chosen look id, the current look list response, and a
 * map from response ids to look ids. loadImage fetches a bitmap by URL through Glide and stores it
 * as the result, and saveBitmap writes a bitmap as a JPEG into a private cache folder.
 * cleanResources tears the session down. It first removes every look recorded in the map, then
 * resets the response, clears the map, deletes the cache folder and recycles both bitmaps.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.pf.common.utility.BitmapDrawableUtils
import com.pf.common.utility.FileUtil
import com.pf.common.utility.Log
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LookListResponse
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.TempFolderHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

object AiBaUtils {

    /**
     * Tag used for every log line this object writes.
     */
    private var logTag = "AiBaUtils"

    @JvmStatic
    var resultBitmap: Bitmap? = null
        private set
    var sourceBitmap: Bitmap? = null
        private set
    var lastLookId = ""
        private set
    /**
     * Single shared empty response; cleanResources puts lookResponse back to this same instance.
     */
    val defaultResponse = LookListResponse()
    var lookResponse = defaultResponse
        private set

    private val cacheDirectory = TempFolderHelper.getTempFolder() + "/aiba/"
    /**
     * Holds every look id that was registered, so that cleanResources can remove all of those
     * looks together.
     */
    private val responseLookMap = mutableMapOf<String, String>()

    /**
     * Returns the absolute path of the written JPEG, or an empty string if the bitmap is already
     * recycled and nothing was written.
     */
    fun saveBitmap(image: Bitmap): String {
        if (image.isRecycled) {
            return ""
        }
        val path: String
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US)
        val data = simpleDateFormat.format(System.currentTimeMillis())
        // This local File shadows the folder-path field of the same name; the folder is created on
        // first use.
        val cacheDirectory = File(cacheDirectory)
        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdirs()
        }

        // The file name comes from the current time down to the millisecond, so each save at a
        // distinct millisecond gets its own file.
        File(cacheDirectory, "$data.jpg").also { path = it.absolutePath }.also {
            BitmapDrawableUtils.saveToFile(image, Bitmap.CompressFormat.JPEG, it.absolutePath)
        }
        return path
    }

    fun clearCacheDirectory() {
        FileUtil.deleteDirectory(File(cacheDirectory))
    }

    fun putResponseLook(responseId: String, lookId: String) {
        responseLookMap[responseId] = lookId
    }

    /**
     * An unknown response id gives an empty string rather than null.
     */
    fun getLookIdForResponse(responseId: String): String? {
        return if (responseLookMap.containsKey(responseId)) {
            responseLookMap[responseId]
        } else ""
    }

    fun updateLastLookId(lookId: String) {
        lastLookId = lookId
    }

    fun updateLookResponse(response: LookListResponse) {
        lookResponse = response
    }

    fun updateSourceBitmap(bitmap: Bitmap?) {
        sourceBitmap = bitmap
    }

    /**
     * Compares lastLookId with each item id turned into a string. For example, with lastLookId
     * "42", an item with id 42, prefix "p/" and path "a.zip" gives "p/a.zip"; with no match the
     * result is "".
     */
    @JvmStatic
    fun findLookName(): String {
        return lookResponse.items.firstOrNull { lastLookId == "${it.id}" }?.let {
            (lookResponse.prefix + it.path)
        } ?: ""
    }

    @JvmStatic
    @SuppressLint("CheckResult")
    fun cleanResources(onFinally: Action) {
        // removeAllLooks copies the map values when this line runs, before the Runnable below
        // clears the map, so the looks registered so far are still the ones removed.
        removeAllLooks().andThen(
                Completable.fromRunnable(Runnable {
                    lookResponse = defaultResponse
                    responseLookMap.clear()
                    clearCacheDirectory()
                    resultBitmap?.recycle()
                    resultBitmap = null
                    sourceBitmap?.recycle()
                    sourceBitmap = null
                })
        ).doFinally(onFinally).observeOn(AndroidSchedulers.mainThread()).subscribe(Action { Log.debug(logTag, "cleanResources completed.") },
                Consumer<Throwable> { throwable -> Log.e(logTag, "cleanResources failed: ", throwable) })
    }

    @JvmStatic
    fun loadImage(context: Context, imageUrl: String): Single<Bitmap> {
        // Single.fromFuture blocks its subscribing thread until Glide finishes, so subscribeOn(io)
        // keeps that wait off the caller's thread.
        return Single.fromFuture(Glide.with(context).asBitmap()
                .load(imageUrl)
                .listener(object : RequestListener<Bitmap> {
                    // Returning false lets Glide carry on with its usual handling, so a failed
                    // load reaches the future and the Single ends with an error.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                        Log.e(logTag, "onLoadFailed: ", e)
                        return false
                    }

                    override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        Log.debug(logTag, "onResourceReady")
                        return false
                    }
                }).submit()).subscribeOn(Schedulers.io()).doOnSuccess(Consumer<Bitmap> { bitmap ->
                    if (bitmap != null) {
                        // Keeps the loaded bitmap as the session result; cleanResources later
                        // recycles it.
                        resultBitmap = bitmap
                    }
                })
    }

    private fun removeAllLooks(): Completable {
        return PanelDataCenter.removeLooksAsync(ArrayList(responseLookMap.values.toMutableList()))
    }
}
