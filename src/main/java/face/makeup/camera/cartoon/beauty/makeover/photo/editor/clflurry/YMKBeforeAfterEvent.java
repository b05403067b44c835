package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.Map;

/**
 * YMK_Before_After: operations on the before/after collage page, with the collage template in
 * use.
 */
public class YMKBeforeAfterEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        BACK("back"),
        HOME("home"),
        SHARE("share"),
        SAVE("save"),
        PRINT("print"),
        GET_QR_CODE("get_qrcode"),
        TEMPLATE("template"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /**
     * Whether the user has swiped to another template since the page opened.
     */
    private static boolean shown = false;

    public YMKBeforeAfterEvent(final Operation operation, final String templateKey) {
        super("YMK_Before_After", "1");
        final Map<String, String> params = operationParams(operation.name);
        params.put("template", templateKey);
        params.put("template_changed", yesNo(shown));
        addCommonParams(params);
    }

    /**
     * A template chosen by the user.
     */
    public YMKBeforeAfterEvent(final String templateKey) {
        this(Operation.TEMPLATE, templateKey);
    }

    public static void setShown(final boolean shown) {
        YMKBeforeAfterEvent.shown = shown;
    }
}
