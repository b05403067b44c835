/*
 * Gives each constant a fixed lowercase string tag; getType, getValue and getName all return that
 * same tag, so callers may use any of the three.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

public enum CrossType {

    YMK_LAUNCHER_TITLE("ymk_launcher_tile"),

    YMK_RESULT_PAGE("ymk_result_page"),

    YMK_LOBBY_YCF("ymk_lobby_ycf"),

    YMK_LOBBY_COVERGILR("ymk_lobby_covergirl"),

    YMK_LOBBY_NAIL("ymk_lobby_nail"),

    YMK_SHARE("ymk_share");

    private final String type;

    CrossType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return type;
    }

    public String getName() {
        return type;
    }
}
