/*
 * Builds the last-modified request params at once rather than through a RequestProvider, so the
 * app version and UMA id are read when this method is called.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.UMAUniqueID;
import com.pf.common.utility.RequestParams;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class AppInfoRequests {

    public static RequestParams buildLastModifiedRequest(final long lastModified) {
        RequestParams params = new RequestParams(YMKNetworkAPI.getLastModifiedUrl());
        YMKNetworkAPI.addCommonParams(params);

        params.add("appversion", Value.getAppVersion());
        params.add("umaID", UMAUniqueID.getId(Globals.getInstance().getApplicationContext()));
        // The timestamp is sent as its decimal string, so 1500L becomes "1500".
        params.add("lastModified", Long.toString(lastModified));
        return params;
    }
}
