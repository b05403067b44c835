/*
 * Builds the item list for a look effect panel from the live look GUIDs, ordered newest first.
 * When the shop is enabled and cloud metadata exists for a GUID, it becomes an in-place item built
 * from that metadata. Otherwise it becomes a saved item keyed by the GUID. The panel reports
 * itself as a favorite list.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.shop.CloudLookManager
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraPageView
import io.reactivex.functions.Function

class MakeupLookEffectPanel(panel: LookPanel, cameraCtrl: CameraPageView) :
        BaseLookEffectPanel<LookEffectItem.BaseLookItem>(panel, cameraCtrl) {
    override fun loadLookItems(): io.reactivex.Single<List<LookEffectItem.BaseLookItem>> {
        return PanelDataCenter.getLiveLooksAsync().map(LookGuidMapper)
    }

    override fun isFavoriteList(): Boolean = true

    private object LookGuidMapper : Function<MutableList<String>, ArrayList<LookEffectItem.BaseLookItem>> {
        override fun apply(t: MutableList<String>): ArrayList<LookEffectItem.BaseLookItem> {
            return mapGuids(t)
        }

        private fun mapGuids(lookGUIDs: MutableList<String>): ArrayList<LookEffectItem.BaseLookItem> {
            // Reverses the emitted list in place, so the caller's list is mutated too; [a, b, c]
            // becomes [c, b, a], putting the last-stored GUID first.
            lookGUIDs.reverse()
            val result = ArrayList<LookEffectItem.BaseLookItem>()
            // Read once before the loop, so every GUID in one mapping pass is judged with the same
            // shop flag.
            val shopEnabled = CloudLookManager.isShopEnabled()
            lookGUIDs.forEach { lookId ->
                if (shopEnabled and CloudLookManager.hasMetadata(lookId)) {
                    val metadata = CloudLookManager.getMetadataOrDefault(lookId, MakeupItemMetadata.EMPTY)
                    // looks whose metadata is not available are skipped
                    if (metadata === MakeupItemMetadata.EMPTY) {
                        return@forEach
                    }
                    result.add(LookEffectItem.InPlaceLookItem(metadata))
                }else {
                    // Reached when the shop is off or the GUID has no metadata; such looks are
                    // never dropped.
                    result.add(LookEffectItem.SavedLookItem(lookId))
                }
            }
            return result
        }
    }
}
