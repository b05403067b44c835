package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility

import android.os.Build
import com.facebook.device.yearclass.YearClass
import com.pf.common.AppContext
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.util.Collections

object ModeUtils {

    @JvmStatic
    val isDeviceListed: Boolean
        get() = linkUtilityElement()
    @JvmStatic
    val isPreferenceSet: Boolean
        get() = PreferenceHelper.isPreferenceSet()
    /**
     * Lite mode: the device did not pass the performance check, so heavy live effects such as hair
     * detection stay off.
     */
    @JvmStatic
    val isLiteMode: Boolean
        get() = !isPreferenceSet

    /** Panels made ahead of their first opening cost memory: only outside lite mode. */
    @JvmStatic
    val isCacheEnabled: Boolean
        get() = !isLiteMode

    @JvmStatic
    fun checkPerformance(performanceScore: Float): Completable {
        // The check is done once; after that the stored result is kept.
        return if (PreferenceHelper.isPerformanceChecked()) {
            Completable.complete()
        } else Completable.fromRunnable(Runnable {
            // && binds tighter than ||, so a listed device counts as high performance whatever its
            // year class or score. Otherwise both are needed, e.g. year class 2016 with score 25
            // gives false.
            PreferenceHelper.setHighPerformance(isDeviceListed || YearClass.get(AppContext.get()) >= 2015 && performanceScore >= 30)
            // The checked flag is written only after the result is stored, so if storing throws,
            // the next call runs the check again.
            PreferenceHelper.setPerformanceChecked()
        }).subscribeOn(Schedulers.io())
    }

    /**
     * @return whether the manufacturer and model of this device are in the supported device list
     */
    private fun linkUtilityElement(): Boolean {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Matching is exact and case-sensitive against the build strings, hence the lowercase
        // "samsung" key. The containsKey check keeps getValue from throwing for an unlisted
        // manufacturer.
        return supportedDevices.containsKey(manufacturer) && supportedDevices.getValue(manufacturer).contains(model)
    }

    private val supportedDevices: Map<String, List<String>>

    init {
        val map = HashMap<String, List<String>>()
        map["Google"] = listOf("Pixel 2", "Pixel 2 XL", "Pixel 3 XL")
        map["samsung"] = listOf("SM-N960F",
                "SM-N950F", "SM-G965F",
                "SM-G975F",
                "SM-G975U1")
        map["HUAWEI"] = listOf("CLT-L29")
        map["Xiaomi"] = listOf("MI 8", "POCOPHONE F1")
        map["OnePlus"] = listOf("ONEPLUS A6000")

        // Read-only view, so the device list cannot change after init.
        supportedDevices = Collections.unmodifiableMap(map)
    }
}
