package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

/** The server's answer to an upload: the url the file was stored at. */
public class UploadResponse extends ApiResponse {
    public final String url;

    public UploadResponse() {
        url = "";
    }

    public String getUrl() {
        return url == null ? "" : url;
    }
}
