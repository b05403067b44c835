/*
 * Reports success only when the inherited response status equals OK; any other status, including
 * ERROR, counts as failure.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class StatusResponse extends ApiResponse {
	
	public boolean isSuccess() {
		return YMKNetworkAPI.ResponseStatus.OK == this.getResponseStatus();
	}
}
