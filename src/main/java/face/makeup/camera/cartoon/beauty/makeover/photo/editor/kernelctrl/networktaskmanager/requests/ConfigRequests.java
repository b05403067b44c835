/*
 * Fetches the platform settings on the IO scheduler and, when the server's HTML pack URL differs
 * from the stored one, rewrites local preferences; it also offers a collage template download for
 * the default SKU customer. updateConfig emits true only when the stored URL changed and the new
 * settings were written, and false otherwise, so callers can use the flag to decide whether
 * dependent content needs refreshing.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.IbonSettingResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuDefaults;

import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.io.File;
import java.util.List;

public class ConfigRequests {
    /**
     * The returned Single does nothing until it is subscribed to; the request and the preference
     * writes both happen on subscription, and a network or parse error arrives as onError rather
     * than as false.
     */
    public static Single<Boolean> updateConfig() {
        return RequestBuilderHelper.getPlatformInfo()
                .execute(NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io())
                .map(new Function<IbonSettingResponse, Boolean>() {
                    @Override
                    public Boolean apply(IbonSettingResponse ibonSettingResponse) throws Exception {
                        // A changed HTML pack URL resets the brand preference and stores the new settings
                        if (!PreferenceHelper.getHtmlPackUrl().equals(ibonSettingResponse.getHtmlPackUrl())) {
                            QuickLaunchPreferenceHelper.BrandPreference.reset();
                            // The comparison above reads this stored value, so once it is saved, a
                            // second identical response maps to false.
                            PreferenceHelper.setHtmlPackUrl(ibonSettingResponse.getHtmlPackUrl());
                            PreferenceHelper.setCollages(ibonSettingResponse.getCollages());
                            return true;
                        }
                        return false;
                    }
                });
    }

    /**
     * Only the default SKU customer id and the stored collage content version come from state; the
     * other arguments are fixed as two empty strings and null.
     */
    public static Single<List<File>> getSkuTemplates() {
        return CollageTemplateRequest.downloadTemplates(
                SkuDefaults.DEFAULT.getCustomerId(),
                "",
                "",
                null,
                PreferenceHelper.getCollageContentVer());
    }
}
