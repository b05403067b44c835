/*
 * Runs makeup and accessory rendering for the current photo on one background thread, then hands
 * the results to the view engine and to listeners. Callers queue work through apply, export,
 * exportSample, switchImage and clearBuffers. Each of these becomes an AsyncTask on a
 * single-thread executor, so tasks run strictly in the order they were submitted. Preview tasks
 * keep three shared buffers (source, makeup result, and result with accessories), which image
 * switches and clears release. Export tasks rescale face data to full resolution and work in
 * private buffers. Progress is polled from the engine every 100 ms on a separate handler thread,
 * published as an observable, and finished off by accessory rendering.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignment;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.FivePointContour;
import com.cyberlink.youcammakeup.jniproxy.FivePointFeature;
import com.cyberlink.youcammakeup.jniproxy.FourPointFeature;
import com.cyberlink.youcammakeup.jniproxy.HighlightPanel2;
import com.cyberlink.youcammakeup.jniproxy.ImageBuffer;
import com.cyberlink.youcammakeup.jniproxy.MakeupSetting;
import com.cyberlink.youcammakeup.jniproxy.NativeFeatureData;
import com.cyberlink.youcammakeup.jniproxy.OverlayInfo;
import com.cyberlink.youcammakeup.jniproxy.OverlayState;
import com.cyberlink.youcammakeup.jniproxy.SinglePointFeature;
import com.cyberlink.youcammakeup.jniproxy.SixPointFeature;
import com.cyberlink.youcammakeup.jniproxy.SixteenPointFeature;
import com.cyberlink.youcammakeup.jniproxy.StrokePoint;
import com.cyberlink.youcammakeup.jniproxy.StrokeStyle;
import com.cyberlink.youcammakeup.jniproxy.ThreePointFeature;
import com.cyberlink.youcammakeup.jniproxy.TwoPointFeature;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.RxErrorHandlers;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ListenerManager;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.core.VenusEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ImageDatabase;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.MemoryDumper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.AccessorySetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.BeautifierSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DevelopSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DevelopSettingProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionStateHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.face.FaceDataUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SampleCatalog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.accessorypreviewview.AccessoryRenderer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.WatermarkToolbar;

import io.reactivex.subjects.ReplaySubject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import w.dialogs.AlertDialog;

/**
 * Process-wide instance, created lazily through Holder. It observes image id changes so that
 * switching photos releases the buffers of the previous image before the next task reads them.
 */
public final class BeautifierManager implements StatusManager.ImageIdListener {
   /**
    * Native engine proxy shared by every task. Its progress counter and cache are global, which is
    * why only one task touches it at a time via the single executor.
    */
   private static final VenusEngine venusEngine = VenusHelper.getVenusProxy();
   /**
    * Source image at working resolution. ApplyTask loads it lazily, and every task that produces
    * output derives from it.
    */
   private EngineImage mainBuffer;
   /**
    * Makeup result written by ApplyTask, rebuilt as a fresh copy of mainBuffer on each apply.
    */
   private EngineImage venusBuffer;
   /**
    * Copy of venusBuffer with accessories and any watermark drawn on. The view engine prefers it
    * when it holds an image.
    */
   private EngineImage accessoryBuffer;
   /**
    * Number of ApplyTasks that have entered onPreExecute but not yet onPostExecute. Only ApplyTask
    * changes it.
    */
   private int activeCount;
   /**
    * True while an apply or export is running. Writers take the manager lock, and onPostExecute
    * uses the flag to decide whether to push buffers to the view engine.
    */
   private boolean processing;
   /**
    * Image id of the latest switch, -1 until the first one. LoadTask and PreloadTask write it on
    * the executor thread.
    */
   private long sessionId = -1L;
   /**
    * Single worker thread, so load, preload, apply, export and clear tasks never overlap and run
    * in submission order.
    */
   private final ExecutorService executor = Executors.newSingleThreadExecutor(ThreadFactories.named("BeautifierManager"));
   /**
    * Looper thread that runs the progress polling callbacks while the executor thread is blocked
    * inside the engine.
    */
   private final HandlerThread handlerThread = new HandlerThread("QueryVenusProgressThread");
   private final ListenerManager listeners = new ListenerManager();
   /**
    * Set whenever the image switches or a refresh is requested.
    */
   private final AtomicBoolean refreshPending = new AtomicBoolean(false);

   /**
    * Calls onTaskFinished on every registered TaskListener with the same info object.
    * BeautifierTask calls it from onPostExecute while holding the manager lock.
    */
   private void notifyListeners(final BeautifierTaskInfo taskInfo) {
      this.listeners.dispatch(TaskListener.class, new ListenerManager.Action<TaskListener>() {
         @Override
         public void call(TaskListener listener) {
            listener.onTaskFinished(taskInfo);
         }
      });
   }

   /**
    * Registration happens before the handler thread starts. The thread has to be running before
    * any task is built, because BaseTask takes its looper in the constructor.
    */
   public BeautifierManager() {
      DebugTrace.TraceSection constructTrace = DebugTrace.begin("BeautifierManager", " - construct BeautifierManager");
      DebugTrace.TraceSection registerTrace = DebugTrace.begin("BeautifierManager", " - BeautifierManager - StatusManager.getInstance().registerImageIDObserver");
      StatusManager.getInstance().registerImageIDObserver(this);
      registerTrace.close();
      this.handlerThread.start();
      constructTrace.close();
   }

   /**
    * Holder defers construction, including the observer registration, until the first call.
    */
   public static BeautifierManager getInstance() {
      return BeautifierManager.Holder.INSTANCE;
   }

   public void addListener(TaskListener listener) {
      this.listeners.add(TaskListener.class, listener);
   }

   public void removeListener(TaskListener listener) {
      this.listeners.remove(TaskListener.class, listener);
   }

   /**
    * Queues a LoadTask and then a PreloadTask for the new id. Both wait behind any task already
    * queued, so an in-flight apply finishes on the old buffers before they are released.
    */
   public void switchImage(long imageId) {
      (new BeautifierManager.LoadTask()).executeOnExecutor(this.executor, new Long[]{imageId});
      (new BeautifierManager.PreloadTask()).executeOnExecutor(this.executor, new Long[]{imageId});
      this.refreshPending.set(true);
   }

   /**
    * StatusManager callback. Every image id change, whatever its source, triggers the same switch.
    */
   @Override
   public void onImageIdChanged(long imageId, Object source, UUID uuid) {
      this.switchImage(imageId);
   }

   /**
    * Picks ExportTask for export infos and ApplyTask otherwise, then queues it. The returned
    * observable replays the latest progress value, from 0 to 100, and completes when the task
    * ends.
    */
   public io.reactivex.Observable<Integer> apply(BeautifierSetting setting, BeautifierTaskInfo info) {
      BeautifierTask task;
      if (!info.isForExport()) {
         task = this.new ApplyTask(info);
      } else {
         task = this.new ExportTask(info);
      }

      task.executeOnExecutor(this.executor, new BeautifierSetting[]{setting});
      return task.getProgress();
   }

   public void requestRefresh() {
      this.refreshPending.set(true);
   }

   /**
    * Destroys and nulls all three shared buffers under the manager lock. The next ApplyTask then
    * reloads mainBuffer from the session or the view engine.
    */
   private void releaseBuffers() {
      synchronized (this) {
         if (this.mainBuffer != null) {
            this.mainBuffer.destroy();
            this.mainBuffer = null;
         }

         if (this.venusBuffer != null) {
            this.venusBuffer.destroy();
            this.venusBuffer = null;
         }

         if (this.accessoryBuffer != null) {
            this.accessoryBuffer.destroy();
            this.accessoryBuffer = null;
         }
      }
   }

   /**
    * Releases the shared buffers on the executor, so the release happens after any task already
    * queued.
    */
   public void clearBuffers() {
      (new BeautifierManager.ClearTask()).executeOnExecutor(this.executor, new Long[]{this.sessionId});
   }

   /**
    * Copies the buffer named by the info's result type into a new EngineImage owned by the info.
    * If that buffer is null, or the type is neither VENUS nor ACCESSORY, the info receives an
    * empty EngineImage rather than null.
    */
   private static void prepareTaskInfoResultBuffer(BeautifierTaskInfo info, BeautifierManager.BufferProvider provider) {
      if (info != null && info.hasResultBuffer()) {
         EngineImage result = new EngineImage();
         if (info.getResultBufferType() == BeautifierTaskInfo.ResultBufferType.VENUS && provider.getVenusBuffer() != null) {
            result.createBufferFromImageBuffer(provider.getVenusBuffer());
         } else if (info.getResultBufferType() == BeautifierTaskInfo.ResultBufferType.ACCESSORY && provider.getAccessoryBuffer() != null) {
            result.createBufferFromImageBuffer(provider.getAccessoryBuffer());
         }

         info.setResultBuffer(result);
      }
   }

