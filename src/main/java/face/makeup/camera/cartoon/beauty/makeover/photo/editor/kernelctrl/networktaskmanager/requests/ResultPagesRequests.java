package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.beautycircle.model.network.NetworkManager;
import com.cyberlink.uma.internal.ExceptionUtils;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.Log;
import com.pf.common.utility.RequestParams;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetResultPagesResponse;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

class ResultPagesRequests {

    static RequestProvider buildResultPagesRequest(Iterable<String> actCodeList) {
        return () -> createResultPagesParams(actCodeList);
    }

    private static RequestParams createResultPagesParams(Iterable<String> actCodeList) {
        String getResultPageCacheUrl = "";
        try {
            // This blocks the thread calling get() until NetworkManager has initialised. If that
            // is interrupted or fails, the exception is rethrown. If there is no post config, the
            // URL stays "" and the request is still built with it.
            NetworkManager.init().await();
            // The result page URL is taken from listPostByLookAct
            if (NetworkManager.config != null && NetworkManager.config.post != null) {
                getResultPageCacheUrl = NetworkManager.config.post.listPostByLookAct;
            }
        } catch (InterruptedException | ExecutionException | NullPointerException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            Log.d("GetResultPages", "", e);
            throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
        }

        RequestParams params = new RequestParams(getResultPageCacheUrl);
        // Each action code is added as a separate "actCode" entry. An empty list sends only the
        // bare URL.
        for (String actCode : actCodeList) {
            params.add("actCode", actCode);
        }

        return params;
    }

    static ResponseConverter<GetResultPagesResponse> resultPagesResponseParser() {
        return ResultPagesRequests::parseResultPages;
    }

    /**
     * Every Throwable from the GetResultPagesResponse constructor is rethrown unchecked, because
     * convert declares no checked exceptions.
     */
    private static GetResultPagesResponse parseResultPages(String s) {
        try {
            return new GetResultPagesResponse(s);
        } catch (Throwable e) {
            throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
        }
    }
}
