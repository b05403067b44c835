/*
 * Turns a SKU item's shopping, free-sample and more-info URIs into activity launches. Each public
 * method first drops the request when its URI is null or has an empty string form. Shopping picks
 * one of three routes: the in-app web shop for enabled shop items, the discover web shop when the
 * launching intent is in shop camera mode, or a VIEW intent. VIEW intents are built in a fixed
 * chain: buildIntent, then buildViewIntent, toFullUrl, buildFeatureRoomUri and buildTrackedUri.
 * That chain wraps non-http URIs, appends tracking parameters and restricts the intent to the
 * app's own package.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.DiscoverWebShopActivity;
import com.cyberlink.beautycircle.controller.activity.PfWebShopActivity;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ShareUriUtils;
import com.pf.common.utility.UrlBuilder;
import com.pf.common.utility.UrlUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SponsorConsultActivity;

import java.net.URI;

/**
 * Stateless strategy, so one instance can serve any number of items and activities.
 */
public class GenericItemAction implements ItemAction {

    @Override
    public void openShoppingCart(Activity activity,SkuUnit2.SkuItem<?> skuItem) {
        if (!isValidUri(skuItem.getShoppingUri())) {
            return;
        }
        // The intent that started the current activity; its ShopCameraMode and SourceType extras
        // steer the second branch.
        Intent intent = activity.getIntent();
        // Enabled shop items are checked first, so they reach the in-app web shop even in shop
        // camera mode.
        if (skuItem.isShopItem() && skuItem.isShopEnabled()) {
            Intent shop = new Intent(activity, PfWebShopActivity.class);
            shop.putExtra("RedirectUrl", new UrlBuilder(skuItem.getShoppingUri().toString()).build());
            activity.startActivity(shop);
        } else if (intent != null && intent.getBooleanExtra("ShopCameraMode", false)) {
            URI uri = skuItem.getShoppingUri();
            // A shopping URI with no query string starts nothing at all in camera mode.
            if (!TextUtils.isEmpty(uri.getQuery())) {
                UrlBuilder builder =  new UrlBuilder(uri.toString());
                // The query's RedirectUrl parameter wins; ShareUriUtils is asked only when that
                // parameter is missing or empty.
                String url = builder.getParameter("RedirectUrl");
                if (TextUtils.isEmpty(url)) {
                    url = ShareUriUtils.getRedirectUrl(UrlUtils.toUri(uri.toString()));
                }
                // If neither source gives a URL, the click ends silently with no activity started.
                if (!TextUtils.isEmpty(url)) {
                    Intent discover = new Intent(activity, DiscoverWebShopActivity.class);
                    discover.putExtra("RedirectUrl", url);
                    // The launching activity's SourceType is copied so the discover shop keeps the
                    // original source.
                    discover.putExtra("SourceType", intent.getStringExtra("SourceType"));
                    discover.putExtra("ShopCameraMode", true);
                    activity.startActivity(discover);
                }
            }
        } else {
            // Passing false means shopping never falls back to the consult screen, even for a
            // non-http URI.
            Intent cart = buildIntent(activity,skuItem,skuItem.getShoppingUri(), false);
            // Analytics info for the click, tagged "purchase", with the feature taken from the SKU
            // type's beauty mode.
            cart.putExtra(
                    "FEATURE_ROOM_PROMOTE_BUTTON_INFO",
                    new YMKClickFeatureRoomPromotionButtonEvent.ClickEventBuilder(skuItem.getSkuId(), skuItem.getId(), "purchase")
                            .setFeature(SkuTemplateUtils.getBeautyMode(skuItem.getSku().getType()).getEventFeature())
                            .build().getInfo());
            // Debug output only; resolveActivity gives null when no installed activity matches the
            // package-restricted intent.
            Log.debug("FABRIC_173212_TAG", "GenericItemAction openShoppingCart - intent.resolveActivity" + cart.resolveActivity(Globals.getInstance().getPackageManager()));
            activity.startActivity(cart);
        }
    }

    @Override
    public void openFreeSample(Activity activity,SkuUnit2.SkuItem<?> skuItem) {
        if (!isValidUri(skuItem.getFreeSampleUri())) {
            return;
        }

        // Like shopping, free-sample URIs are never diverted to the consult screen.
        Intent intent2 = buildIntent(activity, skuItem, skuItem.getFreeSampleUri(),false);
        intent2.putExtra(
                "FEATURE_ROOM_PROMOTE_BUTTON_INFO",
                new YMKClickFeatureRoomPromotionButtonEvent.ClickEventBuilder(skuItem.getSkuId(), skuItem.getId(), "free_sample")
                        .setFeature(SkuTemplateUtils.getBeautyMode(skuItem.getSku().getType()).getEventFeature())
                        .build().getInfo());
        activity.startActivity(intent2);
    }