   /**
    * The accessory buffer is used only when asked for and when it actually holds an image buffer;
    * otherwise the makeup buffer is used. An IllegalArgumentException from the view engine is
    * logged and the source stays unchanged.
    */
   private void setViewEngineSourceBuffer(boolean preferAccessory, BeautifierManager.BufferProvider provider) {
      try {
         if (preferAccessory && provider.getAccessoryBuffer() != null && provider.getAccessoryBuffer().getImageBuffer() != null) {
            ViewEngine.getInstance().setSourceBuffer(this.sessionId, provider.getAccessoryBuffer());
         } else {
            ViewEngine.getInstance().setSourceBuffer(this.sessionId, provider.getVenusBuffer());
         }
      } catch (IllegalArgumentException e) {
         Log.e("BeautifierManager", "setViewEngineSourceBuffer IllegalArgumentException !!!");
      }

   }

   /**
    * Reads the flag without taking the lock, so a task may be just starting or finishing when this
    * answers.
    */
   public boolean isProcessing() {
      return this.processing;
   }

   /**
    * Counts queued or running ApplyTasks only; exports and sample exports are not included.
    */
   public boolean hasActiveTasks() {
      return this.activeCount > 0;
   }

   /**
    * Wraps apply in a future. The info asks for a result buffer and a watermark, and the future is
    * set with that same info object once its task finishes.
    */
   public ListenableFuture<BeautifierTaskInfo> export(BeautifierSetting setting) {
      SettableFuture future = SettableFuture.create();
      final BeautifierTaskInfo info = BeautifierTaskInfo.builder().forExport().withResultBuffer().withWatermark().build();
      this.addListener(new TaskListener() {
         @Override
         public void onTaskFinished(BeautifierTaskInfo finished) {
            // Listeners receive every finished task, so only the exact info instance built above,
            // compared by identity, completes this future.
            if (finished != info) {
               return;
            }
            // Removing itself on the first match keeps the listener list from growing with each
            // export.
            BeautifierManager.this.removeListener(this);
            future.set(finished);
         }
      });
      // The task is given a new BeautifierSetting built from the caller's, because ExportTask
      // replaces the face data and stroke data on the setting it receives.
      this.apply(new BeautifierSetting(setting), info);
      return future;
   }

   /**
    * Renders the setting onto a catalogue sample image instead of the user's photo. The result
    * reaches only the given listener, not the manager's listeners, and the task is returned as
    * soon as it is queued.
    */
   public ExportResultTask exportSample(BeautifierSetting setting, String sampleName, TaskListener listener) {
      BeautifierTaskInfo info = BeautifierTaskInfo.builder().forExport().build();
      ExportResultTask task = this.new ExportResultTask(info, sampleName, listener);
      task.executeOnExecutor(this.executor, new BeautifierSetting[]{setting});
      return task;
   }

   /**
    * Draws the watermark over the whole bitmap. collectDrawers adds it last, so it lands above all
    * accessories.
    */
   private static final class WatermarkStep implements BeautifierManager.BitmapConsumer {
      @Override
      public void draw(Bitmap bitmap) {
         WatermarkToolbar.WatermarkDrawer.draw(new Canvas(bitmap), new RectF(0.0F, 0.0F, (float) bitmap.getWidth(), (float) bitmap.getHeight()));
      }
   }

   /**
    * Draws the left and right paired accessories in one pass, each with its own bitmap.
    */
   private static final class DualDrawer extends BeautifierManager.BitmapDrawer {
      private final AccessorySetting.Item leftItem;
      private final AccessorySetting.Item rightItem;
      private final Bitmap leftBitmap;
      private final Bitmap rightBitmap;

      DualDrawer(AccessorySetting setting, float scale, Bitmap leftBitmap, Bitmap rightBitmap) {
         // The base class needs one item, so the left item fills it; draw uses leftItem and
         // rightItem directly.
         super(setting.getLeftPairedAccessory(), scale);
         this.leftItem = setting.getLeftPairedAccessory();
         this.rightItem = setting.getRightPairedAccessory();
         this.leftBitmap = leftBitmap;
         this.rightBitmap = rightBitmap;
      }

      @Override
      public void draw(Bitmap bitmap) {
         drawAccessory(bitmap, this.leftItem, this.scale, this.leftBitmap);
         drawAccessory(bitmap, this.rightItem, this.scale, this.rightBitmap);
      }
   }

   /**
    * Draws one accessory slot using the bitmap fetched for it when the drawer was built.
    */
   private static final class SingleDrawer extends BeautifierManager.BitmapDrawer {
      private final Bitmap accessoryBitmap;

      SingleDrawer(AccessorySetting.Item item, float scale, Bitmap accessoryBitmap) {
         super(item, scale);
         this.accessoryBitmap = accessoryBitmap;
      }

      @Override
      public void draw(Bitmap bitmap) {
         drawAccessory(bitmap, this.item, this.scale, this.accessoryBitmap);
      }
   }

   /**
    * Holds the item and scale shared by the single and paired drawers.
    */
   private abstract static class BitmapDrawer implements BeautifierManager.BitmapConsumer {
      final AccessorySetting.Item item;
      final float scale;

      BitmapDrawer(AccessorySetting.Item item, float scale) {
         this.item = item;
         this.scale = scale;
      }

      /**
       * Skips hidden items and items without a transform. The multiplication changes the item's
       * transform in place, so each item is scaled once per render. For example, a transform scale
       * of 0.5 drawn with a ratio of 4.0 becomes 2.0.
       */
      protected static void drawAccessory(Bitmap target, AccessorySetting.Item item, float scale, Bitmap accessoryBitmap) {
         if (AccessorySetting.isVisible(item) && item.transform != null) {
            // Items already scaled for a sample export keep their size
            if (!item.scaleApplied) {
               item.transform.setScale(item.transform.getScale() * scale);
            }

            AccessoryRenderer.draw(target, accessoryBitmap, item);
         }
      }
   }

   /**
    * One drawing step applied to the shared ARGB bitmap in renderAccessoriesInternal.
    */
   private interface BitmapConsumer {
      void draw(Bitmap bitmap);
   }

   /**
    * Task for sample export. It aligns the sample's own face data, renders makeup into a copy of
    * the sample, then draws accessories at scale 1. A hair dye mask taken from the current image
    * is held only for the duration of the run.
    */
   public final class ExportResultTask extends BeautifierManager.BaseTask<ExportResult> {
      private EngineImage hairDyeMask;
      private final String sampleName;
      private final TaskListener listener;

      ExportResultTask(BeautifierTaskInfo info, String sampleName, TaskListener listener) {
         super(info, BeautifierManager.this.handlerThread);
         this.sampleName = sampleName;
         this.listener = listener;
      }

      @Override
      protected BeautifierManager.ExportResult doInBackground(BeautifierSetting... settings) {
         // Loads the mask before rendering; the finally block releases it on every exit path.
         this.prepareHairDyeMask();
         BeautifierSetting setting = settings[0];
         BeautifierManager.ExportResult result = new BeautifierManager.ExportResult();
         // Any early return hands back this result with success false and no buffer.
         result.success = false;

         try {
            EngineImage sample = SampleCatalog.loadSampleImage(this.sampleName);
            if (sample == null) {
               Log.d("SampleImageExportTask", "Export sample image failed since get sample image buffer failed.");
               return result;
            }

            EngineImage output = new EngineImage();
            // Face data is read for the sample at scale 1.0, so its coordinates match the sample
            // buffer directly.
            FaceData faceData = SampleCatalog.loadFaceData(this.sampleName, 1.0F, true);
            if (faceData == null) {
               Log.d("SampleImageExportTask", "Export sample image failed since get feature point from file failed.");
               sample.recycle();
               return result;
            }

            FaceAlignment alignment = faceData.getAlignment();
            // The makeup setting takes the sample's face rect, alignment and six-point features,
            // so the effect lands on the sample's face and not the user's.
            setting.makeupSetting.setFaceData(faceData.getFaceRect(), alignment, faceData.getLeftSixPointFeature(), faceData.getRightSixPointFeature());
            setting.makeupSetting.setEyes(alignment.getLeftEye(), alignment.getRightEye());
            // Existing feature data is swapped for a fresh NativeFeatureData and switched off, so
            // none of the user's feature edits carry over to the sample.
            if (setting.makeupSetting.hasFeatureData()) {
               NativeFeatureData featureData = new NativeFeatureData();
               setting.makeupSetting.setFeatureData(featureData);
               setting.makeupSetting.setFeatureDataEnabled(false);
            }

            AccessorySetting accessorySetting = setting.accessorySetting;
            // Marking every accessory slot stops drawAccessory from rescaling items in place
            // during this export.
            accessorySetting.setFirstAccessory(this.markScaleApplied(accessorySetting.getFirstAccessory()));
            accessorySetting.setSecondAccessory(this.markScaleApplied(accessorySetting.getSecondAccessory()));
            accessorySetting.setThirdAccessory(this.markScaleApplied(accessorySetting.getThirdAccessory()));
            accessorySetting.setLeftPairedAccessory(this.markScaleApplied(accessorySetting.getLeftPairedAccessory()));
            accessorySetting.setRightPairedAccessory(this.markScaleApplied(accessorySetting.getRightPairedAccessory()));
            accessorySetting.setSixthAccessory(this.markScaleApplied(accessorySetting.getSixthAccessory()));
            // Output starts as a copy of the sample; the engine reads from sample and writes into
            // output.
            output.createBufferFromImageBuffer(sample);
            if (setting.makeupSetting.hasRealtimeEffect()) {
               // Sets up the realtime effect on the output buffer before the makeup pass whenever
               // the setting uses one.
               VenusHelper.getInstance().prepareRealtimeEffect(output, false);
            }

            ImageBuffer sampleImage = sample.getImageBuffer();
            ImageBuffer outputImage = output.getImageBuffer();
            this.startProgress();
            // Face data is applied first. The makeup pass still runs even if that step fails, and
            // both results are combined into success.
            boolean faceDataApplied = VenusHelper.getVenusProxy().applyFaceData(sampleImage, faceData.getFaceRect(), alignment, faceData.getLeftSixPointFeature(), faceData.getRightSixPointFeature());
            boolean success = venusEngine.getMakeupImage(sampleImage, outputImage, setting.makeupSetting) & faceDataApplied;
            this.stopProgress();
            // The output's native image buffer handle is released right after the engine has
            // written to it.
            outputImage.release();
            if (!success) {
               sample.recycle();
               output.recycle();
               return result;
            }

            // The sample is no longer needed once makeup succeeded; accessories are drawn onto
            // output at scale 1 because sample and output share one size.
            sample.recycle();
            this.renderAccessories(output, setting, 1.0F);
            result.success = true;
            result.buffer = output;
            return result;
         } catch (OutOfMemoryError e) {
            return result;
         } finally {
            this.stopProgress();
            this.completeProgress();
            this.releaseHairDyeMask();
         }
      }

