/*
 * Logs "YMK_Popup_Download" with version "2" and the chosen operation's label, which can differ
 * from the constant name; for example, LOG_IN is sent as "login".
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

public class YMKPopupDownloadEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        CONNECT_WITH_SOCIAL("connect_with_social"),
        SIGN_UP("sign_up"),
        CANCEL("cancel"),
        LOG_IN("login"),
        OTHERS("others"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public YMKPopupDownloadEvent(Operation operation) {
        super("YMK_Popup_Download");
        addCommonParams(FlurryEvent.createVersionOperationParams("2", operation.getName()));
    }
}
