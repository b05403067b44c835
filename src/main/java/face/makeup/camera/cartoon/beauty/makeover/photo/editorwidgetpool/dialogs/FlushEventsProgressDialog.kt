/*
 * Shows a percentage while pending Countly events are flushed, then asks the user to confirm
 * before running onDone. The flush listener is registered in init and removed in dismiss. show
 * starts the flush, or sets the bar to 100% at once when nothing is pending. Both paths end in a
 * dismiss delayed by one second, and that dismiss opens the completion prompt.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs

import android.app.Activity
import android.content.DialogInterface
import android.widget.ProgressBar
import android.widget.TextView
import com.cyberlink.uma.UMA
import com.cyberlink.uma.countly.CountlyClient
import com.pf.common.AppContext
import com.pf.common.utility.Log
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import w.dialogs.AlertDialog
import w.dialogs.BaseDialog

class FlushEventsProgressDialog(activity: Activity, private val onDone: Runnable) :
    BaseDialog(activity, R.layout.flush_events_progress_dialog, 0) {

    private val messageView: TextView = findViewById(R.id.download_text)
    private val progressBar: ProgressBar = findViewById(R.id.progress_bar)

    private var pendingCount: Int = 0
    private var initialCount: Int = 0
    private val flushListener = object : CountlyClient.FlushListener {
        override fun onFlushDone() {
            Log.d(TAG, "onFlushDone")
            AppContext.postDelayed(Runnable { dismiss() }, 1000)
        }

        // Tracks a running total of queued events: a first report of 5 sets the total to 6, and a
        // later report of 4 after a report of 3 adds 4-3+1, giving 8.
        override fun onQueueSizeChanged(arg: Int) {
            // The total grows when the queue gained events since the last report
            if (pendingCount == 0) {
                pendingCount = arg + 1
            } else if (arg >= initialCount) {
                pendingCount += arg - initialCount + 1
            }
            AppContext.post {
                Log.d(TAG, "remainingQueueSize: $arg")
                // Reads pendingCount when the posted block runs, so it may see a later total. With
                // a total of 8 and 4 left, this gives (8-4)*100/8 = 50.
                progressBar.progress = (pendingCount - arg) * 100 / pendingCount
                setCountText(progressBar.progress)
            }
            initialCount = arg
        }
    }

    init {
        val text = activity.resources.getString(R.string.data_sending)
        messageView.text = String.format(text, 0)
        progressBar.max = 100
        CountlyClient.addFlushListener(flushListener)
    }

    override fun show() {
        super.show()

        Log.d(TAG, "Countly.hasPendingEvents(): ${CountlyClient.hasPendingEvents()}")
        if (CountlyClient.hasPendingEvents()) {
            UMA.flushEvents()
        } else {
            progressBar.progress = 100
            setCountText(100)
            // Keeps the full bar on screen for one second before the dismiss and prompt.
            AppContext.postDelayed({ this.dismiss() }, 1000)
        }
    }

    override fun dismiss() {
        super.dismiss()
        CountlyClient.removeFlushListener(flushListener)
        // onDone runs only when the user taps yes in this prompt, not on dismiss itself.
        showCompleteDialog()
    }

    private fun setCountText(n: Int) {
        val text = activity.resources.getString(R.string.data_sending)
        messageView.text = String.format(text, n)
    }

    private fun showCompleteDialog() {
        AlertDialog.Builder(activity)
            .applyDefaults()
            .setMessage(R.string.flush_events_complete_prompt)
            .setPositiveButton(R.string.btn_yes, DialogInterface.OnClickListener { _, _ ->
                onDone.run()
            })
            .show()
    }

    companion object {
        private const val TAG = "FlushEventsProgressDialog"
    }
}
