/*
 * Shows an AI result screen: the user's photo from the launching intent, a brand or default
 * watermark, and a three-column grid of similar looks. onCreate inflates the layout and wires the
 * views. A Single then runs DataLoader on the IO scheduler to turn the current AiBaResultHolder
 * result into adapter items and delivers them on the main thread. Only at that point is the
 * adapter created, attached and item 1 selected, so the RecyclerView has no adapter until the data
 * arrives. Load errors are only logged, which leaves the grid empty.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.pf.common.utility.ActivityGuard
import com.pf.common.utility.Log
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AiBaResultHolder
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.adapter.AiResultPageAdapter
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemTrigger
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.ArrayList
import java.util.concurrent.Callable
import w.PfImageView

class AiBaResultPageActivity : BaseFragmentActivity() {

    private lateinit var backButton: View
    private lateinit var userPhoto: PfImageView
    private lateinit var defaultWatermark: View
    private lateinit var brandWatermark: ImageView
    private lateinit var similarResultRecyclerView: RecyclerView
    private lateinit var aiResultPageAdapter: AiResultPageAdapter

    /**
     * Runs off the main thread and reads AiBaResultHolder's current result on each call, so it
     * sees whatever result is current when the Single is subscribed.
     */
    private class DataLoader : Callable<List<AiResultPageAdapter.ResultItem>> {
        override fun call(): List<AiResultPageAdapter.ResultItem> {
            return buildResults()
        }

        private fun buildResults(): List<AiResultPageAdapter.ResultItem> {
            val results = ArrayList<AiResultPageAdapter.ResultItem>()
            // Nothing to show while the holder still has its empty result
            if (AiBaResultHolder.Companion.getCurrentResult() == AiBaResultHolder.Companion.getEmptyResult()) {
                return results
            }

            val similarItemList = AiBaResultHolder.Companion.getCurrentResult()
            // Each cover URL is baseUrl plus the item's cover path joined by plain concatenation,
            // with no separator inserted.
            val baseUrl = similarItemList.getBaseUrl()
            for (similarItem in similarItemList.getLooks()) {
                val id = similarItem.getId().toString()
                // Multiplies by 100 and truncates with toInt, e.g. 0.876 becomes 87.6 and then 87.
                val score = ((similarItem.getScore().toFloat() * 100).toInt())
                val coverUrl = baseUrl + similarItem.getCoverPath()
                val title = similarItem.getTitle()
                results.add(AiResultPageAdapter.ResultItem(AiResultPageAdapter.LookData(id, score, coverUrl, title)))
            }

            return results
        }
    }

    /**
     * Only logs, so on failure the adapter is never created and the grid stays empty.
     */
    private class ErrorConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            logError(e)
        }

        private fun logError(e: Throwable) {
            Log.e(TAG, "prepare data error: ", e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_ba_result_page)
        initViews()
        setupBackButton()
    }

    private fun initViews() {
        backButton = findViewById(R.id.btnBack)
        userPhoto = findViewById(R.id.userPhoto) as PfImageView
        defaultWatermark = findViewById(R.id.consultation_watermark)
        brandWatermark = findViewById(R.id.consultation_watermark_with_brand) as ImageView

        loadUserPhoto()
        updateWatermark()
        setupRecyclerView()

        // The subscription goes to the base class's addDisposable. On success the adapter is built
        // before selectDefaultItem runs, and that order matters because selection goes through the
        // adapter.
        addDisposable(prepareData().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                Consumer<List<AiResultPageAdapter.ResultItem>> { results ->
                    Log.d(TAG, "prepare data success: $results")
                    if (results != null) {
                        setupAdapter(results)
                        selectDefaultItem()
                    }
                }, ErrorConsumer()))
    }

    private fun setupBackButton() {
        backButton.setOnClickListener(View.OnClickListener {
            // Finishes only when the ActivityGuard check passes; otherwise the tap is ignored.
            if (ActivityGuard.of(this).pass()) {
                finish()
            }
        })
    }

    private fun loadUserPhoto() {
        // A missing extra, an empty path or a file that does not exist leaves userPhoto as
        // inflated from the layout.
        if (intent != null) {
            val userPhotoPath = intent.getStringExtra("AI_BA_AVATAR_IMAGE_PATH")
            if (!TextUtils.isEmpty(userPhotoPath)) {
                val file = File(userPhotoPath)
                if (file.exists()) {
                    userPhoto.setImageURI(Uri.fromFile(file))
                }
            }
        }
    }

    private fun updateWatermark() {
        val brandImagePath = QuickLaunchPreferenceHelper.BrandPreference.getWatermarkUri()
        // Exactly one watermark is visible: the brand image when the preference holds a non-empty
        // URI, otherwise the default view.
        if (!TextUtils.isEmpty(brandImagePath)) {
            brandWatermark.setImageURI(Uri.parse(brandImagePath))
            brandWatermark.setVisibility(View.VISIBLE)
            defaultWatermark.setVisibility(View.GONE)
        } else {
            brandWatermark.setVisibility(View.GONE)
            defaultWatermark.setVisibility(View.VISIBLE)
        }
    }

    private fun setupRecyclerView() {
        val layoutManager = GridLayoutManager(this, 3)
        // Similar looks take one column, every other row spans the full width
        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Reads the adapter field, which setupAdapter assigns just before attaching it, so
                // layout does not ask for span sizes before the adapter exists.
                val type = aiResultPageAdapter.getItemViewType(position)
                return if (type == AiResultPageAdapter.ViewType.SIMILAR_LOOK.ordinal) 1 else 3
            }
        })
        similarResultRecyclerView = findViewById(R.id.similarResultRecyclerView) as RecyclerView
        // With no item animator, selection changes redraw without animation.
        similarResultRecyclerView.setItemAnimator(null)
        similarResultRecyclerView.setLayoutManager(layoutManager)
    }

    private fun setupAdapter(results: List<AiResultPageAdapter.ResultItem>) {
        aiResultPageAdapter = AiResultPageAdapter(this, results)
        aiResultPageAdapter.setTriggerListener(object : ItemTrigger.TriggerListener {
            override fun onTrigger(sender: ItemTrigger.TriggerEvent): Boolean {
                // A tap at position 0 never changes the selection, any other position goes to
                // selectItem, and the event is always reported as handled.
                if (sender.getPosition() != 0) {
                    aiResultPageAdapter.selectItem(sender.getPosition())
                }
                return true
            }
        })
        similarResultRecyclerView.setAdapter(aiResultPageAdapter)
    }

    private fun selectDefaultItem() {
        // Position 1 is chosen because position 0 is never selectable by a tap.
        aiResultPageAdapter.selectItem(1)
    }

    private fun prepareData(): Single<List<AiResultPageAdapter.ResultItem>> {
        return Single.fromCallable(DataLoader())
    }

    companion object {
        private val TAG = "AiBAResultPageActivity"
    }
}