      @Override
      protected void onPostExecute(BeautifierManager.ExportResult result) {
         // The listener receives a copy of the task info carrying success and the output buffer,
         // which is null on failure.
         BeautifierTaskInfo info = new BeautifierTaskInfo(this.taskInfo);
         info.setSuccess(result.success);
         info.setResultBuffer(result.buffer);
         TaskListener listener = this.listener;
         if (listener != null) {
            listener.onTaskFinished(info);
         }

      }

      /**
       * Sets the flag in place on a non-null item and returns the same item; null passes through
       * unchanged.
       */
      AccessorySetting.Item markScaleApplied(AccessorySetting.Item item) {
         if (item == null) {
            return null;
         }
         item.scaleApplied = true;
         return item;
      }

      /**
       * Does nothing when the cache has no mask path. Otherwise it drops any previous mask and
       * asks the view engine for the current image's mask size. It then allocates a buffer of that
       * size and loads the cached mask file into it. If the view engine throws, or returns no size
       * or data, no mask is kept.
       */
      private void prepareHairDyeMask() {
         String maskPath = HairDyeCache.getFirstMaskPath();
         if (!TextUtils.isEmpty(maskPath)) {
            EngineImage previous = this.hairDyeMask;
            ViewEngine.HairDyeMask mask = null;
            if (previous != null) {
               previous.destroy();
               this.hairDyeMask = null;
            }

            long imageId = StatusManager.getInstance().getCurrentImageId();
            try {
               mask = ViewEngine.getInstance().getHairDyeMask(imageId);
            } catch (Throwable e) {
               Log.e("SampleImageExportTask", "getHairDyeMask", e);
            }

            if (mask == null || mask.size == null || mask.data == null) {
               return;
            }

            this.hairDyeMask = new EngineImage();
            this.hairDyeMask.createBuffer(mask.size.width, mask.size.height, 4L);
            this.hairDyeMask.getImageBuffer().load(maskPath);
         }
      }

      /**
       * Tells the engine to drop the mask before destroying the buffer that holds it, then clears
       * the field so a second call does nothing.
       */
      private void releaseHairDyeMask() {
         if (this.hairDyeMask != null) {
            BeautifierManager.venusEngine.clearHairDyeMask(this.hairDyeMask.getImageBuffer());
            this.hairDyeMask.destroy();
            this.hairDyeMask = null;
         }

      }
   }

   /**
    * Outcome of a sample export; buffer is set only when success is true.
    */
   private static final class ExportResult {
      boolean success;
      EngineImage buffer;
   }

   /**
    * Full-resolution export. It loads the photo at its stored size, scales every face coordinate
    * from mainBuffer size up to that size, and renders makeup and accessories into buffers owned
    * by this task. The shared preview buffers are released first to free memory.
    */
   private class ExportTask extends BeautifierManager.BeautifierTask {
      private Throwable error;
      private EngineImage fullImage;
      private EngineImage venusResult;
      private EngineImage accessoryResult;
      private final BeautifierTaskInfo exportInfo;

      ExportTask(BeautifierTaskInfo info) {
         super(info);
         this.exportInfo = info;
      }

      /**
       * Scales each edge by the ratio of full image size to working size. For example, with
       * mainBuffer at 1000×750 and fullImage at 4000×3000, a left edge of 100 becomes 400. Results
       * are truncated to int.
       */
      private void scaleFaceRect(FaceRect rect) {
         long srcWidth = BeautifierManager.this.mainBuffer.getWidth();
         long srcHeight = BeautifierManager.this.mainBuffer.getHeight();
         long dstWidth = this.fullImage.getWidth();
         long dstHeight = this.fullImage.getHeight();
         float widthRatio = (float) dstWidth / (float) srcWidth;
         float heightRatio = (float) dstHeight / (float) srcHeight;
         rect.setLeft((int) ((float) rect.getLeft() * widthRatio));
         rect.setTop((int) ((float) rect.getTop() * heightRatio));
         rect.setRight((int) ((float) rect.getRight() * widthRatio));
         rect.setBottom((int) ((float) rect.getBottom() * heightRatio));
      }

      /**
       * Rescales every alignment part in place with the same two ratios; the type returned by each
       * getter selects the matching scale overload.
       */
      private void scaleAlignment(FaceAlignment alignment) {
         long srcWidth = BeautifierManager.this.mainBuffer.getWidth();
         long srcHeight = BeautifierManager.this.mainBuffer.getHeight();
         long dstWidth = this.fullImage.getWidth();
         long dstHeight = this.fullImage.getHeight();
         float widthRatio = (float) dstWidth / (float) srcWidth;
         float heightRatio = (float) dstHeight / (float) srcHeight;
         alignment.setLeftEyebrow(this.scale(alignment.getLeftEyebrow(), widthRatio, heightRatio));
         alignment.setRightEyebrow(this.scale(alignment.getRightEyebrow(), widthRatio, heightRatio));
         alignment.setNose(this.scale(alignment.getNose(), widthRatio, heightRatio));
         alignment.setMouth(this.scale(alignment.getMouth(), widthRatio, heightRatio));
         alignment.setLeftCheek(this.scale(alignment.getLeftCheek(), widthRatio, heightRatio));
         alignment.setRightCheek(this.scale(alignment.getRightCheek(), widthRatio, heightRatio));
         alignment.setChin(this.scale(alignment.getChin(), widthRatio, heightRatio));
         alignment.setLeftEar(this.scale(alignment.getLeftEar(), widthRatio, heightRatio));
         alignment.setRightEar(this.scale(alignment.getRightEar(), widthRatio, heightRatio));
         alignment.setLeftEye(this.scale(alignment.getLeftEye(), widthRatio, heightRatio));
         alignment.setRightEye(this.scale(alignment.getRightEye(), widthRatio, heightRatio));
         alignment.setForehead(this.scale(alignment.getForehead(), widthRatio, heightRatio));
      }

      /**
       * X values use the width ratio and Y values the height ratio, so non-uniform resizes stay
       * correct. Like most overloads here, it mutates and returns the same object.
       */
      private FivePointFeature scale(FivePointFeature feature, float widthRatio, float heightRatio) {
         feature.getCenter().setX(feature.getCenter().getX() * widthRatio);
         feature.getCenter().setY(feature.getCenter().getY() * heightRatio);
         feature.getLeft().setX(feature.getLeft().getX() * widthRatio);
         feature.getLeft().setY(feature.getLeft().getY() * heightRatio);
         feature.getTop().setX(feature.getTop().getX() * widthRatio);
         feature.getTop().setY(feature.getTop().getY() * heightRatio);
         feature.getRight().setX(feature.getRight().getX() * widthRatio);
         feature.getRight().setY(feature.getRight().getY() * heightRatio);
         feature.getBottom().setX(feature.getBottom().getX() * widthRatio);
         feature.getBottom().setY(feature.getBottom().getY() * heightRatio);
         return feature;
      }

