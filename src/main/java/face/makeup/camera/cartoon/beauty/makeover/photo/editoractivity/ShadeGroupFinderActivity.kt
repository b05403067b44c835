/*
 * Lets the user type a hex RGB color, a distance threshold and a makeup feature, then lists the
 * palette colors that lie within that distance of the color. onCreate sets up the inputs: hex-only
 * entry with a live color preview, the Done key triggering the execute button, and a spinner
 * filled from the Feature display names. findShadeGroup reads those inputs, loads the feature's
 * palettes and computes distances off the main thread through ShadeFinderUtils, keeps the close
 * enough entries, and shows the count and list on the main thread. The Venus engine is initialized
 * in onCreate and released in onDestroy.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.NumberKeyListener
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.pf.common.AppContext
import com.pf.common.utility.Log
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.core.VenusModelManager
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.shadefinder.PaletteListAdapter
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ShadeFinderUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.functions.Functions
import io.reactivex.schedulers.Schedulers
import w.RoundedColorView

class ShadeGroupFinderActivity : BaseFragmentActivity() {
    /**
     * Lazily fetched engine whose lifetime matches the activity: initialize in onCreate, release
     * in onDestroy.
     */
    private val venus by lazy { VenusModelManager.getEngine() }
    private val colorCodeEditText by lazy { findViewById<EditText>(R.id.colorCodeEditText) }
    private val hexColorView by lazy { findViewById<RoundedColorView>(R.id.hexColorView) }
    private val distanceThresholdEditText by lazy { findViewById<EditText>(R.id.distanceThresholdEditText) }
    private val featureSpinner by lazy {
        findViewById<Spinner>(R.id.featureSpinner)
    }
    private val executeButton by lazy { findViewById<Button>(R.id.executeButton) }
    private val resultTextView by lazy { findViewById<TextView>(R.id.resultTextView) }
    private val paletteRecyclerView by lazy {
        findViewById<RecyclerView>(R.id.paletteRecyclerView)
    }
    private val backButton by lazy { findViewById<ImageView>(R.id.backButton) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shade_group_finder)

        // Initialized once per activity instance, paired with the release call in onDestroy.
        venus.initialize()

        // The same listener serves as an input filter and as the key listener, so pasted text is
        // stripped of non-hex characters as well as typed keys; LengthFilter(6) caps input at six
        // digits (RRGGBB).
        HexKeyListener().let { keyListener ->
            colorCodeEditText.filters = arrayOf(keyListener, InputFilter.LengthFilter(6))
            colorCodeEditText.keyListener = keyListener
        }
        // Live preview: for example "ff0000" parses to 0xFF0000, OR-ing in 0xFF000000 gives opaque
        // red 0xFFFF0000, while empty text parses to null and shows black.
        colorCodeEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Parse the hex RGB code and make it fully opaque; fall back to black
                hexColorView.setColor(s?.toString()?.toIntOrNull(16)?.let { it or 0xFF000000.toInt() }
                        ?: 0xFF000000.toInt())
            }
        })
        // Starts black to match the fallback used for the empty field.
        hexColorView.setColor(0xFF000000.toInt())

        distanceThresholdEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
                // Only the Done action is consumed; returning false for others lets the editor
                // apply its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val inputManager = AppContext.get().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(view.windowToken, 0)

                    // Runs the same path as tapping the button, including its focus change.
                    executeButton.performClick()
                    return true
                }
                return false
            }
        })

        featureSpinner.adapter = ArrayAdapter<String>(this, R.layout.item_spinner_shade_group_finder, Feature.values().map { it.displayName }.toTypedArray())

        executeButton.setOnClickListener {
            // Moves focus off the text fields before the search runs.
            paletteRecyclerView.requestFocus()
            findShadeGroup()
        }

        paletteRecyclerView.addItemDecoration(PaletteListAdapter.DividerItemDecoration())

        backButton.setOnClickListener {
            finish()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun findShadeGroup() {
        // The session opened here is closed by doFinally once the pipeline ends, whether it
        // succeeds or fails.
        val busySession = createSession(0L, 0)
        // Clears the previous result so stale data is not shown while the new search runs.
        resultTextView.text = ""
        paletteRecyclerView.adapter = null

        // Unlike the preview, no alpha bits are added here, so "ff0000" yields 0xFF0000; only
        // empty or unparsable text falls back to 0xFF000000.
        val colorInt = colorCodeEditText.text.toString().toIntOrNull(16)
                ?: 0xFF000000.toInt()
        // Blank or non-numeric input becomes Float.MAX_VALUE, so every distance passes the filter
        // below.
        val distanceThreshold = distanceThresholdEditText.text.toString().toFloatOrNull()
                ?: Float.MAX_VALUE
        // Spinner items are display names, so they are mapped back to the enum; this requires each
        // displayName to be unique.
        val feature = Feature.fromDisplayName(featureSpinner.selectedItem as String)

        // Palette loading runs on the io scheduler and distance work on computation. The result
        // list is flattened into a stream so each entry can be filtered, then collected back into
        // a list for the main thread. With threshold 10 and distances 3 and 12, only the entry at
        // 3 is kept.
        Single.fromCallable<List<YMKPrimitiveData.Palette>> { feature.getPanelIds().map { PanelDataCenter.getPaletteById(it) } }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map { ShadeFinderUtils.flattenPalettes(it) }
                .map { ShadeFinderUtils.calculateDistances(colorInt, it) }
                .flattenAsObservable(Functions.identity())
                .filter { it.distance <= distanceThreshold }
                .map { PaletteListAdapter.PaletteItem(it.palette, it.index, it.distance) }
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe({
                    // The count shown is the number of entries within the threshold, not the
                    // number of palettes.
                    if (it.isNotEmpty()) {
                        resultTextView.text = it.size.toString()
                        paletteRecyclerView.adapter = PaletteListAdapter(this, it)
                    } else {
                        resultTextView.text = "No data."
                    }
                },
                        {
                            // Reached if palette lookup or distance calculation throws; the list
                            // stays cleared.
                            resultTextView.text = "Get data failed."
                            Log.e(TAG, "Get data failed.", it)
                        }).also { addDisposable(it) }
    }

    override fun onDestroy() {
        // Releases the engine before the base class tears down the activity.
        venus.release()
        super.onDestroy()
    }

    /**
     * Maps each spinner choice to the palette IDs searched for it; every constant overrides
     * getPanelIds.
     */
    enum class Feature(val displayName: String) {
        LIPSTICK("Lipstick") {
            override fun getPanelIds(): List<String> {
                // Lipstick joins style 1 palette IDs with all persisted two-color lipstick
                // palettes, in that order.
                return PanelDataCenter.getFeatureSpecifiedPaletteIDs(BeautyMode.LIP_STICK, 1) +
                        PanelDataCenter.getAllPersistedTwoColorLipstickPalettes()
            }
        },
        FOUNDATION("Foundation") {
            override fun getPanelIds(): List<String> {
                return PanelDataCenter.getFeatureSpecifiedPaletteIDs(BeautyMode.SKIN_TONER, 1)
            }
        },
        BLUSH("Blush") {
            override fun getPanelIds(): List<String> {
                return PanelDataCenter.getFeatureSpecifiedPaletteIDs(BeautyMode.BLUSH, 1)
            }
        },
        EYE_SHADOW("Eye shadow") {
            override fun getPanelIds(): List<String> {
                // Eye shadow gathers styles 1 through 5, concatenated in style order.
                return (1..5).flatMap { styleNumber ->
                    PanelDataCenter.getFeatureSpecifiedPaletteIDs(BeautyMode.EYE_SHADOW, styleNumber)
                }
            }
        },
        EYELASHES("Eyelashes") {
            override fun getPanelIds(): List<String> {
                return PanelDataCenter.getFeatureSpecifiedPaletteIDs(BeautyMode.EYE_LASHES, 1)
            }
        },
        EYELINER("Eyeliner") {
            override fun getPanelIds(): List<String> {
                return PanelDataCenter.getFeatureSpecifiedPaletteIDs(BeautyMode.EYE_LINES, 1)
            }
        },
        HAIR_COLOR("Hair color") {
            override fun getPanelIds(): List<String> {
                // Hair color gathers styles 1 and 2.
                return (1..2).flatMap { styleNumber ->
                    PanelDataCenter.getFeatureSpecifiedPaletteIDs(BeautyMode.HAIR_DYE, styleNumber)
                }
            }
        };

        abstract fun getPanelIds(): List<String>

        companion object {
            // Linear scan over the constants; a name with no match throws IllegalArgumentException
            // rather than returning null.
            fun fromDisplayName(displayName: String): Feature {
                return values().firstOrNull { it.displayName == displayName }
                        ?: throw IllegalArgumentException("No enum constant for display name=$displayName.")
            }
        }
    }

    /**
     * Restricts keys to hex digits in either case; toIntOrNull(16) parses upper and lower case
     * alike.
     */
    private class HexKeyListener : NumberKeyListener() {
        override fun getAcceptedChars(): CharArray {
            return "0123456789abcdefABCDEF".toCharArray()
        }

        override fun getInputType(): Int {
            // A text class rather than a number class, so the keyboard offers the letters a to f,
            // with suggestions turned off.
            return InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
    }

    companion object {
        /**
         * Tag used for the error log in findShadeGroup.
         */
        private const val TAG = "ShadeGroupFinderActivity"
    }
}
