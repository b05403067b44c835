/*
 * Offers a transfer API whose methods all do nothing: getInstance returns a new instance on each
 * call, and createTask ignores its URI, folder and file name and returns an empty TransferTask.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.transfer;

import android.net.Uri;

public final class FileTransferManager {
    public static FileTransferManager getInstance() {
        return new FileTransferManager();
    }

    private FileTransferManager() {
    }

    public TransferTask createTask(Uri uri, String dirName, String fileName) {
        return new TransferTask();
    }

    public void connect() {
    }

    public void startTask(TransferTask task) {
    }

    public void cancelAll() {
    }

    public void cancelTask(TransferTask task) {
    }

    public void shutdown() {
    }

    public static final class TransferTask {

    }
}