      private FivePointContour scale(FivePointContour contour, float widthRatio, float heightRatio) {
         contour.getTop().setX(contour.getTop().getX() * widthRatio);
         contour.getTop().setY(contour.getTop().getY() * heightRatio);
         contour.getBottom().setX(contour.getBottom().getX() * widthRatio);
         contour.getBottom().setY(contour.getBottom().getY() * heightRatio);
         contour.getLeft().setX(contour.getLeft().getX() * widthRatio);
         contour.getLeft().setY(contour.getLeft().getY() * heightRatio);
         contour.getRight().setX(contour.getRight().getX() * widthRatio);
         contour.getRight().setY(contour.getRight().getY() * heightRatio);
         contour.getCenter().setX(contour.getCenter().getX() * widthRatio);
         contour.getCenter().setY(contour.getCenter().getY() * heightRatio);
         return contour;
      }

      private SixteenPointFeature scale(SixteenPointFeature feature, float widthRatio, float heightRatio) {
         feature.getLeft().setX(feature.getLeft().getX() * widthRatio);
         feature.getLeft().setY(feature.getLeft().getY() * heightRatio);
         feature.getBottom().setX(feature.getBottom().getX() * widthRatio);
         feature.getBottom().setY(feature.getBottom().getY() * heightRatio);
         feature.getTop().setX(feature.getTop().getX() * widthRatio);
         feature.getTop().setY(feature.getTop().getY() * heightRatio);
         feature.getUpperLeft().setX(feature.getUpperLeft().getX() * widthRatio);
         feature.getUpperLeft().setY(feature.getUpperLeft().getY() * heightRatio);
         feature.getUpperRight().setX(feature.getUpperRight().getX() * widthRatio);
         feature.getUpperRight().setY(feature.getUpperRight().getY() * heightRatio);
         feature.getLowerLeft().setX(feature.getLowerLeft().getX() * widthRatio);
         feature.getLowerLeft().setY(feature.getLowerLeft().getY() * heightRatio);
         feature.getLowerRight().setX(feature.getLowerRight().getX() * widthRatio);
         feature.getLowerRight().setY(feature.getLowerRight().getY() * heightRatio);
         feature.getRight().setX(feature.getRight().getX() * widthRatio);
         feature.getRight().setY(feature.getRight().getY() * heightRatio);
         feature.getCenter().setX(feature.getCenter().getX() * widthRatio);
         feature.getCenter().setY(feature.getCenter().getY() * heightRatio);
         feature.getApex().setX(feature.getApex().getX() * widthRatio);
         feature.getApex().setY(feature.getApex().getY() * heightRatio);
         feature.getInnerApex().setX(feature.getInnerApex().getX() * widthRatio);
         feature.getInnerApex().setY(feature.getInnerApex().getY() * heightRatio);
         feature.getInnerCenter().setX(feature.getInnerCenter().getX() * widthRatio);
         feature.getInnerCenter().setY(feature.getInnerCenter().getY() * heightRatio);
         feature.getInnerBottom().setX(feature.getInnerBottom().getX() * widthRatio);
         feature.getInnerBottom().setY(feature.getInnerBottom().getY() * heightRatio);
         feature.getInnerRight().setX(feature.getInnerRight().getX() * widthRatio);
         feature.getInnerRight().setY(feature.getInnerRight().getY() * heightRatio);
         feature.getInnerTop().setX(feature.getInnerTop().getX() * widthRatio);
         feature.getInnerTop().setY(feature.getInnerTop().getY() * heightRatio);
         feature.getInnerLeft().setX(feature.getInnerLeft().getX() * widthRatio);
         feature.getInnerLeft().setY(feature.getInnerLeft().getY() * heightRatio);
         return feature;
      }

      private TwoPointFeature scale(TwoPointFeature feature, float widthRatio, float heightRatio) {
         feature.getStart().setX(feature.getStart().getX() * widthRatio);
         feature.getStart().setY(feature.getStart().getY() * heightRatio);
         feature.getEnd().setX(feature.getEnd().getX() * widthRatio);
         feature.getEnd().setY(feature.getEnd().getY() * heightRatio);
         return feature;
      }

      private SinglePointFeature scale(SinglePointFeature feature, float widthRatio, float heightRatio) {
         feature.getPosition().setX(feature.getPosition().getX() * widthRatio);
         feature.getPosition().setY(feature.getPosition().getY() * heightRatio);
         return feature;
      }

      /**
       * Unlike the other overloads, this one builds a new panel and leaves the input untouched.
       */
      private HighlightPanel2 scale(HighlightPanel2 panel, float widthRatio, float heightRatio) {
         HighlightPanel2 scaled = new HighlightPanel2();
         scaled.getStart().setX(panel.getStart().getX() * widthRatio);
         scaled.getStart().setY(panel.getStart().getY() * heightRatio);
         scaled.getEnd().setX(panel.getEnd().getX() * widthRatio);
         scaled.getEnd().setY(panel.getEnd().getY() * heightRatio);
         return scaled;
      }

      private FourPointFeature scale(FourPointFeature feature, float widthRatio, float heightRatio) {
         feature.getLeft().setX(feature.getLeft().getX() * widthRatio);
         feature.getLeft().setY(feature.getLeft().getY() * heightRatio);
         feature.getRight().setX(feature.getRight().getX() * widthRatio);
         feature.getRight().setY(feature.getRight().getY() * heightRatio);
         feature.getTop().setX(feature.getTop().getX() * widthRatio);
         feature.getTop().setY(feature.getTop().getY() * heightRatio);
         feature.getBottom().setX(feature.getBottom().getX() * widthRatio);
         feature.getBottom().setY(feature.getBottom().getY() * heightRatio);
         return feature;
      }

      private ThreePointFeature scale(ThreePointFeature feature, float widthRatio, float heightRatio) {
         feature.getTop().setX(feature.getTop().getX() * widthRatio);
         feature.getTop().setY(feature.getTop().getY() * heightRatio);
         feature.getLeft().setX(feature.getLeft().getX() * widthRatio);
         feature.getLeft().setY(feature.getLeft().getY() * heightRatio);
         feature.getRight().setX(feature.getRight().getX() * widthRatio);
         feature.getRight().setY(feature.getRight().getY() * heightRatio);
         return feature;
      }

      /**
       * Null is passed through, because the setting may not carry six-point features; setFaceData
       * then receives null for that side.
       */
      private SixPointFeature scale(SixPointFeature feature, float widthRatio, float heightRatio) {
         if (feature == null) {
            return null;
         } else {
            feature.getLeft().setX(feature.getLeft().getX() * widthRatio);
            feature.getLeft().setY(feature.getLeft().getY() * heightRatio);
            feature.getTop().setX(feature.getTop().getX() * widthRatio);
            feature.getTop().setY(feature.getTop().getY() * heightRatio);
            feature.getRight().setX(feature.getRight().getX() * widthRatio);
            feature.getRight().setY(feature.getRight().getY() * heightRatio);
            feature.getBottom().setX(feature.getBottom().getX() * widthRatio);
            feature.getBottom().setY(feature.getBottom().getY() * heightRatio);
            feature.getCenter().setX(feature.getCenter().getX() * widthRatio);
            feature.getCenter().setY(feature.getCenter().getY() * heightRatio);
            feature.getApex().setX(feature.getApex().getX() * widthRatio);
            feature.getApex().setY(feature.getApex().getY() * heightRatio);
            return feature;
         }
      }

      /**
       * Prefers the session's dump file when its path names an existing file. Otherwise, id -20
       * reads the view engine's temporary buffer and any other id reads the original buffer. An
       * empty path makes the file check fail and falls through.
       */
      private EngineImage loadImageBuffer(long imageId) {
         face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState stateInfo = StatusManager.getInstance().getImageState(imageId).getCurrentState();
         String path = "";
         if (stateInfo != null && stateInfo.getDumpPath() != null) {
            path = stateInfo.getDumpPath();
         }

         File file = new File(path);
         if (file.exists() && file.isFile()) {
            return ImageSessionHelper.loadImage(path, false);
         }

         if (imageId == -20L) {
            return ViewEngine.getInstance().getTemporaryBuffer(imageId);
         }

         return ViewEngine.getInstance().getOriginalBuffer(imageId);
      }

