/*
 * Makes sure the bundled 3D occluder model sits in app storage and returns its directory. If the
 * model file already exists, the directory is returned at once. Otherwise the object_3d
 * directories are deleted and the asset is copied through VenusModelManager.copyModelAsset. Any
 * copy failure becomes a RuntimeException.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.core;

import android.content.Context;

import com.pf.common.utility.FileHelper;

import java.io.File;

import javax.annotation.Nonnull;

public class Object3DModelLoader {

    public static String ensureObject3DModel() {
        Context context = com.pf.common.ContextHolder.getApplicationContext();
        String outputDir = resolveDir(context, "object_3d_1/");

        final File objectFile = new File(outputDir + "/mean_face_occluder.obb");
        // Existence alone counts as installed, so no cleanup or copy happens on later calls.
        if (objectFile.exists()) {
            return outputDir;
        }
        // This deletes the output directory itself, and copyModelAsset recreates it with mkdirs
        // before copying.
        cleanObject3DDirs(context);

        try {
            VenusModelManager.copyModelAsset(context, "object_3d/mean_face_occluder.obb", objectFile);
        } catch (Throwable e) {
            throw new RuntimeException("Cannot copy object 3d.", e);
        }
        return outputDir;
    }

    @Nonnull
    private static String resolveDir(@Nonnull Context context, @Nonnull String relativePath) {
        return VenusModelManager.getFilesPath(context, relativePath);
    }

    private static void cleanObject3DDirs(@Nonnull Context context) {
        for (int i = 1; i <= 1; i++) {
            FileHelper.deleteTree(new File(resolveDir(context, "object_3d_" + i)));
        }
    }
}
