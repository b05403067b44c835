/*
 * Base for responses deserialized with Gson: it holds a raw status string, which defaults to the
 * name of the OK constant, and turns it into a YMKNetworkAPI.ResponseStatus on demand, while GSON
 * is a shared instance with default settings.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pf.common.annotation.Keep;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.util.Locale;

@Keep
public class ApiResponse {
    public static final Gson GSON = new GsonBuilder().create();
    private final String status = YMKNetworkAPI.ResponseStatus.OK.name();

    public final YMKNetworkAPI.ResponseStatus getResponseStatus()
    {
        // A null or empty status counts as ERROR rather than UNKNOWN_STATUS.
        if (TextUtils.isEmpty(status))
        {
            return YMKNetworkAPI.ResponseStatus.ERROR;
        }

        // Upper-casing with Locale.US gives the same result on every device locale, so "ok"
        // becomes "OK" and maps to OK; a name with no matching constant falls to the catch.
        String status = this.status.toUpperCase(Locale.US);
        try
        {
            return YMKNetworkAPI.ResponseStatus.valueOf(status);
        }
        catch (Throwable t)
        {
            Log.e("GsonBaseResponse", "get enum for status: " + this.status + " error: ", t);
            return YMKNetworkAPI.ResponseStatus.UNKNOWN_STATUS;
        }
    }
}
