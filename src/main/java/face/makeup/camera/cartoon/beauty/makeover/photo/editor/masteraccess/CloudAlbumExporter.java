/*
 * Exports an edited photo to the device gallery and writes three files beside it in a metadata
 * folder for the cloud album: a copy of the original image, an optional look file and a JSON
 * description of the applied makeup. exportLook exports an engine image that is already loaded
 * through exportExternal, or loads the image first through exportLookById and then
 * exportFromDatabase; exportBitmap takes ready bitmaps. Each path encodes into the save_photo
 * folder on a four-thread executor and resolves the look guid and promotion into a FilterInfo. It
 * then calls a saveCloudAlbumData overload, copies the encoded file to the gallery, and hands off
 * to Exporter.finish or failExport. The FeatureBuilder serializers turn the edit data into
 * per-feature metadata entries, while a static count of running exports decides when the scratch
 * folder may be emptied and a shared look path is set by callers and cleared by the save steps.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.camera.exif.ExifInterface;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata;
import com.cyberlink.beautycircle.service.CloudAlbumService;
import com.cyberlink.youcammakeup.jniproxy.ImageBuffer;
import com.cyberlink.youcammakeup.jniproxy.ImageCodec;
import com.cyberlink.youcammakeup.jniproxy.ImageEncodeParam;
import com.cyberlink.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.cyberlink.youcammakeup.jniproxy.UIImageFormat;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.checks.ViewHelper;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.futures.AbstractFutureCallback;
import com.pf.common.futures.FutureChain;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.FileUtil;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ImageEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.PhotoDatabase;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.PhotoEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.CloudAlbumFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.TempFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.PhotoQuality;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.LocationTracker;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IapUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EffectUtils;

/**
 * Process-wide singleton reached through getInstance; the codec, the executor and the look path
 * are shared by every export running at the same time.
 */
public class CloudAlbumExporter {
    private static final String TAG = "CloudAlbumExporter";

    /**
     * A scratch folder for encoded photos. ensureDirectories empties it at the start of an export
     * when no other export is running.
     */
    static final String savePhotoDir = TempFolderHelper.getTempFolder() + "/save_photo";
    /**
     * Folder that receives each export's saved original (.jpg), look file (.mklk) and description
     * (.json), all named after the encoded photo's base name; deleteFilesByName removes files from
     * it by extension.
     */
    public static final String metadataDir = CloudAlbumFolderHelper.getCloudAlbumFolder() + "/metadata";
    /**
     * One native codec serves every encode in this class, including encodes running at the same
     * time on exportExecutor; the constructor routes its file output through Exporter.openStream.
     */
    final ImageCodec codec = new ImageCodec();

    /**
     * Every AsyncTask in this class is started with executeOnExecutor on this pool, so up to four
     * encode-and-save jobs run in parallel.
     */
    private final ExecutorService exportExecutor = Executors.newFixedThreadPool(4, NamedThreadFactory.create("CloudAlbumExporter"));
    /**
     * Count of export futures not yet completed, kept static so ensureDirectories can read it.
     * Each public export increments it on entry, and a listener on its future decrements it once
     * that future completes, whether with a value, an exception or a cancellation.
     */
    private static final AtomicInteger runningExports = new AtomicInteger();
    /**
     * Look file source set by setLookPath and read by the bitmap overload of saveCloudAlbumData.
     * Several save steps reset it to empty, so a value set for one export is used up by the next
     * save that reaches one of those steps.
     */
    private String lookPath = "";

    /**
     * Initialization-on-demand holder: the instance is built the first time getInstance touches
     * Holder, and class initialization makes that construction happen once even under concurrent
     * calls.
     */
    private static class Holder {
        private static final CloudAlbumExporter instance = new CloudAlbumExporter();
    }

    public static CloudAlbumExporter getInstance() {
        return Holder.instance;
    }

    /**
     * Installs the output stream factory before any encode can run, so every path the codec writes
     * is opened through Exporter.openStream and not by the codec itself.
     */
    private CloudAlbumExporter() {
        codec.setOutputStreamFactory(new ImageCodec.OutputStreamFactory() {
            @Override
            public OutputStream createOutputStream(String pathName) throws FileNotFoundException {
                return Exporter.openStream(pathName);
            }
        });
    }

    /**
     * Source of the image and photo records looked up by id in exportFromDatabase; it is read from
     * MediaData.getSettingStore() once, when the singleton is built.
     */
    private final PhotoDatabase photoDatabase = MediaData.getSettingStore();

    /**
     * Both public export methods call this right after they increment runningExports. A false
     * result means either folder could not be created, and the callers turn it into a MakeDirs
     * error. Because the method is static synchronized, two exports cannot interleave the count
     * check, the delete and the mkdirs.
     */
    private static synchronized boolean ensureDirectories() {
        File dirSavePhoto = new File(savePhotoDir);
        File dirMetadata = new File(metadataDir);
        //clean up save photo dir
        if (runningExports.get() <= 1) {
            // The caller has already counted itself, so a count of 1 means this is the only
            // export. With a count of 2, another export may still be encoding into save_photo, and
            // deleting the folder then would remove its temp file.
            FileUtil.delete(dirSavePhoto);
        }
        // The save_photo folder is deleted when no other export is running, so temp encodes left
        // there by earlier exports are removed first. The metadata folder is only created and never emptied here.
        return (dirSavePhoto.exists() || dirSavePhoto.mkdirs()) && (dirMetadata.exists() || dirMetadata.mkdirs());
    }

    /**
     * Sets the template path that the bitmap export passes to TemplateUtils.createLookFile.
     * exportBitmap reads and then clears it during its save step, so a value set after that point
     * only affects a later export.
     */
    public void setLookPath(String lookPath) {
        this.lookPath = lookPath;
    }

    public String getLookPath() {
        return this.lookPath;
    }
    /**
     * Resets the shared look path to empty after a save step has used it, so a later export does
     * not pick it up.
     */
    final void clearLookPath() {
        this.lookPath = "";
    }

