/*
 * Builds a TemplateInfo for a look through one asynchronous chain of steps. An entitled user gets
 * a promotion check, and everyone else gets IapUtils.NONE. The availability and product id are
 * copied in, and the Stylist renders a preview. SampleImageExporter then writes the sample and
 * detail images, and for non-contest looks the template data is created on a background pool. All
 * steps fill the same TemplateInfo instance, which is the chain's final result. The class also
 * draws chosen rows of a DetailAdapter into off-screen bitmaps 1080 px wide, and derives the
 * share-look file paths from the look id.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureChain;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionHelper;
import com.pf.common.utility.ViewGroupHelper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.editview.savemylook.DetailAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.ContestShareUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SampleCatalog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IapUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Callable;

public class LookTemplateExporter {
    public static ListenableFuture<TemplateInfo> loadTemplate(final String lookId, final PanelDataCenter.LookType lookType, final Activity activity, DataEditCenter dataEditCenter) {
        final TemplateInfo info = new TemplateInfo();
        final String sampleImageKey = SampleCatalog.getSampleImageKey();
        // A user who is not entitled skips the promotion check entirely, so available and
        // productId come from IapUtils.NONE.
        ListenableFuture<IapUtils.PromotionResult> future = IAPInfo.getInstance().isEntitled() ?
                IapUtils.checkPromotion(dataEditCenter) :
                Futures.immediateFuture(IapUtils.NONE);
        // Each step runs only after the previous future succeeds; a failure anywhere fails the
        // returned future.
        return FutureChain.of(future)
                .map(new Function<IapUtils.PromotionResult, IapUtils.PromotionResult>() {
                    @Override
                    public IapUtils.PromotionResult apply(IapUtils.PromotionResult promotion) {
                        return applyProductInfo(info, promotion);
                    }
                }, CallingThread.ANY)
                .then(new AsyncFunction<IapUtils.PromotionResult, Object>() {
                    @Override
                    public ListenableFuture<Object> apply(IapUtils.PromotionResult input) throws Exception {
                        // The preview's result becomes the Bitmap input of the SampleImageExporter
                        // step that follows.
                        return loadStylist(activity, input);
                    }
                })
                .then(new SampleImageExporter(activity, info, lookId, lookType, sampleImageKey))

                .then(new AsyncFunction<String, TemplateInfo>() {
                    @Override
                    public ListenableFuture<TemplateInfo> apply(String input) throws Exception {
                        // Contest looks return info without templateData, so that field stays null
                        // for them.
                        if (ContestShareUnit.isContestLook(lookId)) return Futures.immediateFuture(info);

                        ListenableFutureTask<TemplateInfo> exportTemplate = ListenableFutureTask.create(new Callable<TemplateInfo>() {
                            @Override
                            public TemplateInfo call() throws Exception {
                                // SupportMode.EDIT is passed only for user-made looks, otherwise
                                // null; input is the sample URI or null.
                                info.templateData = TemplateUtils.createTemplate(EditorFacade.getEditData(), (lookType == PanelDataCenter.LookType.USERMADE) ? PanelDataCenter.SupportMode.EDIT : null, input);
                                return info;
                            }
                        });
                        // The task itself is the returned future, so the chain completes when
                        // createTemplate finishes on the AsyncTask pool.
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(exportTemplate);
                        return exportTemplate;
                    }
                });
    }

    private static IapUtils.PromotionResult applyProductInfo(TemplateInfo info, IapUtils.PromotionResult promotion) {
        // A null promotion throws here and fails the chain before any rendering starts.
        info.available = Objects.requireNonNull(promotion).isAvailable;
        info.productId = promotion.collectionGuid;

        return promotion;
    }

    /**
     * The promotion result is not used; only the preview render is started.
     */
    private static ListenableFuture loadStylist(Activity activity, IapUtils.PromotionResult result) throws Exception {
        return Stylist.getInstance().renderPreview(ActivityGuard.of(activity), false);
    }

    /**
     * Only the detail section rows are drawn, with purchase controls hidden, into one tall bitmap.
     */
    static Bitmap renderDetailSectionBitmap(Activity activity, DetailAdapter detailAdapter) {
        final ViewGroup root = inflateDetailLayout(activity);
        addDetailItems(detailAdapter, root);
        return captureView(activity, root);
    }

    public static Bitmap renderProductBitmap(Activity activity, DetailAdapter detailAdapter) {
        final ViewGroup root = inflateDetailLayout(activity);
        addProductItems(detailAdapter, root);
        return captureView(activity, root);
    }

    private static ViewGroup inflateDetailLayout(Activity activity) {
        return (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.unit_look_details, null, false);
    }

    // Lays the view out at screen width, draws it and scales the result to 1080 px wide.
    private static Bitmap captureView(Activity activity, View root) {
        Resources r = activity.getResources();
        int widthPixels = r.getDisplayMetrics().widthPixels;
        // An UNSPECIFIED height lets the layout take its full content height, so every added row
        // ends up in the capture.
        root.measure(View.MeasureSpec.makeMeasureSpec(widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());

        Bitmap bitmap = Bitmaps.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        root.draw(c);

        // For example, a 720 px wide screen gives a scale of 1.5, so a 720×2000 capture becomes
        // 1080×3000.
        float scale = 1080f / root.getWidth();
        return Bitmap.createScaledBitmap(bitmap, (int) (root.getWidth() * scale), (int) (root.getHeight() * scale), true);
    }

    /**
     * The row is disabled and its purchase and more-info views are removed, so the exported image
     * shows no buttons.
     */
    private static void hidePurchaseButtons(DetailAdapter.DetailViewHolder holder) {
        holder.itemView.setEnabled(false);
        ViewGroupHelper.findViews(holder.itemView, R.id.details_purchase, R.id.details_more_info).setVisibility(View.GONE);
    }

    /**
     * Items are added in adapter order, and items whose view type is not in types are skipped.
     * Each matching item gets a new holder bound at its position, so rows look as they do in the
     * list.
     */
    private static void addItemsOfTypes(final DetailAdapter adapter, final ViewGroup root, Collection<DetailAdapter.ViewType> types) {
        for (int i = 0; i < adapter.getDataCount(); i++) {
            DetailAdapter.DetailItem detailItem = adapter.getItem2(i);
            if (!types.contains(detailItem.viewType)) {
                continue;
            }
            // The holder comes from the adapter's own factory for the item's view type.
            final DetailAdapter.DetailViewHolder holder = adapter.onCreateViewHolder(root, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            hidePurchaseButtons(holder);
            root.addView(holder.itemView);
        }
    }

    private static void addProductItems(DetailAdapter adapter, final ViewGroup root) {
        // The product section header and both single- and multi-product rows make up the product
        // image.
        addItemsOfTypes(adapter, root, Arrays.asList(DetailAdapter.ViewType.SECTION_PRODUCT, DetailAdapter.ViewType.PRODUCT, DetailAdapter.ViewType.PRODUCTS));
    }

    private static void addDetailItems(DetailAdapter adapter, final ViewGroup root) {
        // The detail section header is added to the adapter's supported view types.
        addItemsOfTypes(adapter, root, CollectionHelper.concat(Collections.singletonList(DetailAdapter.ViewType.SECTION_DETAIL), DetailAdapter.SUPPORTED_VIEW_TYPES));
    }

    /**
     * Product rows are appended before detail rows into the same root.
     */
    public static void addAllItems(DetailAdapter adapter, final ViewGroup root) {
        addProductItems(adapter, root);
        addDetailItems(adapter, root);
    }

    /**
     * This shared result object is filled step by step by the template chain and
     * SampleImageExporter.
     */
    public static class TemplateInfo {
        public String templateData;
        public boolean available;
        public String productId;
        public String sampleImagePath;
        public String productDetailsPath;
        public String lookDetailsPath;

        /**
         * A look is eligible only when the promotion is available and a non-empty product id was
         * recorded.
         */
        public boolean isEligible() {
            return available && !TextUtils.isEmpty(productId);
        }
    }

    static String getProductDetailsPath(String lookId) {
        // For example, look id "abc" maps to abc_product_details.jpg in the share-look directory.
        return new File(TemplateBuilder.getShareLookDir(), lookId + "_product_details.jpg").getPath();
    }

    static String getLookDetailsPath(String lookId) {
        return new File(TemplateBuilder.getShareLookDir(), lookId + "_look_details.jpg").getPath();
    }

    static String getSampleImagePath(String lookId) {
        // Both the preview sample and the later exported sample are written to this same path, so
        // the second write replaces the first.
        return new File(TemplateBuilder.getShareLookDir(), lookId + ".jpg").getPath();
    }
}
