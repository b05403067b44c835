/*
 * Wraps a JSON server reply. The parsing constructor turns the body into a JSONObject and reads
 * its "status" field, which subclasses check before they read their own data. The no-arg
 * constructor builds an OK response with no body and no JSON.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse {
	/* Keep raw response body as string */
	protected final String body;
	
	/* Response status */
	protected final YMKNetworkAPI.ResponseStatus status;
	
	/* Json format response, cautious that json could be null */
	protected final JSONObject json;
	
	public BaseResponse() {
		this.body = null;
		this.json = null;
		this.status = YMKNetworkAPI.ResponseStatus.OK;
	}
	
	public BaseResponse(String responseBody) throws IOException, JSONException {
		this.body = responseBody;
		this.json = new JSONObject(this.body);

		String statusString = json.getString("status");
		if (statusString == null) {
			this.status = YMKNetworkAPI.ResponseStatus.ERROR;
		} else {
			// Upper-casing with Locale.US maps "ok" to OK whatever the device locale is; a value
			// with no matching enum constant makes valueOf throw IllegalArgumentException.
			this.status = YMKNetworkAPI.ResponseStatus.valueOf(statusString.toUpperCase(Locale.US));
		}
	}

	public JSONObject getJson() {
		return json;
	}
	public YMKNetworkAPI.ResponseStatus getStatus() {
		return status;
	}
}
