package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.Map;

/**
 * YMK_Share_Looks: operations on the page that shares a look as a post. Whether the post's title
 * was edited is static for the page.
 */
public class YMKShareLooksEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        POST_TITLE("post_title"),
        CATEGORY("category"),
        ADD_TAGS("add_tags"),
        SHARE("share"),
        ;

        private final String value;

        Operation(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static boolean titleEdited = false;

    public static void setTitleEdited(final boolean edited) {
        titleEdited = edited;
    }

    public YMKShareLooksEvent(final String operation) {
        super("YMK_Share_Looks", "1");
        addCommonParams(operationParams(operation));
    }

    /**
     * The post shared, with its category and number of tags.
     */
    public YMKShareLooksEvent(final String operation, final String category, final int tagCount) {
        super("YMK_Share_Looks", "1");
        final Map<String, String> params = operationParams(operation);
        params.put("title_edited", yesNo(titleEdited));
        params.put("category", category);
        params.put("tag_count", String.valueOf(tagCount));
        addCommonParams(params);
    }
}
