/*
 * Fetches templates by string id. The provider puts the formatted ids on the templates URL when
 * get() runs, and the parser passes the raw response to TemplateLoader.fetchTemplates.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestParams;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.GuidListFormatter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateLoader;

import java.util.Collection;

/**
 * Ids Request
 */
public final class IdsRequests {

    static RequestProvider buildIdsRequest(Collection<String> ids) {
        return () -> {
            RequestParams params = new RequestParams(YMKNetworkAPI.getTemplatesUrl());
            params.add("ids", GuidListFormatter.format(ids));
            return params;
        };
    }

    static ResponseConverter<TemplateLoader.TemplateResult> idsResponseParser() {
        // The method reference serves as convert(String), so nothing here wraps the exceptions
        // that fetchTemplates throws.
        return TemplateLoader::fetchTemplates;
    }
}
