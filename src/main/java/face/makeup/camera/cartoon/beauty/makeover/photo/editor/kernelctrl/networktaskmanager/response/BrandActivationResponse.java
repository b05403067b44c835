/*
 * Parses a brand activation reply for an expiry time and an IP address, and turns a status into a
 * user-facing error string. errorMessage is static, so callers pass the status together with the
 * values they read through getExpiredDate and getIp.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.AppLocale;
import com.perfectcorp.model.Model;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.json.JSONException;

public class BrandActivationResponse extends BaseResponse {
    private Response response;

    public BrandActivationResponse(String result) throws IOException, JSONException {
        super(result);
        // Maps the json object inherited from BaseResponse onto Response, and does so whatever the
        // status is.
        response = Model.parseFromJson(Response.class, json);
    }

    public long getExpiredDate(){
        return response.expiredDate;
    }
    public String getIp(){
        return response.ip;
    }

    public static String errorMessage(YMKNetworkAPI.ResponseStatus status, long expired_date, String ip) {
        switch(status) {
            case NOTFOUND:
                return Globals.getInstance().getString(R.string.consultation_error_not_found);
            case EXPIRED:
                // SimpleDateFormat.format treats expired_date as epoch milliseconds, so 0 prints
                // as the start of 1970 in the device time zone. The formatted text then fills the
                // localized expired message.
                String fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", AppLocale.getLocale()).format(expired_date);
                return String.format(Globals.getInstance().getString(R.string.consultation_error_expired), fmt);
            case EXCEEDLIMITATION:
                return Globals.getInstance().getString(R.string.consultation_error_exceed_limitation);
            case NOTALLOWED:
                // The IP is placed on its own line below the not-allowed text.
                return Globals.getInstance().getString(R.string.consultation_error_not_allowed) + "\n" + ip;
            // Any other status, such as OK, yields an empty string.
            default: return "";

        }
    }

    public static class Response extends Model {
        public long expiredDate;
        public String ip;
    }
}
