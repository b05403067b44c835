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

        public Item() {
            id = 0L;
            path = "";
        }

        public long getId() {
            return id;
        }

        public String getPath() {
            return path;
        }
    }
}
