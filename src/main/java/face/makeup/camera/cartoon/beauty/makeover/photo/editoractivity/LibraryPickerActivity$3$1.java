package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.os.AsyncTask;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SampleCatalog;

import io.reactivex.CompletableEmitter;

/**
 * Download callback for sample photos. Only completion and error are acted on; progress, cancel
 * and count are ignored.
 */
class LibraryPickerActivity$3$1 implements SampleCatalog.DownloadCallback {
    final LibraryPickerActivity$3 outer;
    final CompletableEmitter emitter;

    LibraryPickerActivity$3$1(final LibraryPickerActivity$3 outer, final CompletableEmitter emitter) {
        this.outer = outer;
        this.emitter = emitter;
    }

    @Override
    public void onComplete() {
        // Loading reads the photo stores, so it runs on the AsyncTask pool rather than on the
        // thread that delivers onComplete.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> this.completeSampleLoad(this.emitter));
    }

    private void completeSampleLoad(final CompletableEmitter emitter) {
        outer.loadSamplePhotos();
        emitter.onComplete();
    }

    @Override
    public void onError(final String message) {
        // A log entry is written and the emitter is completed so the subscriber does not wait.
        Log.e("activity.LibraryPickerActivity", "Sample photos download failed.");
        emitter.onComplete();
    }

    @Override
    public void onProgress(final int progress) {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onTotalCount(final int count) {
    }
}
