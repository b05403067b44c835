/*
 * Builds the request that fetches makeup items by GUID, and a converter that parses the reply into
 * a MakeupItemsResponse. The provider chooses a primary or secondary URL and tags the version
 * parameters as MAKEUP_COLLECTION or DEFAULT. It then adds the GUID list, locale, template content
 * version, main-body flag, relation key and country. Both factory methods are package-private, so
 * only this package pairs them.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.HttpRequest;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.MakeupItemsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.GuidListFormatter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;

import java.util.Collection;
import java.util.Objects;

public final class GetMakeupItemByGuids {

    static RequestProvider getMakeupItemByGuidsRequest(
            final Collection<String> guids, final boolean mainBody, final Relation relation, final boolean useSecondaryUrl, final boolean makeupCollection) {
        // A new HttpRequest is built on every get(), so the locale and country reflect the moment
        // the request is made, not when the provider was created.
        return new RequestProvider() {
            @Override
            public HttpRequest get() {
                final HttpRequest request = new HttpRequest(
                        YMKNetworkAPI.getMakeupItemByGuidsUrl(useSecondaryUrl)
                );
                // When makeupCollection is true the request carries the MAKEUP_COLLECTION version
                // type; otherwise it carries DEFAULT.
                YMKNetworkAPI.appendVersionParams(request,
                        makeupCollection ?
                                Value.VersionType.MAKEUP_COLLECTION
                                : Value.VersionType.DEFAULT
                );
                request.addParam("guids", GuidListFormatter.format(guids));
                request.addParam("lang", Value.getLocaleCode());
                request.addParam("contentVer", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
                // String.valueOf on a boolean sends the literal "true" or "false".
                request.addParam("mainBody", String.valueOf(mainBody));
                // relation must not be null. NONE still adds the parameter, with an empty value.
                request.addParam("relations", relation.key);
                AppIdentity.appendCountry(request, "country");
                return request;
            }
        };
    }

    static ResponseConverter<MakeupItemsResponse> getMakeupItemByGuidsConverter() {
        return new ResponseConverter<MakeupItemsResponse>() {
            @Override
            public MakeupItemsResponse convert(final String json) {
                try {
                    return new MakeupItemsResponse(json);
                } catch (Throwable e) {
                    // Parse errors are rethrown through ExceptionWrapper.wrap, so a malformed
                    // reply fails the conversion and does not return a partial result.
                    throw Objects.requireNonNull(com.cyberlink.uma.internal.ExceptionWrapper.wrap(e));
                }
            }
        };
    }

    /**
     * The key is the value sent in the "relations" parameter.
     */
    public enum Relation {
        SHOP_THE_LOOK("shopTheLook"),
        NONE("");

        public final String key;

        Relation(String key) {
            this.key = key;
        }
    }
}
