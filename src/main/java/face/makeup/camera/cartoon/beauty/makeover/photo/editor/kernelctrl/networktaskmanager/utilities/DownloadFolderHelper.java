package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities;

import android.text.TextUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.download.DownloadItem;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Where downloaded content goes. Everything is under the storage root (the app's working
 * folder): "download/" holds downloads by kind, "download/cache/" files kept by their address.
 */
public final class DownloadFolderHelper {
    private DownloadFolderHelper() {
    }

    public static String getStorageRoot() {
        return Globals.getWorkingDirectory();
    }

    public static String getRootFolder() {
        return getStorageRoot();
    }

    public static String getRootPath() {
        return getStorageRoot();
    }

    public static String getDownloadFolder() {
        return getStorageRoot() + File.separator + "download";
    }

    public static String getDownloadFolderPath() {
        return getDownloadFolder();
    }

    public static String getAccessoryFolder() {
        return getDownloadFolder() + File.separator + "accessory";
    }

    public static String getSkinCareFolder() {
        return getDownloadFolder() + File.separator + "skincare";
    }

    public static String getAcneFolderPath() {
        return getSkinCareFolder() + File.separator + "acne";
    }

    // ---- makeup items and templates ----

    /** The folder a makeup item's files are unpacked into: download/makeup/<guid>. */
    public static String getMakeupFolder(MakeupItemMetadata metadata) {
        return getDownloadFolder() + File.separator + "makeup" + File.separator + metadata.getGuid();
    }

    public static String getFolderPath(MakeupItemMetadata metadata) {
        return getMakeupFolder(metadata);
    }

    public static String getLookFolderPath(MakeupItemMetadata metadata) {
        return getDownloadFolder() + File.separator + "look" + File.separator + metadata.getGuid();
    }

    /** The folder a template is downloaded into: download/template/<tid>. */
    public static String getTemplateFolder(TemplateInfo template) {
        return getDownloadFolder() + File.separator + "template" + File.separator + template.getTid();
    }

    /** Where a downloaded zip is kept: download/zip/<name of the address's last path part>. */
    public static File getZipFile(URI uri) {
        return new File(getDownloadFolder() + File.separator + "zip", fileName(uri));
    }

    /** The file a template download is saved as (in download/temp). */
    public static File getTargetFile(URI uri) {
        return new File(getDownloadFolder() + File.separator + "temp", fileName(uri));
    }

    // ---- download items ----

    /** An item's folder: download/<item path>/<item name>. */
    public static String getFolderPath(DownloadItem item) {
        return getDownloadFolder() + File.separator + item.getPath() + File.separator + item.getName();
    }

    public static String getItemPath(DownloadItem item) {
        return getFolderPath(item);
    }

    public static File getDownloadDir(DownloadItem item) {
        return new File(getFolderPath(item));
    }

    /** An item's file: its folder and the last path part of its address. */
    public static String getFilePath(DownloadItem item) {
        return getFolderPath(item) + File.separator + fileName(item.getUri());
    }

    public static File getDownloadFile(File folder, URI uri) {
        return new File(folder, fileName(uri));
    }

    // ---- files kept by address ----

    /** A file downloaded without a kind: download/default/<name>. */
    public static File getDefaultDownloadFile(URI uri) {
        return new File(getDownloadFolder() + File.separator + "default", fileName(uri));
    }

    /** A cache key for an address: the hex SHA-1 of the address text. */
    public static String getCacheKey(URI uri) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(uri.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file an address is cached as: download/cache/<cache key>_<name>. */
    public static File getDownloadCacheFile(URI uri) {
        return new File(getDownloadFolder() + File.separator + "cache", getCacheKey(uri) + "_" + fileName(uri));
    }

    public static String getDownloadPath(URI uri) {
        return getDownloadCacheFile(uri).getAbsolutePath();
    }

    /** The last part of the address's path, or "file" when it has none. */
    static String fileName(URI uri) {
        String path = uri == null ? null : uri.getPath();
        if (TextUtils.isEmpty(path)) {
            return "file";
        }
        String name = new File(path).getName();
        return TextUtils.isEmpty(name) ? "file" : name;
    }
}
