/*
 * Requests category data for a set of numeric ids and parses the reply into a
 * MakeupCategoryResponse. buildCategoryRequest returns a provider whose get() reads the locale and
 * formats the ids each time it runs. categoryResponseParser hands the raw response string to the
 * MakeupCategoryResponse constructor.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestParams;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.MakeupCategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.GuidListFormatter;

import java.util.Collection;
import java.util.Objects;

final class CategoryRequests {
    static RequestProvider buildCategoryRequest(Collection<Long> ids) {
        return new RequestProvider() {
            @Override
            public RequestParams get() {
                // No common params are added here, so the request carries only categoryIds and
                // lang.
                RequestParams params = new RequestParams(YMKNetworkAPI.getCategoryUrl());
                String locale = Value.getLocaleCode();
                params.add("categoryIds", GuidListFormatter.format(ids));
                params.add("lang", locale);
                return params;
            }
        };
    }

    static ResponseConverter<MakeupCategoryResponse> categoryResponseParser() {
        return new ResponseConverter<MakeupCategoryResponse>() {
            @Override
            public MakeupCategoryResponse convert(String s) {
                return parse(s);
            }

            // Any Throwable from the constructor, errors included, is passed to
            // ExceptionUtils.unchecked, and whatever that returns is thrown. If it returns null,
            // requireNonNull throws a NullPointerException instead.
            private MakeupCategoryResponse parse(String s) {
                try {
                    return new MakeupCategoryResponse(s);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }
}
