/*
 * Creates the Venus engine, copies the model files it asks for from assets into app storage, and
 * registers their paths with the engine. Nested holder classes make this lazy: getEngine loads
 * InternalModelHolder, which reads ModelPaths.instance. That in turn creates the engine, asks it
 * for model versions through ModelVersions, and installs each model with ensureModelFile. Each
 * model kind is a subclass that gives a file prefix, a suffix and a file name taken from the
 * engine's version string. A missing file triggers removal of older model directories and of other
 * files of the same kind before the asset is copied.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.core;

import android.content.Context;

import com.cyberlink.youcammakeup.jniproxy.ModelVersionVector;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.Log;
import com.pf.common.utility.RuntimeExceptions;
import com.pf.common.utility.FileHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.zip.ZipException;

import javax.annotation.Nonnull;

public class VenusModelManager {

    /**
     * Initialization-on-demand holder: the JVM runs this static initializer once, on first access,
     * under class-init locking. If it throws, the class fails to initialize and later accesses
     * raise NoClassDefFoundError.
     */
    private static class InternalModelHolder {
        static final VenusEngine instance = initInternalModelPaths();

        private static VenusEngine initInternalModelPaths() {
            final ModelPaths modelPaths = getModelPaths();
            final VenusEngine engine = modelPaths.engine;
            try {
                // The result of this call is not checked. The hair dye and acne calls below report
                // false on failure, which is only logged before setup goes on.
                engine.setInternalModelPaths(
                        modelPaths.cadePath,
                        modelPaths.regressorPath,
                        modelPaths.classifierPath);
                if (!engine.setHairDyeModelPaths(modelPaths.hairDyePath)) {
                    Log.g(TAG, "", new NotAnError("SetHairDyeModelPaths failed" + modelPaths.hairDyePath));
                }
                if (!engine.setAcneDetectionModelPaths(modelPaths.acneSegPath, modelPaths.acneLevelPath)) {
                    Log.g(TAG, "", new NotAnError("SetAcneDetectionModelPaths failed" + modelPaths.acneSegPath));
                }
            } catch (Throwable e) {
                Log.g(TAG, "BaseVenus.SetInternalModelPaths()", e);
                // Rethrowing unchecked lets the failure escape the static initializer, so
                // getEngine fails instead of returning a half-configured engine.
                throw RuntimeExceptions.toUnchecked(e);
            }
            return engine;
        }
    }

    private static class ModelPaths {
        /**
         * Built once on first access. InternalModelHolder reaches it through getModelPaths, so
         * this engine is the same instance getEngine returns.
         */
        static final ModelPaths instance = createModelPaths();

        final VenusEngine engine;
        final String cadePath;
        final String regressorPath;
        final String classifierPath;
        final String hairDyePath;
        final String acneSegPath;
        final String acneLevelPath;

        private ModelPaths(
                @Nonnull final VenusEngine engine,
                @Nonnull final String cadePath,
                @Nonnull final String regressorPath,
                @Nonnull final String classifierPath,
                @Nonnull final String hairDyePath,
                @Nonnull final String acneSegPath,
                @Nonnull final String acneLevelPath) {
            this.engine = engine;
            this.cadePath = cadePath;
            this.regressorPath = regressorPath;
            this.classifierPath = classifierPath;
            this.hairDyePath = hairDyePath;
            this.acneSegPath = acneSegPath;
            this.acneLevelPath = acneLevelPath;
        }

        @Nonnull
        private static ModelPaths createModelPaths() {
            // The engine must exist first, because every model version below is read from it.
            final VenusEngine engine = createEngine();
            final ModelVersions versions = new ModelVersions(engine);

            final String cadePath;
            final String regressorPath;
            final String classifierPath;
            final String hairDyePath;
            final String acneSegPath;
            final String acneLevelPath;

            try {
                // Each call may delete older files, but only ones matching its own prefix and
                // suffix. The prefixes differ, so later calls never remove a file installed by an
                // earlier one.
                cadePath = ensureModelFile(new DavinciCadeModelFile(versions));
                regressorPath = ensureModelFile(new VenusRegressorModelFile(versions));
                // This resolves to an empty string unless the engine is a CadeVenusEngine, and
                // that empty path then goes to setInternalModelPaths.
                classifierPath = getExtraModelPath(engine, versions);
                hairDyePath = ensureModelFile(new SegModelFile(versions));
                acneSegPath = ensureModelFile(new AcneSegModelFile(versions));
                acneLevelPath = ensureModelFile(new AcneLevelModelFile(versions));
            } catch (Throwable e) {
                throw RuntimeExceptions.toUnchecked(e);
            }

            return new ModelPaths(engine, cadePath, regressorPath, classifierPath, hairDyePath, acneSegPath, acneLevelPath);
        }

        @Nonnull
        private static VenusEngine createEngine() {
            try {
                // Looks up the factory's static no-arg newInstance by reflection and calls it with
                // a null receiver. A missing class or method, an invocation error or a failed cast
                // all fall back to a plain VenusEngine, logged at debug level.
                return (VenusEngine) Class
                        .forName("face.makeup.camera.cartoon.beauty.makeover.photo.editor.core.VenusFactory")
                        .getDeclaredMethod("newInstance")
                        .invoke(null);
            } catch (Throwable e) {
                Log.d(TAG, "newInstance", e);
                return new VenusEngine();
            }
        }

        @Nonnull
        private static String getExtraModelPath(@Nonnull VenusEngine engine, @Nonnull final ModelVersions versions) {
            return engine instanceof CadeVenusEngine
                    ? ((CadeVenusEngine) engine).getClassifierModelPath(versions.classifierVersion) : "";
        }
    }

    private static class ModelVersions {
        final String cadeVersion;
        final String regressorVersion;
        final String classifierVersion;
        final String hairDyeVersion;
        final String acneSegVersion;
        final String acneLevelVersion;

        /**
         * Three version queries must succeed: a nonzero result or a false return throws, and
         * createModelPaths rethrows that unchecked. Entries 0, 1 and 2 are read as cade, regressor
         * and classifier in that fixed order.
         */
        ModelVersions(@Nonnull final VenusEngine engine) {
            final ModelVersionVector versions = new ModelVersionVector();
            final int result = engine.getInternalModelVersion(versions);
            if (result != 0) {
                // The code is printed in hex; for example, a result of -1 prints as "ffffffff".
                throw new RuntimeException("GetInternalModelVersion failed. result=" + Integer.toHexString(result));
            }

            cadeVersion = versions.get(0);
            regressorVersion = versions.get(1);
            classifierVersion = versions.get(2);

            final ModelVersionVector hairDyeVersions = new ModelVersionVector();
            if (!engine.getHairColorModelVersion(hairDyeVersions)) {
                throw new RuntimeException("GetHairColorModelVersion failed.");
            }

            hairDyeVersion = hairDyeVersions.get(0);

            final ModelVersionVector acneVersions = new ModelVersionVector();
            if (!engine.getAcneDetectionModelVersion(acneVersions)) {
                throw new RuntimeException("GetAcneDetectionModelVersion failed.");
            }
            acneSegVersion = acneVersions.get(0);
            acneLevelVersion = acneVersions.get(1);

            Log.logDebug(TAG,
                    "cade=" + cadeVersion +
                            ",  regressor=" + regressorVersion +
                            ", classifier=" + classifierVersion +
                            ", hairDye=" + hairDyeVersion +
                            ", acneSeg=" + acneSegVersion +
                            ", acneLevel=" + acneLevelVersion);
        }
    }

    /**
     * The first call creates the engine and may copy model files on the caller's thread.
     */
    public static ModelPaths getModelPaths() {
        return ModelPaths.instance;
    }

    public static VenusEngine getEngine() {
        return InternalModelHolder.instance;
    }

    /**
     * Reads the cached hair dye path and calls getEngine, which runs full engine setup on first
     * use. A false result is only logged.
     */
    public static void setHairDyeModelPaths() {
        final String hairDyePath = ModelPaths.instance.hairDyePath;
        if (!getEngine().setHairDyeLiveModelPaths(hairDyePath)) {
            Log.g("VenusModel", "SetHairDyeLiveModelPaths failed: " + hairDyePath, new NotAnError());
        }
    }

    /**
     * Prefix and suffix pick out other versions of the same kind for deletion, and fileName is the
     * current versioned name.
     */
    @Nonnull
    private final String filePrefix;
    @Nonnull
    private final String fileSuffix;
    @Nonnull
    private final String fileName;

    private static final String TAG = "VenusModel";

    /**
     * Only the nested subclasses create instances; each instance describes one model file.
     */
    private VenusModelManager(
            @Nonnull String filePrefix,
            @Nonnull String fileSuffix,
            @Nonnull String fileName) {
        this.filePrefix = filePrefix;
        this.fileSuffix = fileSuffix;
        this.fileName = fileName;
    }

    @Nonnull
    private static String ensureModelFile(@Nonnull VenusModelManager modelFile) {
        Context context = com.pf.common.ContextHolder.getApplicationContext();
        // Asset and output share the version-derived name: version string v is read from model/v
        // and written to <filesDir>/venus_model_6/v.
        String assetPath = "model/" + modelFile.fileName;
        String outputPath = getModelDir(context) + modelFile.fileName;

        final File modelFilePath = new File(outputPath);
        // An existing file is reused with no copy and no cleanup.
        if (modelFilePath.exists()) {
            return outputPath;
        }
        // Cleanup runs only when the current file is missing, such as on first install or after
        // the engine reports a new version.
        cleanOldModels(context, modelFile);

        try {
            copyModelAsset(context, assetPath, modelFilePath);
        } catch (IOException e) {
            // Only IOException is wrapped here; other exceptions reach createModelPaths as they
            // are.
            throw new RuntimeException("Cannot copy model. fileName=" + modelFile.fileName, e);
        }
        return outputPath;
    }

    private static void cleanOldModels(
            @Nonnull Context context,
            @Nonnull final VenusModelManager modelFile) {
        // Removes the unnumbered directory and venus_model_2 through venus_model_5. The bound 6
        // spares the current venus_model_6, so changing getModelDir's number needs this loop
        // changed too.
        File beforeV1Dir = new File(getFilesPath(context, "venus_model/"));
        FileHelper.deleteTree(beforeV1Dir);

        for (int i = 2; i < 6; i++) {
            FileHelper.deleteTree(new File(getFilesPath(context, "venus_model_" + i)));
        }

        deleteOldModelFiles(context, modelFile);
    }

    /** Removes model files of the same kind in the current model dir except the model file currently in use. */
    private static void deleteOldModelFiles(
            @Nonnull Context context,
            @Nonnull final VenusModelManager modelFile) {
        File modelDir = new File(getModelDir(context));
        deleteFilesIn(modelDir, new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // For the cade kind with current name YMK_Davinci_b.cade, a leftover
                // YMK_Davinci_a.cade matches and is deleted. The current file and files of other
                // kinds are kept.
                return filename.startsWith(modelFile.filePrefix) &&
                        filename.endsWith(modelFile.fileSuffix) &&
                        !filename.equals(modelFile.fileName);
            }
        });
    }

    private static void deleteFilesIn(
            @Nonnull File dir,
            @Nonnull FilenameFilter filter) {
        // listFiles returns null when the directory is missing or cannot be read, which on first
        // install simply means nothing is deleted.
        File[] files = dir.listFiles(filter);
        if (files != null) {
            deleteFiles(files);
        }
    }

    private static void deleteFiles(@Nonnull File... files) {
        for (final File file : files) {
            Log.logDebug(TAG, "deleteFile=" + file.getAbsolutePath());
            // A failed delete counts as success if the file is gone anyway; only a file still
            // present is logged.
            if (!file.delete() && file.exists()) {
                Log.d(TAG, "Delete file failed. file=" + file.getAbsolutePath());
            }
        }
    }

    @Nonnull
    private static String getModelDir(@Nonnull Context context) {
        return getFilesPath(context, "venus_model_6/");
    }

    @Nonnull
    static String getFilesPath(
            @Nonnull Context context,
            @Nonnull String relativePath) {
        // For example, "venus_model_6/" becomes <filesDir>/venus_model_6/. Callers pass a trailing
        // slash so that a file name can be appended directly.
        return context.getFilesDir().getAbsolutePath() + "/" + relativePath;
    }

    static void copyModelAsset(
            @Nonnull Context context,
            @Nonnull String assetPath,
            @Nonnull File outputFile) throws IOException {
        File modelDir = outputFile.getParentFile();
        // The copy only fails early when the directory neither exists nor can be created.
        if (!modelDir.isDirectory() && !modelDir.mkdirs()) {
            throw new IOException("Could not create directory at " + modelDir.getAbsolutePath());
        }
        // Up to five attempts swallow ZipException. A sixth attempt after the loop lets any
        // exception, ZipException included, reach the caller, so there are at most six attempts in
        // all.
        int retryCount = 5;
        for (int i = 0; i < retryCount; i++) {
            try {
                com.pf.common.android.AssetCopier.copyToFile(context, assetPath, outputFile);
                return;
            } catch (ZipException error) {
                // retry
            }
        }
        com.pf.common.android.AssetCopier.copyToFile(context, assetPath, outputFile);
    }

    /**
     * Each subclass pairs a fixed prefix and suffix with one version from ModelVersions, and that
     * version is used as the file name.
     */
    private static final class DavinciCadeModelFile extends VenusModelManager {
        DavinciCadeModelFile(@Nonnull final ModelVersions versions) {
            super("YMK_Davinci_", ".cade", versions.cadeVersion);
        }
    }

    private static final class VenusRegressorModelFile extends VenusModelManager {
        VenusRegressorModelFile(@Nonnull final ModelVersions versions) {
            super("YMK_Venus_", ".regressor", versions.regressorVersion);
        }
    }

    private static final class SegModelFile extends VenusModelManager {
        private SegModelFile(@Nonnull final ModelVersions versions) {
            super("seg_init_net_", "_android.bin", versions.hairDyeVersion);
        }
    }

    private static final class AcneSegModelFile extends VenusModelManager {
        private AcneSegModelFile(@Nonnull final ModelVersions versions) {
            super("acne_seg_init_net_", ".bin", versions.acneSegVersion);
        }
    }

    private static final class AcneLevelModelFile extends VenusModelManager {
        private AcneLevelModelFile(@Nonnull final ModelVersions versions) {
            super("acne_level_init_net_", ".bin", versions.acneLevelVersion);
        }
    }
}
