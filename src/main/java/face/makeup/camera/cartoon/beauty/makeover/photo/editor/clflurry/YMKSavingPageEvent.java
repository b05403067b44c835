package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.Map;

/**
 * YMK_Savingpage: operations on the editor's saving page (the makeup menu before saving). The
 * page's source and type are static. The page's SHOW is sent once the page is ready, through
 * {@link #sendPending()}.
 */
public class YMKSavingPageEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        MOUTH("mouth"),
        FACE("face"),
        EYE("eye"),
        HAIR("hair"),
        ACCESSORIES("accessories"),
        HELP("help"),
        FINE_TUNE("fine_tune"),
        LONG_PRESS_TO_FAVORITE("long_press_to_favorite"),
        REMOVE_FROM_FAVORITE("remove_from_favorite"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        PHOTO_PICKER("photo_picker"),
        LIVE_CAM("livecam"),
        HAIR_CAM("haircam"),
        RESULT_PAGE_LIB("resultpage_lib"),
        ;

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    public enum PageType {
        MAKEUP("makeup"),
        LOOKS("looks"),
        ;

        private final String name;

        PageType(String name) {
            this.name = name;
        }
    }

    private static Source source = Source.PHOTO_PICKER;
    private static PageType pageType = PageType.MAKEUP;
    private static boolean showPending = false;

    public YMKSavingPageEvent(final Operation operation) {
        super("YMK_Savingpage", "1");
        final Map<String, String> params = operationParams(operation.name);
        params.put("source", source.name);
        params.put("page_type", pageType.name);
        addCommonParams(params);
    }

    public static void setSource(final Source source) {
        YMKSavingPageEvent.source = source;
    }

    public static void setPageType(final PageType pageType) {
        YMKSavingPageEvent.pageType = pageType;
    }

    /**
     * A new editing session: its page SHOW waits for {@link #sendPending()}.
     */
    public static synchronized void reset() {
        showPending = true;
    }

    public static synchronized void sendPending() {
        if (showPending) {
            showPending = false;
            new YMKSavingPageEvent(Operation.SHOW).log();
        }
    }
}
