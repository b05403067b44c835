package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.Map;

/**
 * YMK_Resultpage: the result page after saving: its cards shown and tapped, and where the user
 * went from it. The page's source and the time it was shown ({@link #startTime}) are static.
 */
public class YMKResultPageEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        LEAVE("leave"),
        HOME("home"),
        CAMERA("camera"),
        SHARE("share"),
        DETAIL_PHOTO("detail_photo"),
        CONTINUE_EDITING_WORD("continue_editing"),
        QR_CODE("qrcode"),
        CLOUD_ALBUM("cloud_album"),
        SHARE_TO_BC("share_to_bc"),
        YCP_USE("ycp_use"),
        YCP_INSTALL("ycp_install"),
        YCN_USE("ycn_use"),
        YCN_INSTALL("ycn_install"),
        B_A_CARD("before_after_card"),
        BC_TARGET_ACTION("bc_target_action"),
        BC_FEATURE_ACTION_1("bc_feature_action_1"),
        BC_FEATURE_ACTION_2("bc_feature_action_2"),
        BC_TRENDING("bc_trending"),
        POST_SHOW("post_show"),
        POST_CLICK("post_click"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        EDIT_PHOTO("edit_photo"),
        LIVE_CAM("livecam"),
        HAIR_CAM("haircam"),
        DEEP_LINK("deeplink"),
        RE_EDIT_PHOTO("re_edit_photo"),
        RE_LIVE_CAM("re_livecam"),
        RE_DEEP_LINK("re_deeplink"),
        ;

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    /**
     * System.nanoTime() when the page was last shown; the page sets it. 0 when not shown.
     */
    public static long startTime = 0;

    private static Source source = Source.EDIT_PHOTO;
    /**
     * Whether the page has been shown since it was opened: later SHOWs are returns to it.
     */
    private static boolean shown = false;

    /**
     * A card shown (an impression).
     */
    public YMKResultPageEvent(final Operation operation) {
        this(operation, true);
    }

    /**
     * With impression false, the card or button was tapped. For SHOW, the flag tells whether the
     * page is shown again after the share dialog.
     */
    public YMKResultPageEvent(final Operation operation, final boolean impression) {
        super("YMK_Resultpage", "1");
        final Map<String, String> params = operationParams(operation.name);
        params.put("source", source.name);
        if (operation == Operation.SHOW) {
            params.put("again", yesNo(impression || shown));
            shown = true;
        } else {
            params.put("type", impression ? "show" : "click");
            if (startTime > 0) {
                params.put("stay_time", toMillisString(System.nanoTime() - startTime));
            }
        }
        addCommonParams(params);
    }

    /**
     * A post on a card (POST_SHOW or POST_CLICK).
     */
    public YMKResultPageEvent(final Operation card, final Operation postOperation, final Long postId) {
        super("YMK_Resultpage", "1");
        final Map<String, String> params = operationParams(card.name);
        params.put("source", source.name);
        params.put("post_operation", postOperation.name);
        params.put("post_id", postId != null ? String.valueOf(postId) : null);
        addCommonParams(params);
    }

    public static void setSource(final Source source) {
        YMKResultPageEvent.source = source;
    }

    public static Source getSource() {
        return source;
    }

    public static void setShownFlag(final boolean shown) {
        YMKResultPageEvent.shown = shown;
    }
}
