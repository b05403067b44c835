/*
 * Parses a reply into consultation mode entries and keeps them in a list that getConsultationModes
 * returns directly. The JSON layout is left to ModeInfo.parseList.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class ConsultationListResponse extends BaseResponse {
	
	private final List<ConsultationModeUnit.ModeInfo> consultationModes = 
			new LinkedList<ConsultationModeUnit.ModeInfo>();
	
	public ConsultationListResponse(String responseBody) throws IOException,
			JSONException {
		super(responseBody);

		// For a non-OK status the list stays empty rather than null, so callers can iterate it
		// without a null check.
		if (this.status != YMKNetworkAPI.ResponseStatus.OK) {
			return ;
		}
		
		consultationModes.addAll(ConsultationModeUnit.ModeInfo.parseList(this.json));
	}
	
	public List<ConsultationModeUnit.ModeInfo> getConsultationModes() {
		return consultationModes;
	}
}
