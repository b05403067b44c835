/*
 * Carries a single UUID string, which the constructor sets to "" so a default instance returns an
 * empty string rather than null.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.VendorLabel;

@VendorLabel
public class UuidResponse extends ApiResponse {

	private final String uuid;

	public UuidResponse() {
		this.uuid = "";
	}

	public String getUuid() {
		return uuid;
	}

}
