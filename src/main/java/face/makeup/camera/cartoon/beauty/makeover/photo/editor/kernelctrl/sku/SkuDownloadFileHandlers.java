/*
 * Finishes SKU downloads by checking each downloaded archive against its expected md5 and
 * unpacking it into the SKU's folder. A ZipDownloadHandler pairs one download item with one md5
 * getter. run unzips into a sibling "_temp" folder, then moves or merges that folder into place
 * and always deletes both the temp folder and the archive. TemplateDownloadHandler also imports
 * the unpacked makeup_template.xml into the database. SkuDownloadAllHandler runs the template,
 * image-zip and DFP-zip handlers in that order.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.utility.FileUtil;
import com.pf.common.utility.Log;
import com.pf.common.utility.ThrowableUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKDbTransaction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.download.DownloadItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;

final class SkuDownloadFileHandlers {
    /**
     * Callers check isDownloaded before run, because run deletes the archive it consumes.
     */
    public interface SkuDownloadTask {
        void run();
        String getUrl();
        boolean isMissing();
        boolean isDownloaded();
        boolean hasUri();
        boolean deleteTempFile();
    }

    public static class SkuDownloadHandler {
        SkuMetadata metadata;

        SkuDownloadHandler(SkuMetadata metadata) {
            this.metadata = metadata;
        }

        public SkuMetadata getMetadata() {
            return metadata;
        }

        public void run() {
            // no-op by default
        }
    }

    public static class SkuDownloadAllHandler extends SkuDownloadHandler {
        private final String sourceTag;

        SkuDownloadAllHandler(SkuMetadata metadata, final String sourceTag) {
            super(metadata);
            this.sourceTag = sourceTag;
        }

        @Override
        public void run() {
            // Template first, then image zip, then DFP zip; each runs only if its file was downloaded.
            ImmutableList.of(
                    new TemplateDownloadHandler(getMetadata()),
                    new ImageZipDownloadHandler(getMetadata(), sourceTag),
                    new DfpZipDownloadHandler(getMetadata(), sourceTag))
                    .forEach(handler -> {
                        // A handler whose archive is absent or fails the md5 check is skipped. A
                        // handler that throws stops the loop, so later archives in the list are
                        // left unprocessed.
                        if (handler.isDownloaded()) {
                            handler.run();
                        }
                    });
        }
    }

    abstract static class ZipDownloadHandler implements SkuDownloadTask {
        final SkuDownloader.SkuDownloadItem downloadInfo;

        ZipDownloadHandler(final SkuDownloader.SkuDownloadItem downloadInfo) {
            this.downloadInfo = downloadInfo;
        }

        @Override
        public void run() {
            File dstFolder = new File(SkuDownloader.getFolderPath(downloadInfo));
            // The temp folder sits beside the destination; for a destination ".../sku1" it is
            // ".../sku1_temp".
            File tempFolder = new File(dstFolder.getAbsolutePath() + "_temp");
            File downloadedFile = getDownloadFile();
            try {
                UnzipHelper.unzip(downloadedFile, tempFolder);

                // A fresh destination is created by renaming the temp folder, and a failed rename
                // becomes an IOException. An existing destination is merged by copying over it
                // instead.
                if (!dstFolder.exists()) {
                    if (!tempFolder.renameTo(dstFolder)) {
                        throw new IOException("Can't rename src=\"" + tempFolder + "\" to dst=\"" + dstFolder + "\"");
                    }
                } else {
                    FileUtil.copyDirectory(tempFolder, dstFolder);
                }
            } catch (Throwable t) {
                throw ThrowableUtils.propagate(t);
            } finally {
                // Cleanup runs on success and failure alike, so after a failed unzip the archive
                // is gone and must be downloaded again.
                FileUtil.delete(tempFolder);
                FileUtil.delete(downloadedFile);
            }
        }

        @Override
        public boolean isDownloaded() {
            boolean isDownloadSuccessful = false;
            File tempFile = getDownloadFile();
            try {
                // Only a file that exists and matches the md5 counts as downloaded.
                if (tempFile.exists() && SkuDownloader.verify(getMd5(), tempFile)) {
                    isDownloadSuccessful = true;
                }
            } catch (Throwable t) {
                // If verification itself throws, the file is deleted and false is returned. A
                // plain md5 mismatch leaves the file in place.
                FileUtil.delete(tempFile);
            }

            return isDownloadSuccessful;
        }

        @Override
        public boolean isMissing() {
            File desFolder = new File(DownloadFolderHelper.getFolderPath(getTaskInfo()));
            // Only the destination folder's existence is tested, not its contents.
            return !desFolder.exists();
        }

        @Override
        public boolean hasUri() {
            URI tempPath = getTaskInfo().getUri();
            // True only when the item has a URI whose path is non-empty; getUrl in each subclass
            // relies on this and returns "" otherwise.
            return !TextUtils.isEmpty(tempPath != null ? tempPath.getPath() : null);
        }

        @Override
        public boolean deleteTempFile() {
            return getDownloadFile().delete();
        }

        DownloadItem getTaskInfo() {
            return downloadInfo;
        }

        /** The md5 that the downloaded file must match. */
        abstract String getMd5();

        File getDownloadFile() {
            return new File(SkuDownloader.getFilePath(downloadInfo));
        }
    }

    static class ImageZipDownloadHandler extends ZipDownloadHandler {
        ImageZipDownloadHandler(SkuMetadata metadata, final String sourceTag) {
            super(SkuDownloader.createItem(metadata, SkuDownloader.DownloadType.IMAGE_ZIP, sourceTag));
        }

        @Override
        public String getUrl() {
            return hasUri() ? downloadInfo.getUri().toString() : "";
        }

        @Override
        String getMd5() {
            return downloadInfo.getMetadata().getImageZipMd5();
        }
    }

    static class DfpZipDownloadHandler extends ZipDownloadHandler {
        DfpZipDownloadHandler(SkuMetadata metadata, final String sourceTag) {
            super(SkuDownloader.createItem(metadata, SkuDownloader.DownloadType.DFP_ZIP, sourceTag));
        }

        @Override
        public String getUrl() {
            return hasUri() ? downloadInfo.getUri().toString() : "";
        }

        @Override
        String getMd5() {
            return downloadInfo.getMetadata().getDfpZipMd5();
        }
    }

    static class TemplateDownloadHandler extends ZipDownloadHandler {
        TemplateDownloadHandler(SkuMetadata metadata) {
            super(new SkuDownloader.ContentItem(metadata));
        }

        @Override
        public void run() {
            // The parent unzips first and has already deleted the archive before the template
            // import runs.
            super.run();
            // import the unzipped template into the database
            TemplateUtils.ProcessResult result = PanelDataCenter.insertTemplate(new File(SkuDownloader.getFolderPath(downloadInfo)).getAbsolutePath() + File.separator,
                "makeup_template.xml", YMKPrimitiveData.SourceType.SKU, YMKDbTransaction.Source.ADD_SKU_TEMPLATE);

            if (result.getError() != null) {
                Log.e("SkuDownloadFileHandlers", "insertToDb got exception, sku GUID: " + downloadInfo.getMetadata().getGuid(), result.getError());
                // Rethrowing here makes SkuDownloadAllHandler stop before the image and DFP
                // archives.
                throw ThrowableUtils.propagate(result.getError());
            }
        }

        @Override
        public String getUrl() {
            return hasUri() ? downloadInfo.getUri().toString() : "";
        }

        @Override
        String getMd5() {
            return downloadInfo.getMetadata().getContentZipMd5();
        }

        @Override
        public boolean isMissing() {
            File resDir = new File(DownloadFolderHelper.getFolderPath(getTaskInfo()));
            // A folder that exists but lacks makeup_template.xml still counts as missing.
            return !new File(resDir.getAbsolutePath() + File.separator, "makeup_template.xml").exists()
                || !resDir.exists();
        }
    }
}
