/*
 * Prepares and serves a web share page for a finished makeup look. At creation it starts two
 * cached background chains: one yields either a set of collage images or, in share-photo-only
 * mode, one saved copy of the current image; the other renders a look-detail JPEG and collects
 * product entries from the edit data. The page's script calls the bridge's action method with a
 * command name and JSON parameters. Many commands first wait on those cached chains or on the two
 * readiness subjects, then reply through callJs. Exports combine a photo with an optional logo and
 * look detail, then get shared, printed, mailed or uploaded to produce QR codes and web-page
 * links. Back handling and onDestroy clear the web view and delete temporary files, keeping the
 * exported image while a mail is still pending.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.print.PrintHelper;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyberlink.beautycircle.utility.CountryUtils;
import com.cyberlink.beautycircle.utility.js.JsCallback;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pf.common.AppContext;
import com.pf.common.annotation.Keep;
import com.pf.common.rx.Observers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.AppLocale;
import com.pf.common.utility.BitmapDrawableUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.FileUtil;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils;
import com.pf.makeupcam.utility.AspectRatio;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.PhotoDetail;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKGetPhotoEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.ShareMailRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.UuidResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.recommendation.RecommendedSku;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.TempFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.editview.savemylook.DetailAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.editview.savemylook.collage.CollagePagerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.LookTemplateExporter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.brandcampaign.ShareUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.BitmapCombiner;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.CollageTemplateDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationJsBridge;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationShareImageUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.collageBasicView.CollageTemplateSource;

import io.reactivex.CompletableSource;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import w.dialogs.AlertDialog;

public class SharePageWebViewActivity extends WebViewerExActivity {
   /**
    * Static, so it is shared by every instance and can be set through setDismissListener without
    * one. handleBackPressed calls it with a null dialog and then clears it, so each listener set
    * this way fires at most once.
    */
   private static DialogInterface.OnDismissListener dismissListener;
   private CollagePagerAdapter collagePagerAdapter;
   /**
    * Cached, so commands that subscribe later get the stored outcome of the single run instead of
    * repeating the collage download or image save.
    */
   private io.reactivex.Completable collageChain;
   /**
    * Cached as well. On success it has already stored the saved JPEG in lookDetailFile, so
    * subscribers run after the file is known.
    */
   private io.reactivex.Completable lookDetailChain;
   /**
    * Set from the chain's io thread and read by export code on other threads, hence volatile. It
    * stays null until the look detail is saved, and export code checks for null and then leaves
    * the look-detail panel out.
    */
   private volatile File lookDetailFile;
   /**
    * Each successful export overwrites it, so only the most recent file is deleted in onDestroy.
    */
   private volatile File exportedFile;
   /**
    * Set by the page's backToCamera command. It makes handleBackPressed leave the page even when
    * the web view still has history.
    */
   private boolean forceExit;
   /**
    * Set by the page's backToLauncher command. Like forceExit, it skips in-page back navigation,
    * and it also restarts the launcher as a new task.
    */
   private boolean returnToLauncher;
   private boolean fromCamera;
   private boolean finishAllWhenBack;
   private boolean finishOnBack;
   private boolean hideTopBar;
   private boolean hairCamMode;
   /**
    * Set at the start of sendMail. Together with mailSent, it decides in onDestroy whether
    * exportedFile may be deleted.
    */
   private volatile boolean mailRequested;
   /**
    * Set when the mail chain ends, on success or on error.
    */
   private volatile boolean mailSent;
   private String eventPrefix;
   /**
    * Fixed at Front. It is only passed to addTemplates when collages are loaded.
    */
   private final CollagePagerAdapter.AddDirection addDirection = CollagePagerAdapter.AddDirection.Front;
   /**
    * Completed by onCollageLoaded when the adapter ends with at least one collage, and failed when
    * it ends with none. loadCollages returns this subject, so collageChain completes only once
    * collages exist.
    */
   private final CompletableSubject collageReady = CompletableSubject.create();
   /**
    * Completed in renderLookDetailBitmap right after products are collected and before the bitmap
    * is drawn. Waiters on it can therefore read products without waiting for the JPEG.
    */
   private final CompletableSubject lookDetailReady = CompletableSubject.create();
   private final ConsultationShareImageUnit shareImageUnit = ConsultationShareImageUnit.getInstance();
   /**
    * Appended to by collectProductsFromAdapter during the look-detail render and never cleared in
    * this class. It gets one entry per single product and one grouped entry for each multi-shade
    * hair dye.
    */
   private final List<ProductEntry> products = Lists.newArrayList();
   /**
    * Holds the path of the current image saved in share-photo-only mode. It is released in
    * onDestroy.
    */
   private final SharedImageHolder sharedImage = new SharedImageHolder();

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // The base class is set up first. Launch flags are then read; with no intent, every flag
      // stays false and eventPrefix stays null.
      super.onCreate(savedInstanceState);
      Intent intent = this.getIntent();
      if(intent != null) {
         this.fromCamera = intent.getBooleanExtra("INTENT_FROM_CAMERA", false);
         this.finishAllWhenBack = intent.getBooleanExtra("FINISH_ALL_WHEN_BACK", false);
         this.hideTopBar = intent.getBooleanExtra("HideTopBar", false);
         this.finishOnBack = intent.getBooleanExtra(this.getString(R.string.BACK_TARGET_FINISH), false);
         this.hairCamMode = intent.getBooleanExtra("HairCamMode", false);
         this.eventPrefix = intent.getStringExtra("EVENT_PREFIX");
      }

      // The adapter must exist before setupExportChain, because the collage chain adds templates
      // to it and later reads its images.
      this.collagePagerAdapter = new CollagePagerAdapter(this);
      this.setupExportChain();
   }

   @Override
   public void onDestroy() {
      // Releases the adapter's collages, then deletes the look-detail JPEG if it was written.
      this.collagePagerAdapter.release();
      if(this.lookDetailFile != null) {
         FileUtil.deleteFile(this.lookDetailFile);
      }

      // Keep the exported image while a mail is still being sent with it.
      if(this.exportedFile != null && (!this.mailRequested || this.mailSent) && FileUtil.deleteFile(this.exportedFile)) {
         // Thanks to the && short-circuit, the media store entry is removed only when the file
         // deletion reported success.
         Exporter.removeFromMediaStore(Globals.getInstance().getContentResolver(), this.exportedFile);
      }

      // Deletes the share-photo-only image. This is a no-op when none was saved.
      this.sharedImage.release();
      super.onDestroy();
   }

   private void setupExportChain() {
      // Shows the busy indicator until both preparation chains have ended, whether they succeeded
      // or failed.
      BusySession session = this.lifecycleHelper.showBusy();
      this.collageChain = this.buildSourceChain();
      this.lookDetailChain = this.buildLookDetailChain();
      // The merged work runs on io, and its results arrive on the main thread, where the busy
      // session is closed. Errors are only logged here; the collage failure dialog comes from the
      // collage chain's own doOnError.
      this.lifecycleHelper.add(io.reactivex.Completable.mergeArray(this.collageChain, this.lookDetailChain).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(() -> {
         closeUnit(session);
      }).subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, e -> {
         logPrepareError(e);
      }));
      // lookDetailChain is cached, so this extra subscription shares the one render instead of
      // drawing again. It is registered through addDisposable rather than lifecycleHelper.
      this.addDisposable(this.lookDetailChain.subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, io.reactivex.internal.functions.Functions.emptyConsumer()));
   }

   private static void closeUnit(BusySession session) throws Exception {
      session.close();
   }

   private static void logPrepareError(Throwable e) throws Exception {
      // Logs only; the page is not told that preparation failed.
      Log.d("SharePageWebViewActivity", "prepare image failed", e);
   }

   private io.reactivex.Completable buildSourceChain() {
      // In share-photo-only mode no collage templates are fetched: only the current image is
      // saved, and later commands read its path from sharedImage.
      if(this.isBrandSetupMode(ConsultationModeUnit.getSetting())) {
         return this.sharedImage.saveCurrentImage();
      }
      return this.buildCollageSourceChain();
   }

   private io.reactivex.Completable buildCollageSourceChain() {
      // The image ids are set first, and andThen starts the template download only after that.
      // flatMapCompletable then waits on collageReady, so the chain ends only when the adapter
      // reports its result.
      return io.reactivex.Completable.fromRunnable((Runnable) () -> {
         ensureCollageImages();
      }).andThen(buildCollageTemplates()).flatMapCompletable(list -> {
         return this.loadCollages(list);
      }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnError((io.reactivex.functions.Consumer<Throwable>) e -> {
         this.showNoCollageDialog(e);
      }).cache();
   }

   private static void ensureCollageImages() {
      // Registers the two fixed ids with a fresh random UUID on each call. The id -11 is also the
      // image that buildCollageTemplates and saveCurrentImage read.
      ImmutableList<Long> images = ImmutableList.of(Long.valueOf(-10L), Long.valueOf(-11L));
      StatusManager.getInstance().setImageIds(images, java.util.UUID.randomUUID());
   }

   private void showNoCollageDialog(Throwable e) throws Exception {
      // The dialog is shown only while the activity passes its guard. The Ok handler is wrapped
      // with the same guard, and pressing Ok leaves the page through handleBackPressed.
      if(ActivityGuard.of(this).pass()) {
         new AlertDialog.Builder(this).hideTitle().setMessage(R.string.consultation_no_collage).setPositiveButton(R.string.dialog_Ok, ActivityGuard.wrap(ActivityGuard.of(this), (di, which) -> {
            this.onDialogOk(di, which);
         })).show();
      }
   }

   private void onDialogOk(DialogInterface di, int i) {
      this.handleBackPressed();
   }

   private static SingleSource<List<CollageTemplateSource.Template>> buildCollageTemplates() {
      CollageTemplateDownloader.CollageSourceChain chain = new CollageTemplateDownloader.CollageSourceChain();
      // The allow lists depend on the shape of image -11. A missing image gives -1 by -1, which is
      // still passed to both checks.
      EngineImage image = ViewEngine.getInstance().getImage(-11L);
      long width = image != null ? image.getWidth() : -1L;
      long height = image != null ? image.getHeight() : -1L;
      // The two checks are independent. A size matching 4:3 turns on the brand allow list, and a
      // size matching 16:9 turns on the guid allow list. If neither matches, no list is chosen and
      // the chain builds its default source.
      if(AspectRatio.RATIO_4_TO_3.matches((int) width, (int) height)) {
         chain.useBrandAllowList();
      }

      if(AspectRatio.RATIO_16_TO_9.matches((int) width, (int) height)) {
         chain.useGuidAllowList();
      }

      return chain.buildCollageSource();
   }

   private io.reactivex.Completable buildLookDetailChain() {
      // subscribeOn the main thread makes the bitmap render run there. observeOn io then moves the
      // JPEG encoding and file write off the main thread.
      return Single.fromCallable((Callable<Bitmap>) () -> {
         return this.renderLookDetailBitmap();
      }).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).observeOn(io.reactivex.schedulers.Schedulers.io()).map(new io.reactivex.functions.Function() {
         @Override
         public Object apply(Object o) throws Exception {
            return saveBitmap((Bitmap) o);
         }

         public File saveBitmap(Bitmap bitmap) {
            // The path is fixed, so each run replaces the previous look-detail file. The old file
            // is deleted first, and the parent folders are created before writing.
            File lookDetail = new File(this.getLookDetailPath());
            if(lookDetail.exists()) {
               lookDetail.delete();
            }

            lookDetail.getParentFile().mkdirs();
            Bitmaps.Encoders.JPEG.save(bitmap, lookDetail);
            return lookDetail;
         }

         private String getLookDetailPath() {
            return DownloadFolderHelper.getDownloadFolder() + "/consultation_look_detail/look_detail.jpg";
         }
      }).doOnSuccess((io.reactivex.functions.Consumer<File>) file -> {
         // Stores the file before the chain completes, so any subscriber sees lookDetailFile set.
         this.setLookDetailFile(file);
      }).ignoreElement().cache();
   }

   private Bitmap renderLookDetailBitmap() throws Exception {
      // Product entries are collected and lookDetailReady is signaled before the bitmap is
      // rendered. A throwable from building the adapter or collecting products fails
      // lookDetailReady and is rethrown into lookDetailChain.
      try {
         DetailAdapter adapter = new DetailAdapter(this, EditorFacade.getEditData());
         this.collectProductsFromAdapter(adapter);
         this.lookDetailReady.onComplete();
         return LookTemplateExporter.renderProductBitmap(this, adapter);
      } catch (Throwable e) {
         this.lookDetailReady.onError(e);
         throw ExceptionUtils.propagate(e);
      }
   }

   private void setLookDetailFile(File file) throws Exception {
      this.lookDetailFile = file;
   }

   private void collectProductsFromAdapter(DetailAdapter adapter) {
      // Only items of the PRODUCT and PRODUCTS view types become entries; headers and other view
      // types are skipped.
      for(int i = 0; i < adapter.getItemCount(); ++i) {
         DetailAdapter.DetailItem detail = adapter.getItem2(i);
         switch (detail.viewType) {
            case PRODUCT:
            case PRODUCTS:
               BeautyMode that = detail.data.getBeautyMode();
               switch (that) {
                  case HAIR_DYE:
                     DataEditCenter.ColorListItem colorListItem = (DataEditCenter.ColorListItem) detail.data.getColorSlot();
                     // Hair dye with more than one palette id becomes one grouped entry with a
                     // sub-entry per shade. For example, two ids give a group with two subs, while
                     // a single id takes the plain addProduct path.
                     if(colorListItem.getPaletteIds().size() > 1) {
                        this.addHairDyeProducts(colorListItem, detail);
                     } else {
                        this.addProduct(that, detail);
                     }
                     break;
                  default:
                     this.addProduct(that, detail);
               }
               break;
            default:
               break;
         }
      }
   }

   private ShareSummary buildAiPayload(Iterable<RecommendedSku> recommendations, List<String> photoURL) {
      // Every recommendation becomes an entry. Those whose item guid is in skipIds go to
      // productEntries and the rest to mayAlsoLikes. For example, with skipIds [g1] and
      // recommendations g1 and g2, products holds g1 and mayAlsoLikes holds g2.
      List<ProductEntry> productEntries = new ArrayList<>();
      List<ProductEntry> mayAlsoLikes = new ArrayList<>();
      List<String> skipIds = ConsultationModeUnit.AiRecommendHelper.getResult().getSelectedItemGuids();

      for(RecommendedSku recommendation : recommendations) {
         BeautyMode mode = SkuTemplateUtils.getBeautyMode(recommendation.getType());
         // The metadata is looked up by the feature type of the recommendation's beauty mode
         // together with its item guid. The item entry is looked up separately and may be null.
         SkuMetadata metadata = SkuManager3.getInstance().getSkuMetadata(mode.getFeatureType().toString(), recommendation.getItemGuid(), SkuUnit2.getWhiteList());
         SkuMetadata.SkuMetadataEntry skuEntry = (SkuMetadata.SkuMetadataEntry) SkuManager3.getInstance().getItem(recommendation.getSkuGuid(), recommendation.getItemGuid(), SkuUnit2.isWhiteListed(recommendation.getSkuGuid()));
         YMKFeatures.EventFeature easyCamFeature = YMKFeatures.getEventFeature(mode, ItemSubType.of(mode, metadata.getSubType()));
         // When the item lookup is null, shadeId and the item guid become empty strings. The name
         // falls back from display name to plain name, and the crop rule comes from getPointRange
         // for the recommendation's type.
         ProductEntry theProduct = new ProductEntry(recommendation.getSkuType(), skuEntry != null ? skuEntry.getShadeId() : "", recommendation.getProductIcon(), metadata.getBrandName(), !TextUtils.isEmpty(metadata.getDisplayName()) ? metadata.getDisplayName() : metadata.getName(), getShadeValue(recommendation.getItemGuid(), mode), metadata.getGuid(), skuEntry != null ? skuEntry.getItemGuid() : "", easyCamFeature.getFeatureName(), getProductUrl(skuEntry), this.getPointRange(recommendation.getType()), recommendation.getHexColorCodes());
         if(skipIds.contains(recommendation.getItemGuid())) {
            productEntries.add(theProduct);
            continue;
         }
         mayAlsoLikes.add(theProduct);
      }

      return new ShareSummary(photoURL, productEntries, mayAlsoLikes);
   }

   private String getPointRange(String category) {
      // Eye shadow uses a box ending at height 0.7 and every other mode at 0.75. For eye shadow
      // the result is "(0.0,0.0):(1.0,0.7)"; otherwise it is "(0.0,0.0):(1.0,0.75)".
      Pair rainbo;
      BeautyMode mode = SkuTemplateUtils.getBeautyMode(category);
      switch (mode) {
         case EYE_SHADOW:
            rainbo = new Pair<>(new PointF(0.0F, 0.0F), new PointF(1.0F, 0.7F));
            break;
         default:
            rainbo = new Pair<>(new PointF(0.0F, 0.0F), new PointF(1.0F, 0.75F));
            break;
      }
      return ProductEntry.formatRange((PointF) rainbo.first, (PointF) rainbo.second);
   }

   private void addHairDyeProducts(DataEditCenter.ColorListItem item, DetailAdapter.DetailItem detailItem) {
      List<ProductEntry> theHairs = new ArrayList<>();

      // Builds one sub-entry per palette id. The colors list is read at the same index, so it must
      // run parallel to the palette ids.
      for(int shadePickerTitle = 0; shadePickerTitle < item.getPaletteIds().size(); ++shadePickerTitle) {
         String shadeId = (String) item.getPaletteIds().get(shadePickerTitle);
         SkuMetadata mtd = SkuManager3.getInstance().getSkuMetadata(BeautyMode.HAIR_DYE.getFeatureType().toString(), shadeId, SkuUnit2.getWhiteList());
         // The item is looked up by the metadata guid and the id of a palette built from that
         // metadata and shade id. A null result leaves shadeId and the item guid empty.
         SkuMetadata.SkuMetadataEntry metadataEntry = (SkuMetadata.SkuMetadataEntry) SkuManager3.getInstance().getItem(mtd.getGuid(), new SkuUnit2.Palette(mtd, shadeId).getId(), SkuUnit2.isWhiteListed(mtd.getGuid()));
         Pair pointRange = detailItem.data.getGradientPoints();
         // The mask keeps only the low 24 bits of the color, so %06X always gives six hex digits.
         // For example, a color of 0xFF112233 yields "112233".
         ProductEntry subProduct = new ProductEntry(null, metadataEntry != null ? metadataEntry.getShadeId() : "", SkuManager3.getInstance().getIconUrl(mtd.getGuid(), SkuUnit2.isWhiteListed(mtd.getGuid())), mtd.getBrandName(), !TextUtils.isEmpty(mtd.getDisplayName()) ? mtd.getDisplayName() : mtd.getName(), getShadeValue(shadeId, BeautyMode.HAIR_DYE), mtd.getGuid(), metadataEntry != null ? metadataEntry.getItemGuid() : "", BeautyMode.HAIR_DYE.getEventFeature().getFeatureName(), getProductUrl(metadataEntry), ProductEntry.formatRange((PointF) pointRange.first, (PointF) pointRange.second), Collections.singletonList(String.format("%06X", Integer.valueOf(16777215 & ((YMKPrimitiveData.ColorEntry) item.getColors().get(shadePickerTitle)).getColor()))));
         theHairs.add(subProduct);
      }

      // The group's skuType is the localized hair-color label upper-cased with Locale.US rules. It
      // holds the shades in subProducts and has no icon, name or link of its own.
      ProductEntry productEntry = new ProductEntry(this.getString(R.string.beautifier_hair_color).toUpperCase(Locale.US), theHairs);
      this.products.add(productEntry);
   }

   public static String getShadeValue(String shadeId, BeautyMode mode) {
      // Returns "" when the palette id is unknown. Otherwise it uses the item name, and if that is
      // empty it falls back to the palette name for eye shadow or to the palette's own name for
      // every other mode.
      YMKPrimitiveData.Palette shadeInfo = PanelDataCenter.getPaletteById(shadeId);
      if(shadeInfo == null) {
         return "";
      } else {
         String metadataEntryName = SkuManager3.getInstance().getItemName(shadeInfo.getSkuGuid(), shadeInfo.getGuid(), SkuUnit2.isWhiteListed(shadeInfo.getSkuGuid()));
         if(TextUtils.isEmpty(metadataEntryName)) {
            switch (mode) {
               case EYE_SHADOW:
                  metadataEntryName = SkuManager3.getInstance().getPaletteName(shadeInfo.getSkuGuid(), shadeInfo.getGuid(), SkuUnit2.isWhiteListed(shadeInfo.getSkuGuid()));
                  break;
               default:
                  metadataEntryName = shadeInfo.getName();
            }
         }
         return metadataEntryName;
      }
   }

   public static String getProductUrl(SkuMetadata.SkuMetadataEntry skuEntry) {
      // A null entry gives "". When the shopping URI has a RedirectUrl query parameter, the result
      // is that parameter passed through ActionUrlHelper.parseRedirectUrl; otherwise it is the URI
      // text unchanged.
      String url = skuEntry != null ? skuEntry.getShoppingUri().toString() : "";
      if(TextUtils.isEmpty(url)) {
         url = "";
      } else if(!TextUtils.isEmpty(Uri.parse(url).getQueryParameter("RedirectUrl"))) {
         url = ActionUrlHelper.parseRedirectUrl(Uri.parse(url).getQueryParameter("RedirectUrl"));
      }
      return url;
   }

   private void addProduct(BeautyMode mode, DetailAdapter.DetailItem item) {
      SkuMetadata metadata = item.data.getSkuMetadata();
      SkuMetadata.SkuMetadataEntry metadataEntry = item.data.getSkuEntry();
      Pair pointRange = item.data.getGradientPoints();
      // The shade name is taken from the item's display name. hexColorCodes is null, so Gson
      // leaves that key out of the JSON for single products.
      ProductEntry newProduct = new ProductEntry(metadata.getType(), metadataEntry != null ? metadataEntry.getShadeId() : "", item.data.getImagePath(), item.data.getBrandName(), item.data.getProductName(), item.data.getDisplayName(), metadata.getGuid(), metadataEntry != null ? metadataEntry.getItemGuid() : "", mode.getEventFeature().getFeatureName(), getProductUrl(metadataEntry), ProductEntry.formatRange((PointF) pointRange.first, (PointF) pointRange.second), null);
      this.products.add(newProduct);
   }

   private CompletableSource loadCollages(List<CollageTemplateSource.Template> templates) {
      // The finish listener is set before the templates are added, so it is in place when loading
      // ends. The method returns collageReady, which that listener completes or fails.
      this.collagePagerAdapter.setOnFinishListener(() -> {
         this.onCollageLoaded();
      });
      DataEditCenter dataCenter = EditorFacade.getEditData();
      // && binds before ||, so ghost mode is used when the ghost preference and ghost mode are
      // both on, or whenever the edited look itself is a ghost look.
      boolean isGhost = QuickLaunchPreferenceHelper.BrandPreference.isGhostEnabled() && ConsultationModeUnit.isGhostMode() || dataCenter.isGhostLook();
      this.collagePagerAdapter.addTemplates(this.addDirection, templates, isGhost);
      return this.collageReady;
   }

   private void onCollageLoaded() {
      // When the activity no longer passes its guard, nothing is signaled, and collageReady stays
      // pending.
      if(!ActivityGuard.of(this).pass()) {
         return;
      }
      if(this.collagePagerAdapter.getCount() > 0) {
         this.collageReady.onComplete();
      } else {
         RuntimeException savemylook = new RuntimeException("collagePagerAdapter return empty collage");
         this.collageReady.onError(savemylook);
      }
   }

   public static void setDismissListener(DialogInterface.OnDismissListener listener) {
      // Static, so it outlives any one activity instance until handleBackPressed consumes it.
      dismissListener = listener;
   }

   @Override
   protected boolean handleBackPressed() {
      // Notifies and clears the one-shot listener before any navigation decision.
      if(dismissListener != null) {
         dismissListener.onDismiss(null);
         dismissListener = null;
      }
      if(this.webView != null) {
         // While the page has history, back steps within the page. The backToCamera and
         // backToLauncher commands set flags that bypass this.
         if(this.webView.canGoBack() && !this.forceExit && !this.returnToLauncher) {
            this.webView.goBack();
            return true;
         }

         // When leaving, the cache and history are cleared and about:blank is loaded, so the page
         // stops before the activity finishes.
         this.webView.clearCache(true);
         this.webView.clearHistory();
         this.webView.clearView();
         this.webView.loadUrl("about:blank");
      }

      // Finishing all activities does not return here; the checks below still choose where to go
      // next.
      if(this.finishAllWhenBack) {
         Globals.finishAllActivities();
      }

      // The order decides the priority: launcher first, then plain finish, then camera, then the
      // base class behavior.
      if(this.returnToLauncher) {
         this.startActivity(new Intent(this.getApplicationContext(), LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
         this.finish();
         return true;
      } else if(this.finishOnBack) {
         this.finish();
         return true;
      } else if(this.fromCamera) {
         // The camera restarts as a fresh task, and hair-cam mode is forwarded only when it was
         // set at launch.
         Intent intent = new Intent(this.getApplicationContext(), CameraActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
         if(this.hairCamMode) {
            intent.putExtra("HairCamMode", true);
         }

         this.startActivity(intent);
         this.finish();
         return true;
      } else {
         return super.handleBackPressed();
      }
   }

   @Override
   protected WebViewerExActivity.WebBridge createWebBridge(WebView webView) {
      // The base activity installs this bridge, so the page's commands reach ShareJsBridge.action.
      return new ShareJsBridge(this, webView);
   }

   @Override
   protected boolean shouldHandleUri(Uri uri) {
      // With the top bar hidden, every URI is reported as handled; otherwise the base class
      // decides.
      return this.hideTopBar || super.shouldHandleUri(uri);
   }

   private boolean isBrandSetupMode(ConsultationModeUnit.BrandSetting setting) {
      // Share-photo-only mode; throughout the bridge it selects the sharedImage path instead of
      // the collage adapter.
      return setting.isSharePhotoOnly();
   }

   @Override
   protected String getPageName() {
      return "SharePageWebViewActivity";
   }

   private static final class SharedImageHolder {
      /**
       * An AtomicReference, because the path is written on the io thread and read or cleared from
       * other threads.
       */
      private final AtomicReference<String> path = new AtomicReference<>();

      io.reactivex.Completable saveCurrentImage() {
         return io.reactivex.Completable.fromRunnable((Runnable) () -> {
            // Saves image -11 unrotated as a JPEG under the temp share folder. The file is named
            // by timestamp down to milliseconds, formatted with Locale.US. cache makes later
            // subscriptions reuse that one save.
            EngineImage image = ViewEngine.getInstance().getImage(-11L);
            String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(Long.valueOf(System.currentTimeMillis()));
            String dir = TempFolderHelper.getTempFolder() + "/share/";
            File output = new File(dir);
            output.mkdirs();
            String fullPath = dir + name + ".jpg";
            image.save(fullPath, UIImageOrientation.ImageRotate0);
            SharedImageHolder.this.path.set(fullPath);
         }).cache();
      }

      void release() {
         // getAndSet swaps in null atomically, so a second release finds nothing and deletes
         // nothing.
         String lastPath = this.path.getAndSet(null);
         if(!TextUtils.isEmpty(lastPath)) {
            new File(lastPath).delete();
         }
      }

      String getPath() {
         return this.path.get();
      }
   }

   @Keep
   private static final class UrlList {
      /**
       * Gson serializes the holder and then keeps only the urls array. The page therefore gets a
       * bare JSON array of objects, each with one url key.
       */
      private List<UrlItem> urls = new ArrayList<>();

      private static String toJsonFromAdapter(CollagePagerAdapter adapter, Gson gson) {
         // Returns "" when no collage has a path, and callers send nothing in that case.
         List<UrlItem> urls = collectUrlItems(adapter);
         if(CollectionUtils.isEmpty(urls)) {
            return "";
         } else {
            UrlList holder = new UrlList();
            holder.urls = urls;
            return gson.toJsonTree(holder).getAsJsonObject().get("urls").toString();
         }
      }

      private static List<UrlItem> collectUrlItems(CollagePagerAdapter adapter) {
         List<UrlItem> result = new ArrayList<>();
         for(int i = 0; i < adapter.getCount(); ++i) {
            String trimmed = adapter.getImagePath(i);
            if(!TextUtils.isEmpty(trimmed)) {
               UrlItem item = new UrlItem();
               item.url = "file://" + trimmed;
               result.add(item);
            }
         }
         return result;
      }

      private static List<String> collectFileUrls(CollagePagerAdapter adapter) {
         List<String> result = new ArrayList<>();

         for(int i = 0; i < adapter.getCount(); ++i) {
            String imgPath = adapter.getImagePath(i);
            if(!TextUtils.isEmpty(imgPath)) {
               result.add("file://" + imgPath);
            }
         }

         return result;
      }

      private static String toJsonFromString(String imgPath, Gson gson) {
         List<UrlItem> urls = new ArrayList<>();
         UrlItem item = new UrlItem();
         item.url = imgPath;
         urls.add(item);
         UrlList holder = new UrlList();
         holder.urls = urls;
         return gson.toJsonTree(holder).getAsJsonObject().get("urls").toString();
      }

      private static String toJsonFromIterable(Iterable<String> paths, Gson gson) {
         List<UrlItem> urls = new ArrayList<>();

         // Null and empty paths are skipped, and failed uploads arrive as null. For example, [u1,
         // null, u2] gives a two-item array.
         for(String path : paths) {
            if(!TextUtils.isEmpty(path)) {
               UrlItem item = new UrlItem();
               item.url = path;
               urls.add(item);
            }
         }

         UrlList result = new UrlList();
         result.urls = urls;
         return gson.toJsonTree(result).getAsJsonObject().get("urls").toString();
      }

      @Keep
      private static final class UrlItem {
         private String url = "";
      }
   }

   @Keep
   private static final class EmailParams {
      private String email;
      @SerializedName("photonumber")
      private int photoNumber;
      @SerializedName("receiveflag")
      private boolean receiveFlag;
   }

   @Keep
   private static final class TargetParams {
      @SerializedName("targetid")
      private String targetId = "";
   }

   @Keep
   private static final class PhotoTargetParams {
      @SerializedName("photonumber")
      private int photoNumber;
      @SerializedName("targetid")
      private String targetId = "";
   }

   @Keep
   private static final class ShareTargetParams {
      /**
       * Keys are upper case, and a media name missing from the map resolves to null.
       */
      private static final Map<String, ShareUtils.Target> TARGET_MAP = ImmutableMap.<String, ShareUtils.Target>builder().put("FB", ShareUtils.Target.FACEBOOK_ME).put("IG", ShareUtils.Target.INSTAGRAM).put("U", ShareUtils.Target.U).put("WECHAT", ShareUtils.Target.WECHAT).put("WECHATMOMENTS", ShareUtils.Target.WECHAT_MOMENT).put("TWITTER", ShareUtils.Target.TWITTER).put("WEIBO", ShareUtils.Target.WEIBO).put("EMAIL", ShareUtils.Target.EMAIL).build();
      @SerializedName("photonumber")
      private int photoNumber;
      @SerializedName("targetmedia")
      private String targetMedia = "";

      private ShareUtils.Target resolveTarget() {
         // Upper-cases with Locale.US before the lookup, so "wechatMoments" becomes
         // "WECHATMOMENTS" and maps to WECHAT_MOMENT. An unknown name gives null, and shareTo then
         // skips sharing.
         return TARGET_MAP.get(this.targetMedia.toUpperCase(Locale.US));
      }
   }

   @Keep
   private static final class PhotoIndexParams {
      @SerializedName("uiid")
      private final String uiId;
      @SerializedName("photoindex")
      private final int photoIndex;
      @SerializedName("photonumber")
      private final int photoNumber;

      /**
       * Gson can use this no-arg constructor, so keys absent from the JSON keep these defaults: an
       * empty uiId and -1 for both numbers.
       */
      private PhotoIndexParams() {
         this.uiId = "";
         this.photoIndex = -1;
         this.photoNumber = -1;
      }

      private int resolveIndex() {
         // photoindex wins when it is zero or more; otherwise photonumber is used. For example,
         // {"photonumber":2} gives 2, and {"photoindex":0,"photonumber":2} gives 0.
         return this.photoIndex < 0 ? this.photoNumber : this.photoIndex;
      }
   }

   @Keep
   static final class MailParams {
      @SerializedName("receiveflag")
      boolean receiveFlag;
      String getPhotoURL = "";
      String email = "";
      String smtpServer = "";
   }

   @Keep
   class ShareSummary {
      private final List<String> photoURL;
      private final List<ProductEntry> products;
      private final List<ProductEntry> mayAlsoLikes;

      public ShareSummary(List<String> photoURL, List<ProductEntry> products, List<ProductEntry> mayAlsoLikes) {
         this.photoURL = photoURL;
         this.products = products;
         this.mayAlsoLikes = mayAlsoLikes;
      }

      public String toJson() {
         return new Gson().toJson(this);
      }
   }

   @Keep
   public static final class ProductsPhotoPayload {
      private final List<ProductEntry> products;
      private final List<String> photoURL;

      public ProductsPhotoPayload(List<ProductEntry> products, List<String> photoURL) {
         this.products = products;
         this.photoURL = photoURL;
      }

      public String toJson() {
         return new Gson().toJson(this);
      }
   }

   @Keep
   public static final class ProductPhotoPayload {
      private final List<ProductEntry> products;
      private final String photoURL;

      public ProductPhotoPayload(List<ProductEntry> products, String photoURL) {
         this.products = products;
         this.photoURL = photoURL;
      }

      public String getPhotoURL() {
         return this.photoURL;
      }

      public String toJson() {
         return new Gson().toJson(this);
      }
   }

   @Keep
   public static final class ProductEntry {
      private final String skuType;
      private final String shadeId;
      /**
       * The only mutable field, so uploaded icon URLs can replace local paths.
       */
      private String productIcon;
      private final String brandName;
      private final String productName;
      private final String shadeName;
      private final String skuGUID;
      private final String skuItemGUID;
      private final String featureType;
      private final String shopURL;
      private final String cropRule;
      private final List<String> hexColorCodes;
      private final List<ProductEntry> subProducts;

      public ProductEntry(String skuType, String shadeId, String productIcon, String brandName, String productName, String shadeName, String skuGUID, String skuItemGUID, String featureType, String shopURL, String cropRule, List<String> hexColorCodes) {
         this.skuType = skuType;
         this.shadeId = shadeId;
         this.productIcon = productIcon;
         this.brandName = brandName;
         this.productName = productName;
         this.shadeName = shadeName;
         this.skuGUID = skuGUID;
         this.skuItemGUID = skuItemGUID;
         this.featureType = featureType;
         this.shopURL = shopURL;
         this.cropRule = cropRule;
         this.hexColorCodes = hexColorCodes;
         this.subProducts = null;
      }

      public ProductEntry(String skuType, List<ProductEntry> subProducts) {
         this.skuType = skuType;
         this.shadeId = null;
         this.productIcon = null;
         this.brandName = null;
         this.productName = null;
         this.shadeName = null;
         this.skuGUID = null;
         this.skuItemGUID = null;
         this.featureType = null;
         this.shopURL = null;
         this.cropRule = null;
         this.hexColorCodes = null;
         this.subProducts = subProducts;
      }

      public ProductEntry(ProductEntry entry) {
         // Strings are shared because they are immutable. The lists below are copied, and
         // sub-products are copied recursively, so setting icons on the copy leaves the source
         // entry unchanged.
         this.skuType = entry.skuType;
         this.shadeId = entry.shadeId;
         this.productIcon = entry.productIcon;
         this.brandName = entry.brandName;
         this.productName = entry.productName;
         this.shadeName = entry.shadeName;
         this.skuGUID = entry.skuGUID;
         this.skuItemGUID = entry.skuItemGUID;
         this.featureType = entry.featureType;
         this.shopURL = entry.shopURL;
         this.cropRule = entry.cropRule;
         if(entry.hexColorCodes != null) {
            this.hexColorCodes = Lists.newArrayList(entry.hexColorCodes);
         } else {
            this.hexColorCodes = null;
         }

         if(entry.subProducts != null) {
            this.subProducts = new ArrayList<>();
            for(ProductEntry sub : entry.subProducts) {
               this.subProducts.add(new ProductEntry(sub));
            }
         } else {
            this.subProducts = null;
         }
      }

      public void setProductIcon(String productIcon) {
         this.productIcon = productIcon;
      }

      public String getProductIcon() {
         return this.productIcon;
      }

      public List<ProductEntry> getSubProducts() {
         return this.subProducts;
      }

      private static String formatRange(PointF topLeft, PointF rightBottom) {
         // Joins two points with a colon. For example, (0,0) and (1,0.75) give
         // "(0.0,0.0):(1.0,0.75)".
         return formatPoint(topLeft) + ":" + formatPoint(rightBottom);
      }

      private static String formatPoint(PointF point) {
         return "(" + point.x + "," + point.y + ")";
      }
   }

   @Keep
   private static final class ConsultationContext {
      /**
       * These field initializers read the current consultation brand and store when each context
       * is built.
       */
      private final String brandId = ConsultationModeUnit.getBrandId();
      private final String storeId = ConsultationModeUnit.getStoreId();
      private final String storeName = ConsultationModeUnit.getStoreName();
      private final List<String> sources;
      private final List<ProductEntry> products;

      private ConsultationContext(List<String> sources, List<ProductEntry> products) {
         this.sources = sources;
         this.products = products;
      }
   }

   private class ShareJsBridge extends WebViewerExActivity.JsBridge {
      /**
       * Maps a photo number to its cached export, so repeated share, upload or mail requests for
       * one photo reuse the same file. Access is guarded by synchronized methods.
       */
      private final SparseArray<Single<File>> uploadTasks = new SparseArray<>();

      ShareJsBridge(Activity activity, WebView view) {
         super(activity, view);
      }

      @Override
      @JavascriptInterface
      public void action(String command, String params) {
         // Methods marked @JavascriptInterface are called by the WebView on a thread other than
         // the UI thread. Command names match case-insensitively, and any unknown command goes to
         // the base bridge.
         Log.d("SharePageWebViewActivity", "action command " + command + " params " + params);
         if("setCollage".equalsIgnoreCase(command)) {
            this.setCollage(params);
         } else if("setAllCollage".equalsIgnoreCase(command)) {
            this.setAllCollage(params);
         } else if("setLookDetail".equalsIgnoreCase(command)) {
            this.setLookDetail(params);
         } else if("backToCamera".equalsIgnoreCase(command)) {
            this.backToCamera();
         } else if("shareTo".equalsIgnoreCase(command)) {
            this.shareTo(params);
         } else if("uploadCollage".equalsIgnoreCase(command)) {
            this.uploadCollage(params);
         } else if("sendMail".equalsIgnoreCase(command)) {
            this.sendMail(params);
         } else if("print".equalsIgnoreCase(command)) {
            this.printCollage(params);
         } else if("backToLauncher".equalsIgnoreCase(command)) {
            this.backToLauncher();
         } else if("isEU".equalsIgnoreCase(command)) {
            this.showQrCode(params);
         } else if("setLookDetailWithJSON".equalsIgnoreCase(command)) {
            this.setLookDetailWithJson();
         } else if("setProductInfo".equalsIgnoreCase(command)) {
            this.setProductInfo();
         } else if("sendMailForWebGetPhoto".equalsIgnoreCase(command)) {
            this.sendMailForWebGetPhoto(params);
         } else if("showWebPageQRCode".equalsIgnoreCase(command)) {
            this.showWebPageQrCode(params);
         } else if("returnAIPage".equalsIgnoreCase(command)) {
            this.returnToQRCode();
         } else if("getEventPrefix".equalsIgnoreCase(command)) {
            this.getEventPrefix();
         } else if("genericSendMail".equalsIgnoreCase(command)) {
            this.genericSendMail(params);
         } else if("setLookDetailWithJSONOnline".equalsIgnoreCase(command)) {
            this.setLookDetailWithJsonOnline();
         } else if("setAllCollageOnline".equalsIgnoreCase(command)) {
            this.setAllCollageOnline(params);
         } else {
            super.action(command, params);
         }
      }

      private void genericSendMail(String params) {
         ConsultationShareImageUnit.GenericMailParams param = gson.fromJson(params, ConsultationShareImageUnit.GenericMailParams.class);
         // Does not wait for collageChain. If the collage for the requested number has no path
         // yet, nothing is sent and the page gets no reply.
         String imagePath = SharePageWebViewActivity.this.collagePagerAdapter.getImagePath(param.getPhotoNumber());
         if(StringUtils.isNullOrEmpty(imagePath)) {
            return;
         }
         // Mails the image together with the current product entries, and logs a photo-detail
         // event with the returned email and photo URL.
         SharePageWebViewActivity.this.shareImageUnit.sendGenericMail(param, imagePath, SharePageWebViewActivity.this.products).doOnSuccess((io.reactivex.functions.Consumer<ShareMailRequests.Parameters>) result -> {
            this.logMailSent(result);
         }).subscribe(Observers.ignore());
      }

      private void logMailSent(ShareMailRequests.Parameters result) throws Exception {
         new PhotoDetail.Builder(result.email, result.photoUrl).send();
      }

      private void getEventPrefix() {
         // Replies only when a prefix came with the launch intent; otherwise the page gets no
         // answer.
         if(!TextUtils.isEmpty(SharePageWebViewActivity.this.eventPrefix)) {
            SharePageWebViewActivity.this.callJs(() -> {
               return this.buildEventPrefix();
            });
         }
      }

      private JsCallback.Script buildEventPrefix() throws Exception {
         return ConsultationJsBridge.setEventPrefix(SharePageWebViewActivity.this.eventPrefix);
      }

      private void setCollage(String arg) {
         PhotoTargetParams params = gson.fromJson(arg, PhotoTargetParams.class);
         // Runs after the cached collage chain completes. Its errors are swallowed here, since
         // that chain already shows its own dialog.
         SharePageWebViewActivity.this.lifecycleHelper.add(SharePageWebViewActivity.this.collageChain.subscribe(() -> {
            this.setCollageWork(params);
         }, io.reactivex.internal.functions.Functions.emptyConsumer()));
      }

      private void setCollageWork(PhotoTargetParams params) throws Exception {
         final String imagePath;
         // Picks the photo by number from the adapter, or the one saved image in share-photo-only
         // mode, where the number is ignored.
         if(!SharePageWebViewActivity.this.isBrandSetupMode(ConsultationModeUnit.getSetting())) {
            imagePath = SharePageWebViewActivity.this.collagePagerAdapter.getImagePath(params.photoNumber);
         } else {
            imagePath = SharePageWebViewActivity.this.sharedImage.getPath();
         }

         if(!TextUtils.isEmpty(imagePath)) {
            SharePageWebViewActivity.this.callJs(() -> {
               return this.showCollageQr(params, imagePath);
            });
         }
      }

      private JsCallback.Script showCollageQr(PhotoTargetParams params, String imagePath) throws Exception {
         // Sends a card-show event only when the brand setting has a photo event id at this
         // number.
         String link = this.getBrandLink(params.photoNumber);
         if(!TextUtils.isEmpty(link)) {
            new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.CARD_SHOW).photoId(link).send();
         }

         return ConsultationJsBridge.setImage("file://" + imagePath, params.targetId);
      }

      private void setAllCollage(String arg) {
         TargetParams params = gson.fromJson(arg, TargetParams.class);
         SharePageWebViewActivity.this.lifecycleHelper.add(SharePageWebViewActivity.this.collageChain.subscribe(() -> {
            this.setAllCollageWork(params);
         }, io.reactivex.internal.functions.Functions.emptyConsumer()));
      }

      /**
       * In share-photo-only mode an empty saved path throws instead of replying. With collages, an
       * empty JSON result means no reply.
       */
      private void setAllCollageWork(TargetParams params) throws Exception {
         final String json;
         if(!SharePageWebViewActivity.this.isBrandSetupMode(ConsultationModeUnit.getSetting())) {
            json = UrlList.toJsonFromAdapter(SharePageWebViewActivity.this.collagePagerAdapter, gson);
         } else {
            if(StringUtils.isNullOrEmpty(SharePageWebViewActivity.this.sharedImage.getPath())) {
               throw new IllegalArgumentException("image path is empty");
            }
            json = UrlList.toJsonFromString(SharePageWebViewActivity.this.sharedImage.getPath(), gson);
         }

         if(!StringUtils.isNullOrEmpty(json)) {
            SharePageWebViewActivity.this.callJs(() -> {
               return this.buildAllCollageQr(json, params);
            });
         }
      }

      private JsCallback.Script buildAllCollageQr(String json, TargetParams params) throws Exception {
         return ConsultationJsBridge.setAllCollage(json, params.targetId);
      }

      private void setAllCollageOnline(String arg) {
         TargetParams params = gson.fromJson(arg, TargetParams.class);
         // Waits for the collages, then uploads each image, and replies with remote URLs. Its
         // subscription is made on io, and any failure, including upload of the list as a whole,
         // sends the failure script.
         SharePageWebViewActivity.this.lifecycleHelper.add(SharePageWebViewActivity.this.collageChain.andThen(Single.defer((Callable) ((Callable<SingleSource>) () -> {
            return this.collectCollageImages();
         }))).doOnSuccess((io.reactivex.functions.Consumer<List>) list -> {
            this.onAllCollageImages(params, list);
         }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), (io.reactivex.functions.Consumer<Throwable>) error -> {
            this.onAllCollageError(error);
         }));
      }

      private SingleSource collectCollageImages() throws Exception {
         Collection<String> files = new ArrayList<>();
         // Unlike UrlList, empty collage paths are kept here. createProductIconFutures then passes
         // them through unchanged instead of uploading them.
         if(!SharePageWebViewActivity.this.isBrandSetupMode(ConsultationModeUnit.getSetting())) {
            for(int it = 0; it < SharePageWebViewActivity.this.collagePagerAdapter.getCount(); ++it) {
               files.add(SharePageWebViewActivity.this.collagePagerAdapter.getImagePath(it));
            }
         } else {
            files.add(SharePageWebViewActivity.this.sharedImage.getPath());
         }

         return Single.fromFuture(this.createProductIconFutures(files));
      }

      private void onAllCollageImages(TargetParams params, List images) throws Exception {
         // Failed uploads come back as null and are dropped by toJsonFromIterable, so the array
         // can be shorter than the collage count.
         String result = UrlList.toJsonFromIterable(images, gson);
         SharePageWebViewActivity.this.callJs(() -> {
            return this.buildAllCollageOnline(result, params);
         });
      }

      private JsCallback.Script buildAllCollageOnline(String result, TargetParams params) throws Exception {
         return ConsultationJsBridge.setAllCollageOnline(result, params.targetId);
      }

      private void onAllCollageError(Throwable error) throws Exception {
         SharePageWebViewActivity.this.callJs((Callable<JsCallback.Script>) ConsultationJsBridge::setAllCollageOnlineFailure);
      }

      private void setLookDetail(String arg) {
         TargetParams params = gson.fromJson(arg, TargetParams.class);
         // Runs after the look-detail JPEG has been saved. An error in that chain produces no
         // reply.
         SharePageWebViewActivity.this.addDisposable(SharePageWebViewActivity.this.lookDetailChain.subscribe(() -> {
            this.setLookDetailWork(params);
         }, io.reactivex.internal.functions.Functions.emptyConsumer()));
      }

      private void setLookDetailWork(TargetParams params) throws Exception {
         SharePageWebViewActivity.this.callJs(() -> {
            return this.setLookDetailQr(params);
         });
      }

      private JsCallback.Script setLookDetailQr(TargetParams params) throws Exception {
         // Sends the file's absolute path as is; lookDetailFile is set before lookDetailChain
         // completes.
         return ConsultationJsBridge.setImage(SharePageWebViewActivity.this.lookDetailFile.getAbsolutePath(), params.targetId);
      }

      private void backToCamera() {
         // Posted rather than run directly, because action is called on the WebView's script
         // thread.
         AppContext.post(() -> {
            this.onBackToCameraDone();
         });
      }

      private void onBackToCameraDone() {
         // The flag is set before handleBackPressed so it skips in-page back navigation.
         SharePageWebViewActivity.this.forceExit = true;
         SharePageWebViewActivity.this.handleBackPressed();
      }

      private void backToLauncher() {
         AppContext.post(() -> {
            this.onBackToLauncherDone();
         });
      }

      private void onBackToLauncherDone() {
         // The flag makes handleBackPressed start the launcher in a clear task and finish.
         SharePageWebViewActivity.this.returnToLauncher = true;
         SharePageWebViewActivity.this.handleBackPressed();
      }

      private void shareTo(String arg) {
         ShareTargetParams params = gson.fromJson(arg, ShareTargetParams.class);
         ShareUtils.Target target = params.resolveTarget();
         // The share event is sent whenever the photo has a brand link, even when the media name
         // does not resolve to a known target.
         String link = this.getBrandLink(params.photoNumber);
         if(!TextUtils.isEmpty(link)) {
            new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.CARD_USED).operation(YMKGetPhotoEvent.Operation.SHARE).photoId(link).targetMedia(params.targetMedia).send();
         }

         if(target != null) {
            AppContext.post(() -> {
               this.shareToTarget(params, target);
            });
         }
      }

      private void shareToTarget(ShareTargetParams params, ShareUtils.Target target) {
         // A null output makes the export go to the Exporter output folder. The busy indicator
         // closes on success or error.
         BusySession session = SharePageWebViewActivity.this.lifecycleHelper.showBusy();
         SharePageWebViewActivity.this.lifecycleHelper.add(this.createUploadSingle(params.photoNumber, null).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).doFinally(session::close).subscribe((io.reactivex.functions.Consumer<File>) exported -> {
            this.shareFile(target, exported);
         }, (io.reactivex.functions.Consumer<Throwable>) error -> {
            this.onExportError(error);
         }));
      }

      private void shareFile(ShareUtils.Target target, File exported) throws Exception {
         // Shares the exported file by file URI. Email also gets the subject and body from the
         // brand setting.
         ShareUtils.ShareParams.Builder params = new ShareUtils.ShareParams.Builder().setUri(Uri.fromFile(exported)).setTarget(target);
         if(ShareUtils.Target.EMAIL == target) {
            params.setSubject(ConsultationModeUnit.getSetting().getMailSubject()).setText(ConsultationModeUnit.getSetting().getMailBody());
         }

         ShareUtils.ShareParams shareParams = params.build();
         ShareUtils.share(SharePageWebViewActivity.this, shareParams);
      }

      private void onExportError(Throwable error) throws Exception {
         Log.d("SharePageWebViewActivity", "export image failed", error);
         // Logs the failure and shows a generic error dialog.
         new AlertDialog.Builder(SharePageWebViewActivity.this).setMessage(R.string.more_error).show();
      }

      // One cached export per photo number; a failed export is dropped so it can be retried.
      private synchronized Single<File> createUploadSingle(int photoNumber, File output) {
         // An empty brand setting returns an error without caching anything, so a later call tries
         // again. The output file is only used when a new task is created; a cached task keeps the
         // file it first wrote.
         ConsultationModeUnit.BrandSetting setting = ConsultationModeUnit.getSetting();
         if(ConsultationModeUnit.isEmpty(setting)) {
            return Single.error(new RuntimeException("brand setting is empty!"));
         }
         Single<File> currentTask = this.uploadTasks.get(photoNumber);
         if(currentTask == null) {
            currentTask = this.buildCollageFile(photoNumber, setting, output);
            this.uploadTasks.append(photoNumber, currentTask);
         }

         return currentTask;
      }

      private synchronized void removeUploadTask(int photoNumber) {
         this.uploadTasks.remove(photoNumber);
      }

      private Single<File> buildCollageFile(int photoNumber, ConsultationModeUnit.BrandSetting setting, File output) {
         // defer delays choosing the path and decoding until first subscription. cache then holds
         // the file for the shared request.
         return Single.defer((Callable) ((Callable<SingleSource>) () -> {
            return this.buildUploadSource(setting, photoNumber, output);
         })).doOnSuccess((io.reactivex.functions.Consumer<File>) file -> {
            // Records the file so onDestroy can delete it.
            this.setExportedFile(file);
         }).doOnError((io.reactivex.functions.Consumer<Throwable>) error -> {
            // Dropping the failed task from the map lets the next request for this photo build a
            // fresh export.
            this.onUploadFailed(photoNumber, error);
         }).cache();
      }

      private SingleSource buildUploadSource(ConsultationModeUnit.BrandSetting setting, int photoNumber, File output) throws Exception {
         String imagePath;
         if(!SharePageWebViewActivity.this.isBrandSetupMode(setting)) {
            imagePath = SharePageWebViewActivity.this.collagePagerAdapter.getImagePath(photoNumber);
         } else {
            imagePath = SharePageWebViewActivity.this.sharedImage.getPath();
         }

         if(TextUtils.isEmpty(imagePath)) {
            return Single.error(new RuntimeException("collage image path is empty"));
         } else {
            // The photo is the base bitmap, and orientation follows the brand setting.
            BitmapCombiner.Builder builder = new BitmapCombiner.Builder(BitmapFactory.decodeFile(imagePath)).setOrientation(setting.isPortrait() ? BitmapCombiner.Orientation.PORTRAIT : BitmapCombiner.Orientation.LANDSCAPE);
            // The logo becomes the second bitmap only when the setting asks for it and a logo path
            // is stored.
            if(setting.showLogo()) {
               String logoPath = QuickLaunchPreferenceHelper.BrandPreference.getLogoPath();
               if(!TextUtils.isEmpty(logoPath)) {
                  builder.setSecondBitmap(BitmapFactory.decodeFile(logoPath));
               }
            }

            // The look detail becomes the first bitmap only when the setting asks for it and the
            // JPEG has already been saved.
            if(setting.showLookDetail() && SharePageWebViewActivity.this.lookDetailFile != null) {
               builder.setFirstBitmap(BitmapFactory.decodeFile(SharePageWebViewActivity.this.lookDetailFile.getAbsolutePath()));
            }

            // builder.build() gives a combiner, whose build() yields the combined bitmap; that
            // bitmap is then written as a JPEG.
            return builder.build().build().map(bitmap -> {
               return this.saveCollageBitmap(output, (Bitmap) bitmap);
            });
         }
      }

      private File saveCollageBitmap(File output, Bitmap bitmap) throws Exception {
         // With no target file, the Exporter output folder is created if needed, and a failure to
         // create it fails the export. The image then gets a new output path.
         if(output == null) {
            String exporterFilePath = Exporter.getOutputFolderPath();
            File dstNew = new File(exporterFilePath);
            if(!Exporter.isOutputFolderReady()) {
               boolean status = Exporter.createOutputFolder((SettableFuture) null, dstNew);
               if(!status) {
                  throw new RuntimeException("Create out put folder failed");
               }
            }

            output = new File(Exporter.newOutputFilePath());
         }

         Log.d("SharePageWebViewActivity", "save upload image at: " + output);
         Bitmaps.Encoders.JPEG.save(bitmap, output);
         return output;
      }

      private void setExportedFile(File output) throws Exception {
         SharePageWebViewActivity.this.exportedFile = output;
      }

      private void onUploadFailed(int photoNumber, Throwable error) throws Exception {
         this.removeUploadTask(photoNumber);
      }

      private void uploadCollage(String arg) {
         PhotoTargetParams params = gson.fromJson(arg, PhotoTargetParams.class);
         // Exports to a fresh file under the download folder, uploads it, and replies with the URI
         // for a QR code. On error the page is told to stop generating the QR code.
         SharePageWebViewActivity.this.lifecycleHelper.add(this.createUploadSingle(params.photoNumber, this.createExportFile()).flatMap((io.reactivex.functions.Function) (io.reactivex.functions.Function<File, SingleSource>) SharePageWebViewActivity.this.shareImageUnit::upload).subscribe((io.reactivex.functions.Consumer<Uri>) uri -> {
            this.onUploadCollageUri(params, uri);
         }, (io.reactivex.functions.Consumer<Throwable>) error -> {
            this.onUploadCollageError(params, error);
         }));
      }

      private void onUploadCollageUri(PhotoTargetParams params, Uri uri) throws Exception {
         SharePageWebViewActivity.this.callJs(() -> {
            return this.buildUploadQr(uri, params);
         });
      }

      private JsCallback.Script buildUploadQr(Uri uri, PhotoTargetParams params) throws Exception {
         Log.d("SharePageWebViewActivity", "uploadCollage success url=" + uri + ", photo number=" + params.photoNumber);
         // The QR event is skipped when brand mode is enabled and consultation mode is on
         // together.
         if(!(QuickLaunchPreferenceHelper.BrandPreference.isEnabled() && ConsultationModeUnit.isConsultationMode())) {
            new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.QRCODE_SHOW).operation(YMKGetPhotoEvent.Operation.QRCODE_SHOW).photoId(this.getBrandLink(params.photoNumber)).send();
         }

         return ConsultationJsBridge.showQRCode(uri.toString(), params.targetId);
      }

      private void onUploadCollageError(PhotoTargetParams params, Throwable error) throws Exception {
         Log.d("SharePageWebViewActivity", "uploadCollage success failed", error);
         SharePageWebViewActivity.this.callJs(() -> {
            return this.buildUploadErrorQr(params);
         });
      }

      private JsCallback.Script buildUploadErrorQr(PhotoTargetParams params) throws Exception {
         return ConsultationJsBridge.stopGenerateQRCode(params.targetId);
      }

      private void sendMail(String arg) {
         // Marked before the export starts, so onDestroy keeps the exported file while this mail
         // is in flight.
         SharePageWebViewActivity.this.mailRequested = true;
         final EmailParams params = gson.fromJson(arg, EmailParams.class);
         SharePageWebViewActivity.this.lifecycleHelper.add(this.createUploadSingle(params.photoNumber, this.createExportFile()).flatMapCompletable(new io.reactivex.functions.Function() {
            @Override
            public Object apply(Object o) throws Exception {
               return sendMailWithFile((File) o);
            }

            public CompletableSource sendMailWithFile(final File file) {
               // The send event is logged only when this photo has a brand link.
               String link = ShareJsBridge.this.getBrandLink(params.photoNumber);
               if(!TextUtils.isEmpty(link)) {
                  new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.CARD_USED).photoId(link).operation(YMKGetPhotoEvent.Operation.SEND).send();
               }

               // The product array is built first, and the mail is sent with it, the exported
               // file, the address and the receive flag.
               return this.loadProductArray().flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<JSONArray, SingleSource>) array -> {
                  return this.sendMailRequest(file, params, array);
               })).doOnSuccess((io.reactivex.functions.Consumer<ShareMailRequests.Parameters>) result -> {
                  this.logMailSent(result);
               }).ignoreElement();
            }

            private SingleSource sendMailRequest(File file, EmailParams params, JSONArray array) throws Exception {
               return SharePageWebViewActivity.this.shareImageUnit.sendLookMail(file, params.email, array, params.receiveFlag);
            }

            private void logMailSent(ShareMailRequests.Parameters result) throws Exception {
               new PhotoDetail.Builder(result.email, result.photoUrl).send();
            }

            private Single<JSONArray> loadProductArray() {
               return Single.fromCallable((Callable<JSONArray>) () -> {
                  return this.buildProductArray();
               });
            }

            private JSONArray buildProductArray() throws Exception {
               JSONArray result = new JSONArray();
               DetailAdapter detailAdapter = new DetailAdapter(SharePageWebViewActivity.this, EditorFacade.getEditData());
               // Only PRODUCT items are included, not PRODUCTS groups, and only when the adapter
               // has a product section. A JSON object is added only when it has at least one key.
               if(detailAdapter.hasProductSection()) {
                  for(int i = 0; i < detailAdapter.getItemCount(); ++i) {
                     DetailAdapter.DetailItem detail = detailAdapter.getItem2(i);
                     if(detail.viewType == DetailAdapter.ViewType.PRODUCT && this.buildProductJson(detail.data).length() > 0) {
                        result.put(this.buildProductJson(detail.data));
                     }
                  }
               }

               return result;
            }

            private JSONObject buildProductJson(DetailAdapter.DetailData item) {
               JSONObject json = new JSONObject();

               try {
                  json.put("product", item.getProductName());
                  json.put("shade", item.getDisplayName());
                  SkuUnit2.SkuItem<?> skuItem = item.getSkuItem();
                  String linkUrl = "";
                  // The link comes from the first option that is enabled and has a non-empty URI,
                  // checked in this order: shopping, then free sample, then more info.
                  if(skuItem.isShoppingEnabled() && this.isNonEmptyUri(skuItem.getShoppingUri())) {
                     linkUrl = skuItem.getShoppingUri().toString();
                  } else if(skuItem.isFreeSampleEnabled() && this.isNonEmptyUri(skuItem.getFreeSampleUri())) {
                     linkUrl = skuItem.getFreeSampleUri().toString();
                  } else if(skuItem.isMoreInfoEnabled() && this.isNonEmptyUri(skuItem.getMoreInfoUri())) {
                     linkUrl = skuItem.getMoreInfoUri().toString();
                  }

                  if(!TextUtils.isEmpty(linkUrl)) {
                     Uri parsedUrl = Uri.parse(linkUrl);
                     String host = parsedUrl.getHost();
                     // A link whose host equals the app's redirect host is replaced by its
                     // RedirectUrl parameter, and the result is URL-encoded in UTF-8.
                     String urlStr = SharePageWebViewActivity.this.getString(R.string.host_redirect).equals(host) ? parsedUrl.getQueryParameter("RedirectUrl") : linkUrl;
                     json.put("link", URLEncoder.encode(urlStr, "UTF-8"));
                  }
               } catch (Throwable e) {
                  Log.e("SharePageWebViewActivity", "createSkuInfo exception", e);
               }

               return json;
            }

            private boolean isNonEmptyUri(URI uri) {
               return uri != null && !uri.toString().isEmpty();
            }
         }).subscribe(() -> {
            this.onSendMailDone();
         }, (io.reactivex.functions.Consumer<Throwable>) error -> {
            this.onSendMailDone();
         }));
      }

      private void onSendMailDone() throws Exception {
         SharePageWebViewActivity.this.mailSent = true;
      }

      private File createExportFile() {
         // The nanoTime folder gives each call its own directory, so separate exports do not
         // overwrite each other's file.
         String filePath = DownloadFolderHelper.getDownloadFolder() + "/consultation_share_image/" + System.nanoTime() + "/look_detail.jpg";
         File output = new File(filePath);
         output.getParentFile().mkdirs();
         return output;
      }

      private void printCollage(String arg) {
         PhotoTargetParams params = gson.fromJson(arg, PhotoTargetParams.class);
         String link = this.getBrandLink(params.photoNumber);
         if(!TextUtils.isEmpty(link)) {
            new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.CARD_USED).photoId(link).operation(YMKGetPhotoEvent.Operation.PRINT).send();
         }

         // The combined bitmap is built on io and printed on the main thread. Failures are
         // swallowed without a reply to the page.
         SharePageWebViewActivity.this.addDisposable(this.loadCollageBitmap(params.photoNumber, ConsultationModeUnit.getSetting()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).flatMapCompletable(bitmap -> {
            return this.buildPrintCompletable(bitmap);
         }).subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, io.reactivex.internal.functions.Functions.emptyConsumer()));
      }

      private CompletableSource buildPrintCompletable(Bitmap bitmap) throws Exception {
         return io.reactivex.Completable.fromRunnable((Runnable) () -> {
            this.printBitmap(bitmap);
         });
      }

      private void printBitmap(Bitmap bitmap) {
         PrintHelper printHelper = new PrintHelper(SharePageWebViewActivity.this);
         printHelper.setColorMode(1);
         // Prints only a valid bitmap. The job title is fixed.
         if(BitmapDrawableUtils.isValid(bitmap)) {
            printHelper.printBitmap("Makeup Camera  Collage", bitmap);
         }
      }

      private Single<Bitmap> loadCollageBitmap(int photoNumber, ConsultationModeUnit.BrandSetting setting) {
         return Single.defer((Callable<SingleSource<? extends Bitmap>>) () -> {
            return this.buildCollageBitmap(photoNumber, setting);
         });
      }

      private SingleSource buildCollageBitmap(int photoNumber, ConsultationModeUnit.BrandSetting setting) throws Exception {
         String imagePath;
         if(!SharePageWebViewActivity.this.isBrandSetupMode(setting)) {
            imagePath = SharePageWebViewActivity.this.collagePagerAdapter.getImagePath(photoNumber);
         } else {
            imagePath = SharePageWebViewActivity.this.sharedImage.getPath();
         }
         if(TextUtils.isEmpty(imagePath)) {
            return Single.error(new RuntimeException("collage image path is empty"));
         } else {
            BitmapCombiner.Builder builder;
            if(setting.hasPrintSize()) {
               // With a print size in the setting, the combiner is given that width and height;
               // otherwise it keeps the photo's own size.
               builder = new BitmapCombiner.Builder(BitmapFactory.decodeFile(imagePath), setting.getPrintWidth(), setting.getPrintHeight());
            } else {
               builder = new BitmapCombiner.Builder(BitmapFactory.decodeFile(imagePath));
            }

            // Applies the same margin to all four sides, so a margin of 20 gives a Rect of 20, 20,
            // 20, 20.
            builder.setOrientation(setting.isPortrait() ? BitmapCombiner.Orientation.PORTRAIT : BitmapCombiner.Orientation.LANDSCAPE).setPadding(new android.graphics.Rect(setting.getPrintMargin(), setting.getPrintMargin(), setting.getPrintMargin(), setting.getPrintMargin()));
            if(setting.showLogo()) {
               String logoPath = QuickLaunchPreferenceHelper.BrandPreference.getLogoPath();
               if(!TextUtils.isEmpty(logoPath)) {
                  builder.setSecondBitmap(BitmapFactory.decodeFile(logoPath));
               }
            }

            if(setting.showLookDetail() && SharePageWebViewActivity.this.lookDetailFile != null) {
               builder.setFirstBitmap(BitmapFactory.decodeFile(SharePageWebViewActivity.this.lookDetailFile.getAbsolutePath()));
            }
            return builder.build().build();
         }
      }

      private String getBrandLink(int photoNumber) {
         // The photo number indexes the brand's photo event ids. For example, with ids [a, b],
         // number 1 gives b, and number 2 or an empty list gives "".
         List<String> links = ConsultationModeUnit.getSetting().getPhotoEventIds();
         if(!CollectionUtils.isEmpty((Collection) links) && photoNumber < links.size()) {
            return links.get(photoNumber);
         }

         return "";
      }

      private void showQrCode(String arg) {
         final TargetParams params = gson.fromJson(arg, TargetParams.class);
         SharePageWebViewActivity.this.callJs(() -> {
            return this.buildShowQrCode(params);
         });
      }

      private JsCallback.Script buildShowQrCode(TargetParams params) throws Exception {
         Locale locale = AppLocale.getSelectedLocale();
         // Uses the country of the selected app locale, or of the system locale when none is
         // selected. The page is told whether that country is in the EU.
         String country = (locale == null ? AppLocale.getSystemLocale() : locale).getCountry();
         return ConsultationJsBridge.isEU(params.targetId, CountryUtils.isEu(country));
      }

      private void setLookDetailWithJson() {
         // The merge completes only after both collages and products are ready. If either fails,
         // the page gets no reply.
         SharePageWebViewActivity.this.addDisposable(io.reactivex.Completable.mergeArray(SharePageWebViewActivity.this.collageReady, SharePageWebViewActivity.this.lookDetailReady).doOnComplete(() -> {
            this.onLookDetailBothReady();
         }).subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, io.reactivex.internal.functions.Functions.emptyConsumer()));
      }

      private void onLookDetailBothReady() throws Exception {
         SharePageWebViewActivity.this.callJs(() -> {
            return this.buildLookDetailWithJson();
         });
      }

      private JsCallback.Script buildLookDetailWithJson() throws Exception {
         List<String> result = Lists.newArrayList();

         for(int i = 0; i < SharePageWebViewActivity.this.collagePagerAdapter.getCount(); ++i) {
            // Sends each collage's imageUrl, not its local file path.
            result.add(SharePageWebViewActivity.this.collagePagerAdapter.getCollage(i).imageUrl);
         }

         ConsultationContext context = new ConsultationContext(result, SharePageWebViewActivity.this.products);
         return ConsultationJsBridge.setLookDetail(gson.toJson(context));
      }

      private void setLookDetailWithJsonOnline() {
         // After both are ready, product icons are uploaded on io. The page gets the context with
         // remote icon URLs, or the failure script.
         SharePageWebViewActivity.this.addDisposable(io.reactivex.Completable.mergeArray(SharePageWebViewActivity.this.collageReady, SharePageWebViewActivity.this.lookDetailReady).andThen(Single.defer((Callable) ((Callable<SingleSource>) () -> {
            return this.collectProductIcons();
         }))).doOnSuccess((io.reactivex.functions.Consumer<List>) list -> {
            this.onProductIconsReady(list);
         }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), (io.reactivex.functions.Consumer<Throwable>) error -> {
            this.onProductIconsError(error);
         }));
      }

      private SingleSource collectProductIcons() throws Exception {
         Collection<String> icons = new ArrayList<>();

         // Adds one icon per product in list order, so the results line up with the entries by
         // index. Grouped entries add a null icon, which passes through unchanged.
         for(Iterator<ProductEntry> iterator = SharePageWebViewActivity.this.products.iterator(); iterator.hasNext();) {
            ProductEntry product = iterator.next();
            icons.add(product.productIcon);
         }

         return Single.fromFuture(this.createProductIconFutures(icons));
      }

      private void onProductIconsReady(List icons) throws Exception {
         // The list is copied, but its entries are the same objects, so the uploaded URLs are
         // written back into the activity's product entries.
         List<ProductEntry> products = new ArrayList<>(SharePageWebViewActivity.this.products);
         int imageIndex = 0;

         for(int i = 0; i < icons.size(); ++i) {
            products.get(i).setProductIcon((String) icons.get(i));
         }

         List<String> sources = Lists.newArrayList();
         for(; imageIndex < SharePageWebViewActivity.this.collagePagerAdapter.getCount(); ++imageIndex) {
            sources.add(SharePageWebViewActivity.this.collagePagerAdapter.getCollage(imageIndex).imageUrl);
         }

         ConsultationContext context = new ConsultationContext(sources, products);
         SharePageWebViewActivity.this.callJs(() -> {
            return this.buildContextJson(context);
         });
      }

      private JsCallback.Script buildContextJson(ConsultationContext context) throws Exception {
         return ConsultationJsBridge.setLookDetailOnline(gson.toJson(context));
      }

      private void onProductIconsError(Throwable error) throws Exception {
         SharePageWebViewActivity.this.callJs((Callable<JsCallback.Script>) ConsultationJsBridge::setLookDetailOnlineFailure);
      }

      private void setProductInfo() {
         // Waits for the collage chain, then sends either the AI payload or the product payload.
         SharePageWebViewActivity.this.lifecycleHelper.add(SharePageWebViewActivity.this.collageChain.subscribe(() -> {
            this.buildProductInfo();
         }, io.reactivex.internal.functions.Functions.emptyConsumer()));
      }

      private void buildProductInfo() throws Exception {
         // In share-photo-only mode an empty saved path throws instead of replying.
         if(SharePageWebViewActivity.this.isBrandSetupMode(ConsultationModeUnit.getSetting()) && TextUtils.isEmpty(SharePageWebViewActivity.this.sharedImage.getPath())) {
            throw new IllegalArgumentException("image path is empty");
         }
         List<String> photoURL;
         if(SharePageWebViewActivity.this.isBrandSetupMode(ConsultationModeUnit.getSetting())) {
            photoURL = Collections.singletonList(SharePageWebViewActivity.this.sharedImage.getPath());
         } else {
            photoURL = UrlList.collectFileUrls(SharePageWebViewActivity.this.collagePagerAdapter);
         }

         final String json;
         // The AI payload is used only when AI recommendation is enabled and a non-empty result
         // exists; otherwise the collected products are sent.
         if(ConsultationModeUnit.getSetting().isAiRecommendEnabled() && ConsultationModeUnit.AiRecommendHelper.getResult() != ConsultationModeUnit.AiRecommendHelper.Result.EMPTY) {
            json = SharePageWebViewActivity.this.buildAiPayload(ConsultationModeUnit.AiRecommendHelper.getResult().getRecommendations(), photoURL).toJson();
         } else {
            Log.d("SharePageWebViewActivity", new ProductsPhotoPayload(SharePageWebViewActivity.this.products, photoURL).toJson());
            json = new ProductsPhotoPayload(SharePageWebViewActivity.this.products, photoURL).toJson();
         }

         SharePageWebViewActivity.this.callJs(() -> {
            return this.buildProductInfoQr(json);
         });
      }

      private JsCallback.Script buildProductInfoQr(String json) throws Exception {
         // The second argument is 1 on the test server and 0 otherwise.
         return ConsultationJsBridge.setProductInfo(json, YMKNetworkAPI.isTestServer() ? 1 : 0);
      }

      private void showWebPageQrCode(String arg) {
         PhotoIndexParams params = gson.fromJson(arg, PhotoIndexParams.class);
         String path;
         if(!SharePageWebViewActivity.this.isBrandSetupMode(ConsultationModeUnit.getSetting())) {
            // The index comes from photoindex or, failing that, photonumber. An empty path ends
            // the command with no reply.
            path = SharePageWebViewActivity.this.collagePagerAdapter.getImagePath(params.resolveIndex());
         } else {
            path = SharePageWebViewActivity.this.sharedImage.getPath();
         }

         if(TextUtils.isEmpty(path)) {
            return;
         }
         // Computed before the upload starts, so the payload type is fixed by the state at call
         // time.
         final boolean useAi = ConsultationModeUnit.getSetting().isAiRecommendEnabled() && ConsultationModeUnit.AiRecommendHelper.getResult() != ConsultationModeUnit.AiRecommendHelper.Result.EMPTY;
         // Uploads the photo, builds the payload with its remote URL, and posts the payload to the
         // network cache for the brand. The returned uuid is sent to the page with the web page
         // URL.
         SharePageWebViewActivity.this.addDisposable(SharePageWebViewActivity.this.shareImageUnit.upload(new File(path)).map(Uri::toString).flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<String, Single>) imageUrl -> {
            return this.buildRecommendPayload(useAi, imageUrl);
         })).flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<String, Single>) payload -> {
            return this.cacheResponse(payload);
         })).subscribe((io.reactivex.functions.Consumer<UuidResponse>) response -> {
            this.onUuidReady(params, response);
         }, (io.reactivex.functions.Consumer<Throwable>) error -> {
            this.onShowWebPageQrError(params, error);
         }));
      }

      private Single buildRecommendPayload(boolean useAi, String imageUrl) throws Exception {
         // The AI payload is built synchronously, while the product payload first uploads every
         // product and shade icon.
         return useAi ? this.buildAiRecommend(ConsultationModeUnit.AiRecommendHelper.getResult().getRecommendations(), imageUrl) : this.buildProductsQr(SharePageWebViewActivity.this.products, imageUrl);
      }

      private Single cacheResponse(String payload) throws Exception {
         return new NetworkCache.PayloadTask(ConsultationModeUnit.getSetting().getBrandId(), payload).request();
      }

      private void onUuidReady(PhotoIndexParams params, UuidResponse response) throws Exception {
         Log.d("SharePageWebViewActivity", "getPhotoWebPageURL: " + ConsultationModeUnit.getSetting().getPhotoWebPageUrl() + "\nuuid: " + response.getUuid() + "\nuiId: " + params.uiId);
         SharePageWebViewActivity.this.callJs(() -> {
            return this.buildWebPageQr(response, params);
         });
      }

      private JsCallback.Script buildWebPageQr(UuidResponse response, PhotoIndexParams params) throws Exception {
         return ConsultationJsBridge.showWebPageQRCode(ConsultationModeUnit.getSetting().getPhotoWebPageUrl(), response.getUuid(), params.uiId, YMKNetworkAPI.isTestServer() ? 1 : 0);
      }

      private void onShowWebPageQrError(PhotoIndexParams params, Throwable error) throws Exception {
         Log.e("SharePageWebViewActivity", "Something wrong when showWebPageQRCode", error);
         SharePageWebViewActivity.this.callJs(() -> {
            return this.buildWebPageQrFallback(params);
         });
      }

      private JsCallback.Script buildWebPageQrFallback(PhotoIndexParams params) throws Exception {
         // On any failure the page is told to stop generating the QR code for this uiId.
         return ConsultationJsBridge.stopGenerateQRCode(params.uiId);
      }

      private Single<Pair<ProductEntry, List<String>>> loadProductSubIcons(ProductEntry mergedProduct) {
         Collection<String> icons = new ArrayList<>();
         // A single product contributes its own icon, while a group contributes one icon per
         // sub-product in order.
         if(CollectionUtils.isEmpty((Collection) mergedProduct.subProducts)) {
            icons.add(mergedProduct.productIcon);
         } else {
            for(Iterator<ProductEntry> iterator = mergedProduct.subProducts.iterator(); iterator.hasNext();) {
               ProductEntry toMake = iterator.next();
               icons.add(toMake.productIcon);
            }
         }
         // Pairs the uploaded icon list with its product, so applyProductIcons can match them by
         // index.
         return Single.fromFuture(this.createProductIconFutures(icons)).zipWith(Single.just(mergedProduct), (list, product) -> {
            return this.pairIconWithProduct(list, product);
         });
      }

      private Pair pairIconWithProduct(List list, ProductEntry product) throws Exception {
         return new Pair<>(product, list);
      }

      private ProductEntry applyProductIcons(Pair<ProductEntry, List<String>> mergedProducts) {
         // Works on a deep copy, so the activity's product entries keep their local icon paths.
         ProductEntry product = new ProductEntry(mergedProducts.first);
         boolean noSubProducts = CollectionUtils.isEmpty((Collection) product.subProducts);
         int imageIndex = 0;
         // A single product takes the first icon, and each sub-product takes the icon at its own
         // index.
         if(noSubProducts) {
            product.setProductIcon(mergedProducts.second.get(0));
         } else {
            for(Iterator<ProductEntry> iterator = product.subProducts.iterator(); iterator.hasNext(); ++imageIndex) {
               ProductEntry subProduct = iterator.next();
               subProduct.setProductIcon(mergedProducts.second.get(imageIndex));
            }
         }

         return product;
      }

      private Single<String> buildProductsQr(Iterable<ProductEntry> products, final String photoUrl) {
         // concatMapSingle handles products one at a time and keeps their order in the final list.
         return io.reactivex.Observable.fromIterable(products).concatMapSingle(product -> {
            return this.loadProductSubIcons(product);
         }).map(pair -> {
            return this.applyProductIcons(pair);
         }).toList().map(list -> {
            return this.buildProductPhotoJson(photoUrl, list);
         });
      }

      private String buildProductPhotoJson(String photoUrl, List originalProducts) throws Exception {
         return new ProductPhotoPayload(originalProducts, photoUrl).toJson();
      }

      private Single<String> buildAiRecommend(Iterable<RecommendedSku> recommendations, String recourseID) {
         // Wraps the one uploaded photo URL as a single-item list.
         String send = SharePageWebViewActivity.this.buildAiPayload(recommendations, Collections.singletonList(recourseID)).toJson();
         return Single.just(send);
      }

      private void returnToQRCode() {
         Log.d("SharePageWebViewActivity", "returnToQRCode");
         // Opens the promotion page with the return-to-QR-code flag and closes this page.
         Intent intent = new Intent(SharePageWebViewActivity.this, PromotionWebViewerActivity.class).putExtra("AI_RECOMMEND_RETURN_TO_QR_CODE", true);
         SharePageWebViewActivity.this.startActivity(intent);
         SharePageWebViewActivity.this.finish();
      }

      // Uploads every existing file; failed uploads come back as null entries.
      private ListenableFuture<List<String>> createProductIconFutures(Iterable<String> icons) {
         // Entries that are null, or that name no existing file, pass through unchanged.
         // successfulAsList keeps the input order, so results line up with the inputs by index.
         Collection iconFutures = new ArrayList<>();

         for(String icon : icons) {
            File iconFile = icon != null ? new File(icon) : null;
            if(iconFile != null && iconFile.exists()) {
               iconFutures.add(JdkFutureAdapters.listenInPoolThread(SharePageWebViewActivity.this.shareImageUnit.upload(iconFile).map(Uri::toString).toFuture()));
            } else {
               iconFutures.add(Futures.immediateFuture(icon));
            }
         }

         return Futures.successfulAsList(iconFutures);
      }

      private void sendMailForWebGetPhoto(String arg) {
         MailParams params = gson.fromJson(arg, MailParams.class);
         // Builds the mail request from the page's address, photo URL, receive flag and SMTP
         // server, together with the brand id from the setting.
         ShareMailRequests.Parameters request = new ShareMailRequests.Builder(params.email, ConsultationModeUnit.getSetting().getBrandId(), params.getPhotoURL).setReceiveFlag(params.receiveFlag).setSmtpServer(params.smtpServer).build();
         // Runs the request on io. Both outcomes are only logged, and the page gets no reply.
         SharePageWebViewActivity.this.addDisposable(RequestBuilderHelper.sendEmail(request).execute(NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io()).subscribe((io.reactivex.functions.Consumer<String>) result -> {
            this.logSentPhoto(result);
         }, (io.reactivex.functions.Consumer<Throwable>) error -> {
            this.logSendPhotoError(error);
         }));
      }

      private void logSendPhotoError(Throwable error) throws Exception {
         Log.d("SharePageWebViewActivity", "Something wrong when sent photo");
      }

      private void logSentPhoto(String result) throws Exception {
         Log.d("SharePageWebViewActivity", "Sent photo by email success");
      }
   }
}
