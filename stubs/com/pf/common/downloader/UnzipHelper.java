// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.downloader;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks zip archives into folders. */
public final class UnzipHelper {
    private UnzipHelper() {
    }

    /** Unpacks every entry of the archive under the folder (created if missing). */
    public static void unzip(File zipFile, File folder) throws IOException {
        String root = folder.getCanonicalPath() + File.separator;
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Can't create " + folder);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            byte[] buffer = new byte[16 * 1024];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(folder, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) throw new IOException("Entry outside the folder: " + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) os.write(buffer, 0, n);
                }
            }
        }
    }

    /** Once the archive future has its file, unpacks it on the executor; the result is the folder. */
    public static ListenableFuture<File> unzip(ListenableFuture<File> zipFile, final File folder, Executor executor) {
        return Futures.transform(zipFile, zip -> {
            try {
                unzip(zip, folder);
                return folder;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    /** Whether the file starts like a zip archive. */
    public static boolean isZip(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return in.read() == 'P' && in.read() == 'K';
        } catch (IOException e) {
            return false;
        }
    }
}
