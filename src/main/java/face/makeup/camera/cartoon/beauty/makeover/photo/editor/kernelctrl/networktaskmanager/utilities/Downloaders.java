package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import io.reactivex.Single;

import java.io.File;

/** Downloaders of the brand images that consultation pages show. */
public final class Downloaders {
    private Downloaders() {
    }

    /** Downloads a customer's logo into the folder of its kind. */
    public static final class CustomerLogoDownloader {
        private final YMKNetworkAPI.CustomerLogoRequest request;

        public CustomerLogoDownloader(YMKNetworkAPI.CustomerLogoRequest request) {
            this.request = request;
        }

        public Single<File> download() {
            return new FileDownloader.Builder(request).build();
        }
    }

    /** Downloads a product series' logo into the folder of its kind. */
    public static final class SeriesLogoDownloader {
        private final YMKNetworkAPI.SeriesLogoRequest request;

        public SeriesLogoDownloader(YMKNetworkAPI.SeriesLogoRequest request) {
            this.request = request;
        }

        public Single<File> download() {
            return new FileDownloader.Builder(request).build();
        }
    }
}
