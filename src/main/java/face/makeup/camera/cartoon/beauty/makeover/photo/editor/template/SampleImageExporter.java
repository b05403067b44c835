/*
 * A template-chain step that takes the rendered preview bitmap and writes it, plus any product and
 * detail images, as JPEGs. It records their paths in the shared TemplateInfo. For user-made looks
 * that are not contest looks, it also asks the BeautifierTaskManager to export the current state
 * for the sample image key. ExportCallback then calls renderSample and saveSampleBitmap and
 * completes the future that exportSample returned. Other looks finish at once with a null result.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Bitmaps;
import com.pf.ymk.engine.FaceData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.BeautifierEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.editview.savemylook.DetailAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.ContestShareUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.FaceImageUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SampleCatalog;

import java.io.File;

final class SampleImageExporter implements AsyncFunction<Bitmap, String> {
    final Activity activity;
    final LookTemplateExporter.TemplateInfo info;
    final String lookId;
    final PanelDataCenter.LookType lookType;
    final String imageKey;

    SampleImageExporter(Activity activity, LookTemplateExporter.TemplateInfo info, String lookId, PanelDataCenter.LookType lookType, String imageKey) {
        this.activity = activity;
        this.info = info;
        this.lookId = lookId;
        this.lookType = lookType;
        this.imageKey = imageKey;
    }

    @Override
    public ListenableFuture<String> apply(Bitmap input) throws Exception {
        return exportTemplate(input);
    }

    public ListenableFuture<String> exportTemplate(Bitmap sampleImage) throws Exception {
        // The output folder is prepared before any of the three JPEG writes.
        TemplateBuilder.prepareOutputFolder();

        DetailAdapter detailAdapter = new DetailAdapter(activity, EditorFacade.getEditData());
        // saveSampleBitmap recycles the bitmap, so sampleImage must not be used after this line.
        info.sampleImagePath = saveSampleBitmap(sampleImage);
        // Each detail path stays null when the adapter has no such section, and then no file is
        // written.
        info.productDetailsPath = detailAdapter.hasProductSection() ? saveProductDetails(detailAdapter) : null;
        info.lookDetailsPath = detailAdapter.hasDetailSection() ? saveLookDetails(detailAdapter) : null;

        // The null result tells the template step that there is no sample URI.
        if (ContestShareUnit.isContestLook(lookId)) return Futures.immediateFuture(null);
        if (lookType != PanelDataCenter.LookType.USERMADE) return Futures.immediateFuture(null);

        return exportSample();
    }

    ListenableFuture<String> exportSample() {
        SettableFuture<String> ft = SettableFuture.create();
        // The export runs on the current edit center state; ExportCallback later restores the
        // current image's edit item.
        BeautifierTaskManager.getInstance().exportImage(BeautifierEditCenter.getInstance().getCurrentState(), imageKey, new ExportCallback(this, ft));
        return ft;
    }

    Bitmap renderSample(EngineImage engineImage) {
        // The width and height are cast to int; the engine image is released after copying, so it
        // can't be reused.
        Bitmap bitmap = Bitmaps.createBitmap((int) engineImage.getWidth(), (int) engineImage.getHeight(), Bitmap.Config.ARGB_8888);
        engineImage.copyTo(bitmap);
        engineImage.release();
        FaceData faceData = SampleCatalog.getFaceData(imageKey, 1.0f, true);
        // Without face data or a face rect, an empty Rect is passed to the face crop.
        Rect faceRect = faceData != null && faceData.getFaceRect() != null ? new Rect(faceData.getFaceRect().getLeft(), faceData.getFaceRect().getTop(), faceData.getFaceRect().getRight(), faceData.getFaceRect().getBottom()) : new Rect();
        return FaceImageUtils.getFaceImage(bitmap, faceRect, UIImageOrientation.ImageRotate0, true, false);
    }

    String saveSampleBitmap(Bitmap sampleImage) {
        File sampleImageFile = new File(LookTemplateExporter.getSampleImagePath(lookId));
        Bitmaps.Compressor.JPEG.compress(sampleImage, sampleImageFile);
        sampleImage.recycle();
        return "file://" + sampleImageFile.getAbsolutePath();
    }

    String saveProductDetails(DetailAdapter detailAdapter) {
        File file = new File(LookTemplateExporter.getProductDetailsPath(lookId));
        // The product image is rendered fresh from the adapter each time this method is called.
        Bitmap bitmap = LookTemplateExporter.renderProductBitmap(activity, detailAdapter);
        Bitmaps.Compressor.JPEG.compress(bitmap, file);
        return file.getAbsolutePath();
    }

    String saveLookDetails(DetailAdapter detailAdapter) {
        File file = new File(LookTemplateExporter.getLookDetailsPath(lookId));
        Bitmap bitmap = LookTemplateExporter.renderDetailSectionBitmap(activity, detailAdapter);
        Bitmaps.Compressor.JPEG.compress(bitmap, file);
        return file.getAbsolutePath();
    }
}
