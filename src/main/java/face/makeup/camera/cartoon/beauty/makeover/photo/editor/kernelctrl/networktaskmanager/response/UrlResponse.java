/*
 * Carries a single URL string, which the constructor sets to "" so a default instance returns an
 * empty string rather than null.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.VendorLabel;

@VendorLabel
public class UrlResponse extends ApiResponse {

	private final String url;

	public UrlResponse() {
		this.url = "";
	}

	public String getUrl() {
		return url;
	}

}
