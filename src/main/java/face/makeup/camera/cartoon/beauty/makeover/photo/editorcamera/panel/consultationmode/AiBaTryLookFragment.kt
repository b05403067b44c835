/*
 * Shows a list of similar looks and applies the one the user picks in the edit screen. setLooks
 * installs an AiBaTryLookEditAdapter whose trigger listener calls selectLook only when a different
 * item is tapped. selectLook marks and scrolls to the item, then fetches the look while progress
 * shows in the list. On success it shows the large image and hands the fetched id to applyLook3.
 * On an error while offline, it moves the selection back to the last applied look and shows a
 * dialog.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode

import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemTrigger
import android.content.DialogInterface
import android.text.TextUtils
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.pf.common.glide.module.GlideApp
import com.pf.common.utility.Log
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.LookConfigHolder
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter
import w.dialogs.AlertDialog
import java.lang.ref.WeakReference

class AiBaTryLookFragment : AiBaTryLookFragment2() {

    override fun setLooks(similarLooks: List<AiBaTryLookAdapter.LookItem>) {
        // With no activity attached, no adapter is built and the list keeps its old one.
        activity?.let {
            aiBaTryLookAdapter = AiBaTryLookEditAdapter(it, similarLooks)
            aiBaTryLookAdapter.setOnTriggerListener(object : ItemTrigger.TriggerListener {
                override fun onTrigger(sender: ItemTrigger.TriggerEvent): Boolean {
                    val r = aiBaTryLookAdapter.getSelectedPosition()
                    // Tapping the item that is already selected is consumed by returning true,
                    // without fetching again.
                    if (r != sender.getItemPosition()) {
                        selectLook(sender.getItemPosition())
                    }
                    return true
                }
            })
            aiBaTryLookRecyclerView.adapter = aiBaTryLookAdapter
        }
    }

    override fun selectLook(i: Int) {
        aiBaTryLookAdapter.setSelectedPosition(i)
        val look = aiBaTryLookAdapter.getCurrentItem()
        RecyclerViewUtils.scrollToItem(aiBaTryLookRecyclerView, i)
        showLookIdDebug(look.lookId)
        // Both casts rely on setLooks having installed an AiBaTryLookEditAdapter, and activity!!
        // throws if the fragment is detached; the progress listener holds the list only through a
        // weak reference.
        baseSupport.addDisposable((aiBaTryLookAdapter as AiBaTryLookEditAdapter).fetchLook(activity!!, look.lookId, look.zipUrl,
            aiBaTryLookAdapter.RecyclerProgressListener(WeakReference(aiBaTryLookRecyclerView), look.lookId)
        ).subscribe({
            // The fetch can finish after the fragment is detached, and then its result is dropped.
            val act = activity ?: return@subscribe
            // A null or empty id leaves the image and the applied look unchanged.
            if (!TextUtils.isEmpty(it)) {
                GlideApp.with(act).load(look.imageUrl).transition(DrawableTransitionOptions().crossFade()).into(largeLookImage)
                Log.logDebug("AiBaTryLookFragment", "use look with lookId: $it")
                (aiBaTryLookAdapter as AiBaTryLookEditAdapter).applyLook3(act, it!!)
            }
        }, {
            Log.e("AiBaTryLookFragment", "use look error: ", it)
            val act = activity ?: return@subscribe
            // When the network is available, the error is only logged and the failed item stays
            // selected.
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                // Restore the selection to the look that was applied last
                val newIndex = aiBaTryLookAdapter.indexOfLook(LookConfigHolder.holder.getAppliedLookId())
                aiBaTryLookAdapter.setSelectedPosition(newIndex)
                AlertDialog.Builder(act).applyDefaultStyle().setMessage(R.string.network_not_available)
                    .setPositiveButton(R.string.dialog_Ok, { dialog: DialogInterface, _: Int -> dialog.dismiss() })
                    .show()
            }
        }))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
