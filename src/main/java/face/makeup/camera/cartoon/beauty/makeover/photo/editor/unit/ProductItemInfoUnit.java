/*
 * Shows a product's prices, brand, names and logos in a panel found inside a parent view, and
 * keeps the logo files that panel reads. loadProduct reads the vendor label on the database
 * scheduler, then binds it on the main thread through bindSkuInfo, which also starts an app-link
 * transfer task and picks a series or customer logo. The static download methods fetch logos and
 * save id-to-local-path maps in PreferenceHelper, and bindSeriesLogo later reads those maps. If
 * the parent has no product_item_info view, the constructor stops early and every other view field
 * stays null. applyOrientation swaps the text-view fields, so later binds write to the rotated
 * set.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.transfer.FileTransferManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CustomerListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetCustomerInfoResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.CustomerInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.CustomerInfo2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.CustomerLogoFetcher;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ModifiedDateCacheUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VendorLabelUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import io.reactivex.CompletableSource;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.Collection;

import org.json.JSONObject;

import w.OutlineTextView;

public class ProductItemInfoUnit {

    private final String appLinkBase;
    private final BeautyMode beautyMode;
    private final View itemInfoView;
    private View textInfoView;
    private TextView sellingPriceView;
    private TextView originalPriceView;
    private TextView brandNameView;
    private OutlineTextView itemNameView;
    private OutlineTextView productNameView;
    private TextView measuredNameView;
    private FileTransferManager productController;
    private ImageView logoView;
    private ImageView seriesLogoView;
    /**
     * Transfer task of the last app link started; it is kept so that the next loadProduct can
     * cancel it.
     */
    private FileTransferManager.TransferTask pendingAppLinkRequest;

    /**
     * Looks up every child view once. Callers should check isReady() before binding, because the
     * bind methods touch the brand and name views without null checks.
     */
    public ProductItemInfoUnit(BeautyMode beautyMode, View parentView) {
        this.beautyMode = beautyMode;

        appLinkBase = "android-app://" + Globals.getInstance().getApplicationContext().getPackageName() + "/ymk/action/pickphoto/";
        itemInfoView = parentView.findViewById(R.id.product_item_info);
        if (itemInfoView == null) {
            return;
        }

        textInfoView = itemInfoView.findViewById(R.id.product_text_info);
        sellingPriceView = (TextView) itemInfoView.findViewById(R.id.product_selling_price);
        originalPriceView = (TextView) itemInfoView.findViewById(R.id.product_original_price);
        if (originalPriceView != null) {
            // The strike-through marks the pre-discount price, which bindProductInfo and
            // bindSkuInfo show only when the response reports a discount.
            originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        brandNameView = (TextView) itemInfoView.findViewById(R.id.product_brand_name);
        itemNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_item_name);
        productNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_name);
        measuredNameView = (TextView) itemInfoView.findViewById(R.id.product_name_measured_view);
        logoView = (ImageView) itemInfoView.findViewById(R.id.product_logo);
        seriesLogoView = (ImageView) itemInfoView.findViewById(R.id.product_series_logo);

        // Must run before any bind, because startAppLinkRequest uses productController without a
        // null check.
        initController();

        if (ConsultationModeUnit.useOutlineText()) {
            // Styles only the portrait name views found above. Views that applyOrientation swaps
            // in later keep their own layout styling.
            applyOutlineStyle();
        }
    }

    private void applyOutlineStyle() {
        productNameView.setAlpha(1.0f);
        productNameView.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
        productNameView.setOutlineWidth(2.0f);
        productNameView.setOutlineColor(Color.BLACK);

        itemNameView.setAlpha(1.0f);
        itemNameView.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
        itemNameView.setOutlineWidth(2.0f);
        itemNameView.setOutlineColor(Color.BLACK);
    }

    /**
     * Shuts down the transfer manager that initController obtained through getInstance. Any
     * pending app-link task goes with it.
     */
    public void release() {
        releaseController();
    }

    private void initController() {
        // cancelAll drops every task already queued on the instance returned by getInstance, so a
        // new unit starts with no leftover transfers.
        productController = FileTransferManager.getInstance();
        productController.cancelAll();
    }

    private void releaseController() {
        if (productController != null) {
            productController.shutdown();
        }
    }

    /**
     * Builds appLinkPath + "?SkuGuid=" + skuGuid + "&SkuItemGuid=" + skuItemGuid +
     * "&SourceType=appindexing&SourceId=" + skuGuid onto appLinkBase. It then hands the URI to the
     * transfer manager as a named task with an empty third argument. bindSkuInfo passes its slice
     * as skuGuid and its sku guid as skuItemGuid.
     */
    private void startAppLinkRequest(String displayName, String appLinkPath, String skuGuid, String skuItemGuid) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(appLinkBase);
        stringBuilder.append(appLinkPath);
        stringBuilder.append("?SkuGuid=");
        stringBuilder.append(skuGuid);
        stringBuilder.append("&SkuItemGuid=");
        stringBuilder.append(skuItemGuid);
        stringBuilder.append("&SourceType=appindexing&SourceId=");
        stringBuilder.append(skuGuid);
        Uri uri = Uri.parse(stringBuilder.toString());
        // The task is stored before it starts, so cancelAppLinkRequest can still reach it while it
        // runs.
        pendingAppLinkRequest = productController.createTask(uri, displayName, "");
        if (productController != null) {
            productController.startTask(pendingAppLinkRequest);
        }
    }

    /**
     * Clears the field after cancelling, so a second call does nothing.
     */
    private void cancelAppLinkRequest() {
        if (productController != null && pendingAppLinkRequest != null) {
            productController.cancelTask(pendingAppLinkRequest);
            pendingAppLinkRequest = null;
        }
    }

    private void showTextInfo() {
        if (textInfoView != null) {
            textInfoView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isTextInfoVisible() {

        return textInfoView != null && textInfoView.getVisibility() == View.VISIBLE;
    }

    public void hideTextInfo() {

        if (textInfoView != null) {
            // INVISIBLE rather than GONE, so the panel keeps its layout size while the text is
            // hidden.
            textInfoView.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isItemInfoVisible() {
        return itemInfoView != null && itemInfoView.getVisibility() == View.VISIBLE;
    }

    /** True once the parent's product_item_info view was found. */
    public boolean isReady() {
        return itemInfoView != null;
    }

    /** Shows the text info again while the item info is on screen. */
    public void refresh() {
        // Shows the text only while the whole panel is visible; a hidden panel stays hidden.
        if (isItemInfoVisible()) {
            showTextInfo();
        }
    }

    /** Shows the product (sku) name and the item (shade) name; a null name leaves its view as it is. */
    public void setInfo(String productName, String itemName) {
        if (productNameView != null && productName != null) {
            productNameView.setText(productName);
        }
        if (itemNameView != null && itemName != null) {
            itemNameView.setText(itemName);
        }
    }

    public void showItemInfo() {
        if (itemInfoView == null) {
            return;
        }

        // Turns the text on as well, because hideTextInfo may have hidden it while the panel was
        // visible.
        showTextInfo();
        itemInfoView.setVisibility(View.VISIBLE);
    }


    public void hideItemInfo() {
        if (itemInfoView == null) {
            return;
        }

        itemInfoView.setVisibility(View.INVISIBLE);
    }


    /**
     * Binds a store response that is already in hand. Unlike bindSkuInfo, hidden prices use
     * INVISIBLE and the item name is always hidden. Brand, item-name and name views must be
     * non-null, which holds once isReady() is true.
     */
    public void bindProductInfo(QueryProductBySkuResponse productBySkuResponse) {
        if (sellingPriceView != null && originalPriceView != null) {
            // With no original price, both prices are hidden. Otherwise the selling price always
            // shows, and the struck-through original price shows only when the response reports a
            // discount.
            if (TextUtils.isEmpty(productBySkuResponse.formattedOriginalPrice)) {
                originalPriceView.setVisibility(View.INVISIBLE);
                sellingPriceView.setVisibility(View.INVISIBLE);
            } else {
                if (productBySkuResponse.hasDiscount()) {
                    originalPriceView.setText(productBySkuResponse.formattedOriginalPrice);
                    originalPriceView.setVisibility(View.VISIBLE);
                } else {
                    originalPriceView.setVisibility(View.INVISIBLE);
                }
                sellingPriceView.setText(productBySkuResponse.formattedSellingPrice);
                sellingPriceView.setVisibility(View.VISIBLE);
            }
        }

        if (!TextUtils.isEmpty(productBySkuResponse.brandName)) {
            brandNameView.setText(productBySkuResponse.brandName);
            brandNameView.setVisibility(View.VISIBLE);
        } else {
            brandNameView.setVisibility(View.GONE);
        }

        itemNameView.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(productBySkuResponse.productName)) {
            // The measured view gets the same text but stays INVISIBLE, so it takes up the size of
            // the name without drawing it.
            measuredNameView.setText(productBySkuResponse.productName);
            measuredNameView.setVisibility(View.INVISIBLE);
            productNameView.setText(productBySkuResponse.productName);
            productNameView.setVisibility(View.VISIBLE);
        } else {
            measuredNameView.setVisibility(View.GONE);
            productNameView.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels the previous app-link task first, so only the product being loaded gets one. The
     * label lookup runs on DatabaseAccessor.queryScheduler, and the result is delivered on the
     * Android main thread, where the views may be touched.
     */
    public void loadProduct(final String slice, final String skuGuid) {
        cancelAppLinkRequest();

        io.reactivex.Single.fromCallable(() -> ProductItemInfoUnit.this.fetchSkuMetadata(skuGuid))
                .subscribeOn(DatabaseAccessor.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(com.pf.common.rx.RxObservers.fromConsumer((VendorLabelUtils.VendorLabel result) -> ProductItemInfoUnit.this.onSkuInfoLoaded(slice, skuGuid, result)));
    }

    private VendorLabelUtils.VendorLabel fetchSkuMetadata(String skuGuid) throws Exception {
        return VendorLabelUtils.getVendorLabel(beautyMode, skuGuid);
    }

    private void onSkuInfoLoaded(String slice, String skuGuid, VendorLabelUtils.VendorLabel result) throws Exception {
        bindSkuInfo(slice, skuGuid, result);
    }

    /**
     * Prices come from VideoConsultationUtility's product for the sku guid, not from the label.
     * With no product, both price views are GONE. The brand, item name and product name each show
     * only when non-empty, and are GONE otherwise.
     */
    private void bindSkuInfo(String slice, String skuGuid, VendorLabelUtils.VendorLabel result) {
        if (sellingPriceView != null && originalPriceView != null) {
            QueryProductBySkuResponse productBySkuResponse = VideoConsultationUtility.getInstance().getProduct(skuGuid);
            if (productBySkuResponse != null) {
                if (productBySkuResponse.hasDiscount()) {
                    originalPriceView.setText(productBySkuResponse.formattedOriginalPrice);
                    originalPriceView.setVisibility(View.VISIBLE);
                } else {
                    originalPriceView.setVisibility(View.GONE);
                }
                sellingPriceView.setText(productBySkuResponse.formattedSellingPrice);
                sellingPriceView.setVisibility(View.VISIBLE);
            } else {
                originalPriceView.setVisibility(View.GONE);
                sellingPriceView.setVisibility(View.GONE);
            }
        }

        if (!TextUtils.isEmpty(result.getBrandName())) {
            brandNameView.setText(result.getBrandName());
            brandNameView.setVisibility(View.VISIBLE);
        } else {
            brandNameView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(result.getItemName())) {
            itemNameView.setText(result.getItemName());
            itemNameView.setVisibility(View.VISIBLE);
        } else {
            itemNameView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(result.getProductName())) {
            measuredNameView.setText(result.getProductName());
            measuredNameView.setVisibility(View.INVISIBLE);
            productNameView.setText(result.getProductName());
            productNameView.setVisibility(View.VISIBLE);
        } else {
            measuredNameView.setVisibility(View.GONE);
            productNameView.setVisibility(View.GONE);
        }

        // An app link is started only for a non-empty brand. Its display name is brand, a space,
        // then product name, and its path is the label's feature type.
        if (!result.getBrandName().isEmpty()) {
            startAppLinkRequest(result.getBrandName() + " " + result.getProductName(), result.getFeatureType(), slice, skuGuid);
        }

        bindSeriesLogo(result.getMetadata());
    }

    /**
     * In consultation mode the series map comes from the consultation id; otherwise it comes from
     * the stored series logo paths. A non-empty path for the metadata's series id shows the series
     * logo, which stays INVISIBLE in consultation mode, and hides the customer logo. Any other
     * case falls back to the general customer logo found by customer id.
     */
    private void bindSeriesLogo(SkuMetadata skuMetadata) {
        CustomerLogoFetcher.SkuSeriesType skuSeriesType =
                QuickLaunchPreferenceHelper.BrandPreference.isConsultation() ? CustomerLogoFetcher.SkuSeriesType.CONSULTATION : CustomerLogoFetcher.SkuSeriesType.GENERAL;
        String serailizedLogoMap = QuickLaunchPreferenceHelper.BrandPreference.isConsultation() ? QuickLaunchPreferenceHelper.BrandPreference.getConsultationId() : PreferenceHelper.getSkuSeriesLogoPaths();
        String path = CustomerLogoFetcher.getSkuSeriesImagePath(
                skuSeriesType,
                skuMetadata.getSeriesId(),
                serailizedLogoMap);
        if (seriesLogoView != null && !TextUtils.isEmpty(path)) {
            seriesLogoView.setImageURI(Uri.parse(path));
            seriesLogoView.setVisibility(QuickLaunchPreferenceHelper.BrandPreference.isConsultation() ? View.INVISIBLE : View.VISIBLE);
            logoView.setVisibility(View.INVISIBLE);
        } else if (logoView != null) {
            logoView.setImageURI(Uri.parse(CustomerLogoFetcher.getImagePath(CustomerLogoFetcher.Type.GENERAL, skuMetadata.getCustomerId().longValue(), PreferenceHelper.getCustomerLogoPaths())));
            logoView.setVisibility(View.VISIBLE);
            seriesLogoView.setVisibility(View.INVISIBLE);
        }
    }

    public static void downloadCustomerLogos() {
        // Stored customer logo paths mean the download already succeeded, so it runs at most until
        // a success is saved. A failure saves nothing, so the next call tries again.
        if (!TextUtils.isEmpty(PreferenceHelper.getCustomerLogoPaths())) {
            return;
        }

        JSONObject cache = ModifiedDateCacheUtils.CUSTOMER_STATUS.getCache();
        if (cache == null) {
            Log.e("ProductItemInfoUnit", "downloadCustomerLogos json object null");
            return;
        }

        // Customers are parsed from the CUSTOMER_STATUS cache; an empty result skips the download.
        Collection<CustomerInfo> customerInfos = CustomerListResponse.parseCustomers(cache);
        if (customerInfos.isEmpty()) {
            return;
        }

        FutureHelper.addCallback(
                CustomerLogoFetcher.downloadLogos(CustomerLogoFetcher.Type.GENERAL, customerInfos, ConsultationModeUnit.LogoConfig.customerLogoOption),
                new FutureCallback<CustomerLogoFetcher.IdLocalPathMap>() {
                    @Override
                    public void onSuccess(CustomerLogoFetcher.IdLocalPathMap result) {
                        saveLogoPaths(result);
                    }

                    public void saveLogoPaths(CustomerLogoFetcher.IdLocalPathMap idLogoPaths) {
                        // The whole customer-id-to-local-path map is stored in serialized form.
                        // bindSeriesLogo reads it back for its customer-logo fallback.
                        PreferenceHelper.saveCustomerLogoPaths(CustomerLogoFetcher.serializeIdLocalPathMap(idLogoPaths));
                    }

                    @Override
                    public void onFailure(Throwable throwable) {

                    }
                });
    }

    /**
     * Returns a Completable that does nothing until it is subscribed, and then works on the io
     * scheduler. Each response from fetchCustomerLogos is turned into a download of its series
     * logos. The resulting map of series id to local path is merged into the stored series logo
     * paths.
     */
    public static io.reactivex.Completable downloadSkuSeriesLogos(Iterable<SkuMetadata> skuMetadata) {
        return CustomerLogoFetcher
                .fetchCustomerLogos(skuMetadata)
                .flatMapCompletable(new Function<Object, CompletableSource>() {
                    @Override
                    public CompletableSource apply(Object object) throws Exception {
                        return handleResponse((GetCustomerInfoResponse) object);
                    }

                    public CompletableSource handleResponse(GetCustomerInfoResponse response) {
                        // A null response or an empty customer list completes at once, so one
                        // empty reply does not fail the whole Completable.
                        if (response == null) {
                            Log.e("ProductItemInfoUnit", "downloadSkuSeriesLogos response null");
                            return io.reactivex.Completable.complete();
                        }

                        final Collection<CustomerInfo2> customerInfos = response.getCustomers();
                        if (customerInfos.isEmpty()) {
                            Log.e("ProductItemInfoUnit", "downloadSkuSeriesLogos customer is empty");
                            return io.reactivex.Completable.complete();
                        }

                        // Old files are deleted before the new download, so a series whose image
                        // URL changed does not keep its stale file.
                        clearStaleLogos(customerInfos);

                        // fromFuture makes the Completable wait for the download future, whose
                        // callback has stored the new paths.
                        return io.reactivex.Completable.fromFuture(FutureHelper.addCallback(
                                CustomerLogoFetcher.downloadSeriesLogos(CustomerLogoFetcher.SkuSeriesType.GENERAL, customerInfos),
                                new FutureCallback<CustomerLogoFetcher.SkuSeriesIdLocalPathMap>() {
                                    @Override
                                    public void onSuccess(CustomerLogoFetcher.SkuSeriesIdLocalPathMap result) {
                                        saveSeriesLogoPaths(result);
                                    }

                                    public void saveSeriesLogoPaths(CustomerLogoFetcher.SkuSeriesIdLocalPathMap newIdLogoPaths) {
                                        Log.logDebug("ProductItemInfoUnit", "downloadSeriesLogos success");

                                        if (CollectionUtils.isEmpty(newIdLogoPaths)) {
                                            return;
                                        }

                                        // Merges instead of replacing. Series absent from this
                                        // response keep their stored paths, and a series id
                                        // present in both takes the new path through putAll.
                                        CustomerLogoFetcher.SkuSeriesIdLocalPathMap skuSeriesIdLocalPathMap =
                                                CustomerLogoFetcher.deserializeSkuSeriesIdLocalPathMap(PreferenceHelper.getSkuSeriesLogoPaths());
                                        skuSeriesIdLocalPathMap.putAll(newIdLogoPaths);
                                        String deserializeStr = CustomerLogoFetcher.serializeSkuSeriesIdLocalPathMap(skuSeriesIdLocalPathMap);
                                        PreferenceHelper.saveSkuSeriesLogoPaths(deserializeStr);
                                    }

                                    @Override
                                    public void onFailure(Throwable throwable) {
                                        Log.logDebug("ProductItemInfoUnit", "downloadSeriesLogos failed", throwable);
                                    }
                                }));
                    }

                    // Each customer's key is a series id and its value is the current image URL.
                    // The local file is deleted only when a stored URL exists and differs from
                    // that value, and a stored local path exists. For example, a stored URL u1
                    // against a new URL u2 deletes the file saved for u1; a new series, or one
                    // with the same URL, is skipped.
                    private void clearStaleLogos(Iterable<CustomerInfo2> customerInfos) {
                        CustomerLogoFetcher.SkuSeriesIdImageUrlMap oldIdImageUrls = CustomerLogoFetcher.deserializeSkuSeriesIdImageUrlMap(PreferenceHelper.getSkuSeriesImageUrls());
                        if (oldIdImageUrls.isEmpty()) {
                            return;
                        }

                        CustomerLogoFetcher.SkuSeriesIdLocalPathMap oldIdLocalPaths = CustomerLogoFetcher.deserializeSkuSeriesIdLocalPathMap(PreferenceHelper.getSkuSeriesLogoPaths());
                        for (CustomerInfo2 customer : customerInfos) {
                            String oldImageUrl = oldIdImageUrls.get(customer.getKey());
                            if (oldImageUrl == null || oldImageUrl.equals(customer.getValue())) {
                                // New series. Or old url is the same as new url.
                                continue;
                            }

                            String oldLocalPath = oldIdLocalPaths.get(customer.getKey());
                            if (TextUtils.isEmpty(oldLocalPath)) {
                                continue;
                            }

                            File oldFile = new File(oldLocalPath);
                            if (oldFile.exists()) {
                                oldFile.delete();
                            }
                        }
                    }
                }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * ROTATION_90 and ROTATION_270 switch the brand, item-name, name and measured fields to that
     * landscape set and show only its container; every other angle restores the portrait set. Text
     * already shown in the old set is not copied, so a caller must bind again. textInfoView keeps
     * pointing at the portrait container.
     */
    public void applyOrientation(int angle) {
        if (itemInfoView == null) {
            return;
        }
        try {
            // The fields are reassigned before the container lookups. If a landscape id is missing
            // from the layout, findViewById returns null, and the resulting exception is caught
            // below after the fields have already changed.
            switch (angle) {
                case Surface.ROTATION_90: {
                    brandNameView = (TextView) itemInfoView.findViewById(R.id.product_brand_name_landscape_90);
                    itemNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_item_name_landscape_90);
                    productNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_name_landscape_90);
                    measuredNameView = (TextView) itemInfoView.findViewById(R.id.product_name_measured_view_landscape_90);
                    itemInfoView.findViewById(R.id.product_text_info).setVisibility(View.GONE);
                    itemInfoView.findViewById(R.id.product_text_info_landscape_270).setVisibility(View.GONE);
                    itemInfoView.findViewById(R.id.product_text_info_landscape_90).setVisibility(View.VISIBLE);
                    break;
                }
                case Surface.ROTATION_270: {
                    brandNameView = (TextView) itemInfoView.findViewById(R.id.product_brand_name_landscape_270);
                    itemNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_item_name_landscape_270);
                    productNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_name_landscape_270);
                    measuredNameView = (TextView) itemInfoView.findViewById(R.id.product_name_measured_view_landscape_270);
                    itemInfoView.findViewById(R.id.product_text_info).setVisibility(View.GONE);
                    itemInfoView.findViewById(R.id.product_text_info_landscape_270).setVisibility(View.VISIBLE);
                    itemInfoView.findViewById(R.id.product_text_info_landscape_90).setVisibility(View.GONE);
                    break;
                }
                default: {
                    brandNameView = (TextView) itemInfoView.findViewById(R.id.product_brand_name);
                    itemNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_item_name);
                    productNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_name);
                    measuredNameView = (TextView) itemInfoView.findViewById(R.id.product_name_measured_view);

                    itemInfoView.findViewById(R.id.product_text_info).setVisibility(View.VISIBLE);
                    itemInfoView.findViewById(R.id.product_text_info_landscape_270).setVisibility(View.GONE);
                    itemInfoView.findViewById(R.id.product_text_info_landscape_90).setVisibility(View.GONE);
                }
            }
        } catch (Throwable th) {
            Log.d("ProductItemInfoUnit", "", th);
        }
    }
}
