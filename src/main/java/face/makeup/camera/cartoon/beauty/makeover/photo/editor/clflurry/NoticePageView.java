/*
 * Builds the notice page-view event with no parameters of its own.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

public class NoticePageView extends FlurryEvent {
    public NoticePageView() {
        super("YMK_PageView_Notice");
    }
}
