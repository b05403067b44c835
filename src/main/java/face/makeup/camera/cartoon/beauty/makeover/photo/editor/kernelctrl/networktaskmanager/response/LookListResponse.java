package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import java.util.ArrayList;
import java.util.List;

/**
 * The looks the server made for an uploaded photo: "looks" (their ids), and "items" with the path
 * of each look's file under "prefix".
 */
public class LookListResponse extends ApiResponse {
    public final String prefix;
    public final List<String> looks;
    public final List<Item> items;

    public LookListResponse() {
        prefix = "";
        looks = new ArrayList<>();
        items = new ArrayList<>();
    }

    public String getPrefix() {
        return prefix == null ? "" : prefix;
    }

    public List<String> getLooks() {
        return looks == null ? new ArrayList<>() : looks;
    }

    public List<Item> getItems() {
        return items == null ? new ArrayList<>() : items;
    }

    /** One look the server made: its id and the path of its file. */
    public static final class Item {
        public final long id;
        public final String path;
        public final double score;
        public final String imagePath;
        public final String filePath;

        public Item() {
            id = 0L;
            path = "";
            score = 0d;
            imagePath = "";
            filePath = "";
        }

        public long getId() {
            return id;
        }

        public String getPath() {
            return path;
        }

        /** How well the look fits the photo, from 0 to 1. */
        public double getScore() {
            return score;
        }

        /** The look's preview image and template file, relative to the response's prefix. */
        public String getImagePath() {
            return imagePath == null ? "" : imagePath;
        }

        public String getFilePath() {
            return filePath == null ? "" : filePath;
        }
    }
}
