/*
 * Holds one Long timestamp, which is zero when none is supplied.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response

import com.pf.common.annotation.VendorLabel

@VendorLabel
class Timestamp(
    val timestamp: Long = 0L
)
