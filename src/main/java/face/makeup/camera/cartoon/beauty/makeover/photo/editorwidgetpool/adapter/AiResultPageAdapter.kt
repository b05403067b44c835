package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemTrigger
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter

/**
 * The AI beauty-advisor result list. Position 0 is the full-width preview of the selected look;
 * the matched looks follow from position 1, one grid cell each, showing their cover and match
 * percent. selectItem moves the selection and shows that look in the preview.
 */
class AiResultPageAdapter(activity: Activity, results: List<ResultItem>) :
        ItemListAdapter<AiResultPageAdapter.ResultItem, AiResultPageAdapter.ResultViewHolder>(activity, ViewType.values().asList()) {

    init {
        // The preview row is only there when there is a look to preview.
        replaceItems(if (results.isEmpty()) results else listOf(ResultItem(results[0].lookData, ViewType.SELECTED_LOOK)) + results)
    }

    /** One look of the result: its id, its match percent (0 to 100), its cover URL and name. */
    class LookData(val id: String, val score: Int, val coverUrl: String, val title: String) {
        override fun toString(): String = "LookData(id=$id, score=$score, title=$title)"
    }

    class ResultItem @JvmOverloads constructor(val lookData: LookData, val viewType: ViewType = ViewType.SIMILAR_LOOK) : ItemListAdapter.ListItem {
        override fun toString(): String = "ResultItem($viewType, $lookData)"
    }

    override fun getItemViewType(position: Int): Int = getItem2(position).viewType.ordinal

    override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val item = getItem2(position)
        if (item.viewType == ViewType.SELECTED_LOOK) {
            // The preview shows the selected look, or the first one while none is selected.
            val selected = if (selectedPosition > 0) getItem2(selectedPosition) else item
            holder.bind(selected.lookData, true)
        } else {
            holder.bind(item.lookData, false)
        }
    }

    /** Selects the look at the position and shows it in the preview row; position 0 is the preview itself. */
    fun selectItem(position: Int) {
        if (position <= 0 || !isValidPosition(position)) {
            return
        }
        setSelectedPosition(position)
        notifyItemChanged(0)
    }

    enum class ViewType : RecyclerAdapter.ViewTypeFactory<ResultViewHolder> {
        SELECTED_LOOK,
        SIMILAR_LOOK;

        override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup?): ResultViewHolder {
            return ResultViewHolder(inflater.inflate(R.layout.item_ai_ba_try_look, parent, false))
        }
    }

    class ResultViewHolder(itemView: View) : ItemTrigger.TriggerEvent(itemView) {
        private val cover: ImageView = itemView.findViewById(R.id.similarLookImage)
        private val percentText: TextView = itemView.findViewById(R.id.similarPercentText)

        init {
            // The result list shows no download progress.
            itemView.findViewById<View>(R.id.progressBarContainer).visibility = View.GONE
            itemView.findViewById<View>(R.id.progressBar).visibility = View.GONE
        }

        @SuppressLint("SetTextI18n")
        fun bind(look: LookData, preview: Boolean) {
            Glide.with(cover)
                .load(look.coverUrl)
                .apply(RequestOptions().placeholder(R.drawable.store_natural_default))
                .into(cover)
            percentText.text = if (preview) "${look.title} ${look.score}%" else "${look.score}%"
        }
    }
}
