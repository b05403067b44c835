/*
 * Exports an edited photo and, when a look applies, first saves the current makeup as a new look
 * template with its own thumbnail. exportLookWithFaces builds the thumbnail on AsyncTask's thread
 * pool. With no faces it centre-crops the original to the panel size; otherwise it stylizes the
 * original with the first detected face. It then hands the thumbnail to PanelDataCenter, or yields
 * a null name when no bitmap came back. exportPhoto and exportWithFaces chain on that name and, if
 * it is non-empty, point MakeupSpecManager and the DataEditCenter at the new look before the final
 * export or result. Faces come from StatusManager unless the caller passes them in.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.unit;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cyberlink.beautycircle.service.CloudAlbumService;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.futures.FutureChain;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.CloudAlbumExporter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateBuilder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.DetailDialog;

import java.util.List;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EffectUtils;

public class PhotoExportHelper {
    public static ListenableFuture<Exporter.ExportResult> exportPhoto(final DataEditCenter dataCenter, final Bitmap bitmap, final Bitmap origin) {
        final List<FaceData> faces = StatusManager.getInstance().getDetectedFaces();
        // A look is saved only if DetailDialog.isRestricted holds, at least one beauty mode is set
        // and at least one face was detected. Otherwise the chain starts from an immediate null
        // name and nothing is saved.
        final boolean hasLook = DetailDialog.isRestricted(dataCenter) && !dataCenter.getBeautyModes().isEmpty() && !faces.isEmpty();

        ListenableFuture<String> saveLookFuture = Futures.immediateFuture(null);
        if (hasLook) {
            // The empty look name makes saveToPanel name the look after its generated id, and
            // needSave false is passed on to exportLookThumbnail.
            saveLookFuture = exportLook(dataCenter, origin,"", false);
        }
        return FutureChain.from(saveLookFuture).transform(new AsyncFunction<String, Exporter.ExportResult>() {
            @Override
            public ListenableFuture<Exporter.ExportResult> apply(final String newTemplateName) throws Exception {

                // A null or empty name (no look saved, or a null thumbnail) leaves the data center
                // as it was. Otherwise the data center is switched to the new look and its
                // modified flag is cleared.
                if (!TextUtils.isEmpty(newTemplateName)) {
                    MakeupSpecManager.getInstance().setLookGuid(newTemplateName);
                    dataCenter.setFromPrimitive(true);
                    dataCenter.setLookId(newTemplateName);
                    dataCenter.setModified(false);
                }

                Exporter.ExportFormat exportFormat = ViewEngine.getInstance().getExportFormat(EffectUtils.getFormatId());
                // The cloud album path needs the service enabled and at least one face, and sends
                // both the edited bitmap and the original with the current look guid. The other
                // path exports only the original, in the format picked by EffectUtils.getFormatId.
                if (CloudAlbumService.isEnabled() && !faces.isEmpty()) {
                    return   CloudAlbumExporter.getInstance().exportBitmap(bitmap, origin, dataCenter.getLookGuid(), dataCenter);
                } else {
                    return Exporter.export(origin, exportFormat);
                }

            }
        });


    }

    /**
     * Unlike exportPhoto, this always saves a look, with the caller's faces and needSave true. The
     * follow-up step runs on AsyncTask's thread pool and resolves to the guid of the looked-up
     * primitive.
     */
    public static ListenableFuture<String> exportWithFaces(final DataEditCenter dataCenter, final Bitmap origin, final List<FaceData> faces){
        return FutureChain.from(exportLookWithFaces(dataCenter, origin,"", faces, true))
                .transform((AsyncFunction<String, String>) newTemplateName -> {
                    return applyTemplate(dataCenter, newTemplateName);
                }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * With an empty name this returns the guid of PrimitiveKind.NONE and touches no state.
     * Otherwise it also sets the spec name and primitive kind and disables the spec before marking
     * the data center.
     */
    private static ListenableFuture applyTemplate(DataEditCenter dataCenter,String newTemplateName) throws Exception {
        YMKPrimitiveData.PrimitiveKind primitive = YMKPrimitiveData.PrimitiveKind.NONE;
        if (!TextUtils.isEmpty(newTemplateName)) {
            MakeupSpecManager.getInstance().setLookGuid(newTemplateName);
            MakeupSpecManager.getInstance().setSpecName(newTemplateName);
            primitive = PanelDataCenter.getLookById(newTemplateName);
            MakeupSpecManager.getInstance().setPrimitiveKind(primitive);
            MakeupSpecManager.getInstance().setSpecEnabled(false);
            dataCenter.setFromPrimitive(true);
            dataCenter.setLookId(newTemplateName);
            dataCenter.setModified(false);
        }
        return Futures.immediateFuture(primitive.getGuid());
    }

    public static ListenableFuture<String> exportLook(final DataEditCenter dataCenter,
                                                     final Bitmap origin,final String lookName, final boolean needSave) {


        final List<FaceData> faces = StatusManager.getInstance().getDetectedFaces();

        return exportLookWithFaces(dataCenter, origin, lookName, faces, needSave);
    }

    public static ListenableFuture<String> exportLookWithFaces(final DataEditCenter dataCenter,
                                                               final Bitmap origin,final String lookName, final List<FaceData> faces,
                                             final boolean needSave) {

        // A ListenableFutureTask lets the bitmap work run on an executor while FutureChain
        // attaches the panel save to its completion.
        ListenableFutureTask<Bitmap> bmpCallable;

        // Empty faces falls back to a plain crop; otherwise only the first face drives stylizing.
        if (faces.isEmpty()) {
            Log.log("PhotoExportHelper", "[doSaveLook] faceData is empty");
            bmpCallable = ListenableFutureTask.<Bitmap>create(() -> {
                return cropBitmap(origin);
            });
        } else {
            bmpCallable = ListenableFutureTask.<Bitmap>create(() -> {
                return stylizeBitmap(origin, faces);
            });
        }

        // The task must be handed to an executor; a ListenableFutureTask that is never run never
        // completes, so the chain would never reach saveToPanel.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(bmpCallable);

        return FutureChain.<Bitmap>from(bmpCallable).transform((AsyncFunction<Bitmap, String>) bmp -> {
            return saveToPanel(lookName,dataCenter, needSave, bmp);
        });
    }

    private static Bitmap cropBitmap(Bitmap origin) throws Exception {
        return  cropAndScaleBitmap(origin);
    }

    private static Bitmap stylizeBitmap(Bitmap origin, List faces) throws Exception {
        // The caller reaches this only when faces is non-empty, so get(0) has an element; any
        // further faces are ignored.
        FaceData faceData = (FaceData)faces.get(0);
        return  Stylist.stylize(origin, (FaceData)faceData);
    }

    private static ListenableFuture saveToPanel(String lookName, final DataEditCenter dataCenter,
                                                             final boolean needSave, final Bitmap bmp) throws Exception {

        if (bmp != null) {


            // A fresh id on each call means every save creates a separate look, even when lookName
            // repeats.
            String lookGuid = TemplateUtils.newTemplateId();
            String finalLookName = lookName;
            if(TextUtils.isEmpty(lookName)){
                finalLookName = lookGuid;
            }

            final ListenableFuture lookContentFuture = PanelDataCenter.exportLookThumbnail(
                    lookGuid, finalLookName, bmp, PanelDataCenter.SupportMode.ALL, dataCenter,
                    UIImageOrientation.ImageRotate0, needSave);
            return lookContentFuture;

        }else {
            // A null thumbnail resolves to a null name, which the callers above treat as no new
            // look.
            return Futures.immediateFuture(null);
        }
    }

    private static Bitmap cropAndScaleBitmap(Bitmap bitmap) {
        // Look thumbnails are 172 x 211.
        final float panelWidth = 172;
        final float panelHeight = 211;
        // Equals 172 / 211. For a 1080x1920 source (aspect 0.5625) height is cropped: h = 1080 /
        // 0.8152 ≈ 1324.9, top = (int)(595.1) / 2 = 297. For 1920x1080 (aspect 1.78) width is
        // cropped: w ≈ 880.4, left = 1039 / 2 = 519.
        final float panelAspect = 0.8151659F;

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        final float aspect = width / (float) height;
        // The cast applies to (height - h) before the integer division by 2, so the offset is
        // truncated twice.
        if (panelAspect >= aspect) {
            final float h = width / panelAspect;
            bitmap = Bitmap.createBitmap(bitmap, 0, (int) (height - h) / 2, width, (int) h);
        } else {
            final float w = height * panelAspect;
            bitmap = Bitmap.createBitmap(bitmap, (int) (width - w) / 2, 0, (int) w, height);
        }

        // Scaling runs with filtering off, so the crop is resized to 172x211 by nearest-neighbour
        // sampling.
        return Bitmap.createScaledBitmap(bitmap, (int) panelWidth, (int) panelHeight, false);
    }

}