    /**
     * Exports the image of the given id together with its cloud album metadata.
     *
     * @param id        The id of the object (image/look)
     * @param param     the look guid
     * @param filterGuid the filter guid
     * @return The corresponding future
     */
    public ListenableFuture<Exporter.ExportResult> exportLook(final long id, final String param, final String filterGuid) {
        // Returned at once; its result is attached later through setFuture, so it completes only
        // when the whole chosen export chain completes.
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();
        // The increment comes before ensureDirectories so that this export counts itself there.
        // The listener added next runs when the future finishes, on the completing thread, which
        // keeps the count balanced on every outcome, including the early MakeDirs failure.
        runningExports.incrementAndGet();
        future.addListener(runningExports::decrementAndGet, MoreExecutors.directExecutor());
        if (!ensureDirectories()) {
            future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.MakeDirs)));
            return future;
        }
        // If the engine already holds the image for this id, its rendered engine image is exported
        // directly with no rotation. Otherwise the image is loaded and exported with the
        // orientation and EXIF data kept in the database.
        if (ViewEngine.engine.isLoaded(id)) {
            AbstractFutureCallback<BeautifierTaskInfo> callback = new AbstractFutureCallback<BeautifierTaskInfo>() {
                @Override
                public void onSuccess(final BeautifierTaskInfo task) {
                    // Location EXIF is requested only for id -7, and only when location is enabled
                    // in the quick launch preferences; every other id takes this path without GPS
                    // tags.
                    final boolean addLocation = id == -7L && QuickLaunchPreferenceHelper.isLocationEnabled();
                    future.setFuture(exportExternal(id, UIImageOrientation.ImageRotate0, param, task.getEngineImage(), addLocation, filterGuid));
                }

                @Override
                public void onFailure(final Throwable t) {
                    // Any failure of the load task, whatever its cause, is reported as an
                    // OutOfMemory export error.
                    future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }
            };
            FutureHelper.addCallback(Exporter.loadTask(id, null), callback);
        } else {
            // exportLookById runs its own load task and chains exportFromDatabase; its future is
            // adopted whole.
            future.setFuture(exportLookById(id, param, filterGuid));
        }
        return future;
    }

    /**
     * Exports an already rendered bitmap together with its cloud album metadata.
     *
     * @param source the bitmap saved as the original image
     * @param retouch the bitmap encoded as the exported photo
     * @param param the look guid
     * @param dataEditCenter the edit data used for the look file and the metadata
     * @return The corresponding future
     */
    @SuppressLint("StaticFieldLeak")
    public ListenableFuture<Exporter.ExportResult> exportBitmap(final Bitmap source, final Bitmap retouch, final String param, final DataEditCenter dataEditCenter) {
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();
        // As in exportLook, the export counts itself before ensureDirectories and is uncounted
        // when this future completes.
        runningExports.incrementAndGet();
        future.addListener(runningExports::decrementAndGet, MoreExecutors.directExecutor());
        if (!ensureDirectories()) {
            future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.MakeDirs)));
            return future;
        }

        // Encoding and file work run on exportExecutor; the task only fills the future and always
        // returns null.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... voids) {
                // This path is used only for the directory check below; the encoded file itself
                // goes to savePhotoDir.
                String tempFilePath = QuickLaunchPreferenceHelper.BrandPreference.isEnabled() ? Exporter.cloudTempPath() : Exporter.tempPath();
                File tempFile = new File(tempFilePath);

                // When Exporter.isLocalOnly() is true, the temp directory check is skipped.
                // Otherwise a false result from ensureDir, which receives the future, ends the
                // task without encoding.
                if (!Exporter.isLocalOnly() && !Exporter.ensureDir(future, tempFile)) {
                    return null;
                }
                // Wraps the retouched bitmap so the codec can read it as a native image. The image
                // is released on an encode error, or it is handed on to Exporter.finish or
                // failExport.
                EngineImage engineImage = new EngineImage();
                engineImage.setBitmap(retouch);
                try {
                    final ImageBuffer nativeImage = engineImage.getNativeImage();
                    final UIImageOrientation orientation = UIImageOrientation.ImageRotate0;
                    // Encodes at quality 100 with ImageRotate0, so no rotation is applied to the
                    // bitmap.
                    final ImageEncodeParam encodeParam = new ImageEncodeParam(100, orientation);
                    // The final gallery file; the brand preference selects the cloud output path
                    // instead of the regular one.
                    final File file = new File(QuickLaunchPreferenceHelper.BrandPreference.isEnabled() ? Exporter.cloudOutputPath() : Exporter.outputPath());
                    // The encode goes to a file of the same name in savePhotoDir. The metadata
                    // files take their names from this file, and copyToGallery later copies it to
                    // the final path.
                    final File tempOutputFile = new File(savePhotoDir, file.getName());
                    final Exporter.LocationData locationData;
                    final ExifInterface exif;
                    final Location location;
                    // GPS EXIF is written only when location is enabled and a last known location
                    // exists; the assignment inside the condition runs only if the first test
                    // passes. Otherwise exif and locationData both stay null and the photo carries
                    // no location.
                    if (QuickLaunchPreferenceHelper.isLocationEnabled() && (location = LocationTracker.getInstance().getLastLocation()) != null) {
                        locationData = new Exporter.LocationData();
                        locationData.hasLocation = true;
                        locationData.latitude = location.getLatitude();
                        locationData.longitude = location.getLongitude();
                        exif = new ExifInterface();
                        exif.addDefaultTags(Exporter.exifDefaults);
                        exif.addGpsTags(location.getLatitude(), location.getLongitude());
                    } else {
                        locationData = null;
                        exif = null;
                    }

                    // Encoding finishes before the chain below starts, so the file later copied to
                    // the gallery is already complete.
                    final UIImageCodecErrorCode err = codec.encode(tempOutputFile.getPath(), nativeImage, encodeParam, exif);
                    if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                        engineImage.release();
                        future.setException(Exporter.toException(new Exporter.Error(err)));
                        return null;
                    }

                    // Four steps run in order. First the look guid is resolved from param. Next
                    // the IAP promotion is checked for the given edit data and both results are
                    // combined into a FilterInfo. Then the metadata is written and the photo
                    // copied to the gallery. Last, the export finishes on a true result or is
                    // cleaned up on anything else.
                    future.setFuture(
                            FutureChain.of(PanelDataCenter.getLookGuidAsync(param))
                                        .thenAsync(lookGuid -> lookFuture(lookGuid))
                                        .then(info -> saveLookSource(source, tempOutputFile, nativeImage, param, dataEditCenter, file, info))
                                        .thenAsync(isSaveSuccess -> {
                                            // Boolean.TRUE.equals treats a null result like false,
                                            // so only an explicit true goes to Exporter.finish.
                                            if (Boolean.TRUE.equals(isSaveSuccess)) {
                                                return Exporter.finish(-1L, file, err, engineImage, orientation, locationData);
                                            }
                                            return failExport(tempOutputFile, file, engineImage, err);
                                        }));
                } catch (Throwable t) {
                    // Any throwable while preparing or encoding, not only a memory error, is
                    // logged and reported as OutOfMemory.
                    Log.e(TAG, "", t);
                    future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }
                return null;
            }

            // Joins the resolved look guid and the promotion result for this export's edit data
            // into one FilterInfo for saveLookSource.
            private ListenableFuture<FilterInfo> lookFuture(String lookGuid) throws Exception {
                return FutureChain.of(IapUtils.checkPromotion(dataEditCenter))
                                  .then(iapPromo -> toFilterInfo(lookGuid, iapPromo));
            }

            // The look guid is stored in the FilterInfo field named filterGuid. buildMetadataJson
            // later writes that field as metadata.filterGuid, and the bitmap save uses its
            // emptiness to pick the look support mode.
            private FilterInfo toFilterInfo(final String filterGuid, final IapUtils.PromotionResult iapPromo) {
                return new FilterInfo(filterGuid, iapPromo);
            }
        }.executeOnExecutor(exportExecutor);
        return future;
    }

    /**
     * Writes the metadata folder files for the bitmap export, then copies the encoded temp file to
     * outputFile; the recorded width and height are those of the encoded native image. Errors
     * inside saveCloudAlbumData are logged there and do not stop the copy. Any other throwable is
     * rethrown through ExceptionUtils.propagate, so the chain fails instead of yielding false.
     */
    private boolean saveLookSource(Bitmap source, File tempFile, ImageBuffer imageBufferWithTriggers,
                                   String originLook, DataEditCenter dataEditCenter, File outputFile, FilterInfo info) {
        try {
            ViewHelper.checkNotNull(info);
            saveCloudAlbumData(source, tempFile, imageBufferWithTriggers.getWidth(), imageBufferWithTriggers.getHeight(), originLook, dataEditCenter, info);
            // The boolean from copyToGallery becomes this step's result; the next step treats
            // anything but true as a failed export.
            return Exporter.copyToGallery(tempFile.getPath(), outputFile.getPath(), "image/*");
        } catch (Throwable t) {
            throw ExceptionUtils.propagate(t);
        }
    }

    /**
     * Loads the image for id through Exporter.loadTask and, once it is loaded, passes its engine
     * image to exportFromDatabase. A null task and any load failure both become an OutOfMemory
     * error.
     */
    private ListenableFuture<Exporter.ExportResult> exportLookById(final long id, final String param, final String filterGuid) {
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();
        FutureHelper.addCallback(Exporter.loadTask(id, null), new FutureCallback<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo task) {
                if (task == null) {
                    future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                    return;
                }
                EngineImage source = task.getEngineImage();
                future.setFuture(exportFromDatabase(id, param, source, filterGuid));
            }

            @Override
            public void onFailure(Throwable t) {
                future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
            }
        });
        return future;
    }

    /**
     * Encodes the given engine image to a temp file and exports it together with its cloud album metadata.
     *
     * @param id        The id of the object
     * @param orientation    The orientation
     * @param param     the look guid
     * @param source    the engine image to export
     * @param isTracking whether the last known location is written to the EXIF data
     * @param filterGuid the filter guid
     * @return The corresponding future
     */
    @SuppressLint("StaticFieldLeak")
    private ListenableFuture<Exporter.ExportResult> exportExternal(final long id, final UIImageOrientation orientation, final String param,
                                                           final EngineImage source, final boolean isTracking, final String filterGuid) {
        // Unlike the public methods, this one does not touch runningExports; the caller's future
        // adopts this future through setFuture and is counted there.
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... voids) {
                String tempFilePath = QuickLaunchPreferenceHelper.BrandPreference.isEnabled() ? Exporter.cloudTempPath() : Exporter.tempPath();
                File tempFile = new File(tempFilePath);

                // Same isLocalOnly rule as in exportBitmap: the temp directory is checked only
                // when isLocalOnly() is false.
                if (!Exporter.isLocalOnly() && !Exporter.ensureDir(future, tempFile)) {
                    return null;
                }
                // A null engine image from the loaded task ends the export here with
                // InvalidBuffer, before any file is created.
                if (source == null) {
                    future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.InvalidBuffer)));
                    return null;
                }
                try {
                    // The orientation given by the caller goes into the encode parameters;
                    // exportLook always passes ImageRotate0.
                    ImageBuffer imageBufferWithTriggers = source.getNativeImage();
                    final ImageEncodeParam encodeParam = new ImageEncodeParam(100, orientation);
                    final File file = new File(QuickLaunchPreferenceHelper.BrandPreference.isEnabled() ? Exporter.cloudOutputPath() : Exporter.outputPath());
                    final File tempOutputFile = new File(savePhotoDir, file.getName());
                    final Exporter.LocationData locationData;
                    final ExifInterface exif;
                    final Location location;

                    // Location tags depend on the caller's isTracking flag instead of the
                    // preference checked in exportBitmap, and they still need a last known
                    // location.
                    if (isTracking && (location = LocationTracker.getInstance().getLastLocation()) != null) {
                        locationData = new Exporter.LocationData();
                        locationData.hasLocation = true;
                        locationData.latitude = location.getLatitude();
                        locationData.longitude = location.getLongitude();
                        exif = new ExifInterface();
                        exif.addDefaultTags(Exporter.exifDefaults);
                        exif.addGpsTags(location.getLatitude(), location.getLongitude());
                    } else {
                        locationData = null;
                        exif = null;
                    }

                    final UIImageCodecErrorCode err = codec.encode(tempOutputFile.getPath(), imageBufferWithTriggers, encodeParam, exif);
                    if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                        // On an encode error, failExport removes the partly written temp file and
                        // the output file and releases the engine image.
                        future.setFuture(failExport(tempOutputFile, file, source, err));
                    } else {
                        // Same four-step chain as in exportBitmap, except that the promotion is
                        // checked against EditorFacade.getEditData() and the metadata is written
                        // by saveOriginal, which saves the original image by id.
                        future.setFuture(
                            FutureChain.of(PanelDataCenter.getLookGuidAsync(param))
                                        .thenAsync(lookGuid -> lookFuture(lookGuid))
                                        .<Boolean>then(info -> saveOriginal(id, tempOutputFile, imageBufferWithTriggers, param, filterGuid, file, info))
                                        .thenAsync(isSaveSuccess -> finishExternal(file , err, source, orientation, locationData, tempOutputFile, isSaveSuccess)));
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "", t);
                    future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }
                return null;
            }

            private ListenableFuture<FilterInfo> lookFuture (String lookGuid) throws Exception {
                return FutureChain.of(IapUtils.checkPromotion(EditorFacade.getEditData()))
                                  .then(iapPromo -> toFilterInfo(lookGuid, iapPromo));
            }

            private FilterInfo toFilterInfo(final String filterGuid, final IapUtils.PromotionResult iapPromo) {
                return new FilterInfo(filterGuid, iapPromo);
            }

            // Despite its name, metadataFile receives the encoded temp photo: its base name names
            // the metadata files, and it is the file copied to the gallery. The look path is
            // cleared after the metadata step even if that step failed, because saveCloudAlbumData
            // logs its own errors.
            private Boolean saveOriginal(final long id, final File metadataFile, final ImageBuffer imageBufferWithTriggers, final String param,
                                         final String filterGuid, final File outputFile, final FilterInfo info) {
                try {
                    ViewHelper.checkNotNull(info);
                    saveCloudAlbumData(id, metadataFile, imageBufferWithTriggers.getWidth(), imageBufferWithTriggers.getHeight(), param, info, filterGuid);
                    clearLookPath();
                    return Exporter.copyToGallery(metadataFile.getPath(), outputFile.getPath(), "image/*");
                } catch (Throwable t) {
                    throw ExceptionUtils.propagate(t);
                }
            }

            // A null or false save result leads to failExport with the encode's own error code. A
            // true result hands the image and location data to Exporter.finish with id -1.
            private ListenableFuture finishExternal(final File outputFile, final UIImageCodecErrorCode err, final EngineImage engineImage,
                                             final UIImageOrientation orientation, final Exporter.LocationData locationData, final File tempFile,
                                             final Boolean isSaveSuccess) throws Exception {
                if (isSaveSuccess != null && isSaveSuccess) {
                    return Exporter.finish(-1L, outputFile, err, engineImage, orientation, locationData);
                } else {
                    return failExport(tempFile, outputFile, engineImage, err);
                }
            }
        }.executeOnExecutor(exportExecutor);
        return future;
    }

    /**
     * Exports the image given by the corresponding database id together with its cloud album metadata.
     *
     * @param id        The id of the object
     * @param param     the look guid
     * @param source    the engine image to export
     * @param filterGuid the filter guid
     * @return The corresponding future
     */
    @SuppressLint("StaticFieldLeak")
    private ListenableFuture<Exporter.ExportResult> exportFromDatabase(final long id, final String param,
                                                        final EngineImage source, final String filterGuid) {
        // The image entity is read on the calling thread before the task starts; its file path is
        // later the source of the EXIF data.
        final ImageEntity imageEntity = photoDatabase.getImageEntity(id);
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();

        // A null engine image or a missing database record fails the future at once, without using
        // the executor.
        if (source == null) {
            future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.InvalidBuffer)));
            return future;
        }
        if (imageEntity == null) {
            future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.FileNotFound)));
            return future;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... voids) {
                String tempFilePath = QuickLaunchPreferenceHelper.BrandPreference.isEnabled() ? Exporter.cloudTempPath() : Exporter.tempPath();
                File tempFile = new File(tempFilePath);

                // Unlike the other paths, this one checks the temp directory even when
                // isLocalOnly() is true.
                if (!Exporter.ensureDir(future, tempFile)) {
                    return null;
                }
                PhotoEntity photoEntity = MediaData.getSettingStore().getPhotoEntity(id);
                ImageStateInfo imageStateInfo = StatusManager.getInstance().getImageStateInfo(id);
                final UIImageOrientation orientation;
                // Orientation comes first from the live image state, then from the degrees stored
                // in the photo record, and is no rotation when neither exists.
                if (imageStateInfo != null) {
                    orientation = imageStateInfo.orientation;
                } else if (photoEntity != null) {
                    orientation = UIImageOrientation.fromDegrees(photoEntity.getOrientation());
                } else {
                    orientation = UIImageOrientation.ImageRotate0;
                }

                final EngineImage image_retouch;
                if (photoEntity != null) {
                    // factorSize is the longer side of the stored photo, and desireSize is the
                    // longer side of the rendered image.
                    final int factorSize = Math.max(photoEntity.getWidth(), photoEntity.getHeight());
                    final int desireSize = Math.max((int) source.getWidth(), (int) source.getHeight());
                    final PhotoQuality photoQuality = PreferenceHelper.getPhotoQuality();
                    // The render is scaled up to the stored size only when it is smaller but
                    // within 30 percent of it and the quality setting is SMART_HD. For example,
                    // with stored 4000 and rendered 3200, 3200 < 4000 and 3200 × 1.3 = 4160 >
                    // 4000, so the render is resized by 4000 / 3200 = 1.25. With 3000 rendered,
                    // 3900 is not above 4000, and the render is kept as it is.
                    if (desireSize < factorSize && (double) desireSize * 1.3 > (double) factorSize && PhotoQuality.SMART_HD == photoQuality) {
                        image_retouch = ViewEngine.getInstance().resize(source, (float) factorSize / desireSize);
                    } else {
                        image_retouch = source;
                    }
                } else {
                    image_retouch = source;
                }
                final ImageBuffer imageBufferWithTriggers = image_retouch.getNativeImage();
                final ImageEncodeParam encodeParam = new ImageEncodeParam(100, orientation);
                final ExifInterface exifRequest;

                // the EXIF data is read from the database image file
                final String fileName = imageEntity.getPath();

                // Default tags are added first, then readExif loads the tags of the database image
                // file, and the result goes through Exporter.wrapExif.
                exifRequest = new ExifInterface();
                exifRequest.addDefaultTags(Exporter.exifDefaults);
                ExifInterface exif;
                try {
                    // A read failure is logged, and the photo is then encoded with no EXIF at all
                    // instead of failing the export.
                    exifRequest.readExif(fileName);
                    exif = Exporter.wrapExif(exifRequest);
                } catch (Throwable t) {
                    Log.e(TAG, "", t);
                    exif = null;
                }
                try {
                    final String outputFileName = QuickLaunchPreferenceHelper.BrandPreference.isEnabled() ? Exporter.cloudOutputPath() : Exporter.legacyOutputPath();
                    // Only JPEG encoding is accepted on this path; any other format ends the
                    // export with UnsupportExportFormat before a file is written.
                    if (encodeParam.getFormat() != UIImageFormat.FORMAT_JPEG) {
                        future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.UnsupportExportFormat)));
                        return null;
                    }
                    final File file = new File(outputFileName);
                    final File tempOutputFile = new File(savePhotoDir, file.getName());

                    // Unlike the other paths, the encode here carries the EXIF read from the
                    // database image.
                    final UIImageCodecErrorCode err = codec.encode(tempOutputFile.getPath(), imageBufferWithTriggers, encodeParam, exif);
                    if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                        future.setFuture(failExport(tempOutputFile, file, source, err));
                    } else {
                        // Copied into an effectively final local so the lambda below can capture
                        // it, since exif is assigned in two branches.
                        final ExifInterface resultExif = exif;
                        future.setFuture(
                            FutureChain.of(PanelDataCenter.getLookGuidAsync(param))
                                        .thenAsync(lookGuid -> lookFuture(lookGuid))
                                        .<Boolean>then(info -> saveFromDb(id, tempOutputFile, imageBufferWithTriggers, param, filterGuid, file, info))
                                        .thenAsync(isSaveSuccess -> finishFromDb(resultExif, id, file , err, source, orientation, tempOutputFile, isSaveSuccess))
                        );
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "", t);
                    future.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }

                return null;
            }

            private ListenableFuture<FilterInfo> lookFuture (String lookGuid) throws Exception {
                return FutureChain.of(IapUtils.checkPromotion(EditorFacade.getEditData()))
                                  .then(iapPromo -> toFilterInfo(lookGuid, iapPromo));
            }

            private FilterInfo toFilterInfo(final String filterGuid, final IapUtils.PromotionResult iapPromo) {
                return new FilterInfo(filterGuid, iapPromo);
            }

            // Works like saveOriginal in exportExternal: the temp photo names the metadata files
            // and is copied to the gallery, and the look path is cleared afterwards.
            private Boolean saveFromDb(final long id, final File metadataFile, final ImageBuffer imageBufferWithTriggers,
                                       final String param, final String filterGuid, final File outputFile, final FilterInfo info) {
                try {
                    ViewHelper.checkNotNull(info);
                    saveCloudAlbumData(id, metadataFile, imageBufferWithTriggers.getWidth(), imageBufferWithTriggers.getHeight(), param, info, filterGuid);
                    clearLookPath();
                    return Exporter.copyToGallery(metadataFile.getPath(), outputFile.getPath(), "image/*");
                } catch (Throwable t) {
                    throw ExceptionUtils.propagate(t);
                }
            }

            // A true save passes the database id and the EXIF taken from the original file to
            // Exporter.finish. A false save is reported as UIIMGCODEC_DISK_FULL, whatever the
            // encode returned.
            private ListenableFuture finishFromDb(final ExifInterface exif, final long id, final File outputFile, final UIImageCodecErrorCode err,
                                                  final EngineImage engineImage, final UIImageOrientation orientation, final File tempFile,
                                                  final Boolean isSaveSuccess) throws Exception {
                ViewHelper.checkNotNull(isSaveSuccess);
                if (isSaveSuccess) {
                    return Exporter.finish(id, outputFile, err, engineImage, orientation, Exporter.exifOf(exif));
                } else {
                    return failExport(tempFile, outputFile, engineImage, UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL);
                }
            }
        }.executeOnExecutor(exportExecutor);
        return future;
    }

    /**
     * Deletes both files and releases the image before failing, so no partial output is left in
     * save_photo or at the gallery path. The returned future has already failed with err when this
     * method returns.
     */
    private ListenableFuture<Exporter.ExportResult> failExport(final File tempFile, final File outputFile, final EngineImage imageRetouch,
                                                               final UIImageCodecErrorCode err) {
        SettableFuture<Exporter.ExportResult> future = SettableFuture.create();
        // remove the temp and output files and release the image
        tempFile.delete();
        outputFile.delete();
        imageRetouch.release();
        future.setException(Exporter.toException(new Exporter.Error(err)));
        return future;
    }

    // Saves the original image of the given id to saveFilePath
    private static ListenableFuture<File> saveOriginalImage(final long id, final String saveFilePath) throws IOException{
        final SettableFuture<File> future = SettableFuture.create();
        // When the engine has not loaded this id, the original is the database image file itself;
        // it is copied with FileUtil.copy and returned as an already completed future.
        if (!ViewEngine.engine.isLoaded(id)) {
            File srcFile = new File(MediaData.getSettingStore().getImagePath(id));
            File dstFile = new File(saveFilePath);
            FileUtil.copy(srcFile, dstFile);
            return Futures.<File>immediateFuture(dstFile);
        }

        // Otherwise the original comes from the current editing session, which must provide both
        // an image and an image state.
        final SessionState session = EffectUtils.getManager().getSessionState();
        ImageStateInfo stateInfo = null;
        EngineImage image = null;
        if (session != null) {
            stateInfo = session.getImageStateInfo();
        }
        if (session != null) {
            image = session.getImage();
        }

        // A missing state, image or native buffer throws at once instead of returning a failed
        // future; saveCloudAlbumData catches the exception and logs it.
        if (stateInfo == null || image == null || image.getNativeImage() == null) {
            throw new IllegalStateException("Buffer of CompareState is null");
        }
        // The export format is looked up by the state's image id, not by the id passed in.
        final Exporter.ExportFormat format = ViewEngine.getInstance().getExportFormat(stateInfo.imageId);
        final EngineImage a = image;
        // The app's main Exporter exports the session image to saveFilePath with the session
        // orientation. The image is released on both success and failure before the future is
        // completed.
        ListenableFuture<Exporter.ExportResult> task = Globals.getInstance().getExporter().exportImage(stateInfo.orientation, image, saveFilePath, format);
        FutureHelper.addCallback(task, new FutureCallback<Exporter.ExportResult>() {
            @Override
            public void onSuccess(Exporter.ExportResult result) {
                a.release();
                future.set(result.getFile());
            }

            @Override
            public void onFailure(Throwable throwable) {
                a.release();
                future.setException(new IOException("saveOriginalImageToSandbox get error, error: " + throwable));
            }
        });
        return future;
    }

    /**
     * Encodes the given bitmap to the given path at quality 100 with no rotation, on
     * exportExecutor. GPS EXIF is added under the same location rule as in exportBitmap. The
     * future resolves with that file, or with an IOException that carries the codec error.
     */
    private ListenableFuture<File> saveBitmapToSandbox(final Bitmap a, final String b) throws IOException {
        final SettableFuture c = SettableFuture.create();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                EngineImage image = new EngineImage();
                image.setBitmap(a);
                ImageBuffer imageBufferWithTriggers = image.getNativeImage();
                final ImageEncodeParam encodeParam = new ImageEncodeParam(100, UIImageOrientation.ImageRotate0);
                File savefile = new File(b);
                final ExifInterface exif;
                final Location location;
                if (QuickLaunchPreferenceHelper.isLocationEnabled() && (location = LocationTracker.getInstance().getLastLocation()) != null) {
                    Exporter.LocationData locationData = new Exporter.LocationData();
                    locationData.hasLocation = true;
                    locationData.latitude = location.getLatitude();
                    locationData.longitude = location.getLongitude();
                    exif = new ExifInterface();
                    exif.addDefaultTags(Exporter.exifDefaults);
                    exif.addGpsTags(location.getLatitude(), location.getLongitude());
                } else {
                    exif = null;
                }
                // The native image is released on both outcomes before the future is completed.
                final UIImageCodecErrorCode err = codec.encode(savefile.getPath(), imageBufferWithTriggers, encodeParam, exif);
                if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                    image.release();
                    c.setException(new IOException("saveOriginalImageToSandbox get error, error: " + err));
                    return null;
                }
                image.release();
                c.set(savefile);
                return null;
            }
        }.executeOnExecutor(exportExecutor);
        return c;
    }

    /**
     * Deletes the files in the metadata folder whose extension equals the given one.
     *
     * @param fileExtension the extension of the files to delete
     */
    public static void deleteFilesByName(final String fileExtension) {
        // Matches on the extension only and ignores case, so "json" removes both a.json and
        // a.JSON.
        FilenameFilter jsonFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (fileExtension.equalsIgnoreCase(FileUtil.getExtension(new File(name)))) {
                    return true;
                }
                return false;
            }
        };
        File dir = new File(metadataDir);
        File [] files = dir.listFiles(jsonFilter);
        // listFiles returns null when the folder is missing or cannot be read, and nothing is
        // deleted in that case.
        if (files == null) {
            return;
        }
        for (File file : files) {
            FileUtil.delete(file);
        }
    }

    /**
     * Carries the resolved look guid and the promotion check result from the chain into the
     * metadata step.
     */
    static final class FilterInfo {
        final String filterGuid;
        final IapUtils.PromotionResult iapProduct;

        FilterInfo(final String filterGuid, final IapUtils.PromotionResult iapProduct) {
            this.filterGuid = filterGuid;
            this.iapProduct = iapProduct;
        }
    }

    /**
     * Used by the engine and database paths to build one export's upload description inside
     * metadataDir: it saves the original image by id, creates a look file when a look guid is
     * given, builds the metadata and writes the description as JSON. Every throwable is caught and
     * logged, so despite the throws clause a failure never reaches the caller, and the gallery
     * copy still follows.
     */
    static void saveCloudAlbumData(long id, File tempFile, long width, long height, String param, FilterInfo info, String filterGuid) throws Throwable {
        try {
            CloudAlbumService.ExtraUploadDesc extra = new CloudAlbumService.ExtraUploadDesc();
            // The temp photo's base name ties the files together. For a temp file
            // save_photo/P1.jpg, the outputs are metadata/P1.jpg, P1.mklk and P1.json.
            String originalName = FileUtil.getBaseName(tempFile.getPath());
            extra.origPath = metadataDir + "/" + originalName + ".jpg";
            // Waits up to 10 seconds for the original; a timeout or failure throws, which skips
            // the look file and the JSON for this export.
            saveOriginalImage(id, extra.origPath).get(10, TimeUnit.SECONDS);
            DataEditCenter data = EditorFacade.getEditData();
            // The look file is made only when a look guid was given; an empty or null param leaves
            // extra.lookPath unset. Here createLookFile receives a null support mode and the
            // filterGuid argument.
            if (!TextUtils.isEmpty(param)) {
                File look = new File(TemplateUtils.createLookFile(data, null, filterGuid));
                File lookFile = new File(metadataDir, originalName + ".mklk");
                // Moves the file created by TemplateUtils into metadataDir under the shared base
                // name.
                look.renameTo(lookFile);
                extra.lookPath = lookFile.getPath();
            }
            extra.metadata = buildMetadataJson(data, param, info, width, height);
            // The whole upload description, not only the metadata, is written as UTF-8 text in its
            // toString form.
            Files.asCharSink(new File(metadataDir, originalName + ".json"), Charsets.UTF_8).write(extra.toString());
        } catch (Throwable e) {
            Log.e(TAG, "saveCloudAlbumData", e);
        }
    }

    /**
     * Bitmap counterpart of the method above: the original is the source bitmap encoded into
     * metadataDir, and the look file comes from the shared look path. Errors are likewise logged
     * and swallowed.
     */
    final void saveCloudAlbumData(Bitmap bitmap, File tempFile, long width, long height, String param, DataEditCenter data, FilterInfo info) throws Throwable {
        try {
            CloudAlbumService.ExtraUploadDesc extra = new CloudAlbumService.ExtraUploadDesc();
            String originalName = FileUtil.getBaseName(tempFile.getPath());
            extra.origPath = metadataDir + "/" + originalName + ".jpg";
            saveBitmapToSandbox(bitmap, extra.origPath).get(10, TimeUnit.SECONDS);
            if (!TextUtils.isEmpty(param)) {
                // An empty filter guid selects SupportMode.ALL, and a non-empty one selects
                // SupportMode.LIVE.
                PanelDataCenter.SupportMode mode = (TextUtils.isEmpty(info.filterGuid)) ? PanelDataCenter.SupportMode.ALL : PanelDataCenter.SupportMode.LIVE;
                File look = new File(TemplateUtils.createLookFile(data, mode, getLookPath()));
                // Cleared right after it is read, so the next export needs another setLookPath
                // call.
                clearLookPath();
                File lookFile = new File(metadataDir, originalName + ".mklk");
                look.renameTo(lookFile);
                extra.lookPath = lookFile.getPath();
            }

            extra.metadata = buildMetadataJson(data, param, info, width, height);
            Files.asCharSink(new File(metadataDir, originalName + ".json"), Charsets.UTF_8).write(extra.toString());
        } catch (Throwable e) {
            Log.e(TAG, "saveCloudAlbumData", e);
        }
    }

    /**
     * Fills a new CloudAlbumDetailMetadata with the fixed makeup version, the look and filter
     * guids, the after-photo size, the collection fields when a promotion applies, and the
     * per-feature entries, then serializes it with toString.
     */
    private static String buildMetadataJson(DataEditCenter data, String lookGuid, FilterInfo info, long width, long height) {
        CloudAlbumDetailMetadata metadata = new CloudAlbumDetailMetadata();
        metadata.makeupVer = "38.0";
        metadata.lookGuid = lookGuid;
        metadata.filterGuid = info.filterGuid;
        ViewHelper.checkNotNull(metadata.photoInfo);
        ViewHelper.checkNotNull(metadata.photoInfo.after);
        // Width and height are narrowed from long to int.
        metadata.photoInfo.after.width = (int) width;
        metadata.photoInfo.after.height = (int) height;

        // When the promotion result is available, the entry is marked as a collection action with
        // a fixed collection version; the collection guid is added only when it is non-empty.
        if (info.iapProduct.isAvailable) {
            metadata.CoVer = "4.0";
            metadata.actionType = "MkCollection";
            if (!TextUtils.isEmpty(info.iapProduct.collectionGuid)) {
                metadata.CoGuid = info.iapProduct.collectionGuid;
            }
        }

        // Feature entries are added last, onto the same metadata object.
        FeatureBuilder.addFeatures(data, metadata);

        return metadata.toString();
    }

    /**
     * Maps each beauty mode in the edit data to the serializers that write its entry into the
     * metadata.
     */
    private static class FeatureBuilder {
        static void addFeatures(DataEditCenter source, CloudAlbumDetailMetadata dest) {
            // A new list is built on each call, with each serializer bound to this edit data and
            // this metadata object. A serializer is picked for a mode by its getMode result, and
            // both FaceContourSerializer and FaceHighlightSerializer answer FACE_CONTOUR.
            List<FeatureSerializer> serializers = ImmutableList.of(
                    new BlushSerializer(source, dest),
                    new SkinTonerSerializer(source, dest),
                    new EyeShadowSerializer(source, dest),
                    new EyeContactSerializer(source, dest),
                    new EyeBrowSerializer(source, dest),
                    new EyeLineSerializer(source, dest),
                    new EyeLashSerializer(source, dest),
                    new EyeLashSerializer(source, dest),
                    new LipstickSerializer(source, dest),
                    new WigSerializer(source, dest),
                    new HairDyeSerializer(source, dest),
                    new EyeWearSerializer(source, dest),
                    new HairBandSerializer(source, dest),
                    new NecklaceSerializer(source, dest),
                    new EarringsSerializer(source, dest),
                    new HatSerializer(source, dest),
                    new FaceContourSerializer(source, dest),
                    new FaceHighlightSerializer(source, dest),
                    new FaceArtSerializer(source, dest),
                    new DoubleEyelidSerializer(source, dest)
                    );
            // The try covers one mode at a time. A mode with no serializer, or a serializer that
            // throws, stops only that mode: any serializer after the failing one in the same mode
            // is skipped, and the other modes still run.
            for (BeautyMode mode: source.getBeautyModes()) {
                try {
                    for (FeatureSerializer serializer : filterByMode(serializers, mode)) {
                        serializer.fillMetadata();
                    }
                } catch (Throwable t) {
                    // a mode that fails or has no serializer is skipped
                }
            }
        }

        /**
         * Returns, in list order, the serializers whose mode equals beautyMode. An empty result
         * throws, which addFeatures treats as a skipped mode.
         */
        static List<FeatureSerializer> filterByMode(Iterable<FeatureSerializer> serializers, BeautyMode beautyMode) {
            List<FeatureSerializer> result = new ArrayList<>();
            for (FeatureSerializer serializer : serializers) {
                if (serializer.getMode() == beautyMode) {
                    result.add(serializer);
                }
            }
            if (CollectionUtils.isEmpty(result)) {
                throw new UnsupportedOperationException("Can't find a FeatureSerializer");
            }
            return result;
        }

        /**
         * Base for one metadata feature. Subclasses name the edit slot, the metadata field
         * (created on first use) and the mode, and fillMetadata copies sku, pattern and color data
         * from the slot into the field.
         */
        static abstract class FeatureSerializer {
            final DataEditCenter dataEditCenter;
            final CloudAlbumDetailMetadata metadata;
            FeatureSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                dataEditCenter = source;
                metadata = dest;
            }

            /**
             * Writes into the feature returned by getFeature, which creates it on the first call,
             * so a feature appears in the metadata only when its mode is in the edit data.
             */
            void fillMetadata() {
                DataEditCenter.ColorSlotBase  source = getSource();
                CloudAlbumDetailMetadata.Feature metadataFeature = getFeature();

                // Sku ids are written only for slots whose sku SkuManager3.isPerfectSku rejects;
                // for other slots the entry has no skuId or skuItemId.
                if (!isOwned()) {
                    metadataFeature.skuId = source.getSku().getSkuId();
                    metadataFeature.skuItemId = getSkuItemId();
                }
                // A non-empty pattern id becomes a one-element list; an empty or null id leaves
                // patternGuids null.
                metadataFeature.patternGuids = TextUtils.isEmpty(source.getPatternId()) ? null : Lists.newArrayList(source.getPatternId());

                // Colors are written only for color features; plain Feature entries such as
                // eyewear or hats never get colors, even if the slot has some.
                if (!CollectionUtils.isEmpty(getColors()) && metadataFeature instanceof CloudAlbumDetailMetadata.ColorFeature) {
                    CloudAlbumDetailMetadata.ColorFeature colorFeature = (CloudAlbumDetailMetadata.ColorFeature)metadataFeature;
                    colorFeature.colors = new ArrayList<>();
                    for (YMKPrimitiveData.ColorEntry entry : getColors()) {
                        CloudAlbumDetailMetadata.Color color = new CloudAlbumDetailMetadata.Color();
                        color.rgb = TemplateUtils.toRgb(entry.getRgb());
                        // Each color's intensity comes from blendIntensity, with the slot
                        // intensity truncated to int first.
                        color.intensity = blendIntensity((int) source.getIntensity(), entry.getIntensity());
                        color.shimmer = entry.isShimmer() ? 1 : 0;
                        colorFeature.colors.add(color);
                    }
                }
            }

            /**
             * True when the slot's sku passes SkuManager3.isPerfectSku; the serializers then leave
             * out the sku fields.
             */
            boolean isOwned() {
                return SkuManager3.isPerfectSku(getSource().getSku());
            }

            /**
             * By default the slot's own entries are used; Blush, FaceContour and FaceHighlight
             * replace this list.
             */
            Collection<YMKPrimitiveData.ColorEntry> getColors() {
                return getSource().getColorEntries();
            }

            /**
             * A slot intensity of -1 defers to the color entry; any other slot value wins. For
             * slot -1 and entry 60 the result is 60; for slot 40 and entry 60 it is 40.
             */
            int blendIntensity(int colorItemIntensity, int colorEntryIntensity) {
                return colorItemIntensity == -1 ? colorEntryIntensity : colorItemIntensity;
            }

            /**
             * The slot read from the edit data for this feature; FaceContourSerializer and
             * FaceHighlightSerializer return early when it is null.
             */
            abstract DataEditCenter.ColorSlotBase getSource();
            abstract CloudAlbumDetailMetadata.Feature getFeature();
            abstract BeautyMode getMode();
            abstract String getSkuItemId();
        }

        /**
         * The wig entry uses the pattern id as its sku item id and inverts color intensity.
         */
        static class WigSerializer extends FeatureSerializer {
            WigSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                super(source, dest);
            }

            @Override
            void fillMetadata() {
                super.fillMetadata();
                DataEditCenter.ColorSlotBase wig = getSource();
                getFeature();
                PanelDataCenter.getPattern(wig.getPatternId());
            }

            @Override
            DataEditCenter.ColorSlotBase getSource() {
                return dataEditCenter.getWig();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.wig == null) {
                    metadata.wig = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.wig;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.WIG;
            }

            @Override
            String getSkuItemId() {
                return getSource().getPatternId();
            }

            /**
             * Applies the base rule, then stores 100 minus the result: slot 30 gives 70, and slot
             * -1 with entry 20 gives 80.
             */
            @Override
            int blendIntensity(int colorItemIntensity, int colorEntryIntensity) {
                colorItemIntensity = super.blendIntensity(colorItemIntensity, colorEntryIntensity);
                return 100 - colorItemIntensity;
            }
        }

        /**
         * Blush colors come from the full palette of the slot's sku and palette id, not from the
         * slot's own entries.
         */
        static class BlushSerializer extends FeatureSerializer {
            BlushSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                super(source, dest);
            }

            @Override
            DataEditCenter.ColorSlotBase getSource() {
                return dataEditCenter.getBlush();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.blush == null) {
                    metadata.blush = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.blush;
            }

            @Override
            Collection<YMKPrimitiveData.ColorEntry> getColors() {
                DataEditCenter.ColorSlotBase source = getSource();
                if (CollectionUtils.isEmpty(source.getColorEntries())) {
                    return Collections.emptyList();
                }
                // The palette colors are put into a new list, and each takes the intensity of the
                // slot's first color entry, so every reported blush color shares one intensity. An
                // empty slot list gives no colors.
                List<YMKPrimitiveData.ColorEntry> paletteColorEntries = new ArrayList<YMKPrimitiveData.ColorEntry>(new SkuUnit2.Palette(source.getSku(),
                        source.getPaletteId()).getColors());
                for (YMKPrimitiveData.ColorEntry entry : paletteColorEntries) {
                    entry.setIntensity(source.getColorEntries().get(0).getIntensity());
                }
                return paletteColorEntries;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.BLUSH;
            }

            @Override
            String getSkuItemId() {
                return getSource().getPaletteId();
            }
        }

        /**
         * Skin toner uses the base behavior, with the palette id as sku item id.
         */
        static class SkinTonerSerializer extends FeatureSerializer {
            SkinTonerSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                super(source, dest);
            }

            @Override
            DataEditCenter.ColorSlotBase getSource() {
                return dataEditCenter.getSkinToner();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.skin_toner == null) {
                    metadata.skin_toner = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.skin_toner;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.SKIN_TONER;
            }

            @Override
            String getSkuItemId() {
                return getSource().getPaletteId();
            }
        }

        /**
         * Eye shadow uses the base behavior, with the palette id as sku item id.
         */
        static class EyeShadowSerializer extends FeatureSerializer {
            EyeShadowSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                super(source, dest);
            }

            @Override
            DataEditCenter.ColorSlotBase getSource() {
                return dataEditCenter.getEyeShadow();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_shadow == null) {
                    metadata.eye_shadow = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_shadow;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_SHADOW;
            }

            @Override
            String getSkuItemId() {
                return getSource().getPaletteId();
            }
        }

        /**
         * Eye contact adds the contact radius, narrowed to int, after the base fields; its sku
         * item id is the pattern id.
         */
        static class EyeContactSerializer extends FeatureSerializer {
            EyeContactSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                super(source, dest);
            }

            @Override
            void fillMetadata() {
                super.fillMetadata();
                CloudAlbumDetailMetadata.EyeContact contact = getEyeContact();
                contact.radius = (int) dataEditCenter.getEyeContact().getRadius();
            }

            @Override
            DataEditCenter.ColorSlotBase getSource() {
                return dataEditCenter.getEyeContact();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_contact == null) {
                    metadata.eye_contact = new CloudAlbumDetailMetadata.EyeContact();
                }
                return metadata.eye_contact;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_CONTACT;
            }

            @Override
            String getSkuItemId() {
                return getSource().getPatternId();
            }

            private CloudAlbumDetailMetadata.EyeContact getEyeContact() {
                return (CloudAlbumDetailMetadata.EyeContact)getFeature();
            }
        }

        /**
         * Eyebrow adds a rounded hidden intensity and, for customized brows only, the five shape
         * values from the edit slot.
         */
        static class EyeBrowSerializer extends FeatureSerializer {
            EyeBrowSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                super(source, dest);
            }

            @Override
            void fillMetadata() {
                super.fillMetadata();
                CloudAlbumDetailMetadata.Eyebrow eyebrow = getEyebrow();
                // Math.round turns the hidden intensity into a whole number, so 42.5 is stored as
                // 43.
                eyebrow.hiddenIntensity = Math.round(dataEditCenter.getEyeBrow().getHiddenIntensity());
                if (dataEditCenter.getEyeBrow().isCustomized()) {
                    getEyebrow().browdefinition = dataEditCenter.getEyeBrow().getDefinition();
                    getEyebrow().browcurvature = dataEditCenter.getEyeBrow().getCurvature();
                    getEyebrow().browthickness = dataEditCenter.getEyeBrow().getThickness();
                    getEyebrow().browpositionx = dataEditCenter.getEyeBrow().getPositionX();
                    getEyebrow().browpositiony = dataEditCenter.getEyeBrow().getPositionY();
                }
            }

            @Override
            DataEditCenter.ColorSlotBase getSource() {
                return dataEditCenter.getEyeBrow();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_brow == null) {
                    metadata.eye_brow = new CloudAlbumDetailMetadata.Eyebrow();
                }
                return metadata.eye_brow;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_BROW;
            }

            @Override
            String getSkuItemId() {
                return getSource().getPaletteId();
            }

            private CloudAlbumDetailMetadata.Eyebrow getEyebrow() {
                return (CloudAlbumDetailMetadata.Eyebrow)getFeature();
            }
        }

        /**
         * Eyeliner uses the base behavior under EYE_LINES, with the palette id as sku item id.
         */
        static class EyeLineSerializer extends FeatureSerializer {
            EyeLineSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                super(source, dest);
            }

            @Override
            DataEditCenter.ColorSlotBase getSource() {
                return dataEditCenter.getEyeLine();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_line == null) {
                    metadata.eye_line = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_line;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_LINES;
            }

            @Override
            String getSkuItemId() {
                return getSource().getPaletteId();
            }
        }

        /**
         * Eyelash uses the base behavior under EYE_LASHES, with the palette id as sku item id.
         */
        static class EyeLashSerializer extends FeatureSerializer {
            EyeLashSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                super(source, dest);
            }

            @Override
            DataEditCenter.ColorSlotBase getSource() {
                return dataEditCenter.getEyeLash();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_lash == null) {
                    metadata.eye_lash = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_lash;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_LASHES;
            }

            @Override
            String getSkuItemId() {
                return getSource().getPaletteId();
            }
        }

        /**
         * Lipstick adds a style guid after the base fields.
         */
        static class LipstickSerializer extends FeatureSerializer {
            LipstickSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                super(source, dest);
            }

            @Override
            void fillMetadata() {
                super.fillMetadata();
                DataEditCenter.ColorSlotBase source = getSource();
                CloudAlbumDetailMetadata.Lipstick lipstick = getLipstick();
                // The slot's own style guid wins. If it is empty, the style stored for the slot's
                // palette id is looked up, and a missing style leaves styleGuid null.
                String styleGuid = source.getStyleGuid();
                if (TextUtils.isEmpty(styleGuid)) {
                    YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyleFromDb(source.getPaletteId());
                    styleGuid = style != null ? style.getStyleGuid() : null;
                }
                lipstick.styleGuid = styleGuid;
            }

            @Override
            DataEditCenter.ColorSlotBase getSource() {
                return dataEditCenter.getLipstick();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.lipstick == null) {
                    metadata.lipstick = new CloudAlbumDetailMetadata.Lipstick();
                }
                return metadata.lipstick;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.LIP_STICK;
            }

            @Override
            String getSkuItemId() {
                return getSource().getPaletteId();
            }

            private CloudAlbumDetailMetadata.Lipstick getLipstick() {
                return (CloudAlbumDetailMetadata.Lipstick)getFeature();
            }
        }

        /**
         * Face art replaces the single pattern written by the base with the texture item's full
         * pattern guid list, cast to ArrayList, or with null when that list is empty. Its sku item
         * id is always empty.
         */
        static class FaceArtSerializer extends FeatureSerializer {
            FaceArtSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                super(source, dest);
            }

            @Override
            void fillMetadata() {
                super.fillMetadata();
                DataEditCenter.TextureItem textureItem = dataEditCenter.getFaceArt();
                CloudAlbumDetailMetadata.Feature feature = getFeature();
                feature.patternGuids = CollectionUtils.isEmpty(textureItem.getPatternGuids()) ? null : (ArrayList<String>) textureItem.getPatternGuids();
            }

            @Override
            DataEditCenter.ColorSlotBase getSource() {
                return dataEditCenter.getFaceArt();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.face_art == null) {
                    metadata.face_art = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.face_art;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.FACE_ART;
            }

            @Override
            String getSkuItemId() {
                return "";
            }
        }

        /**
         * The face contour entry is filled from the contour slot with one selected color.
         */
        static class FaceContourSerializer extends FeatureSerializer {
            FaceContourSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                super(source, dest);
            }

            /**
             * Same as the base, except that colors keep their own entry intensity instead of
             * blending with the slot intensity, and shimmer is always 0. The face contour mode
             * also covers an edit with a highlight alone: with no contour slot nothing is written.
             */
            @Override
            void fillMetadata() {
                DataEditCenter.ColorSlotBase source = getSource();
                if (source == null) {
                    return;
                }
                CloudAlbumDetailMetadata.Feature metadataFeature = getFeature();

                if (!isOwned()) {
                    metadataFeature.skuId = source.getSku().getSkuId();
                    metadataFeature.skuItemId = getSkuItemId();
                }
                metadataFeature.patternGuids = TextUtils.isEmpty(source.getPatternId()) ? null : Lists.newArrayList(source.getPatternId());

                // the colors keep their own intensity and have no shimmer
                if (!CollectionUtils.isEmpty(getColors()) && metadataFeature instanceof CloudAlbumDetailMetadata.ColorFeature) {
                    CloudAlbumDetailMetadata.ColorFeature colorFeature = (CloudAlbumDetailMetadata.ColorFeature)metadataFeature;
                    colorFeature.colors = new ArrayList<>();
                    for (YMKPrimitiveData.ColorEntry entry : getColors()) {
                        CloudAlbumDetailMetadata.Color color = new CloudAlbumDetailMetadata.Color();
                        color.rgb = TemplateUtils.toRgb(entry.getRgb());
                        color.intensity = entry.getIntensity();
                        color.shimmer = 0;
                        colorFeature.colors.add(color);
                    }
                }
            }

            @Override
            DataEditCenter.ColorSlotBase getSource() {
                return dataEditCenter.getFaceContour();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.face_contour == null) {
                    metadata.face_contour = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.face_contour;
            }

            /**
             * Only the entry at the slot's color index is reported; for example, index 2 with four
             * entries gives the third entry. An empty entry list or a negative index gives no
             * colors.
             */
            @Override
            Collection<YMKPrimitiveData.ColorEntry> getColors() {
                Collection<YMKPrimitiveData.ColorEntry> result = new ArrayList<>();
                int colorIndex = dataEditCenter.getFaceContour().getColorIndex();
                if (CollectionUtils.isEmpty(dataEditCenter.getFaceContour().getColorEntries()) || colorIndex < 0) {
                    return result;
                }
                result.add(dataEditCenter.getFaceContour().getColorEntries().get(colorIndex));
                return result;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.FACE_CONTOUR;
            }

            @Override
            String getSkuItemId() {
                return getSource().getPaletteId();
            }
        }

        /**
         * Follows the same writing rules as FaceContourSerializer, but reads the highlight slot
         * and writes into face_highlight.
         */
        static class FaceHighlightSerializer extends FeatureSerializer {
            FaceHighlightSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                super(source, dest);
            }

            @Override
            void fillMetadata() {
                DataEditCenter.ColorSlotBase source = getSource();
                if (source == null) {
                    return;
                }
                CloudAlbumDetailMetadata.Feature metadataFeature = getFeature();

                if (!isOwned()) {
                    metadataFeature.skuId = source.getSku().getSkuId();
                    metadataFeature.skuItemId = getSkuItemId();
                }
                metadataFeature.patternGuids = TextUtils.isEmpty(source.getPatternId()) ? null : Lists.newArrayList(source.getPatternId());

                // the colors keep their own intensity and have no shimmer
                if (!CollectionUtils.isEmpty(getColors()) && metadataFeature instanceof CloudAlbumDetailMetadata.ColorFeature) {
                    CloudAlbumDetailMetadata.ColorFeature colorFeature = (CloudAlbumDetailMetadata.ColorFeature)metadataFeature;
                    colorFeature.colors = new ArrayList<>();
                    for (YMKPrimitiveData.ColorEntry entry : getColors()) {
                        CloudAlbumDetailMetadata.Color color = new CloudAlbumDetailMetadata.Color();
                        color.rgb = TemplateUtils.toRgb(entry.getRgb());
                        color.intensity = entry.getIntensity();
                        color.shimmer = 0;
                        colorFeature.colors.add(color);
                    }
                }
            }

            @Override
            DataEditCenter.ColorSlotBase getSource() {
                return dataEditCenter.getFaceHighlight();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.face_highlight == null) {
                    metadata.face_highlight = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.face_highlight;
            }

            @Override
            Collection<YMKPrimitiveData.ColorEntry> getColors() {
                Collection<YMKPrimitiveData.ColorEntry> result = new ArrayList<>();
                int colorIndex = dataEditCenter.getFaceHighlight().getColorIndex();
                if (CollectionUtils.isEmpty(dataEditCenter.getFaceHighlight().getColorEntries()) || colorIndex < 0) {
                    return result;
                }
                result.add(dataEditCenter.getFaceHighlight().getColorEntries().get(colorIndex));
                return result;
            }

            /**
             * Highlight also answers FACE_CONTOUR, so filterByMode returns both serializers for
             * that mode, and the highlight runs right after the contour.
             */
            @Override
            BeautyMode getMode() {
                return BeautyMode.FACE_CONTOUR;
            }

            @Override
            String getSkuItemId() {
                return getSource().getPaletteId();
            }
        }

        /**
         * Hair dye writes either a sku set with one item per palette or a single sku, and it
         * writes its colors in an order set by the slot's reversed flag.
         */
        static class HairDyeSerializer extends FeatureSerializer {
            @Override
            void fillMetadata() {
                // The hair dye slot is used as a ColorListItem to reach its sku set, its item ids
                // and its reversed flag.
                DataEditCenter.ColorListItem source = (DataEditCenter.ColorListItem)getSource();
                CloudAlbumDetailMetadata.HairDye metadataFeature = getHairDye();

                if (!isOwned()) {
                    // With a sku set id, each sku item id is treated as a palette id and resolved
                    // through PanelDataCenter to the sku id and sku item id stored on that
                    // palette. Without one, the single sku and the palette id are written as in
                    // the base class.
                    if (!TextUtils.isEmpty(source.getSkuSetId())) {
                        metadataFeature.skuSetId = source.getSkuSetId();
                        metadataFeature.items = new ArrayList<>();
                        for (String paletteId : source.getSkuItemIds()) {
                            final YMKPrimitiveData.PaletteInfo paletteInfo = PanelDataCenter.getPaletteById(paletteId);
                            CloudAlbumDetailMetadata.Item item = new CloudAlbumDetailMetadata.Item();
                            item.skuId = paletteInfo.getSkuId();
                            item.skuItemId = paletteInfo.getSkuItemId();
                            metadataFeature.items.add(item);
                        }
                    } else {
                        metadataFeature.skuId = source.getSku().getSkuId();
                        metadataFeature.skuItemId = getSkuItemId();
                    }
                }

                metadataFeature.patternGuids = TextUtils.isEmpty(source.getPatternId()) ? null : Lists.newArrayList(source.getPatternId());

                if (!CollectionUtils.isEmpty(getColors())) {
                    metadataFeature.colors = new ArrayList<>();
                    List<YMKPrimitiveData.ColorEntry> colors = (List<YMKPrimitiveData.ColorEntry>) getColors();
                    boolean isReversed = source.isReversed();
                    for (int i = 0; i < colors.size(); ++i) {
                        // A reversed slot reports colors last to first: with three colors, i = 0
                        // reads index 2 and i = 2 reads index 0. Intensity follows the base blend
                        // rule, and shimmer is always 0.
                        YMKPrimitiveData.ColorEntry entry = colors.get(isReversed ? (colors.size() - 1 - i) : i);
                        CloudAlbumDetailMetadata.Color color = new CloudAlbumDetailMetadata.Color();
                        color.rgb = TemplateUtils.toRgb(entry.getRgb());
                        color.intensity = blendIntensity((int) source.getIntensity(), entry.getIntensity());
                        color.shimmer = 0;
                        metadataFeature.colors.add(color);
                    }
                }

            }

            HairDyeSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                super(source, dest);
            }

            @Override
            DataEditCenter.ColorSlotBase getSource() {
                return dataEditCenter.getHairDye();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.hair_dye == null) {
                    metadata.hair_dye = new CloudAlbumDetailMetadata.HairDye();
                }
                return metadata.hair_dye;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.HAIR_DYE;
            }

            @Override
            String getSkuItemId() {
                return getSource().getPaletteId();
            }

            private CloudAlbumDetailMetadata.HairDye getHairDye() {
                return (CloudAlbumDetailMetadata.HairDye)getFeature();
            }
        }

        /**
         * Eyewear uses a plain Feature, so only the sku and pattern fields are written; the
         * pattern id doubles as the sku item id.
         */
        static class EyeWearSerializer extends FeatureSerializer {
            EyeWearSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                super(source, dest);
            }

            @Override
            DataEditCenter.ColorSlotBase getSource() {
                return dataEditCenter.getEyeWear();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_wear == null) {
                    metadata.eye_wear = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.eye_wear;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_WEAR;
            }

            @Override
            String getSkuItemId() {
                return getSource().getPatternId();
            }
        }

        /**
         * Hair band uses a plain Feature with the pattern id as sku item id, so it gets no colors.
         */
        static class HairBandSerializer extends FeatureSerializer {
            HairBandSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                super(source, dest);
            }

            @Override
            DataEditCenter.ColorSlotBase getSource() {
                return dataEditCenter.getHairBand();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.hair_band == null) {
                    metadata.hair_band = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.hair_band;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.HAIR_BAND;
            }

            @Override
            String getSkuItemId() {
                return getSource().getPatternId();
            }
        }

        /**
         * Necklace uses a plain Feature with the pattern id as sku item id, so it gets no colors.
         */
        static class NecklaceSerializer extends FeatureSerializer {
            NecklaceSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                super(source, dest);
            }

            @Override
            DataEditCenter.ColorSlotBase getSource() {
                return dataEditCenter.getNecklace();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.necklace == null) {
                    metadata.necklace = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.necklace;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.NECKLACE;
            }

            @Override
            String getSkuItemId() {
                return getSource().getPatternId();
            }
        }

        /**
         * Earrings use a plain Feature with the pattern id as sku item id, so they get no colors.
         */
        static class EarringsSerializer extends FeatureSerializer {
            EarringsSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                super(source, dest);
            }

            @Override
            DataEditCenter.ColorSlotBase getSource() {
                return dataEditCenter.getEarrings();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.earrings == null) {
                    metadata.earrings = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.earrings;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EARRINGS;
            }

            @Override
            String getSkuItemId() {
                return getSource().getPatternId();
            }
        }

        /**
         * Hat uses a plain Feature with the pattern id as sku item id, so it gets no colors.
         */
        static class HatSerializer extends FeatureSerializer {
            HatSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                super(source, dest);
            }

            @Override
            DataEditCenter.ColorSlotBase getSource() {
                return dataEditCenter.getHat();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.hat == null) {
                    metadata.hat = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.hat;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.HAT;
            }

            @Override
            String getSkuItemId() {
                return getSource().getPatternId();
            }
        }

        /**
         * Double eyelid uses a color feature with an empty sku item id and otherwise the base
         * behavior.
         */
        static class DoubleEyelidSerializer extends FeatureSerializer {
            DoubleEyelidSerializer(DataEditCenter source, CloudAlbumDetailMetadata dest) {
                super(source, dest);
            }

            @Override
            DataEditCenter.ColorSlotBase getSource() {
                return dataEditCenter.getDoubleEyelid();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_lid == null) {
                    metadata.eye_lid = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_lid;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.DOUBLE_EYELID;
            }

            @Override
            String getSkuItemId() {
                return "";
            }
        }
    }
}