      /**
       * Returns false when either the working source or the full image cannot be loaded. Scaling
       * must finish before releaseBuffers, because the ratio helpers read mainBuffer's size, and
       * that buffer is gone afterwards.
       */
      @Override
      boolean apply(BeautifierSetting setting) {
         boolean success = false;
         try {
            try {
               // Marks the export as started in preferences; markExportFinished near the end is
               // reached only on normal completion.
               PreferenceHelper.markExportStarted();
               synchronized (BeautifierManager.this) {
                  BeautifierManager.this.processing = true;
               }

               // Working-size source is needed to compute scale ratios, so it is loaded on demand
               // if a switch released it.
               if (BeautifierManager.this.mainBuffer == null) {
                  EngineImage source = this.loadSourceBuffer();
                  synchronized (BeautifierManager.this) {
                     if (source != null) {
                        BeautifierManager.this.mainBuffer = source;
                     }
                  }
               }

               if (BeautifierManager.this.mainBuffer == null) {
                  synchronized (BeautifierManager.this) {
                     BeautifierManager.this.processing = false;
                     return false;
                  }
               }

               // Drops any full image left from an earlier run of this task before loading a new
               // one.
               if (this.fullImage != null) {
                  this.fullImage.destroy();
                  this.fullImage = null;
               }

               EngineImage image = this.loadImageBuffer(StatusManager.getInstance().getCurrentImageId());
               if (image == null) {
                  synchronized (BeautifierManager.this) {
                     BeautifierManager.this.processing = false;
                     return false;
                  }
               }

               synchronized (BeautifierManager.this) {
                  this.fullImage = new EngineImage();
                  this.fullImage.createBufferFromImageBuffer(image);
               }

               // The loaded image is copied into fullImage, so the original can be recycled
               // straight away.
               image.recycle();
               ImageBuffer srcImage = this.fullImage.getImageBuffer();
               long srcWidth = BeautifierManager.this.mainBuffer.getWidth();
               long srcHeight = BeautifierManager.this.mainBuffer.getHeight();
               long dstWidth = this.fullImage.getWidth();
               long dstHeight = this.fullImage.getHeight();
               // Ratios map working coordinates to full size; for example, 1000 to 4000 gives 4.0.
               float widthRatio = (float) dstWidth / (float) srcWidth;
               float heightRatio = (float) dstHeight / (float) srcHeight;
               FaceAlignment alignment = setting.makeupSetting.getAlignment();
               // Alignment and face rect are scaled on copies and then installed, while six-point
               // features are scaled in place.
               FaceAlignment scaledAlignment = new FaceAlignment(alignment);
               this.scaleAlignment(scaledAlignment);
               FaceRect faceRect = setting.makeupSetting.getFaceRect();
               FaceRect scaledFaceRect = new FaceRect(faceRect);
               this.scaleFaceRect(scaledFaceRect);
               SixPointFeature leftFeature = this.scale(setting.makeupSetting.getLeftSixPointFeature(), widthRatio, heightRatio);
               SixPointFeature rightFeature = this.scale(setting.makeupSetting.getRightSixPointFeature(), widthRatio, heightRatio);
               setting.makeupSetting.setFaceData(scaledFaceRect, scaledAlignment, leftFeature, rightFeature);
               if (setting.makeupSetting.hasStrokeData()) {
                  int strokeMode = setting.makeupSetting.getStrokeMode();
                  float strokeIntensity = setting.makeupSetting.getStrokeIntensity();
                  int strokeWidth = setting.makeupSetting.getStrokeWidth();
                  StrokeStyle strokeStyle = setting.makeupSetting.getStrokeStyle();
                  StrokePoint strokeStart = setting.makeupSetting.getStrokeStart();
                  StrokePoint strokeEnd = setting.makeupSetting.getStrokeEnd();
                  // Stroke width uses the width ratio alone; a width of 10 at ratio 4.0 becomes
                  // 40, truncated to int.
                  setting.makeupSetting.setStrokeData(strokeMode, strokeIntensity, (int) ((float) strokeWidth * widthRatio), strokeStyle, strokeStart, strokeEnd);
               }

               if (setting.makeupSetting.hasFeatureData()) {
                  NativeFeatureData featureData = new NativeFeatureData();
                  setting.makeupSetting.prepareFeatureData();
                  setting.makeupSetting.getFeatureData(featureData);
                  // Feature data is refreshed from the setting, and only its size is scaled, by
                  // the width ratio.
                  featureData.setSize(featureData.getSize() * widthRatio);
                  setting.makeupSetting.setFeatureData(featureData);
               }

               // Contour points are read into fresh objects, scaled, and written back to the
               // setting.
               if (setting.makeupSetting.hasContourPoints()) {
                  FourPointFeature leftContour = new FourPointFeature();
                  FourPointFeature rightContour = new FourPointFeature();
                  setting.makeupSetting.getContourPoints(leftContour, rightContour);
                  FourPointFeature scaledLeftContour = this.scale(leftContour, widthRatio, heightRatio);
                  FourPointFeature scaledRightContour = this.scale(rightContour, widthRatio, heightRatio);
                  setting.makeupSetting.setContourPoints(scaledLeftContour, scaledRightContour);
               }

               // Clears the engine cache so results cached at working size are not reused at full
               // size.
               BeautifierManager.venusEngine.resetCache();
               if (setting.makeupSetting.hasRealtimeEffect()) {
                  // The realtime effect is resized to the full image; it is restored
                  // asynchronously after rendering.
                  VenusHelper.getInstance().resizeRealtimeEffect((int) dstWidth, (int) dstHeight);
               }

               // Shared preview buffers are destroyed before the full-size output is allocated, so
               // a later ApplyTask must reload mainBuffer.
               synchronized (BeautifierManager.this) {
                  BeautifierManager.this.releaseBuffers();
                  if (this.venusResult != null) {
                     this.venusResult.destroy();
                  }

                  MemoryDumper.dump();
                  this.venusResult = new EngineImage();
                  this.venusResult.createBufferFromImageBuffer(this.fullImage);
               }

               ImageBuffer dstImage = this.venusResult.getImageBuffer();
               this.startProgress();
               // Renders makeup from the full image into venusResult while the handler thread
               // polls progress.
               success = BeautifierManager.venusEngine.getMakeupImage(srcImage, dstImage, setting.makeupSetting);
               this.stopProgress();
               BeautifierManager.venusEngine.resetCache();
               dstImage.release();
               // The full image is no longer needed after makeup, so it is freed before the
               // accessory copy is allocated.
               if (this.fullImage != null) {
                  this.fullImage.recycle();
                  this.fullImage = null;
               }

               // Accessories are drawn on a separate copy of the makeup result; the makeup result
               // is then recycled to save memory.
               synchronized (BeautifierManager.this) {
                  if (this.accessoryResult != null) {
                     this.accessoryResult.destroy();
                  }

                  this.accessoryResult = new EngineImage();
                  this.accessoryResult.createBufferFromImageBuffer(this.venusResult);
               }

               if (this.venusResult != null) {
                  this.venusResult.recycle();
                  this.venusResult = null;
               }

               // Passing the width ratio enlarges accessory transforms that are not marked
               // scaleApplied to match the full image.
               this.renderAccessories(this.accessoryResult, setting, widthRatio);
               if (setting.makeupSetting.hasRealtimeEffect()) {
                  // Restoration runs in the background; its errors go to the default Rx handler.
                  VenusHelper.getInstance().restoreRealtimeEffect().subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxErrorHandlers.DEFAULT);
               }
            } catch (OutOfMemoryError e) {
               this.error = e;
               return false;
            } catch (Throwable e) {
               if (this.exportInfo.shouldReportError()) {
                  this.error = e;
                  return false;
               }
            }
         } finally {
            this.stopProgress();
            this.completeProgress();
            synchronized (BeautifierManager.this) {
               BeautifierManager.this.processing = false;
            }
         }

         synchronized (BeautifierManager.this) {
            BeautifierManager.this.processing = false;
         }

         MemoryDumper.dump();
         PreferenceHelper.markExportFinished();
         return success;
      }

      @Override
      protected void onPostExecute(Boolean success) {
         Throwable error = this.error;
         if (error != null) {
            Log.e("BeautifierManager", "BeautifierExportTask", error);
            this.showLowMemoryDialog();
         }

         this.recycleBuffers();
         super.onPostExecute(success);
      }

      /**
       * Shown only when the edit view activity is available; otherwise nothing is displayed.
       */
      private void showLowMemoryDialog() {
         Activity activity = Globals.getInstance().getActivity(Globals.ActivityType.EditView);
         if (activity != null) {
            (new AlertDialog.Builder(activity)).withoutTitle().setPositiveButton(R.string.dialog_Ok, null).setMessage(R.string.memory_low_cannot_apply).show();
         }

      }

      @Override
      BeautifierManager.BufferProvider getBufferProvider() {
         return new BeautifierManager.BufferProvider() {
            @Override
            public EngineImage getVenusBuffer() {
               return ExportTask.this.venusResult;
            }

            @Override
            public EngineImage getAccessoryBuffer() {
               return ExportTask.this.accessoryResult;
            }
         };
      }

