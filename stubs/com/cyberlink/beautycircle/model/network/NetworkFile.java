// Stand-in for the community module's file uploads: multipart uploads to the community server's file API.
package com.cyberlink.beautycircle.model.network;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.cyberlink.beautycircle.model.FileMetadata;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NetworkFile {
    private NetworkFile() {
    }

    /** What an uploaded file is used for. */
    public enum FileType {
        Avatar, Cover, Post, LookEffect, Share, Feedback, Photo
    }

    /** A local file to upload: its path, MIME type and name. */
    public static class UploadFile {
        public String content;
        public String mimeType;
        public String fileName;
    }

    /** A file prepared for upload, with its metadata. */
    public static class UploadInfo extends UploadFile {
        public long fileSize;
        public FileMetadata metadata;
    }

    public static class UploadFileInfo extends UploadInfo {
    }

    public static class UploadParam extends UploadFileInfo {
    }

    /** The server's answer to an upload. */
    public static class UploadFileResult {
        public long fileId;
        public Uri originalUrl;
    }

    /** A file attached to a report. */
    public static class FileInfo {
        public String path;
        public String name;
        public String mimeType;

        public FileInfo() {
        }

        public FileInfo(String path) {
            this.path = path;
            this.name = new File(path).getName();
            this.mimeType = mimeTypeOf(path);
        }
    }

    private static final class UploadAnswer {
        long fileId;
        String originalUrl;
        String url;
    }

    /** Describes a local file for upload; null when the file does not exist. */
    public static UploadParam prepareUpload(String path, FileMetadata metadata) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        UploadParam p = new UploadParam();
        p.content = file.getAbsolutePath();
        p.fileName = file.getName();
        p.mimeType = mimeTypeOf(path);
        p.fileSize = file.length();
        p.metadata = metadata;
        return p;
    }

    public static UploadParam createUploadParam(String path, FileMetadata metadata) {
        return prepareUpload(path, metadata);
    }

    /** The local file behind an upload's content. */
    public static File createFile(String content) {
        return new File(content);
    }

    /** Uploads the file; the task's result is the server's answer, its error the server's error. */
    public static <P> PromisedTask<P, Void, UploadFileResult> uploadFile(final String token, final FileType type, final UploadInfo info) {
        return BcHttp.task(() -> {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("token", token);
            fields.put("fileType", type.name());
            if (info.metadata != null) {
                fields.put("metadata", BcHttp.GSON.toJson(info.metadata));
            }
            UploadAnswer answer = BcHttp.parse(BcHttp.postFile("/api/file/upload", fields, "file", createFile(info.content), info.mimeType), UploadAnswer.class);
            UploadFileResult result = new UploadFileResult();
            result.fileId = answer.fileId;
            String url = answer.originalUrl != null ? answer.originalUrl : answer.url;
            result.originalUrl = url != null ? Uri.parse(url) : null;
            return result;
        });
    }

    static String mimeTypeOf(String path) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        String type = ext != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase()) : null;
        if (type == null && path.toLowerCase().endsWith(".zip")) {
            type = "application/zip";
        }
        return type != null ? type : "application/octet-stream";
    }
}
