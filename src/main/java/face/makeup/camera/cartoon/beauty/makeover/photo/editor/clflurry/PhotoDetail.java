/*
 * Builds the "YMK_Photo_Detail" event, version "1", from a mail and url given to the Builder plus
 * the item GUIDs of the current edit data. send is the only way to create and log the event, and
 * the parameters go through mergeParams rather than addCommonParams.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Components;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;

import java.util.List;
import java.util.Map;

public final class PhotoDetail extends FlurryEvent {

    /**
     * Reads item GUIDs from the editor's DataEditCenter and lets it turn them into keys with the
     * "_item_guid" suffix.
     */
    private static void addItemGuid(Map<String, String> params) {
        DataEditCenter d = Components.EditorFacade.getEditData();

        List<String> items = d.getItemGuids();

        Map<String, String> itemGuidParams = d.buildGuidParams(items, "_item_guid");

        params.putAll(itemGuidParams);
    }

    public static final class Builder {

        private final String mail;

        private final String url;

        public Builder(String mail, String url) {
            this.mail = mail;
            this.url = url;
        }

        public void send() {
            new PhotoDetail(this).log();
        }
    }

    @Override
    boolean skipInitialSource() {
        return true;
    }

    private PhotoDetail(Builder builder) {
        super("YMK_Photo_Detail", "1");

        Map<String, String> params = versionParams();

        params.put("mail", builder.mail);
        params.put("url", builder.url);
        addItemGuid(params);

        mergeParams(params);
    }

}
