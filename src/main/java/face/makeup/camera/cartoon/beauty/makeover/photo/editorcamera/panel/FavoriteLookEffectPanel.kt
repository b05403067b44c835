/*
 * Shows the favorites tab of the look panel and, each time the panel resumes, reports how many
 * favorite looks there are. It fetches the live look GUIDs from PanelDataCenter and splits them
 * into custom looks and other looks. It then sends those totals with a TAB_PAGE_SHOW live-cam
 * event on the main thread. The subscription is passed to addDisposable. Failures go to
 * ErrorLogger, so no event is sent when loading fails. The panel also forces its enabled state to
 * false.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel

import android.os.Bundle
import com.pf.common.utility.Log
import com.pf.ymk.model.YMKPrimitiveData
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

class FavoriteLookEffectPanel : LookPanel() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initPanel()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume rather than once in onActivityCreated, so the tab-show event with
        // fresh totals is sent each time the panel comes back to the foreground.
        loadFavoriteLookGuids()
    }

    override fun setEnabledState(enabled: Boolean) {
        // Whatever the caller asks for, the parent always receives false.
        super.setEnabledState(false)
    }

    private fun loadFavoriteLookGuids() {
        addDisposable(
                PanelDataCenter.getLiveLooksAsync()
                        .flatMap(Function<List<String>, io.reactivex.Single<LookCounts>> { guids ->
                            val total = guids.size
                            // Each GUID lands in exactly one bucket, so pfCount + myCount always
                            // equals total; e.g. three GUIDs with only the second CUSTOM gives
                            // total 3, pfCount 2, myCount 1.
                            var pfCount = 0
                            var myCount = 0
                            guids.forEach {
                                val look = PanelDataCenter.getLookById(it)
                                if (look.sourceType == YMKPrimitiveData.SourceType.CUSTOM) {
                                    myCount++
                                } else {
                                    pfCount++
                                }
                            }
                            // The counts are already computed synchronously, so the inner Single
                            // just wraps them; the counting loop runs before observeOn, on
                            // whatever thread getLiveLooksAsync emits on.
                            io.reactivex.Single.just(LookCounts(total, pfCount, myCount))
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<LookCounts> { counts ->
                            Log.debug(
                                "FavoriteLookEffectPanel",
                                "getMakeupCamFavoriteLookGuids succeed with favoriteTotal: " +
                                        "${counts.favoriteTotal}, pfLookTotal: ${counts.pfLookTotal}, myLookTotal: ${counts.myLookTotal}"
                            )

                            val favoriteTotal = counts.favoriteTotal
                            val pfTotal = counts.pfLookTotal
                            val myTotal = counts.myLookTotal
                            // The event carries the current camera mode and tabCategory2 from
                            // cameraUi along with the three totals, and is sent only after a
                            // successful load.
                            YMKLiveCamEvent(
                                    YMKLiveCamEvent.Operation.TAB_PAGE_SHOW,
                                    cameraUi.mode,
                                    cameraUi.tabCategory2)
                                    .lookTotals(
                                            favoriteTotal,
                                            pfTotal,
                                            myTotal)
                                    .send()
                        }, ErrorLogger)
        )
    }

    override fun isFavoriteTab(): Boolean = true

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Used as the error consumer of the subscription, so a failed lookup is logged instead of
     * being delivered as an unhandled Rx error.
     */
    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            logError(t)
        }

        private fun logError(e: Throwable) {
            Log.e("FavoriteLookEffectPanel", "getMakeupCamFavoriteLookGuids error: ", e)
        }
    }

    companion object

    /**
     * Immutable holder that carries the three totals from the counting step to the main-thread
     * consumer.
     */
    private class LookCounts(
            val favoriteTotal: Int,
            val pfLookTotal: Int,
            val myLookTotal: Int
    )
}
