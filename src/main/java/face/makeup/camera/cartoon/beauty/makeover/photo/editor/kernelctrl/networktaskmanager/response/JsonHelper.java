package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.google.gson.Gson;

/** The Gson the responses are read and written with. */
public final class JsonHelper {
    public static final Gson JSON = ApiResponse.GSON;

    private JsonHelper() {
    }
}
