package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

/** Tutorials of makeup items: each entry is the page that shows how to use one. */
public class TutorialResponse {
    public static final class Entry {
        public final String url;

        public Entry(String url) {
            this.url = url;
        }
    }
}
