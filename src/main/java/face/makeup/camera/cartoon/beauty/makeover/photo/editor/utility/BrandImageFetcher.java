/*
 * Downloads brand watermark and logo images and emits the local file path of each. Both public
 * methods build a download request from the current time, a fixed category name and the escaped
 * URL. Both then share downloadFilePath, which runs the downloader and maps the resulting File to
 * its path.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import com.google.common.net.UrlEscapers;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.FileDownloader;

import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.io.File;
import java.net.URI;

public final class BrandImageFetcher {
    public static Single<String> fetchBrandWatermark(String watermark) {
        // The URL is escaped with Guava's fragment escaper before URI.create, so characters such
        // as spaces become percent escapes instead of making URI.create throw
        // IllegalArgumentException.
        YMKNetworkAPI.DownloadRequest request = new YMKNetworkAPI.DownloadRequest(
                System.currentTimeMillis(),
                "consultation_brand_watermark",
                URI.create(UrlEscapers.urlFragmentEscaper().escape(watermark)));

        return downloadFilePath(request);
    }

    public static Single<String> fetchBrandLogo(String logUrl) {
        // Same as the watermark request except for the category name.
        YMKNetworkAPI.DownloadRequest request = new YMKNetworkAPI.DownloadRequest(
                System.currentTimeMillis(),
                "consultation_brand_logo",
                URI.create(UrlEscapers.urlFragmentEscaper().escape(logUrl)));

        return downloadFilePath(request);
    }

    private static Single<String> downloadFilePath(YMKNetworkAPI.DownloadRequest request) {
        // The downloader's Single emits a File, which map turns into its path; errors pass through
        // map unchanged.
        return new FileDownloader.Builder(request)
                .build()
                .map(new Function<File, String>() {
                    @Override
                    public String apply(File file) throws Exception {
                        return file.getPath();
                    }
                });
    }
}
