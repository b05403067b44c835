/*
 * Requests a file list by name. The provider puts the formatted names and the current locale on
 * the file-list URL when get() runs. The parser builds a FileListResponse from the raw response
 * string.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.RequestParams;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.FileListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.GuidListFormatter;

import java.util.Collection;
import java.util.Objects;

public final class NamesRequests {

    /**
     * This builder is public, while namesResponseParser is package-private. names is captured as
     * passed and read only when get() runs.
     */
    public static RequestProvider buildNamesRequest(
            final Collection<String> names) {
        return new RequestProvider() {
            @Override
            public RequestParams get() {
                RequestParams params = new RequestParams(YMKNetworkAPI.getFileListUrl());
                params.add("names", GuidListFormatter.format(names));
                params.add("lang", Value.getLocaleCode());
                return params;
            }
        };
    }

    static ResponseConverter<FileListResponse> namesResponseParser() {
        return new ResponseConverter<FileListResponse>() {
            @Override
            public FileListResponse convert(String s) {
                return parse(s);
            }

            // A Throwable from the FileListResponse constructor is rethrown through
            // ExceptionUtils.unchecked. If that returns null, requireNonNull throws a
            // NullPointerException instead.
            private FileListResponse parse(String s) {
                try {
                    return new FileListResponse(s);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }
}
