package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.os.AsyncTask;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Uninterruptibles;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.SessionStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ImageEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.PhotoDatabase;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.PhotoEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.AlbumEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SampleCatalog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.PhotoChooser;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Using Async task to run a background thread to populate photo
 */
final class LibraryPickerActivity$3 implements CompletableOnSubscribe {
    /**
     * Holds the first sample photo id, or null when the sample album has no usable photos. It is
     * left untouched when no sample album exists.
     */
    final AtomicReference result;

    LibraryPickerActivity$3(final AtomicReference result) {
        this.result = result;
    }

    @Override
    public void subscribe(final CompletableEmitter emitter) throws Exception {
        // The catalog's init future is awaited first. This blocks the thread and does not react to
        // interrupts.
        if (SampleCatalog.isDownloadRequired()) {
            Uninterruptibles.getUninterruptibly(SampleCatalog.getInitFuture());
            final SampleCatalog.DownloadCallback callback = new LibraryPickerActivity$3$1(this, emitter);
            SampleCatalog.downloadSamples(callback);
        } else {
            // Samples already on disk are loaded on the AsyncTask pool.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> this.loadSamplesThenComplete(emitter));
        }
    }

    private void loadSamplesThenComplete(final CompletableEmitter emitter) {
        this.loadSamplePhotos();
        emitter.onComplete();
    }

    /**
     * Publishes the list to PhotoChooser. When the featured sample exists, the recorded first id
     * is the featured one.
     */
    final void loadSamplePhotos() {
        final Optional<AlbumEntity> sampleAlbum = this.findSampleAlbum();
        if (sampleAlbum.isPresent()) {
            final List<PhotoChooser.PhotoEntry> samplePhotoList = this.buildSamplePhotoList(sampleAlbum.get().getId());
            PhotoChooser.setPhotos(samplePhotoList);
            result.set(samplePhotoList.isEmpty() ? null : samplePhotoList.get(0).getPhoto().getId());
        }
    }

    private Optional<AlbumEntity> findSampleAlbum() {
        for (final AlbumEntity albumEntity : MediaData.getBookmarkStore().getAlbums(false)) {
            // The match ignores case but is otherwise exact, including the double space.
            if (albumEntity.getName().equalsIgnoreCase("Makeup Camera  Sample")) {
                return Optional.of(albumEntity);
            }
        }
        return Optional.absent();
    }

    /**
     * Photos missing from the setting store, or whose image is missing from the session store, are
     * skipped. Example: ids [5, 7, 9] with 7 featured give [7, 5, 9].
     */
    private List<PhotoChooser.PhotoEntry> buildSamplePhotoList(final long albumId) {
        final long[] photoIds = MediaData.getBookmarkStore().getPhotoIds(albumId);
        final PhotoDatabase settingStore = MediaData.getSettingStore();
        final SessionStore sessionStore = MediaData.getSessionStore();
        final ArrayList<PhotoChooser.PhotoEntry> list = new ArrayList<PhotoChooser.PhotoEntry>();
        PhotoChooser.PhotoEntry photoItem = null;
        for (final long photoId : photoIds) {
            final PhotoEntity photo = settingStore.getPhoto(photoId);
            if (photo != null) {
                final ImageEntity image = sessionStore.getImage(photo.getImageId());
                if (image != null) {
                    // The featured sample is moved to the front of the list
                    if (image.getPath().contains(SampleCatalog.getFeaturedSampleName())) {
                        photoItem = new PhotoChooser.PhotoEntry(photo, image, true);
                    } else {
                        list.add(new PhotoChooser.PhotoEntry(photo, image, true));
                    }
                }
            }
        }
        if (photoItem != null) {
            list.add(0, photoItem);
        }
        return list;
    }
}
