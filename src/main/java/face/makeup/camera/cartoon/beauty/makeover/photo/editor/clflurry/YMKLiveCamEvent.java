package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.content.Intent;
import android.text.TextUtils;

import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.LiveCategoryCtrl;

import java.util.ArrayList;
import java.util.List;

/**
 * YMK_LiveCam: operations in the live makeup camera. The camera's state that every operation
 * reports (where it was opened from, the feature chosen, whether a photo was taken, the hot-sale
 * look) is static and is kept until the camera sets it again.
 */
public class YMKLiveCamEvent extends BaseEvent {
    public enum Operation {
        LOOKS("looks"),
        MAKEUP("makeup"),
        EFFECT("effect"),
        FEATURE_CLICK("feature_click"),
        FEATURE_SLIP("feature_slip"),
        LOOKS_CLICK("looks_click"),
        LOOKS_SLIP("looks_slip"),
        MORE_LOOKS("more_looks"),
        MORE_PREMIUM("more_premium"),
        DOWNLOAD("download"),
        DELETE_MY_LOOK("delete_my_look"),
        DELETE_PF_LOOK("delete_pf_look"),
        HOT_SALE("hot_sale"),
        TAB_PAGE_SHOW("tab_page_show"),
        COLOR_INTENSITY("color_intensity"),
        SHINE_INTENSITY("shine_intensity"),
        ADD_TO_CART("add_to_cart"),
        ADD_TO_CART_ON_BALL("add_to_cart_on_ball"),
        ADD_ALL_TO_CART("add_all_to_cart"),
        ONE_TO_ONE_ICON("1to1_icon"),
        ONE_TO_ONE_LINK("1to1_link"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /**
     * Which camera page the operation came from.
     */
    public enum Mode {
        NONE(""),
        CAMERA("camera"),
        ;

        private final String name;

        Mode(String name) {
            this.name = name;
        }
    }

    /**
     * The route of a shop look's button (see CloudLookManager.getButtonRoute).
     */
    public enum ButtonRoute {
        A, B, C
    }

    /**
     * Where the camera was opened from. Openers put it into the camera's intent; the camera reads
     * it back with {@link #record(Intent)}.
     */
    public enum Source {
        OTHERS("others"),
        LAUNCHER("launcher"),
        PREVIEW_PAGE("preview_page"),
        RESULT_PAGE_CAM("resultpage_cam"),
        ALBUM_CAM("album_cam"),
        AI_CAM("ai_cam"),
        BARCODE_SCAN("barcode_scan"),
        STORE_BACK("store_back"),
        ONE_TO_ONE_HISTORY("1to1_history"),
        DEEP_LINK("deeplink"),
        ;

        static final String EXTRA_KEY = "YMK_LIVE_CAM_SOURCE";

        private final String name;

        Source(String name) {
            this.name = name;
        }

        public void putTo(final Intent intent) {
            intent.putExtra(EXTRA_KEY, name());
        }

        public void writeTo(final Intent intent) {
            putTo(intent);
        }

        public void addToIntent(final Intent intent) {
            putTo(intent);
        }

        /**
         * Takes the source from the intent. An intent with a deep link and no source counts as
         * DEEP_LINK; any other intent without one leaves the source as it is.
         */
        public static void record(final Intent intent) {
            if (intent == null) {
                return;
            }
            final String value = intent.getStringExtra(EXTRA_KEY);
            if (!TextUtils.isEmpty(value)) {
                for (Source s : values()) {
                    if (s.name().equals(value)) {
                        setSource(s);
                        return;
                    }
                }
            } else if (intent.getData() != null) {
                setSource(DEEP_LINK);
            }
        }

        public static void updateFromIntent(final Intent intent) {
            record(intent);
        }

        public static void parseSource(final Intent intent) {
            record(intent);
        }
    }

    private static Source source = Source.OTHERS;
    private static boolean logged = false;
    private static boolean photoTaken = false;
    private static boolean featureClicked = false;
    private static boolean tabClicked = false;
    private static String feature = "";
    private static String hotSaleId = "";
    private static String hotSaleName = "";
    private static Mode lookMode = Mode.NONE;
    private static LiveCategoryCtrl.TabCategory lookTab = LiveCategoryCtrl.TabCategory.NONE;

    private final List<String> productFeatures = new ArrayList<>();
    private final List<String> productSkuGuids = new ArrayList<>();
    private final List<String> productItemGuids = new ArrayList<>();

    public YMKLiveCamEvent(final Operation operation, final Mode mode, final LiveCategoryCtrl.TabCategory tab) {
        super("YMK_LiveCam");
        ensureParams();
        params.put("ver", "1");
        params.put("operation", operation.name);
        params.put("source", source.name);
        if (mode != null && mode != Mode.NONE) {
            params.put("mode", mode.name);
        }
        if (tab != null && tab != LiveCategoryCtrl.TabCategory.NONE) {
            params.put("tab", tab.getEventName());
        }
        if (!TextUtils.isEmpty(feature)) {
            params.put("feature", feature);
        }
        params.put("photo_taken", yesNo(photoTaken));
        params.put("feature_clicked", yesNo(featureClicked));
        params.put("tab_clicked", yesNo(tabClicked));
        if (operation == Operation.HOT_SALE) {
            params.put("hot_sale_id", hotSaleId);
            params.put("hot_sale_name", hotSaleName);
        }
        if (operation == Operation.DOWNLOAD && lookMode != Mode.NONE) {
            params.put("look_mode", lookMode.name);
            params.put("look_tab", lookTab.getEventName());
        }
    }

    /**
     * The product added to the cart.
     */
    public YMKLiveCamEvent setProduct(final YMKFeatures.EventFeature feature, final String skuGuid, final String skuItemGuid) {
        productFeatures.clear();
        productSkuGuids.clear();
        productItemGuids.clear();
        return addProduct(feature, skuGuid, skuItemGuid);
    }

    public YMKLiveCamEvent setSkuInfo(final YMKFeatures.EventFeature feature, final String skuGuid, final String skuItemGuid) {
        return setProduct(feature, skuGuid, skuItemGuid);
    }

    /**
     * One more product; products are sent as comma-joined lists in the order added.
     */
    public YMKLiveCamEvent addProduct(final YMKFeatures.EventFeature feature, final String skuGuid, final String skuItemGuid) {
        productFeatures.add(feature != null ? feature.getFeatureName() : "");
        productSkuGuids.add(skuGuid != null ? skuGuid : "");
        productItemGuids.add(skuItemGuid != null ? skuItemGuid : "");
        params.put("feature_list", TextUtils.join(",", productFeatures));
        params.put("sku_guid_list", TextUtils.join(",", productSkuGuids));
        params.put("item_guid_list", TextUtils.join(",", productItemGuids));
        return this;
    }

    /**
     * Adds the look in use (EventHelper's look GUID).
     */
    public YMKLiveCamEvent withLook() {
        params.put("look_guid", EventHelper.getLookGuid());
        return this;
    }

    /**
     * The number of favorite looks, of the app's looks among them, and of the user's own.
     */
    public YMKLiveCamEvent lookTotals(final int favoriteTotal, final int pfLookTotal, final int myLookTotal) {
        params.put("favorite_total", String.valueOf(favoriteTotal));
        params.put("pf_look_total", String.valueOf(pfLookTotal));
        params.put("my_look_total", String.valueOf(myLookTotal));
        return this;
    }

    /**
     * The first operation sent after the camera (re)started is flagged as "first".
     */
    @Override
    public void send() {
        params.put("first", yesNo(!logged));
        logged = true;
        addCommonParams(params);
        super.send();
    }

    public static void setSource(final Source source) {
        YMKLiveCamEvent.source = source;
    }

    /**
     * A camera page clears it when it starts, so that its first operation is flagged.
     */
    public static void setLogged(final boolean logged) {
        YMKLiveCamEvent.logged = logged;
    }

    public static void setEnabled(final boolean logged) {
        setLogged(logged);
    }

    public static void setPhotoTaken(final boolean photoTaken) {
        YMKLiveCamEvent.photoTaken = photoTaken;
    }

    public static void setFeature(final String feature) {
        YMKLiveCamEvent.feature = feature;
    }

    public static void setFeatureClicked(final boolean clicked) {
        featureClicked = clicked;
    }

    public static void setTabClicked(final boolean clicked) {
        tabClicked = clicked;
    }

    public static void setHotSaleId(final String id) {
        hotSaleId = id;
    }

    public static void setHotSaleName(final String name) {
        hotSaleName = name;
    }

    /**
     * Remembers the page a look download started from; the DOWNLOAD operation reports it.
     */
    public static void saveLookSource(final Mode mode, final LiveCategoryCtrl.TabCategory tab) {
        lookMode = mode != null ? mode : Mode.NONE;
        lookTab = tab != null ? tab : LiveCategoryCtrl.TabCategory.NONE;
    }
}
