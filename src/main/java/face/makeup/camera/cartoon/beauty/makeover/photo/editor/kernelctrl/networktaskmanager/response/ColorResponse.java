/*
 * Parses a reply through BaseResponse and reads its "colorCode" field.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;

public class ColorResponse extends BaseResponse {

	public ColorResponse(String responseBody) throws ParseException,
			IOException, JSONException {
		super(responseBody);

	}

	public String getColorCode() {
		// Returns "" when "colorCode" is absent; json is set here because the parsing constructor
		// has already run.
		return this.json.optString("colorCode", "");
	}
}
