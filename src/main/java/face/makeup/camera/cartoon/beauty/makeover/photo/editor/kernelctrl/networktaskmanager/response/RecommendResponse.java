package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import java.util.ArrayList;
import java.util.List;

/** The looks the server recommends for a photo: their guids, best first. */
public class RecommendResponse extends ApiResponse {
    public final List<String> results;

    public RecommendResponse() {
        results = new ArrayList<>();
    }

    public List<String> getResults() {
        return results == null ? new ArrayList<>() : results;
    }
}