      /**
       * Recycles whichever of the three task buffers are still set; null entries are skipped.
       */
      private void recycleBuffers() {
         for (EngineImage buffer : Arrays.asList(new EngineImage[]{this.fullImage, this.venusResult, this.accessoryResult})) {
            if (buffer != null) {
               buffer.recycle();
            }
         }

      }
   }

   /**
    * Preview apply. It renders into the shared buffers, syncs changed face data back to the face
    * and status state, and keeps the active task count.
    */
   private class ApplyTask extends BeautifierManager.BeautifierTask {
      ApplyTask(BeautifierTaskInfo info) {
         super(info);
      }

      /**
       * The labelled block lets a missing source leave early while still reaching the processing
       * reset at the end.
       */
      @Override
      boolean apply(BeautifierSetting setting) {
         DebugTrace.TraceSection applyTrace = DebugTrace.begin("BeautifierManager", "BeautifierTask::apply(BeautifierSetting)");
         synchronized (BeautifierManager.this) {
            BeautifierManager.this.processing = true;
         }

         DebugTrace.TraceSection sourceTrace = DebugTrace.begin("BeautifierManager", "get mSrcImageBufferWrapper");
         boolean success;
         render: {
            if (BeautifierManager.this.mainBuffer == null) {
               EngineImage source;
               // Preview-source tasks reuse the current image's live buffer; other tasks load the
               // session source file or render one.
               if (this.taskInfo.usePreviewSource()) {
                  source = this.loadPreviewBuffer();
               } else {
                  source = this.loadSourceBuffer();
               }

               synchronized (BeautifierManager.this) {
                  if (source == null) {
                     success = true;
                     break render;
                  }

                  BeautifierManager.this.mainBuffer = source;
               }
            }

            sourceTrace.close();
            // venusBuffer is rebuilt from mainBuffer on every apply, so effects never stack on an
            // earlier result.
            synchronized (BeautifierManager.this) {
               if (BeautifierManager.this.venusBuffer != null) {
                  BeautifierManager.this.venusBuffer.destroy();
               }

               BeautifierManager.this.venusBuffer = new EngineImage();
               DebugTrace.TraceSection copyTrace = DebugTrace.begin("BeautifierManager", "mDstVenusImageBufferWrapper.createBufferFromImageBuffer(mSrcImageBufferWrapper)");
               BeautifierManager.this.venusBuffer.createBufferFromImageBuffer(BeautifierManager.this.mainBuffer);
               copyTrace.close();
            }

            ImageBuffer srcImage = BeautifierManager.this.mainBuffer.getImageBuffer();
            ImageBuffer dstImage = BeautifierManager.this.venusBuffer.getImageBuffer();
            // Alignment and eyebrow edit points are captured before rendering so that changes made
            // by the engine can be detected afterwards.
            FaceAlignment alignmentBefore = setting.makeupSetting.getAlignment();
            FaceDataUnit.FeatureRegionPair editPointsBefore = VenusHelper.getInstance().getEyebrowEditPoints();
            DebugTrace.TraceSection projectTrace = DebugTrace.begin("BeautifierManager", "handleProjectAlignmentDataBack");
            // May replace the alignment, or only the eyes, with points projected from cached
            // feature data before makeup runs.
            this.handleProjectAlignmentDataBack(srcImage, setting.makeupSetting);
            projectTrace.close();
            boolean hasFeatureExtras = setting.makeupSetting.hasFeatureExtras();
            // The engine call is serialized with other holders of the VenusHelper lock.
            synchronized (VenusHelper.getInstance().lock) {
               this.startProgress();
               DebugTrace.TraceSection makeupTrace = DebugTrace.begin("BeautifierManager", "VENUS_PROXY.GetMakeupImage");
               success = BeautifierManager.venusEngine.getMakeupImage(srcImage, dstImage, setting.makeupSetting);
               makeupTrace.close();
               this.stopProgress();
            }

            // The engine may adjust the alignment; the adjusted version becomes the current engine
            // face's alignment.
            FaceAlignment alignmentAfter = setting.makeupSetting.getAlignment();
            FaceDataUnit.getCurrentEngineFace().setAlignment(alignmentAfter);
            // Overlay info is synced only when the task asks for it and feature data and a feature
            // model exist. Feature data and overlay state follow only if the setting had feature
            // extras before rendering.
            if (this.taskInfo.shouldSyncFeatureData() && setting.makeupSetting.hasFeatureData() && setting.makeupSetting.getFeatureModel() != null) {
               OverlayInfo overlayInfo = new OverlayInfo();
               setting.makeupSetting.getOverlayInfo(overlayInfo);
               VenusHelper.getInstance().setOverlayInfo(overlayInfo);
               if (hasFeatureExtras) {
                  NativeFeatureData featureData = new NativeFeatureData();
                  setting.makeupSetting.getFeatureData(featureData);
                  VenusHelper.getInstance().setFeatureData(featureData);
                  OverlayState overlayState = new OverlayState();
                  setting.makeupSetting.getOverlayState(overlayState);
                  VenusHelper.getInstance().setOverlayState(overlayState);
               }

               // A WIG cache mode also refreshes the wig after the overlay info is synced.
               if (setting.makeupSetting.getMakeupCacheMode() == BeautyMode.WIG.getMakeupCacheMode()) {
                  VenusHelper.getInstance().refreshWig();
               }
            }

            // Eyebrow edit points read after rendering are cached as the current feature regions.
            FaceDataUnit.FeatureRegionPair editPointsAfter = VenusHelper.getInstance().getEyebrowEditPoints();
            FaceDataUnit.cacheFeatureRegions(editPointsAfter);
            // The effect mask travels back to listeners through the task info.
            this.taskInfo.setEffectMask(setting.makeupSetting.getEffectMask());
            dstImage.release();
            // The accessory buffer starts as a fresh copy of the makeup result, then accessories
            // are drawn on it at preview scale 1.
            synchronized (BeautifierManager.this) {
               if (BeautifierManager.this.accessoryBuffer != null) {
                  BeautifierManager.this.accessoryBuffer.destroy();
               }

               BeautifierManager.this.accessoryBuffer = new EngineImage();
               DebugTrace.TraceSection copyTrace = DebugTrace.begin("BeautifierManager", "mDstAccessoryImageBufferWrapper.createBufferFromImageBuffer(mDstVenusImageBufferWrapper)");
               BeautifierManager.this.accessoryBuffer.createBufferFromImageBuffer(BeautifierManager.this.venusBuffer);
               copyTrace.close();
            }

            DebugTrace.TraceSection renderTrace = DebugTrace.begin("BeautifierManager", "renderAccessories");
            this.renderAccessories(BeautifierManager.this.accessoryBuffer, setting, 1.0F);
            renderTrace.close();
            // StatusManager is updated only when the alignment or the eyebrow edit points differ
            // from their values before rendering.
            boolean alignmentChanged = !alignmentBefore.isSame(alignmentAfter);
            boolean eyebrowEditPointsChanged = !editPointsBefore.equals(editPointsAfter);
            Log.d("BeautifierManager", "eyebrow3dEditPointsChanged: " + eyebrowEditPointsChanged);
            if (alignmentChanged || eyebrowEditPointsChanged) {
               StatusManager.getInstance().updateFaceData(alignmentAfter, editPointsAfter, this.taskInfo);
            }
         }

         synchronized (BeautifierManager.this) {
            BeautifierManager.this.processing = false;
         }

         applyTrace.close();
         return success;
      }

      /**
       * A full projection replaces the whole alignment and also updates the current engine face.
       * When only an eye changed, the existing alignment is kept, and both eyes are taken from the
       * projection.
       */
      private void handleProjectAlignmentDataBack(ImageBuffer image, MakeupSetting makeupSetting) {
         if (this.taskInfo.shouldProjectAlignment()) {
            FaceAlignment projected = this.projectAlignment(image, makeupSetting);
            makeupSetting.setFaceData(makeupSetting.getFaceRect(), projected, makeupSetting.getLeftSixPointFeature(), makeupSetting.getRightSixPointFeature());
            FaceDataUnit.getCurrentEngineFace().setAlignment(projected);
         } else if (this.needsEyeProjection(makeupSetting)) {
            FaceAlignment alignment = new FaceAlignment(makeupSetting.getAlignment());
            FaceAlignment projected = this.projectAlignment(image, makeupSetting);
            alignment.setLeftEye(projected.getLeftEye());
            alignment.setRightEye(projected.getRightEye());
            makeupSetting.setFaceData(makeupSetting.getFaceRect(), alignment, makeupSetting.getLeftSixPointFeature(), makeupSetting.getRightSixPointFeature());
         }

      }

      /**
       * Projects on a copy of the setting, so the live setting changes only through the caller's
       * setFaceData. The alignment is copied again on return.
       */
      private FaceAlignment projectAlignment(ImageBuffer image, MakeupSetting makeupSetting) {
         MakeupSetting copy = new MakeupSetting(makeupSetting);
         FaceDataUnit.FeaturePointPair pointPair = FaceDataUnit.FeatureCache.getCurrent();
         BeautifierManager.venusEngine.projectAlignmentData(image, copy, pointPair.getFirst(), pointPair.getSecond());
         return new FaceAlignment(copy.getAlignment());
      }

      /**
       * True when either eye was edited.
       */
      private boolean needsEyeProjection(MakeupSetting makeupSetting) {
         return makeupSetting.isLeftEyeChanged() || makeupSetting.isRightEyeChanged();
      }

      /**
       * Exposes the manager's shared buffers, which ApplyTask writes.
       */
      @Override
      final BeautifierManager.BufferProvider getBufferProvider() {
         return new BeautifierManager.BufferProvider() {
            @Override
            public EngineImage getVenusBuffer() {
               return BeautifierManager.this.venusBuffer;
            }

            @Override
            public EngineImage getAccessoryBuffer() {
               return BeautifierManager.this.accessoryBuffer;
            }
         };
      }

      /**
       * Counts this task as active from the moment it is queued on the main thread.
       */
      @Override
      protected void onPreExecute() {
         BeautifierManager.this.activeCount++;
      }

      /**
       * The count drops before listeners are notified, so listeners see this task as no longer
       * active.
       */
      @Override
      protected void onPostExecute(Boolean success) {
         BeautifierManager.this.activeCount--;
         super.onPostExecute(success);
      }
   }

   /**
    * Common Boolean task that wraps apply with progress completion, result-buffer preparation and
    * listener notification. Subclasses choose which buffers are exposed.
    */
   private abstract class BeautifierTask extends BeautifierManager.BaseTask<Boolean> {
      private final Throwable creationTrace;

      BeautifierTask(BeautifierTaskInfo info) {
         super(info, BeautifierManager.this.handlerThread);
         String message = "AbstractBeautifierTask<init>=" + this;
         // A throwable records the creation stack; it is logged here and again in onPostExecute to
         // trace each task.
         this.creationTrace = new NotAnError();
         Log.d("BeautifierManager_#141656", message, this.creationTrace);
      }

      /**
       * Tries the session folder copy of the source file first. When that is missing or fails, it
       * renders the image at scale 1.0 with the develop settings for the id. It may still return
       * null.
       */
      EngineImage loadSourceBuffer() {
         long imageId = StatusManager.getInstance().getCurrentImageId();
         SessionStateHolder sessionState = StatusManager.getInstance().getCurrentImageState();
         EngineImage buffer;
         if (sessionState != null && sessionState.getSourceInfo() != null && sessionState.getSourceInfo().getFileName() != null) {
            buffer = ImageSessionHelper.loadImage(StatusManager.getSessionFolder() + "/" + sessionState.getSourceInfo().getFileName(), false);
         } else {
            buffer = null;
         }

         if (buffer == null) {
            DevelopSetting developSetting = DevelopSettingProvider.getInstance().get(Long.valueOf(imageId), Boolean.valueOf(true));
            buffer = ViewEngine.getInstance().renderImage(imageId, 1.0D, developSetting, null);
         }

         Object beautyMode = StatusManager.getInstance().getCurrentBeautyMode();
         Log.d("BeautifierManager", new StringBuilder().append("BeautifierManager BeautifierTask doInbackground imageID = ").append(imageId)
               .append(", BeautyMode = ").append(beautyMode == null ? "null" : beautyMode).append(", buffer wrapper is null = ")
               .append(buffer == null).toString());
         return buffer;
      }

      /**
       * Returns null when the current image has no buffer set.
       */
      EngineImage loadPreviewBuffer() {
         return StatusManager.getInstance().getCurrentImageState().getBufferSet() != null
               ? StatusManager.getInstance().getCurrentImageState().getBufferSet().getLiveBuffer() : null;
      }

      /**
       * An exception from apply is logged, clears processing and leaves success false. Progress is
       * always completed, and the result buffer is prepared even when apply failed.
       */
      @Override
      protected final Boolean doInBackground(BeautifierSetting... settings) {
         DebugTrace.TraceSection backgroundTrace = DebugTrace.begin("BeautifierManager", "AbstractBeautifierTask::doInBackground");
         DebugTrace.TraceSection applyTrace = DebugTrace.begin("BeautifierManager", "AbstractBeautifierTask::apply");
         boolean success;
         try {
            success = false;
            try {
               success = this.apply(settings[0]);
            } catch (Throwable e) {
               Log.w("BeautifierManager", "Venus failed to apply effect", e);
               synchronized (BeautifierManager.this) {
                  BeautifierManager.this.processing = false;
               }
            }
         } finally {
            this.stopProgress();
            this.completeProgress();
         }

         applyTrace.close();
         DebugTrace.TraceSection prepareTrace = DebugTrace.begin("BeautifierManager", "AbstractBeautifierTask::prepareTaskInfoResultBuffer");
         BeautifierManager.prepareTaskInfoResultBuffer(this.taskInfo, this.getBufferProvider());
         prepareTrace.close();
         backgroundTrace.close();
         return success;
      }

      /**
       * Under the manager lock, buffers go to the view engine only when no other task has set
       * processing and the info allows it. The info's success is then set and all listeners are
       * notified.
       */
      @Override
      protected void onPostExecute(Boolean success) {
         Log.d("BeautifierManager_#141656", "AbstractBeautifierTask#onPostExecute=" + this + ", success=" + success, this.creationTrace);
         synchronized (BeautifierManager.this) {
            if (!BeautifierManager.this.processing && this.taskInfo.shouldUpdateViewEngine()) {
               BeautifierManager.this.setViewEngineSourceBuffer(true, this.getBufferProvider());
            }

            this.taskInfo.setSuccess(success.booleanValue());
            BeautifierManager.this.notifyListeners(this.taskInfo);
         }
      }

      /**
       * Does the rendering on the executor thread and returns whether it succeeded.
       */
      abstract boolean apply(BeautifierSetting setting);

      /**
       * Names the makeup and accessory buffers used for the result buffer and the view engine.
       */
      abstract BeautifierManager.BufferProvider getBufferProvider();
   }

   /**
    * AsyncTask base that owns a progress stream and a poller on the given handler thread, plus the
    * accessory rendering shared by all tasks.
    */
   private abstract static class BaseTask<RESULT> extends AsyncTask<BeautifierSetting, Void, RESULT> {
      /**
       * Replays only the latest value to late subscribers; serialization lets the worker thread
       * and the polling thread both emit.
       */
      private final io.reactivex.subjects.Subject<Integer> progressSubject = ReplaySubject.<Integer>createWithSize(1).toSerialized();
      private final Runnable progressPoller;
      final BeautifierTaskInfo taskInfo;
      private final Handler progressHandler;

      BaseTask(BeautifierTaskInfo info, HandlerThread thread) {
         this.progressPoller = () -> this.pollProgress();
         this.taskInfo = info;
         // Emits 0 at once, so a subscriber always sees a starting value.
         this.progressSubject.onNext(0);
         // The looper comes from the manager's handler thread, which the manager constructor has
         // already started.
         this.progressHandler = new Handler(thread.getLooper());
      }

      /**
       * Publishes the engine's progress and schedules the next poll until the stream is completed.
       */
      private void pollProgress() {
         this.publishVenusProgress(BeautifierManager.venusEngine.getMakeupImageProgress());
         if (!this.progressSubject.hasComplete()) {
            this.schedulePoll();
         }

      }

      /**
       * Hides the subject so callers can only observe it, never emit.
       */
      final io.reactivex.Observable<Integer> getProgress() {
         return this.progressSubject.hide();
      }

      /**
       * Resets the engine's progress counter before the first poll; a failed reset is logged but
       * does not stop polling.
       */
      final void startProgress() {
         if (!BeautifierManager.venusEngine.resetGetMakeupImageProgress()) {
            Log.e("BeautifierManager", "ResetGetMakeupImageProgress failed.");
         }

         this.schedulePoll();
      }

      /**
       * Polls every 100 ms on the handler thread.
       */
      private void schedulePoll() {
         this.progressHandler.postDelayed(this.progressPoller, 100L);
      }

      /**
       * Removes the pending poll so no more progress is read from the engine.
       */
      final void stopProgress() {
         this.progressHandler.removeCallbacks(this.progressPoller);
      }

      // Venus progress fills the first 94 percent; accessory rendering reports the rest
      private void publishVenusProgress(int progress) {
         // An engine progress of 50 is published as (int)(50 × 94 / 100) = 47.
         this.progressSubject.onNext((int) ((float) progress * 94.0F / 100.0F));
      }

      final void completeProgress() {
         this.progressSubject.onComplete();
      }

      /**
       * Emits 100 only if rendering succeeds, and completes the stream either way, which ends
       * polling.
       */
      final void renderAccessories(EngineImage target, BeautifierSetting setting, float scale) {
         try {
            this.renderAccessoriesInternal(target, setting, scale);
            this.progressSubject.onNext(100);
         } finally {
            this.completeProgress();
         }

      }

      /**
       * Walks the accessory slots in a fixed order, emitting 94 to 99 as it goes. Each enabled
       * slot is applied in VenusHelper and written back to the setting; disabled or missing slots
       * are cleared. The collected drawers then paint onto a bitmap copy of the target, which then
       * replaces the target's buffer.
       */
      private void renderAccessoriesInternal(EngineImage target, BeautifierSetting setting, float scale) {
         this.progressSubject.onNext(94);
         AccessorySetting.Item firstItem = setting.accessorySetting.getFirstAccessory();
         if (firstItem != null && firstItem.enabled) {
            FaceRect faceRect = setting.makeupSetting.getFaceRect();
            FaceAlignment alignment = setting.makeupSetting.getAlignment();
            VenusHelper.getInstance().applyFirstAccessory(firstItem, faceRect, alignment);
            setting.accessorySetting.setFirstAccessory(firstItem);
         } else {
            VenusHelper.getInstance().clearFirstAccessory();
         }

         this.progressSubject.onNext(95);
         AccessorySetting.Item secondItem = setting.accessorySetting.getSecondAccessory();
         if (secondItem != null && secondItem.enabled) {
            FaceRect faceRect = setting.makeupSetting.getFaceRect();
            FaceAlignment alignment = setting.makeupSetting.getAlignment();
            VenusHelper.getInstance().applySecondAccessory(secondItem, faceRect, alignment);
            setting.accessorySetting.setSecondAccessory(secondItem);
         } else {
            VenusHelper.getInstance().clearSecondAccessory();
         }

         this.progressSubject.onNext(96);
         AccessorySetting.Item thirdItem = setting.accessorySetting.getThirdAccessory();
         if (thirdItem != null && thirdItem.enabled) {
            FaceRect faceRect = setting.makeupSetting.getFaceRect();
            FaceAlignment alignment = setting.makeupSetting.getAlignment();
            VenusHelper.getInstance().applyThirdAccessory(thirdItem, faceRect, alignment);
            setting.accessorySetting.setThirdAccessory(thirdItem);
         } else {
            VenusHelper.getInstance().clearThirdAccessory();
         }

         this.progressSubject.onNext(97);
         AccessorySetting.Item leftItem = setting.accessorySetting.getLeftPairedAccessory();
         AccessorySetting.Item rightItem = setting.accessorySetting.getRightPairedAccessory();
         // The pair is applied only when both items exist and at least one is enabled; otherwise
         // both sides are cleared.
         if (leftItem != null && rightItem != null && (leftItem.enabled || rightItem.enabled)) {
            FaceRect faceRect = setting.makeupSetting.getFaceRect();
            FaceAlignment alignment = setting.makeupSetting.getAlignment();
            VenusHelper.getInstance().applyPairedAccessories(leftItem, rightItem, faceRect, alignment);
            setting.accessorySetting.setLeftPairedAccessory(leftItem);
            setting.accessorySetting.setRightPairedAccessory(rightItem);
         } else {
            VenusHelper.getInstance().clearLeftPairedAccessory();
            VenusHelper.getInstance().clearRightPairedAccessory();
         }

         this.progressSubject.onNext(98);
         AccessorySetting.Item sixthItem = setting.accessorySetting.getSixthAccessory();
         if (sixthItem != null && sixthItem.enabled) {
            FaceRect faceRect = setting.makeupSetting.getFaceRect();
            FaceAlignment alignment = setting.makeupSetting.getAlignment();
            VenusHelper.getInstance().applySixthAccessory(sixthItem, faceRect, alignment);
            setting.accessorySetting.setSixthAccessory(sixthItem);
         } else {
            VenusHelper.getInstance().clearSixthAccessory();
         }

         this.progressSubject.onNext(99);
         List<BitmapConsumer> consumers = this.collectDrawers(setting, scale);
         // With no drawers, the target keeps its buffer unchanged.
         if (consumers.isEmpty()) {
            return;
         }

         // The ARGB_8888 bitmap matches the target size so drawers can paint at image coordinates.
         Bitmap bitmap = Bitmaps.createBitmap((int) target.getWidth(), (int) target.getHeight(), Bitmap.Config.ARGB_8888);
         target.copyToBitmap(bitmap);
         for (BitmapConsumer consumer : consumers) {
            consumer.draw(bitmap);
         }

         // The target's buffer is swapped under this task's lock.
         synchronized (this) {
            target.destroy();
            target.createBufferFromBitmap(bitmap);
         }

         // The bitmap is recycled once its pixels have been copied into the target.
         bitmap.recycle();
      }

      /**
       * Returns an empty list when there are no accessories and no watermark.
       */
      final List<BitmapConsumer> collectDrawers(BeautifierSetting setting, float scale) {
         List<BitmapConsumer> consumers = new ArrayList<>();
         if (setting.accessorySetting.hasAccessories()) {
            AccessorySetting.Item firstItem = setting.accessorySetting.getFirstAccessory();
            AccessorySetting.Item secondItem = setting.accessorySetting.getSecondAccessory();
            AccessorySetting.Item thirdItem = setting.accessorySetting.getThirdAccessory();
            AccessorySetting.Item leftItem = setting.accessorySetting.getLeftPairedAccessory();
            AccessorySetting.Item rightItem = setting.accessorySetting.getRightPairedAccessory();
            AccessorySetting.Item sixthItem = setting.accessorySetting.getSixthAccessory();
            SingleDrawer firstDrawer = AccessorySetting.isVisible(firstItem)
                  ? new SingleDrawer(firstItem, scale, VenusHelper.getInstance().getFirstAccessoryBitmap()) : null;
            SingleDrawer secondDrawer = AccessorySetting.isVisible(secondItem)
                  ? new SingleDrawer(secondItem, scale, VenusHelper.getInstance().getSecondAccessoryBitmap()) : null;
            // Draw order is third, first, second, paired, sixth; hidden slots give null and are
            // skipped. The paired drawer is built when either side is visible.
            for (BitmapDrawer drawer : Arrays.asList(new BitmapDrawer[]{AccessorySetting.isVisible(thirdItem)
                  ? new SingleDrawer(thirdItem, scale, VenusHelper.getInstance().getThirdAccessoryBitmap()) : null, firstDrawer, secondDrawer,
                  !AccessorySetting.isVisible(leftItem) && !AccessorySetting.isVisible(rightItem)
                  ? null : new BeautifierManager.DualDrawer(setting.accessorySetting, scale, VenusHelper.getInstance().getLeftPairedAccessoryBitmap(), VenusHelper.getInstance().getRightPairedAccessoryBitmap()),
                  AccessorySetting.isVisible(sixthItem)
                  ? new SingleDrawer(sixthItem, scale, VenusHelper.getInstance().getSixthAccessoryBitmap()) : null})) {
               if (drawer != null) {
                  consumers.add(drawer);
               }
            }
         }

         // The watermark is appended after all accessories so it is drawn on top.
         if (shouldDrawWatermark(this.taskInfo)) {
            consumers.add(new BeautifierManager.WatermarkStep());
         }

         return consumers;
      }

      /**
       * Every condition must hold: a logo resource other than -1, an info that allows a watermark
       * and is a final output, the drawer's own check, and the preference.
       */
      private static boolean shouldDrawWatermark(BeautifierTaskInfo info) {
         return WatermarkToolbar.WatermarkDrawer.getLogoResId() != -1 && info.isWatermarkAllowed() && info.isFinalOutput() && WatermarkToolbar.WatermarkDrawer.shouldDraw()
               && PreferenceHelper.isWatermarkEnabled();
      }
   }

   /**
    * Gives the shared task steps the makeup and accessory buffers of either the manager or an
    * export task.
    */
   interface BufferProvider {
      EngineImage getVenusBuffer();

      EngineImage getAccessoryBuffer();
   }

   /**
    * Releases the shared buffers on the executor; the id argument is not read.
    */
   private final class ClearTask extends AsyncTask<Long, Void, Void> {
      @Override
      protected Void doInBackground(Long... imageIds) {
         BeautifierManager.this.releaseBuffers();
         return null;
      }
   }

   /**
    * Records the new session id, resets the engine session and cache when leaving a temporary id
    * or entering a special one, and always releases the shared buffers.
    */
   private final class LoadTask extends AsyncTask<Long, Void, Void> {
      @Override
      protected Void doInBackground(Long... imageIds) {
         // The previous id must be read before it is overwritten, for the temporary-id check.
         long previousId = BeautifierManager.this.sessionId;
         BeautifierManager.this.sessionId = imageIds[0];
         if (ImageDatabase.TemporaryIds.contains(previousId) || ViewEngine.SpecialIds.contains(BeautifierManager.this.sessionId)) {
            VenusHelper.resetSession();
            BeautifierManager.venusEngine.resetCache();
         }

         BeautifierManager.this.releaseBuffers();
         return null;
      }
   }

   /**
    * Runs right after LoadTask. It resets the session again when the new id is temporary or
    * special, but leaves the buffers and the cache alone.
    */
   private final class PreloadTask extends AsyncTask<Long, Void, Void> {
      @Override
      protected Void doInBackground(Long... imageIds) {
         BeautifierManager.this.sessionId = imageIds[0];
         if (ImageDatabase.TemporaryIds.contains(BeautifierManager.this.sessionId) || ViewEngine.SpecialIds.contains(BeautifierManager.this.sessionId)) {
            VenusHelper.resetSession();
         }

         return null;
      }
   }

   /**
    * The JVM initializes this holder on first use, so getInstance builds exactly one manager
    * without explicit locking.
    */
   private static class Holder {
      private static final BeautifierManager INSTANCE = new BeautifierManager();
   }

   /**
    * Receives every finished apply or export task on the main thread; export completes its future
    * through this interface.
    */
   public interface TaskListener extends ListenerManager.Listener {
      void onTaskFinished(BeautifierTaskInfo info);
   }
}
