/*
 * Shows a three-column grid of sample thumbnails found in a brand-specific download folder and
 * opens the scan screen for the chosen photo. On create, the file paths are listed and sorted,
 * then wrapped as items in an adapter whose trigger listener maps a tapped holder back to its
 * item. The scan screen gets the full-size path, made by removing the thumbnail marker from the
 * name, plus a flag saying the photo is a sample. Touch handling for both back and photo taps goes
 * through ActivityGuard before acting.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pf.common.utility.ActivityGuard
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemTrigger
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter
import java.io.File
import java.util.ArrayList
import java.util.Arrays

class AiBaPhotoPickerActivity: BaseFragmentActivity() {

    private lateinit var backButton: View
    private lateinit var photosDisplayRecyclerView: RecyclerView
    private lateinit var photoAdapter: PhotoAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_ba_select_photo)
        initViews()
        setupBackButton()
    }

    private fun initViews() {
        backButton = this.findViewById(R.id.btnBack)

        setupRecyclerView()
        setupAdapter(loadPhotoPaths())
    }

    private fun setupBackButton() {
        backButton.setOnClickListener {
            if(ActivityGuard.of(this).pass()) {
                finish()
            }
        }
    }

    private fun setupRecyclerView() {
        // Three columns per row, so for example eight thumbnails fill two full rows and two cells
        // of a third.
        val layoutManager = GridLayoutManager(this, 3)

        val recyclerView: RecyclerView = this.findViewById(R.id.photosDisplayRecyclerView)
        // A null animator means that when items are rebound, the grid shows no change animations.
        recyclerView.setItemAnimator(null)
        recyclerView.setLayoutManager(layoutManager)

        photosDisplayRecyclerView = recyclerView
    }

    private fun setupAdapter(photoList: List<String>) {
        val photoAdapter = PhotoAdapter(this, photoList.toPhotoItems())
        // The listener uses the holder's bound position to find the path to open, and returns true
        // to mark the tap as handled.
        photoAdapter.setOnTriggerListener(ItemTrigger.TriggerListener { photo ->
            startScanActivity(
                this,
                photoAdapter.getItem2(photo.getBoundPosition()).imagePath
            )
            true
        })
        this.photosDisplayRecyclerView.setAdapter(photoAdapter)

        this.photoAdapter = photoAdapter
    }

    private fun List<String>.toPhotoItems(): List<PhotoAdapter.PhotoItem> {
        return this.map {
            PhotoAdapter.PhotoItem(
                it
            )
        }
    }

    // Only non-empty sample thumbnails, whose names end with "s.jpg".
    private fun loadPhotoPaths(): List<String> {
        // If the folder is missing or cannot be read, listFiles returns null, which becomes an
        // empty array, so the grid is empty. The filter matches "s.jpg" anywhere in the name, not
        // only at its end.
        val files: Array<File?> = File(
            photoDirectory
        ).listFiles { dir, filter -> (File(dir, filter).length() > 0 && filter.contains("s.jpg")) } ?: emptyArray<File?>()

        // Files compare by path name, which gives the grid a fixed order between launches.
        Arrays.sort(files)
        val paths: MutableList<String> = ArrayList()
        for (file in files) {
            file?.let {
                paths.add(file.absolutePath)
            }
        }
        return paths
    }


    companion object {
        /**
         * Built once, when the companion object is first used, from the brand setting at that
         * moment; later brand changes do not alter it.
         */
        private val photoDirectory = DownloadFolderHelper.getDownloadFolder() +
                "/consultation_promotion_page/" +
                ActionUrlHelper.toFolderName(ConsultationModeUnit.getBrandSetting().brandId) + "/assets/images/aiba/"

        // The full-size photo has the thumbnail's name without the trailing "s".
        private fun startScanActivity(activity: Activity, photolUri: String) {
            if (ActivityGuard.of(activity).pass()) {
                val intent = Intent(activity, AiBaPhotoScanActivity::class.java)
                // Replaces every case-sensitive match, for example "look3s.jpg" becomes
                // "look3.jpg"; the full-size file's existence is not checked here.
                intent.putExtra("AI_BA_IMAGE_PATH", photolUri.replace("s.jpg", ".jpg", false))
                intent.putExtra("AI_BA_IS_SAMPLE_PHOTO", true)
                activity.startActivity(intent)
            }
        }

    }

    /**
     * Has a single view type, PHOTO, so every cell uses the same layout and holder.
     */
    class PhotoAdapter(activity: Activity, items: List<PhotoItem>) :
        ItemListAdapter<PhotoAdapter.PhotoItem, PhotoAdapter.PhotoViewHolder>(
            activity, listOf(*ViewType.values())
        ) {

        class PhotoItem(val imagePath: String) : ItemListAdapter.ListItem

        open class PhotoViewHolder(itemView: View) :
            ItemTrigger.TriggerEvent(itemView) {
            private val thumbnail: ImageView = itemView.findViewById(R.id.samplePhoto)

            open fun bindItem(activity: Activity, item: PhotoItem) {
                var requestOptions = RequestOptions()
                // Asks for full 32-bit color, skips the fade-in, and caches both the source and
                // the resized result on disk.
                requestOptions = requestOptions.format(DecodeFormat.PREFER_ARGB_8888)
                requestOptions = requestOptions.dontAnimate()
                requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)
                Glide.with(activity).asBitmap().load(item.imagePath).apply(requestOptions)
                    .into(thumbnail)
            }
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            // Both states follow the base adapter's selectedPosition, so the cell's layout can
            // draw the selected photo differently.
            holder.itemView.setActivated(position == selectedPosition)
            holder.itemView.setSelected(position == selectedPosition)
            holder.bindItem(activity, getItem2(position))
        }

        enum class ViewType :
            RecyclerAdapter.ViewTypeFactory<PhotoViewHolder> {

            PHOTO {
                override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): PhotoViewHolder {
                    // attachToRoot is false because the RecyclerView adds the view itself; parent
                    // supplies the layout params.
                    val view: View = LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.item_aiba_sample_photo,
                            parent,
                            false
                        )
                    return PhotoViewHolder(view)
                }
            };
        }

        init {
            // Loads the items when the adapter is built, so the grid has its content as soon as
            // the adapter is set.
            replaceItems(items)
        }
    }
}
