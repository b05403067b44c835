/*
 * Supplies the live look IDs for a makeup look panel, sorted into natural string order by
 * LookGuidMapper before the adapter uses them.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraPageView
import io.reactivex.Single
import io.reactivex.functions.Function
import java.util.Collections

class MakeupLookPaging(panel:LookEffectPanel, cameraCtrl:CameraPageView) : LookEffectAdapter<LookEffectItem.LookItemData>(panel, cameraCtrl){
    override fun reloadLookIds(): io.reactivex.Single<List<String>> {
        return PanelDataCenter.getLiveLooksAsync().map(LookGuidMapper)
    }

    override fun isItemUpdatable(): Boolean
        = true

    object LookGuidMapper : Function<List<String>, List<String>> {
        override fun apply(t: List<String>): List<String> {
            return normalize(t)
        }

        /**
         * Sorts the look GUIDs in place.
         * @param lookGUIDs the look GUIDs to sort.
         * @return the same list, sorted.
         */
        fun normalize(lookGUIDs: List<String>): List<String> {
            // Collections.sort reorders the given list itself, so it needs a mutable list; e.g.
            // [b2, a1, a10] becomes [a1, a10, b2] by plain string comparison.
            Collections.sort(lookGUIDs)
            return lookGUIDs
        }
    }
}
