package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Uninterruptibles;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.AlbumEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ImageEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.PhotoDatabase;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.PhotoEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.SessionStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.LibraryViewFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.TopBarFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SampleCatalog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.PhotoChooser;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The photo picker: the top bar and the library (albums, then photos). Choosing a photo opens
 * it in the editor. On start the sample photos are made ready for the colour picker's photo
 * chooser (downloaded first when needed, see SamplePhotoLoader). The intent may carry a
 * {@link State} ("LibraryPickerActivity_STATE") naming the screen the photo goes to.
 */
public class LibraryPickerActivity extends BaseFragmentActivity implements LibraryViewFragment.PhotoPickListener {

    private static final String TAG = "LibraryPickerActivity";

    /** Where a chosen photo goes, e.g. "editView". */
    public static class State implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String target;

        public State(String target) {
            this.target = target;
        }
    }

    protected State state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Opened before the app's start (a photo link in a new process): the splash loads the
        // app's data and opens this screen again.
        if (!SplashActivity.isInitialized(this) || !SplashActivity.isLaunchReady(this)) {
            super.onCreate(null);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_picker);
        state = createState();
        resetImagePath();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_topbar_panel, new TopBarFragment())
                    .replace(R.id.fragment_library_view, new LibraryViewFragment())
                    .commit();
        }
        loadSamplePhotos();
        // A photo another app sent (ACTION_SEND's stream, ACTION_EDIT's data) opens at once.
        final Uri sent = getIntent().hasExtra(Intent.EXTRA_STREAM) ? getIntent().getParcelableExtra(Intent.EXTRA_STREAM) : getIntent().getData();
        if (sent != null && MediaStore.AUTHORITY.equals(sent.getAuthority())) {
            openAlbum(ContentUris.parseId(sent));
        }
    }

    /** The state from the intent, or the editor. */
    protected State createState() {
        final Serializable fromIntent = getIntent().getSerializableExtra("LibraryPickerActivity_STATE");
        return fromIntent instanceof State ? (State) fromIntent : new State("editView");
    }

    private void loadSamplePhotos() {
        final AtomicReference<Object> firstSample = new AtomicReference<>();
        addDisposable(Completable.create(new SamplePhotoLoader(firstSample))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> Log.d(TAG, "sample photos ready, first: " + firstSample.get()),
                        t -> Log.e(TAG, "sample photos", t)));
    }

    /** Opens the chosen photo in the editor and closes the picker. */
    public void openAlbum(long photoId) {
        resetEditState();
        StatusManager.getInstance().setCurrentImageId(photoId);
        final Intent intent = new Intent(getApplicationContext(), getEditViewClass());
        handOnLink(intent);
        putIntentExtras(intent);
        // The sending app, if it named itself, is where the editor returns to.
        intent.putExtra("SENDER_INTENT", getIntent().<Intent>getParcelableExtra("SENDER_INTENT"));
        startActivity(intent);
        finish();
    }

    /**
     * The editor gets what opened the picker: its extras (a downloaded look, a colour picker's
     * SKU) and a link's data; a pickphoto link's parameters (SkuGuid, SkuItemGuid, PaletteGuid...)
     * and the feature type after "pickphoto" ("SkuType") go as the extras the editor reads.
     */
    private void handOnLink(Intent intent) {
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        final Uri link = getIntent().getData();
        if (link == null || link.isOpaque() || MediaStore.AUTHORITY.equals(link.getAuthority())) {
            return;
        }
        intent.setData(link);
        // ymk://action/pickphoto/lipstick?... or ymk://pickphoto/lipstick?...
        final String pick = getString(R.string.a_pickphoto);
        final java.util.List<String> segments = link.getPathSegments();
        final int at = pick.equalsIgnoreCase(link.getHost()) ? -1 : segments.indexOf(pick);
        if (at == -1 && !pick.equalsIgnoreCase(link.getHost())) {
            return;
        }
        for (String name : link.getQueryParameterNames()) {
            intent.putExtra(name, link.getQueryParameter(name));
        }
        if (at + 1 < segments.size()) {
            intent.putExtra("SkuType", segments.get(at + 1));
        }
    }

    @Override
    public void onPhotoPicked(long sessionId, long imageId, boolean animate) {
        openAlbum(imageId);
    }

    protected void resetEditState() {
        Globals.resetState();
    }

    protected void putIntentExtras(Intent intent) {
    }

    protected void resetImagePath() {
        Globals.getInstance().setImagePath(null);
    }

    protected Class<?> getEditViewClass() {
        return EditViewActivity.class;
    }

    /** Back goes up from photos to albums first, through the top bar. */
    @Override
    public void handleBackPress() {
        final Fragment topBar = getSupportFragmentManager().findFragmentById(R.id.fragment_topbar_panel);
        if (topBar instanceof TopBarFragment) {
            ((TopBarFragment) topBar).onBackClicked();
        } else {
            super.handleBackPress();
        }
    }

    /**
     * Using Async task to run a background thread to populate photo
     */
    static final class SamplePhotoLoader implements CompletableOnSubscribe {
        /**
         * Holds the first sample photo id, or null when the sample album has no usable photos. It is
         * left untouched when no sample album exists.
         */
        final AtomicReference result;

        SamplePhotoLoader(final AtomicReference result) {
            this.result = result;
        }

        @Override
        public void subscribe(final CompletableEmitter emitter) throws Exception {
            // The catalog's init future is awaited first. This blocks the thread and does not react to
            // interrupts.
            if (SampleCatalog.isDownloadRequired()) {
                Uninterruptibles.getUninterruptibly(SampleCatalog.getInitFuture());
                final SampleCatalog.DownloadCallback callback = new SampleDownloadCallback(this, emitter);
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

        /**
         * Download callback for sample photos. Only completion and error are acted on; progress, cancel
         * and count are ignored.
         */
        static class SampleDownloadCallback implements SampleCatalog.DownloadCallback {
            final SamplePhotoLoader outer;
            final CompletableEmitter emitter;

            SampleDownloadCallback(final SamplePhotoLoader outer, final CompletableEmitter emitter) {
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
    }
}
