/*
 * Response model for the devices bound to an account. Every field has a default, so a response
 * that leaves out deviceInfo or bindDevices gives an empty list instead of null.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response

import com.pf.common.annotation.VendorLabel

@VendorLabel
data class GetDeviceInfoResponse(
    val deviceInfo: DeviceInfo = DeviceInfo()
) : ApiResponse() {

    @VendorLabel
    data class DeviceInfo(
        val bindDevices: List<BindDevice> = emptyList()
    )

    @VendorLabel
    data class BindDevice(
        val id: Int = 0,
        val deviceName: String = "",
        val deviceId: String = ""
    )
}
