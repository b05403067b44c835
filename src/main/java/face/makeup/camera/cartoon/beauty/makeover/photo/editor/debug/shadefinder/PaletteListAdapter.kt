/*
 * Lists palette shades in a RecyclerView, one row per PaletteItem. Each row shows the palette
 * guid, a swatch, the color as hex and decimal RGB, its index in the palette and a distance to one
 * decimal; tapping a row copies the guid to the clipboard. ViewHolderFactory is the single view
 * type: it inflates each row and wraps it in a PaletteViewHolder, which onBindViewHolder then
 * fills. DividerItemDecoration reserves half the divider height below each row and paints strips
 * there and above the first visible row.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.shadefinder

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.pf.common.utility.ResourceUtils
import com.pf.ymk.model.YMKPrimitiveData

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import w.RoundedColorView

class PaletteListAdapter(activity: Activity, items: List<PaletteItem>) :
    ItemListAdapter<PaletteListAdapter.PaletteItem, PaletteListAdapter.PaletteViewHolder>(activity, listOf<RecyclerAdapter.ViewTypeFactory<PaletteViewHolder>>(ViewHolderFactory()), items) {

    override fun onBindViewHolder(holder: PaletteViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        val item = getItem2(position)
        holder.paletteIdTextView.text = item.palette.guid

        // The color is looked up by item.index in the palette's color list. -0x1000000 is
        // 0xFF000000, so c = 0x00336699 is shown as 0xFF336699.
        val c = PanelDataCenter.getColorsOfPalette<YMKPrimitiveData.ColorEntry>(item.palette)
            .get(item.index).color
        // Shown fully opaque
        holder.paletteColorView.setColor(c or -0x1000000)
        // The hex digits come first, then %1$3d to %3$3d reuse the same three values as decimals
        // padded to width 3: red 255, green 8, blue 0 gives "#FF0800 (255,  8,  0)".
        holder.paletteHexTextView.text = String.format("#%02X%02X%02X (%1\$3d,%2\$3d,%3\$3d)",
            Color.red(c), Color.green(c), Color.blue(c))
        holder.colorIndexTextView.text = item.index.toString()
        // US symbols keep the decimal point as '.', whatever the device locale; a distance of
        // 12.34 shows as "12.3".
        holder.distanceTextView.text = PaletteViewHolder.formatter.format(item.distance)

        // A new listener is set on every bind, so a recycled row copies the guid of the item it
        // now shows. The guid is both the clip label and its text.
        holder.itemView.setOnClickListener {
            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val id = item.palette.guid
            cm.setPrimaryClip(ClipData.newPlainText(id, id))
        }
    }

    private class ViewHolderFactory : RecyclerAdapter.ViewTypeFactory<PaletteViewHolder> {
        override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): PaletteViewHolder {
            // attachToRoot is false because RecyclerView attaches the row itself. The inflater
            // passed in is not used.
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_shade_group_finder_palette, parent, false)
            return PaletteViewHolder(itemView)
        }
    }

    class PaletteViewHolder(itemView: View) : RecyclerAdapter.ViewHolder(itemView) {

        /**
         * !! makes construction throw at once if the row layout lacks this id, instead of failing
         * later at bind.
         */
        val paletteIdTextView = itemView.findViewById<TextView>(R.id.paletteIdTextView)!!

        val paletteColorView = itemView.findViewById<RoundedColorView>(R.id.paletteColorView)!!

        val paletteHexTextView = itemView.findViewById<TextView>(R.id.paletteHexTextView)!!

        val colorIndexTextView = itemView.findViewById<TextView>(R.id.colorIndexTextView)!!

        val distanceTextView = itemView.findViewById<TextView>(R.id.distanceTextView)!!

        companion object {
            val formatter = DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US))
        }
    }

    class DividerItemDecoration : RecyclerView.ItemDecoration() {

        private val dividerHeight: Int = ResourceUtils.getDimensionPixelSize(R.dimen.t1dp)

        private val dividerPaint: Paint

        init {
            dividerPaint = Paint()
            dividerPaint.color = ResourceUtils.getColor(R.color.main_top_divider_line_color)
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Integer division: a divider height of 3 px reserves 1 px below each row, and onDraw
            // paints strips of that same 1 px.
            outRect.bottom = dividerHeight / 2
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount = parent.childCount
            val paddingLeft = parent.paddingLeft
            val paddingRight = parent.width - parent.paddingRight

            // Line above the first child only
            for (i in 0 until Math.min(childCount, 1)) {
                val view = parent.getChildAt(i)
                val top = view.top - dividerHeight / 2
                val bottom = view.top
                c.drawRect(paddingLeft.toFloat(), top.toFloat(), paddingRight.toFloat(), bottom.toFloat(), dividerPaint)
            }

            for (i in 0 until childCount) {
                val view = parent.getChildAt(i)
                val top = view.bottom
                val bottom = view.bottom + dividerHeight / 2
                c.drawRect(paddingLeft.toFloat(), top.toFloat(), paddingRight.toFloat(), bottom.toFloat(), dividerPaint)
            }
        }
    }


    class PaletteItem(val palette: YMKPrimitiveData.Palette, val index: Int, val distance: Float) :
        ItemListAdapter.ListItem
}
