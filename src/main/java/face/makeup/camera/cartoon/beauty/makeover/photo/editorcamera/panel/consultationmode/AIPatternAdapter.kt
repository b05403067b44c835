/*
 * Shows pattern thumbnails in a RecyclerView with a single PATTERN view type. The items are
 * supplied once through replaceItems at construction. Binding marks the selected position as both
 * activated and selected, then hands the item to PatternViewHolder. The holder hides its extra
 * icons and loads the thumbnail with Glide. The thumbnail comes from app assets or from a file on
 * disk, and file thumbnails are keyed by modification time so cached images refresh when the file
 * changes.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode

import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemTrigger
import android.app.Activity
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.signature.ObjectKey
import com.pf.common.glide.module.GlideApp
import com.pf.common.utility.AssetUtils
import com.pf.common.utility.ViewGroupHelper
import com.pf.ymk.model.YMKPrimitiveData
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter
import java.io.File

class AIPatternAdapter(activity: Activity, items: List<AIPatternAdapter.PatternItem>) : ItemListAdapter<AIPatternAdapter.PatternItem, AIPatternAdapter.PatternViewHolder>(activity, ViewType.values().toList()) {
    init {
        replaceItems(items)
    }

    override fun getItemViewType(position: Int): Int {
        // Every position maps to PATTERN's ordinal, which matches the only factory in the ViewType
        // list passed to the base adapter.
        return ViewType.PATTERN.ordinal
    }

    enum class ViewType : RecyclerAdapter.ViewTypeFactory<PatternViewHolder> {
        PATTERN {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): PatternViewHolder {
                return createPatternHolder(inflater, parent)
            }

            private fun createPatternHolder(inflater: LayoutInflater, parent: ViewGroup): PatternViewHolder {
                // Inflates with attachToRoot false because the RecyclerView attaches the item view
                // itself.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pattern, parent, false)
                return PatternViewHolder(view)
            }
        };
    }

    /** A pattern can be applied when the position holds an item with pattern data. */
    fun isPatternAvailable(position: Int): Boolean {
        // The && chain short-circuits, so getItem2 is only reached for a valid position below the
        // data count; e.g. position 5 with 5 items returns false without touching the list.
        return isValidPosition(position) && position < getDataCount() && getItem2(position).pattern != null
    }

    class PatternItem(val pattern: YMKPrimitiveData.PatternData) : ItemListAdapter.ListItem

    override fun onBindViewHolder(holder: PatternViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Both flags are set on every bind, including to false, because a recycled view would
        // otherwise keep the highlight from the position it last showed.
        holder.itemView.isActivated = (position == selectedPosition)
        holder.itemView.isSelected = (position == selectedPosition)

        holder.bind(getItem2(position))
    }

    class PatternViewHolder(itemView: View) : ItemTrigger.TriggerEvent(itemView) {
        private val templateImage = itemView.findViewById<ImageView>(R.id.panel_beautify_template_button_image)
        private val newIcon = itemView.findViewById<ImageView>(R.id.panel_beautify_template_new_icon)
        private val closeIcon = itemView.findViewById<ImageView>(R.id.panel_beautify_template_close_icon)
        private val buttonContainer: View = itemView.findViewById(R.id.item_button_container)

        fun bind(item: PatternItem) {
            // Reset on every bind, since a recycled view may arrive with these views still
            // visible.
            ViewGroupHelper.of(newIcon, closeIcon, buttonContainer).setVisibility(View.GONE)

            val manager = GlideApp.with(itemView)
            val imagePath = item.pattern.thumbnailPath
            // Asset paths cannot be read as plain files, so they are converted to a file-scheme
            // URI for Glide; any other path is loaded as a File.
            val request = if (AssetUtils.isAssetsPath(imagePath)) {
                manager.load(Uri.parse(AssetUtils.assetsToFileScheme(imagePath)))
            } else {
                val file = File(imagePath)
                // the modification time keeps cached thumbnails in sync with the file
                manager.load(file).signature(ObjectKey(file.lastModified()))
            }
            request.into(templateImage)
        }
    }
}
