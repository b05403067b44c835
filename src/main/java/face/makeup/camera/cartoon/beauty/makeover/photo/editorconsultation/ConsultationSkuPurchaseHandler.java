/*
 * Replaces the shopping-cart, free-sample and more-info actions of GenericItemAction in
 * consultation mode. When the QR code page is available, each action goes to openPurchaseUrl;
 * otherwise the inherited behavior runs. openPurchaseUrl opens QRCodeWebViewActivity with a
 * consultation URL built from brand, store, guide, sku and item ids. Without a consultation URL it
 * instead opens the item's own URI in a viewer, with tracking parameters added.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pf.common.utility.UriHelper;
import com.pf.common.utility.UrlBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.GenericItemAction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.QRCodeWebViewActivity;

import java.net.URI;

public class ConsultationSkuPurchaseHandler extends GenericItemAction {

    /**
     * Override when consultation mode need qr code support, but keep the old browser way when qr code not support
     */
    @Override
    public void openShoppingCart(Activity activity, SkuUnit2.SkuItem<?> item) {
        if (isQrEnabled()) {
            openPurchaseUrl(activity, item, item.getShoppingUri());
        } else {
            super.openShoppingCart(activity, item);
        }
    }

    /**
     * Override when consultation mode need qr code support, but keep the old browser way when qr code not support
     */
    @Override
    public void openFreeSample(Activity activity, SkuUnit2.SkuItem<?> item) {
        if (isQrEnabled()) {
            openPurchaseUrl(activity, item, item.getFreeSampleUri());
        } else {
            super.openFreeSample(activity, item);
        }
    }


    /**
     * Override when consultation mode need qr code support, but keep the old browser way when qr code not support
     */
    @Override
    public void openMoreInfo(Activity activity, SkuUnit2.SkuItem<?> item) {
        if (isQrEnabled()) {
            openPurchaseUrl(activity, item, item.getMoreInfoUri());
        } else {
            super.openMoreInfo(activity, item);
        }
    }

    /**
     * Redirect to purchase url or browser alternatively
     */
    private static void openPurchaseUrl(Activity activity, SkuUnit2.SkuItem<?> item, URI purchaseUri) {

        // A configured consultation URL selects the QR page; the purchaseUri argument is used only
        // in the else branch.
        if (hasPurchaseUrl()) {
            String purchaseUrl = ConsultationModeUnit.getBrandSetting().getConsultationUrl();

            // Parameters are appended after any query the configured URL already carries. For
            // example, a URL with a=1 keeps a=1 and gains BrandId, StoreId, guideId, skuGUID and
            // itemGUID in that order.
            Uri.Builder uriBuilder = Uri.parse(purchaseUrl).buildUpon();
            uriBuilder.appendQueryParameter("BrandId", ConsultationModeUnit.getBrandSetting().getBrandId());
            uriBuilder.appendQueryParameter("StoreId", ConsultationModeUnit.getStoreId());
            uriBuilder.appendQueryParameter("guideId", ConsultationModeUnit.getGuideId());
            uriBuilder.appendQueryParameter("skuGUID", item.getSkuId());           // SKUGUID
            uriBuilder.appendQueryParameter("itemGUID", item.getItem().getGuid()); //ItemGUID
            purchaseUrl = uriBuilder.build().toString();

            String redirectUrl = WebPageDownloader.getQrCodePagePath();
            // The activity hides its top bar and receives the built URL as QR_CODE_URL. It also
            // gets a promotion-button event tagged purchase, serialized to JSON.
            activity.startActivity(new Intent(activity, QRCodeWebViewActivity.class)
                    .putExtra("HideTopBar", true)
                    .putExtra("QR_CODE_URL", purchaseUrl)
                    .putExtra("CONSULTANT_NAME", ConsultationModeUnit.getConsultantName())
                    .putExtra("RedirectUrl", TextUtils.isEmpty(redirectUrl) ? "" : "file://" + redirectUrl)
                    .putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO",
                            new YMKClickFeatureRoomPromotionButtonEvent.ButtonEvent(item.getSkuId(), item.getItem().getGuid(), "purchase").build().toJson()));

        } else {
            activity.startActivity(buildViewIntent(item, purchaseUri));
        }
    }

    private static Intent buildViewIntent(SkuUnit2.SkuItem<?> item, URI uri) {
        // The URI is first made into a full URL, then tracking parameters are added, and
        // ActionUrlHelper turns the result into a URI an ACTION_VIEW intent can open.
        Uri builtUri = buildFeatureRoomUri(item, toFullUrl(uri));
        return new Intent(Intent.ACTION_VIEW, ActionUrlHelper.toViewableUri(builtUri));
    }

    private static Uri buildFeatureRoomUri(SkuUnit2.SkuItem<?> item, String url) {
        return buildTrackedUri(item, url, "feature_room");
    }

    private static Uri buildTrackedUri(SkuUnit2.SkuItem<?> item, String url, String sourceType) {
        String itemGuid = item.getItem().getGuid();

        // Adds SourceType, SkuId, SkuItemGuid and openby=qrcode; every caller in this class passes
        // feature_room as the source type.
        UrlBuilder builder = new UrlBuilder(url);
        builder.addParameter("SourceType", sourceType);
        builder.addParameter("SkuId", item.getSkuId());
        builder.addParameter("SkuItemGuid", itemGuid);
        builder.addParameter("openby", "qrcode");
        return Uri.parse(builder.build());
    }

    private static String toFullUrl(URI uri) {
        String uriString = uri.toString();
        // A URI whose scheme ActionUrlHelper supports is used as is; any other URI is encoded
        // whole and appended to DEFAULT_PREFIX.
        return ActionUrlHelper.isSupportedScheme(uri.getScheme()) ? uriString : ActionUrlHelper.DEFAULT_PREFIX + UriHelper.encode(uriString);
    }

    private static boolean isQrEnabled() {
        // QR support depends only on the downloaded QR code page, not on the consultation URL. So
        // with the page present and no URL, the item URI still opens with tracking instead of the
        // inherited behavior.
        return WebPageDownloader.hasQrCodePage();
    }

    private static boolean hasPurchaseUrl() {
        return !TextUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getConsultationUrl());
    }
}