    @Override
    public void openMoreInfo(Activity activity,SkuUnit2.SkuItem<?> skuItem) {
        if (!isValidUri(skuItem.getMoreInfoUri())) {
            return;
        }

        // Only more-info uses the filter: a non-http URI opens SponsorConsultActivity instead of a
        // VIEW intent.
        Intent intent1 = buildIntent(activity, skuItem, skuItem.getMoreInfoUri(),true);
        intent1.putExtra(
                "FEATURE_ROOM_PROMOTE_BUTTON_INFO",
                new YMKClickFeatureRoomPromotionButtonEvent.ClickEventBuilder(skuItem.getSkuId(), skuItem.getId(), "more_info")
                        .setFeature(SkuTemplateUtils.getBeautyMode(skuItem.getSku().getType()).getEventFeature())
                        .build().getInfo());
        activity.startActivity(intent1);

    }

    @Override
    public void openInBeautyCircle(Activity activity,SkuUnit2.SkuItem<?> skuItem) {
        if (!isValidUri(skuItem.getMoreInfoUri())) {
            return;
        }
        // Reuses the more-info URI, but hands it to Intents.openSkuPage directly, so no tracking
        // parameters or package restriction are added here.
        Intents.openSkuPage(activity,skuItem.getMoreInfoUri().toString(),skuItem.getId(),true);
    }

    /**
     * Precondition: when filterNonHttpScheme is false, uri must be non-null, because toFullUrl
     * reads it directly; the public callers ensure this through isValidUri.
     */
    private static Intent buildIntent(Activity activity, SkuUnit2.SkuItem<?>  skuItem,URI uri,boolean filterNonHttpScheme ) {
        // With the filter on, a null URI also goes to the consult intent rather than failing.
        if(filterNonHttpScheme&& (uri==null || !ActionUrlHelper.isHttpScheme(uri.getScheme())))
            return  buildConsultIntent(activity,skuItem).setPackage(activity.getPackageName());
        else
           return buildViewIntent(skuItem,uri).setPackage(activity.getPackageName());
    }

    private static Intent buildViewIntent(SkuUnit2.SkuItem<?> skuItem,URI url) {
        // The URL gets its tracking parameters first and is then converted by ActionUrlHelper into
        // the URI the VIEW intent carries.
        Uri uri = buildFeatureRoomUri(skuItem, toFullUrl(url));
        return new Intent("android.intent.action.VIEW", ActionUrlHelper.toActionUri(uri));
    }

    /**
     * An http URI is returned as is; any other scheme is URL-encoded as a whole and placed after
     * ACTION_URL_PREFIX, so its own query survives as one encoded value.
     */
    private static String toFullUrl(URI uri) {
        String str = uri.toString();
        if (!ActionUrlHelper.isHttpScheme(uri.getScheme())) {
            str = ActionUrlHelper.ACTION_URL_PREFIX + UrlUtils.encode(str);
        }
        return str;
    }

    private static Uri buildFeatureRoomUri(SkuUnit2.SkuItem<?> skuItem, String str) {
        return buildTrackedUri(skuItem, str, "feature_room");
    }

    private static Uri buildTrackedUri(SkuUnit2.SkuItem<?> skuItem, String pre, String trackedSource) {
        String guid = skuItem.getId();
        // Appended as raw text rather than through UrlBuilder, so it joins whatever query string
        // pre already holds.
        if (PackageUtils.isShopSupported() && pre.contains("youcamshop.com") && pre.contains("product")) {
            pre += "&openby=shop";
        }
        UrlBuilder x2 = new UrlBuilder(pre);
        // Three tracking parameters: source, SKU id and the item guid read above.
        x2.appendParameter("SourceType", trackedSource);
        x2.appendParameter("SkuId", skuItem.getSkuId());
        x2.appendParameter("SkuItemGuid", guid);
        return Uri.parse(x2.build());
    }

    private static Intent buildConsultIntent(Activity activity, SkuUnit2.SkuItem<?> skuItem) {
        return new Intent(activity, SponsorConsultActivity.class)
                .putExtra("URL_CONTENT", new SkuTemplateUtils.SkuTryItUrl(skuItem.getSkuType(), skuItem.getSkuId(),
                        skuItem.getId(), skuItem.getId()));
    }

    private boolean isValidUri(URI uri) {
        // Only null and an empty string form are rejected; the URI's scheme or host is not checked
        // here.
        return uri != null && !uri.toString().isEmpty();
    }
}
