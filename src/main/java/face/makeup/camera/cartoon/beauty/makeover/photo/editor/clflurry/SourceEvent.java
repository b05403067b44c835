/*
 * Holds a static source name that both static setters replace. Instances made through the
 * protected constructor get a null event name and no version.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

/**
 * Source events
 *
 */

public class SourceEvent extends FlurryEvent {
    private static String sourceName = "";

    public static void setSourceName(final String source) {
        sourceName = source;
    }

    public static void setInitialSource(final String source) {
        setSourceName(source);
    }

    protected SourceEvent() {
        super(null);
    }
}
