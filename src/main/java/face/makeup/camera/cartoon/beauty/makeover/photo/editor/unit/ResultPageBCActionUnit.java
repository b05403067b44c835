/*
 * Picks community-post actions for the makeup result page or the launcher, fetches matching posts
 * and binds up to three of them into each of up to three cards. The target action comes from the
 * applied template, a random branded SKU or the lipstick color, and feature-room actions come from
 * the enabled beauty modes. Each card's load runs a query that drops posts already shown twice
 * (result page only), cuts a window of at most three posts whose position IntPrefs keeps and image
 * prefetch advances, and hands the page to a CardBinder on the main thread. Analytics go through
 * an EventLogger chosen by source, and initCards must run before showCards, updateCardVisibility
 * or refresh have any cards to act on.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.TutorialTracker;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.perfectcorp.model.Model;
import com.perfectcorp.utility.DeepLinkParser;
import com.perfectcorp.utility.Storage;
import com.pf.common.AppContext;
import com.pf.common.base.ViewHelper;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.IntPrefs;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DisposableHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKDailyHoroscopeEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKResultPageEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.EditData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetResultPagesResponse.ArticleItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.GetResultPagesResponse.ResultListItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.ActionTable;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import w.PfImageView;
import w.ScrollView;

public final class ResultPageBCActionUnit {
    /**
     * TAG is also passed to IntPrefs and appears in every log line of this class.
     */
    private static final String TAG = "ResultPageBCActionUnit";

    // Number of posts shown on one card
    private static final int PAGE_SIZE = 3;
    /**
     * Upper bound on the feature-room action codes kept from the enabled beauty modes; with 8
     * enabled modes only 5 survive the shuffle in toActionCodes.
     */
    private static final int BC_MAX_QUERY_ACTIONS = 5;
    /**
     * A post whose stored count reaches this value is dropped before paging; recordExposures adds
     * 1 per shown page, so a post appears on at most two loads for one history key, and a clicked
     * post is stored at 100 and dropped at once.
     */
    private static final int BC_MAX_EXPOSURE_TIMES = 2;

    /**
     * Action code for the target card; an empty string means there is none, and then the target
     * card queries a feature-room action instead.
     */
    private final String targetAction;
    /**
     * Candidate codes for feature-room queries; queryFeatureRoom removes one random entry per
     * call, so the list shrinks with every card load and refresh.
     */
    private final List<String> featureRoomActions;
    /**
     * Template group id of the edit; it keys into TEMPLATE_TO_ACTION for the first choice of
     * target action.
     */
    private final String groupId;
    /**
     * Decides which EventLogger is used, whether exposure history is kept (LAUNCHER keeps none)
     * and how onDataReady logs.
     */
    private final Source source;
    /**
     * Null for the launcher constructor; the result-page constructor reads settings from it to
     * derive both kinds of action.
     */
    private final EditData dataEditCenter;
    /**
     * Picks which feature-room action each query removes.
     */
    private final Random random = new Random();
    /**
     * Holds the paging position per ActionType constant name; loadItem reads it and prefetchImages
     * moves it forward.
     */
    private final IntPrefs intPrefs = new IntPrefs(TAG);
    /**
     * Set by initCards and read in onDataReady for the launcher source, to re-check card exposure
     * after data arrives.
     */
    private ScrollView scrollView;
    /**
     * One-shot callback, run by the first card whose data binds and then cleared.
     */
    private Runnable pendingAction;

    /**
     * Filled once by initCards in the order target, feature room, optional trending; the order
     * matters because both the target and the feature card queries may remove entries from
     * featureRoomActions.
     */
    private final List<BaseCard> cards = new LinkedList<>();
    /**
     * Chosen once in the constructor from source; every card log call routes through it.
     */
    final EventLogger eventLogger;

    /**
     * Maps template group ids to target action codes; some codes sit under more than one id, and
     * isMappedTemplate checks presence here before resolveTargetAction reads the value.
     */
    private static final ImmutableMap<String, String> TEMPLATE_TO_ACTION = new ImmutableMap.Builder<String, String>()
            .put("151209_AmyAdams_thumb", "CL_Amy_Adams")
            .put("160401_Mothers_day_01", "CL_Beyonce")
            .put("160401_Mothers_day_01_usa", "CL_Beyonce")
            .put("20151204_InStyle_Emma_Roberts", "CL_Emma_Roberts")
            .put("160401_Mothers_day_02", "CL_Gwyneth_Paltrow")
            .put("160401_Mothers_day_02_usa", "CL_Gwyneth_Paltrow")
            .put("160401_Mothers_day_04", "CL_Jessica_Alba")
            .put("160401_Mothers_day_04_usa", "CL_Jessica_Alba")
            .put("160401_Mothers_day_03", "CL_Jennifer_Lopez")
            .put("160401_Mothers_day_03_usa", "CL_Jennifer_Lopez")
            .put("160323_Karrueche_Tran", "CL_Karrueche")
            .put("160503_metgala_01", "CL_Kristen_Stewart")
            .put("160503_metgala_us_01", "CL_Kristen_Stewart")
            .put("160503_metgala_02", "CL_Kylie_Jenner")
            .put("160503_metgala_us_02", "CL_Kylie_Jenner")
            .put("160229_mod_01", "CL_Olivia_Holt")
            .put("Rocky_Barnes_thumb_01", "CL_Rocky_Barnes")
            .put("20151223_Serayah_McNeill", "CL_Serayah")
            .put("160503_metgala_03", "CL_Taylor_Swift")
            .put("160503_metgala_us_03", "CL_Taylor_Swift")
            .put("zd_151021_01", "CL_Zendaya")
            .build();

    /**
     * Action code per beauty mode; its key set also limits which modes BeautyModeFilter reports,
     * and Guava keeps this insertion order until toActionCodes shuffles the list.
     */
    private static final ImmutableMap<BeautyMode, String> BEAUTY_MODE_TO_ACTION = new ImmutableMap.Builder<BeautyMode, String>()
            .put(BeautyMode.LIP_STICK, "Lipstick")
            .put(BeautyMode.SKIN_TONER, "Foundation")
            .put(BeautyMode.EYE_BROW, "Eyebrows")
            .put(BeautyMode.EYE_LASHES, "Eye_lashes")
            .put(BeautyMode.EYE_LINES, "Eye_Liner")
            .put(BeautyMode.FACE_RESHAPER, "Face_Reshape")
            .put(BeautyMode.BLUSH, "Blush")
            .put(BeautyMode.TEETH_WHITENER, "Teeth_Whitener")
            .put(BeautyMode.FACE_CONTOUR, "Face_Contour")
            .put(BeautyMode.CONTOUR_NOSE, "Nose_Enhance")
            .put(BeautyMode.SHINE_REMOVAL, "Shine_Removal")
            .put(BeautyMode.EYE_SHADOW, "Eye_Shadow")
            .put(BeautyMode.WIG, "Wig")
            .put(BeautyMode.EYE_ENLARGER, "Eye_Enlarger")
            .put(BeautyMode.HAIR_DYE, "Hair_Color")
            .put(BeautyMode.EYE_WEAR, "Eye_Wear")
            .put(BeautyMode.BLEMISH_REMOVAL, "Blemish_Removal")
            .put(BeautyMode.EYE_BAG_REMOVAL, "Eye_bag_Removal")
            .put(BeautyMode.SKIN_SMOOTHER, "Skin_Smoother")
            .build();

    /**
     * Eye-lash settings are split by sub type: EYELASHES gets its own code, while MASCARA and NONE
     * share the plain eye-lash code that BEAUTY_MODE_TO_ACTION also uses.
     */
    private static final ImmutableMap<ItemSubType, String> ITEM_SUB_TYPE_TO_ACTION = ImmutableMap.of(
            ItemSubType.EYELASHES, "Fake_Eyelash", ItemSubType.MASCARA, "Eye_lashes", ItemSubType.NONE, "Eye_lashes");

    /**
     * The three kinds of card query; name is both the prefix of the exposure-history key and, for
     * trending, the action code sent with the query.
     */
    enum ActionType {
        TARGET_ACTION("TargetAction"),
        FEATURE_ROOM_ACTION("FeatureRoomAction"),
        GENERAL_ACTION_TRENDING("TD");

        private final String name;

        ActionType(String name) {
            this.name = name;
        }

        /**
         * Builds the storage key for exposure counts, for example
         * "TargetAction-result_age.history" for TARGET_ACTION on the result page; LAUNCHER returns
         * null, which makes ResultHistory inert, so launcher cards keep no exposure counts.
         */
        private String historyKey(Source source) {
            if (Source.LAUNCHER == source) {
                return null;
            }
            return name + "-" + source.name + ".history";
        }

        /**
         * queryTrending sends this value as its single action.
         */
        public String getName() {
            return name;
        }
    }

    /**
     * Maps known lipstick SKU guids to a color bucket; several guids share a bucket, and a guid
     * not listed here yields LipColorAction.NONE in resolveLipAction.
     */
    private static final ImmutableMap<String, LipColorAction> LIP_SKU_TO_COLOR = new ImmutableMap.Builder<String, LipColorAction>()
            .put("EA_20151109_LS_01_01", LipColorAction.BROWN)
            .put("EA_20151109_LS_01_02", LipColorAction.PINK)
            .put("EA_20151109_LS_01_05", LipColorAction.NUDE)
            .put("EA_20151109_LS_01_03", LipColorAction.RED)
            .put("EA_20151109_LS_01_04", LipColorAction.ORANGE)
            .put("EA_20151109_LS_01_06", LipColorAction.NUDE)
            .put("EA_20151109_LS_01_07", LipColorAction.PINK)
            .put("EA_20151109_LS_02_01", LipColorAction.RED)
            .put("EA_20151109_LS_02_02", LipColorAction.ORANGE)
            .put("EA_20151109_LS_02_03", LipColorAction.NUDE)
            .put("EA_20151109_LS_02_04", LipColorAction.RED)
            .put("EA_20151109_LS_02_05", LipColorAction.PINK)
            .put("EA_20151109_LS_02_06", LipColorAction.RED)
            .put("EA_20151109_LS_02_07", LipColorAction.BROWN)
            .put("EA_20151224_LS_01_01", LipColorAction.RED)
            .put("EA_8CR2_20151109_LS_01_01", LipColorAction.RED)
            .put("EA_8CR2_20151109_LS_01_02", LipColorAction.PINK)
            .put("EA_8CR2_20151109_LS_01_07", LipColorAction.NUDE)
            .put("EA_8CR2_20151109_LS_01_03", LipColorAction.BROWN)
            .put("EA_8CR2_20151109_LS_01_04", LipColorAction.RED)
            .put("EA_8CR2_20151109_LS_01_05", LipColorAction.RED)
            .put("EA_8CR2_20151109_LS_01_06", LipColorAction.PINK)
            .put("EA_8CR2_20151109_LS_01_08", LipColorAction.PURPLE)
            .put("EA_8CR2_20151109_LS_01_09", LipColorAction.NUDE)
            .put("LAG_20160326_LS_01_01", LipColorAction.RED)
            .put("LAG_20160326_LS_01_02", LipColorAction.RED)
            .put("LAG_20160326_LS_01_03", LipColorAction.ORANGE)
            .put("LAG_20160326_LS_01_04", LipColorAction.ORANGE)
            .put("LAG_20160326_LS_01_05", LipColorAction.NUDE)
            .put("LAG_20160326_LS_02_01", LipColorAction.ORANGE)
            .put("LAG_20160326_LS_02_02", LipColorAction.RED)
            .put("LAG_20160326_LS_02_03", LipColorAction.NUDE)
            .put("lipstick_palette_02_01", LipColorAction.PINK)
            .put("lipstick_palette_02_02", LipColorAction.NUDE)
            .put("lipstick_palette_02_03", LipColorAction.PURPLE)
            .put("lipstick_palette_02_04", LipColorAction.PURPLE)
            .put("lipstick_palette_01_01", LipColorAction.PINK)
            .put("lipstick_palette_01_02", LipColorAction.PINK)
            .put("lipstick_palette_01_23_150903", LipColorAction.PINK)
            .put("lipstick_palette_01_03", LipColorAction.RED)
            .put("lipstick_palette_01_04", LipColorAction.RED)
            .put("lipstick_palette_01_05", LipColorAction.RED)
            .put("lipstick_palette_01_06", LipColorAction.PINK)
            .put("lipstick_palette_01_07", LipColorAction.NUDE)
            .put("lipstick_palette_01_08", LipColorAction.RED)
            .put("lipstick_palette_01_09", LipColorAction.PINK)
            .put("lipstick_palette_01_10", LipColorAction.PINK)
            .put("lipstick_palette_01_19", LipColorAction.PINK)
            .put("lipstick_palette_01_39", LipColorAction.PURPLE)
            .put("lipstick_palette_01_11", LipColorAction.PURPLE)
            .put("lipstick_palette_01_25", LipColorAction.PURPLE)
            .put("lipstick_palette_01_36", LipColorAction.PURPLE)
            .put("lipstick_palette_01_12", LipColorAction.PURPLE)
            .put("lipstick_palette_01_33", LipColorAction.PURPLE)
            .put("lipstick_palette_01_30", LipColorAction.PURPLE)
            .put("lipstick_palette_01_35", LipColorAction.PINK)
            .put("lipstick_palette_01_31", LipColorAction.RED)
            .put("lipstick_palette_01_13", LipColorAction.RED)
            .put("lipstick_palette_01_20", LipColorAction.RED)
            .put("lipstick_palette_01_34", LipColorAction.ORANGE)
            .put("lipstick_palette_01_38", LipColorAction.ORANGE)
            .put("lipstick_palette_01_24_150903", LipColorAction.NUDE)
            .put("lipstick_palette_01_18", LipColorAction.NUDE)
            .put("lipstick_palette_01_32", LipColorAction.NUDE)
            .put("lipstick_palette_01_37", LipColorAction.RED)
            .put("lipstick_palette_01_27", LipColorAction.RED)
            .put("lipstick_palette_01_40", LipColorAction.RED)
            .put("lipstick_palette_01_21", LipColorAction.RED)
            .put("lipstick_palette_01_29", LipColorAction.BROWN)
            .put("lipstick_palette_01_15", LipColorAction.PURPLE)
            .put("lipstick_palette_01_26", LipColorAction.PURPLE)
            .put("lipstick_palette_01_28", LipColorAction.PURPLE)
            .put("lipstick_palette_01_47", LipColorAction.ORANGE)
            .build();

    /**
     * No-op logger returned by eventLoggerFor in its default branch, so card code can call the
     * logger without null checks.
     */
    private final EventLogger eventLogger_NONE = new EventLogger() {
        @Override
        public void targetCardShown() {
        }

        @Override
        public void targetItemClicked(ArticleItem item) {
        }

        @Override
        public void targetCardHidden() {
        }

        @Override
        public void targetItemShown(ArticleItem item) {
        }

        @Override
        public void featureCardShown() {
        }

        @Override
        public void featureItemClicked(ArticleItem item) {
        }

        @Override
        public void featureCardHidden() {
        }

        @Override
        public void featureItemShown(ArticleItem item) {
        }

        @Override
        public void trendingCardShown() {
        }

        @Override
        public void trendingItemClicked(ArticleItem item) {
        }

        @Override
        public void trendingCardHidden() {
        }

        @Override
        public void trendingItemShown(ArticleItem item) {
        }

        @Override
        public void trendingFindInspiration() {
        }
    };

    /**
     * Launcher analytics: card-level events go through the daily horoscope event builder, while
     * the per-post shown callbacks send nothing.
     */
    private final EventLogger eventLogger_LAUNCHER = new EventLogger() {
        @Override
        public void targetCardShown() {
            new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                    .showCard(YMKDailyHoroscopeEvent.Card.TARGET_ACTION).send();
        }

        // logCardHidden fires when a card becomes fully visible in updateCardVisibility, so this
        // sends a full-show event for the target card.
        @Override
        public void targetCardHidden() {
            new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                    .fullyShowCard(YMKDailyHoroscopeEvent.Card.TARGET_ACTION).send();
        }

        @Override
        public void targetItemClicked(ArticleItem item) {
            new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST)
                    .clickCard(YMKDailyHoroscopeEvent.Card.TARGET_ACTION).send();
        }

        // Per-post exposure is not reported for the launcher.
        @Override
        public void targetItemShown(ArticleItem item) {
        }

        @Override
        public void featureCardShown() {
            new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                    .showCard(YMKDailyHoroscopeEvent.Card.FEATURE_ROOM_ACTION).send();
        }

        @Override
        public void featureCardHidden() {
            new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                    .fullyShowCard(YMKDailyHoroscopeEvent.Card.FEATURE_ROOM_ACTION).send();
        }

        @Override
        public void featureItemClicked(ArticleItem item) {
            new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST)
                    .clickCard(YMKDailyHoroscopeEvent.Card.FEATURE_ROOM_ACTION).send();
        }

        @Override
        public void featureItemShown(ArticleItem item) {
        }

        @Override
        public void trendingCardShown() {
            new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                    .showCard(YMKDailyHoroscopeEvent.Card.TRENDING).send();
        }

        @Override
        public void trendingCardHidden() {
            new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                    .fullyShowCard(YMKDailyHoroscopeEvent.Card.TRENDING).send();
        }

        @Override
        public void trendingItemClicked(ArticleItem item) {
            new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST)
                    .clickCard(YMKDailyHoroscopeEvent.Card.TRENDING).send();
        }

        @Override
        public void trendingItemShown(ArticleItem item) {
        }

        // Called from the trending card's more button, before the discovery tab opens.
        @Override
        public void trendingFindInspiration() {
            new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.FIND_INSPIRATION)
                    .clickCard(YMKDailyHoroscopeEvent.Card.TRENDING).send();
        }
    };

    /**
     * Builds the logger for a source; it must run after targetAction is set, because the
     * result-page branch reads hasTargetAction.
     */
    private EventLogger eventLoggerFor(Source source) {
        switch (source) {
            case LAUNCHER:
                return eventLogger_LAUNCHER;
            case RESULT_PAGE:
                // Without a target action, queryTarget falls back to a feature-room query, so the
                // target card is reported as the first feature action and the feature card as the
                // second; with a target action, the feature card is the first feature action.
                final YMKResultPageEvent.Operation targetOperation = hasTargetAction() ?
                        YMKResultPageEvent.Operation.BC_TARGET_ACTION : YMKResultPageEvent.Operation.BC_FEATURE_ACTION_1;
                final YMKResultPageEvent.Operation featureOperation = hasTargetAction() ?
                        YMKResultPageEvent.Operation.BC_FEATURE_ACTION_1 : YMKResultPageEvent.Operation.BC_FEATURE_ACTION_2;

                return new EventLogger() {
                    @Override
                    public void targetCardShown() {
                        new YMKResultPageEvent(targetOperation).send();
                    }

                    @Override
                    public void targetCardHidden() {
                    }

                    @Override
                    public void targetItemClicked(ArticleItem item) {
                        // A click sends two events: one for the card operation, then a POST_CLICK
                        // carrying the post id parsed from the item's deep link.
                        new YMKResultPageEvent(targetOperation, false).send();
                        new YMKResultPageEvent(targetOperation, YMKResultPageEvent.Operation.POST_CLICK,
                                DeepLinkParser.parse(item.deeplink).postId).send();
                    }

                    // Called once per bound post from logItems, each time with the post id taken
                    // from its deep link.
                    @Override
                    public void targetItemShown(ArticleItem item) {
                        new YMKResultPageEvent(targetOperation, YMKResultPageEvent.Operation.POST_SHOW,
                                DeepLinkParser.parse(item.deeplink).postId).send();
                    }

                    @Override
                    public void featureCardShown() {
                        new YMKResultPageEvent(featureOperation).send();
                    }

                    @Override
                    public void featureCardHidden() {
                    }

                    @Override
                    public void featureItemClicked(ArticleItem item) {
                        new YMKResultPageEvent(featureOperation, false).send();
                        new YMKResultPageEvent(featureOperation, YMKResultPageEvent.Operation.POST_CLICK,
                                DeepLinkParser.parse(item.deeplink).postId).send();
                    }

                    @Override
                    public void featureItemShown(ArticleItem item) {
                        new YMKResultPageEvent(featureOperation, YMKResultPageEvent.Operation.POST_SHOW,
                                DeepLinkParser.parse(item.deeplink).postId).send();
                    }

                    @Override
                    public void trendingCardShown() {
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING).send();
                    }

                    @Override
                    public void trendingCardHidden() {
                    }

                    @Override
                    public void trendingItemClicked(ArticleItem item) {
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING, false).send();
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING, YMKResultPageEvent.Operation.POST_CLICK,
                                DeepLinkParser.parse(item.deeplink).postId).send();
                    }

                    @Override
                    public void trendingItemShown(ArticleItem item) {
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING, YMKResultPageEvent.Operation.POST_SHOW,
                                DeepLinkParser.parse(item.deeplink).postId).send();
                    }

                    @Override
                    public void trendingFindInspiration() {
                        // Only the card-level event is sent, because there is no post to identify.
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING, false).send();
                    }
                };
            // Not reached for either Source constant; it logs loudly and falls back to the no-op
            // logger.
            default:
                Log.wtf(TAG, new Throwable("invalid source"));
                return eventLogger_NONE;
        }
    }

    /**
     * Lipstick color buckets with their target action codes; NONE has an empty code, which
     * hasTargetAction reads as no target action.
     */
    private enum LipColorAction {
        NONE(""),
        RED("ARL"),
        PINK("APIL"),
        PURPLE("APUL"),
        BROWN("ABL"),
        NUDE("ANL"),
        ORANGE("AOL");

        private final String mActionCode;

        LipColorAction(String actionCode) {
            mActionCode = actionCode;
        }
    }

    /**
     * Where the cards are shown; name is embedded in history keys and in error logs.
     */
    public enum Source {
        LAUNCHER("launcher"),
        RESULT_PAGE("result_age");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    /**
     * Receives each card's subscription in load.
     */
    private final DisposableHost disposableHost;

    /**
     * Result-page setup, where a null EditData falls back to the editor's current data. The order
     * of the assignments matters: groupId and dataEditCenter feed resolveTargetAction, and
     * targetAction must be set before eventLoggerFor reads hasTargetAction.
     */
    public ResultPageBCActionUnit(EditData dataEditCenter,
                                  DisposableHost disposableHost) {
        dataEditCenter = null == dataEditCenter ? EditorFacade.getEditData() : dataEditCenter;
        this.dataEditCenter = dataEditCenter;
        groupId = dataEditCenter.getGroupId();
        targetAction = resolveTargetAction();
        featureRoomActions = loadFeatureRoomActions();
        source = Source.RESULT_PAGE;
        eventLogger = eventLoggerFor(source);
        this.disposableHost = disposableHost;
        // The derived target action, feature-room codes and group id are handed to preferences
        // here, before any card query removes entries from featureRoomActions.
        PreferenceHelper.setBcTargetAction(targetAction);
        PreferenceHelper.setBcFeatureRoomActions(featureRoomActions);
        PreferenceHelper.setBcGroupId(groupId);
    }

    /**
     * Launcher setup: the action codes and group id come from the caller instead of edit data, and
     * nothing is written to preferences. dataEditCenter stays null; the methods that read edit
     * data run only from the other constructor.
     */
    public ResultPageBCActionUnit(String targetAction,
                                  List<String> featureRoomActions,
                                  String groupId, EditorHost editorHost) {
        dataEditCenter = null;
        this.targetAction = targetAction;
        this.featureRoomActions = featureRoomActions;
        this.groupId = groupId;
        this.source = Source.LAUNCHER;
        eventLogger = eventLoggerFor(source);
        disposableHost = editorHost;
    }

    private Source getSource() {
        return source;
    }

    /**
     * Picks the target action in priority order: a mapped template wins, then a random branded SKU
     * from the applied settings, then the lipstick color bucket. Example: a group id not in the
     * map and no branded SKU, with lipstick guid "lipstick_palette_01_03", gives RED's code; with
     * no lipstick at all the result is NONE's empty code.
     */
    private String resolveTargetAction() {
        if (isMappedTemplate(groupId)) {
            // isMappedTemplate has just confirmed the key, so checkNotNull only guards the lookup.
            return ViewHelper.checkNotNull(TEMPLATE_TO_ACTION.get(groupId));
        }

        final String brandTarget = randomBrandActionCode(dataEditCenter);
        if (!TextUtils.isEmpty(brandTarget)) {
            return brandTarget;
        }

        return resolveLipAction();
    }

    /**
     * Collects one brand action for each beauty mode whose applied SKU has an entry in
     * ActionTable.BRAND_ACTIONS. Modes with an undefined feature type, excluded modes and modes
     * with no setting or no SKU guid are skipped, and then one entry is picked uniformly. Example:
     * two qualifying modes give each a one-in-two chance, and none gives an empty code, so the
     * lipstick rule is tried next.
     */
    static private String randomBrandActionCode(EditData dataEditCenter) {
        final List<ActionTable.BrandAction> brandActionList = new ArrayList<>();
        for (BeautyMode bm : BeautyMode.values()) {
            if (bm.getFeatureType() == SkuBeautyMode.FeatureType.UNDEFINED) {
                continue;
            }
            if (SkuTemplateUtils.isExcluded(bm)) {
                continue;
            }
            EditData.Setting slot = dataEditCenter.getSetting(bm);
            if (slot == null) {
                continue;
            }
            if (slot.getSkuGuid() == null) {
                continue;
            }
            ActionTable.BrandAction brandAction = ActionTable.BRAND_ACTIONS.get(slot.getSkuGuid());
            if (brandAction == null) {
                continue;
            }
            brandActionList.add(brandAction);
        }
        String actionCode = "";
        if (!brandActionList.isEmpty()) {
            int idx = new Random().nextInt(brandActionList.size());
            actionCode = brandActionList.get(idx).mActionCode;
        }
        return actionCode;
    }

    /**
     * Empty code when there is no lipstick setting, when its SKU guid is empty, or when the guid
     * is not in LIP_SKU_TO_COLOR.
     */
    private String resolveLipAction() {
        if (null == dataEditCenter.getLipstickSetting() || TextUtils.isEmpty(dataEditCenter.getLipstickSetting().getSkuGuid())) {
            return LipColorAction.NONE.mActionCode;
        }

        final String skuGuid = dataEditCenter.getLipstickSetting().getSkuGuid();
        if (LIP_SKU_TO_COLOR.containsKey(skuGuid)) {
            return ViewHelper.checkNotNull(LIP_SKU_TO_COLOR.get(skuGuid)).mActionCode;
        } else {
            return LipColorAction.NONE.mActionCode;
        }
    }

    /**
     * Groups beauty modes by the EditData check that says they are on: defect, detail or makeup.
     * Every mode keyed in BEAUTY_MODE_TO_ACTION falls in exactly one group, so exactly one check
     * decides it.
     */
    private static final class BeautyModeFilter {
        static private final ImmutableSet<BeautyMode> DEFECT_MODES = ImmutableSet.of(
                BeautyMode.BLEMISH_REMOVAL, BeautyMode.RED_EYE_REMOVAL
        );

        static private final ImmutableSet<BeautyMode> DETAIL_MODES = ImmutableSet.of(
                BeautyMode.EYE_ENLARGER, BeautyMode.EYE_BAG_REMOVAL,
                BeautyMode.SHINE_REMOVAL, BeautyMode.SKIN_SMOOTHER, BeautyMode.CONTOUR_NOSE,
                BeautyMode.FACE_RESHAPER, BeautyMode.TEETH_WHITENER,
                BeautyMode.EYE_SPARKLE
        );

        static private final ImmutableSet<BeautyMode> MAKEUP_MODES = ImmutableSet.of(
                BeautyMode.EYE_SHADOW, BeautyMode.EYE_BROW, BeautyMode.EYE_CONTACT, BeautyMode.DOUBLE_EYELID,
                BeautyMode.WIG, BeautyMode.EYE_WEAR,
                BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT,
                BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES, BeautyMode.BLUSH, BeautyMode.SKIN_TONER,
                BeautyMode.LIP_STICK, BeautyMode.FACE_CONTOUR, BeautyMode.HAIR_DYE,
                BeautyMode.FACE_ART, BeautyMode.MUSTACHE
        );

        /**
         * Walks only the modes that have an action code, so modes listed in a group but absent
         * from BEAUTY_MODE_TO_ACTION, such as RED_EYE_REMOVAL or EYE_SPARKLE, never appear.
         */
        static private List<BeautyMode> enabledModes(EditData dataEditCenter) {
            final List<BeautyMode> modes = new ArrayList<>();
            for (BeautyMode mode : ResultPageBCActionUnit.BEAUTY_MODE_TO_ACTION.keySet()) {
                if (isEnabled(dataEditCenter, mode)) {
                    modes.add(mode);
                }
            }
            return modes;
        }

        /**
         * && binds tighter than ||, so each group membership is paired with its own enable check.
         */
        static private boolean isEnabled(EditData dataEditCenter, BeautyMode mode) {
            return DEFECT_MODES.contains(mode) && dataEditCenter.isDefectEnabled(mode) ||
                    DETAIL_MODES.contains(mode) && dataEditCenter.isDetailEnabled(mode) ||
                    MAKEUP_MODES.contains(mode) && dataEditCenter.isMakeupEnabled(mode);
        }
    }

    /**
     * Called only from the result-page constructor, since it needs dataEditCenter.
     */
    private List<String> loadFeatureRoomActions() {
        return toActionCodes(BeautyModeFilter.enabledModes(dataEditCenter));
    }

    /**
     * Shuffles the given list in place and keeps the codes of the first BC_MAX_QUERY_ACTIONS
     * modes, so which five of, say, seven enabled modes survive is random for each construction.
     */
    private List<String> toActionCodes(List<BeautyMode> beautyModes) {
        Collections.shuffle(beautyModes);
        final List<String> actionCodes = new ArrayList<>();
        for (int i = 0, n = Math.min(beautyModes.size(), BC_MAX_QUERY_ACTIONS); i < n; i++) {
            actionCodes.add(actionCodeFor(beautyModes.get(i)));
        }
        return actionCodes;
    }

    /**
     * Turns a response into the page one card shows. It takes the first result-list entry, removes
     * overexposed posts from that entry's own list, starts a prefetch of the next page, cuts the
     * shown window and counts one exposure per shown post before saving. hasItems has checked that
     * the entry has posts, but the filtering can empty the list, and then start is 0 and the page
     * is empty, so CardBinder binds nothing.
     */
    private ResultListItem loadItem(GetResultPagesResponse rsp, ActionType type) {
        ResultListItem item = rsp.getResultList().get(0);
        List<ArticleItem> items = item.items;

        // For LAUNCHER the key is null, so removal, recording and saving all do nothing.
        final ResultHistory history = new ResultHistory(type.historyKey(source));
        history.removeOverexposed(items);

        // The stored value is the end of the window to show, and it defaults to PAGE_SIZE. The
        // first page is therefore items 0..2. The key is the enum constant name, not the source,
        // so both sources share one paging position per action type. A list shorter than that
        // end shows its last items (up to PAGE_SIZE).
        int start = Math.min(intPrefs.getInt(type.toString(), PAGE_SIZE), items.size());
        // Gets a copy of the filtered list, so cutting the window below does not change what is
        // prefetched. Example with 8 items and a stored 6: this load shows items 3..5, while the
        // prefetch wraps to 0 because 6 + 3 > 8 and, once items 0..2 load, stores 3 for the next
        // load.
        prefetchImages(new ArrayList<>(item.items), type.toString());
        // The window is copied out of the list before exposures are recorded and the entry is
        // returned.
        item.items = new ArrayList<>(items.subList(Math.max(0, start - PAGE_SIZE), start));
        history.recordExposures(item.items);
        history.save();
        return item;
    }

    /**
     * Downloads the images of the next page and moves the stored start forward only once all of
     * them have loaded. Example: the stored start is 3 and the list has 8 items. This downloads
     * items 3..5 and then stores 6. With only 5 items, 3 + 3 > 5 wraps to 0, downloads items 0..2
     * and stores 3. With fewer than PAGE_SIZE items, all are downloaded and the start stays.
     */
    private void prefetchImages(List<ArticleItem> items, final String key) {
        // Same default as in loadItem, so a fresh key prefetches items 3..5, the page after the
        // first.
        int start = intPrefs.getInt(key, PAGE_SIZE);
        start = start + PAGE_SIZE > items.size() ? 0 : start;
        // Effectively final copy for the anonymous task and listener.
        final int finalStart = start;
        new PromisedTask<Void, Void, Void>() {
            // One listener serves every download started in this call, so loadedCount counts
            // successes across the whole page.
            RequestListener<File> listener = new RequestListener<File>() {
                int loadedCount;
                @Override
                public boolean onResourceReady(File resource, Object model,
                                 Target<File> target, DataSource dataSource, boolean isFirstResource) {
                    loadedCount++;
                    // Reaching PAGE_SIZE needs every download of a full page to succeed; any
                    // failure leaves the stored start unchanged, and the next load shows the same
                    // page again.
                    if (loadedCount == PAGE_SIZE) {
                        intPrefs.putInt(key, finalStart + PAGE_SIZE);
                    }
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model,
                                 Target<File> target, boolean isFirstResource) {
                    // Returning false lets Glide carry on with its normal handling; failures are
                    // not counted.
                    return false;
                }
            };

            @Override
            protected Void run(Void param) throws TaskError {
                // The page is capped at the list end, so a short list downloads fewer than
                // PAGE_SIZE images.
                for (ArticleItem item : items.subList(finalStart, Math.min(finalStart + PAGE_SIZE, items.size()))) {
                    Glide.with(AppContext.get())
                            .download(item.url)
                            .listener(listener)
                            .submit();
                }

                return null;
            }
        }.execute(null);
    }

    /**
     * Checks the response shape that loadItem relies on: non-null, a non-empty result list, and a
     * first entry with a non-empty post list. A response that fails is filtered out, the Maybe
     * completes empty, and the card's success consumer never runs.
     */
    private boolean hasItems(GetResultPagesResponse rsp) {
        if (null == rsp) {
            return false;
        }

        List<ResultListItem> resultList = rsp.getResultList();
        if (null == resultList || resultList.isEmpty()) {
            return false;
        }

        ResultListItem item = resultList.get(0);
        if (null == item || null == item.items || item.items.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Decides the analytics operations in eventLoggerFor.
     */
    private boolean hasTargetAction() {
        return !targetAction.isEmpty();
    }

    /**
     * Fetches posts for the target action, drops responses without posts and pages the rest under
     * the TARGET_ACTION history and paging keys. With no target action it returns a feature-room
     * query instead, which removes one more code from featureRoomActions.
     */
    private io.reactivex.Maybe<ResultListItem> queryTarget() {
        if (targetAction.isEmpty()) {
            return queryFeatureRoom();
        }
        final Collection<String> actions = new ArrayList<>();
        actions.add(targetAction);
        Log.d(TAG, "QueryBC TargetAction=" + targetAction);

        return new NetworkCache.ResultPagesTask(actions).fetch()
                .filter(new Predicate() {
                    @Override
                    public boolean test(Object objResponse) throws Exception {
                        return isValid((GetResultPagesResponse) objResponse);
                    }

                    public boolean isValid(GetResultPagesResponse rsp) throws Exception {
                        return hasItems(rsp);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function() {
                    @Override
                    public ResultListItem apply(Object objResponse) throws Exception {
                        return toItem((GetResultPagesResponse) objResponse);
                    }

                    public ResultListItem toItem(GetResultPagesResponse rsp) throws Exception {
                        return loadItem(rsp, ActionType.TARGET_ACTION);
                    }
                });
    }

    /**
     * Picks and removes one random feature-room action per call, so the target fallback and the
     * feature card ask for different actions. With one action left, the first caller takes it, the
     * next call returns an empty Maybe, and that card is left as it was.
     */
    private io.reactivex.Maybe<ResultListItem> queryFeatureRoom() {
        if (featureRoomActions.isEmpty()) {
            return io.reactivex.Maybe.empty();
        }

        final Collection<String> actions = new ArrayList<>();
        // Example: with ["Blush", "Wig", "Lipstick"] and tag 1, "Wig" is queried and two codes
        // remain.
        final int tag = random.nextInt(featureRoomActions.size());
        final String action = featureRoomActions.remove(tag);
        actions.add(action);
        Log.d(TAG, "QueryBC FeatureRoomAction=" + action);

        return new NetworkCache.ResultPagesTask(actions).fetch()
                .filter(new Predicate() {
                    @Override
                    public boolean test(Object objResponse) throws Exception {
                        return isValid((GetResultPagesResponse) objResponse);
                    }

                    public boolean isValid(GetResultPagesResponse rsp) throws Exception {
                        return hasItems(rsp);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function() {
                    @Override
                    public ResultListItem apply(Object objResponse) throws Exception {
                        return toItem((GetResultPagesResponse) objResponse);
                    }

                    public ResultListItem toItem(GetResultPagesResponse rsp) throws Exception {
                        return loadItem(rsp, ActionType.FEATURE_ROOM_ACTION);
                    }
                });
    }

    /**
     * Trending needs no derived action; it always queries the fixed code of
     * GENERAL_ACTION_TRENDING.
     */
    private io.reactivex.Maybe<ResultListItem> queryTrending() {
        final Collection<String> actions = new ArrayList<>();
        actions.add(ActionType.GENERAL_ACTION_TRENDING.getName());
        Log.d(TAG, "QueryBC Trending TD");

        return new NetworkCache.ResultPagesTask(actions).fetch()
                .filter(new Predicate() {
                    @Override
                    public boolean test(Object objResponse) throws Exception {
                        return isValid((GetResultPagesResponse) objResponse);
                    }

                    public boolean isValid(GetResultPagesResponse rsp) throws Exception {
                        return hasItems(rsp);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function() {
                    @Override
                    public ResultListItem apply(Object objResponse) throws Exception {
                        return toItem((GetResultPagesResponse) objResponse);
                    }

                    public ResultListItem toItem(GetResultPagesResponse rsp) throws Exception {
                        return loadItem(rsp, ActionType.GENERAL_ACTION_TRENDING);
                    }
                });
    }

    /**
     * Marks a clicked post as overexposed: storing 100, far above BC_MAX_EXPOSURE_TIMES, makes
     * removeOverexposed drop it on later loads for this action type. It runs on AsyncTask's shared
     * executor and reads and saves the history itself; for LAUNCHER the null key makes it a no-op.
     */
    private void recordAction(String url, ActionType actionType) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ResultHistory history = new ResultHistory(actionType.historyKey(source));
                history.put(url, 100);
                history.save();
            }
        });
    }

    /**
     * Null or empty group ids are never looked up.
     */
    private static boolean isMappedTemplate(String groupId) {
        return !TextUtils.isEmpty(groupId) && TEMPLATE_TO_ACTION.containsKey(groupId);
    }

    /**
     * Eye lashes are refined by the applied pattern's sub type; every other mode maps straight
     * through BEAUTY_MODE_TO_ACTION.
     */
    private String actionCodeFor(BeautyMode beautyMode) {
        if (beautyMode == BeautyMode.EYE_LASHES) {
            final String skuGuid = dataEditCenter.getEditState().getEyelashSetting().getPatternGuid();
            final ItemSubType subType = ItemSubType.of(BeautyMode.EYE_LASHES, skuGuid);
            return ITEM_SUB_TYPE_TO_ACTION.get(subType);
        } else {
            return BEAUTY_MODE_TO_ACTION.get(beautyMode);
        }
    }

    /**
     * Kept until the next card's data binds; see onDataReady.
     */
    public void setPendingAction(Runnable action) {
        pendingAction = action;
    }

    /**
     * Builds the cards once and starts each card's query right away. A second call returns without
     * changes, so reloading goes through refresh, not initCards. The activity must implement
     * ClickGuard.ThrottleProvider, or each card's CardBinder constructor throws.
     */
    public void initCards(final Activity activity, final View root,
                          ScrollView scroll, final boolean showTrending) {
        if (!cards.isEmpty()) {
            Log.w(TAG, "cards already initialized.", new NotAnError());
            return;
        }
        scrollView = scroll;
        // The target card is added and loaded before the feature card, so its fallback query, if
        // any, removes a feature-room action first.
        cards.add(new TargetCard(activity, root, ActionType.TARGET_ACTION) {
            @Override
            void logCardShown() {
                eventLogger.targetCardShown();
            }

            @Override
            void logItemClicked(ArticleItem item) {
                eventLogger.targetItemClicked(item);
            }

            @Override
            void logCardHidden() {
                eventLogger.targetCardHidden();
            }

            @Override
            void logItemShown(ArticleItem item) {
                eventLogger.targetItemShown(item);
            }
        });
        cards.add(new FeatureRoomCard(activity, root, ActionType.FEATURE_ROOM_ACTION) {
            @Override
            void logCardShown() {
                eventLogger.featureCardShown();
            }

            @Override
            void logCardHidden() {
                eventLogger.featureCardHidden();
            }

            @Override
            void logItemClicked(ArticleItem item) {
                eventLogger.featureItemClicked(item);
            }

            @Override
            void logItemShown(ArticleItem item) {
                eventLogger.featureItemShown(item);
            }
        });

        // Only the trending card is optional; the target and feature cards always exist.
        if (showTrending) {
            cards.add(new TrendingCard(activity, root, ActionType.GENERAL_ACTION_TRENDING) {
                @Override
                void logCardShown() {
                    eventLogger.trendingCardShown();
                }

                @Override
                void logCardHidden() {
                    eventLogger.trendingCardHidden();
                }

                @Override
                void logItemClicked(ArticleItem item) {
                    eventLogger.trendingItemClicked(item);
                }

                @Override
                void logItemShown(ArticleItem item) {
                    eventLogger.trendingItemShown(item);
                }

                @Override
                void logFindInspiration() {
                    eventLogger.trendingFindInspiration();
                }
            });
        }

        // Loads run in list order; each one only starts a subscription, and binding happens when
        // the result arrives.
        for (BaseCard card : cards) {
            card.load();
        }
    }

    /**
     * Logs the card and its posts for every visible card, without reading or setting the exposure
     * flags that updateCardVisibility uses.
     */
    public void showCards() {
        for (BaseCard card : cards) {
            if (card.isVisible()) {
                card.logCardShown();
                card.logItems();
            }
        }
    }

    /**
     * Logs each visible card at most once per exposure state: partial visibility sends the card
     * and item events, and full visibility sends logCardHidden. Example: a card scrolled half into
     * view logs shown once; scrolling it fully in then logs the full event once; later calls log
     * nothing until resetCards.
     */
    public void updateCardVisibility(ScrollView scroll) {
        if (null == scroll) {
            return;
        }

        for (BaseCard card : cards) {
            if (!card.isVisible()) {
                continue;
            }

            boolean exposed = scroll.isPartiallyVisible(card.getView());
            boolean fullyExposed = exposed && scroll.isFullyVisible(card.getView());

            // The flag is set after logging, so repeated scroll callbacks do not log the card
            // again.
            if (exposed && !card.isExposed()) {
                card.logCardShown();
                card.logItems();
                card.setExposed(true);
            }

            if (fullyExposed && !card.isFullyExposed()) {
                card.logCardHidden();
                card.setFullyExposed(true);
            }
        }
    }

    /**
     * Clears both exposure flags, so the next updateCardVisibility logs each card anew.
     */
    public void resetCards() {
        for (BaseCard card : cards) {
            card.resetExposure();
        }
    }

    /** Clears the exposure flags and runs every card's query again. */
    public void refresh() {
        // Flags are cleared first, so exposure logging for the new data starts over.
        resetCards();
        for (BaseCard card : cards) {
            card.load();
        }
    }

    /**
     * State of one card: its view, the posts last bound and two exposure flags.
     */
    abstract class BaseCard {
        List<ArticleItem> items;
        final Activity activity;
        final View view;
        final ActionType type;

        boolean exposed;
        boolean fullyExposed;

        /**
         * The view is looked up by id under root and may be null; then isVisible is false and the
         * card never logs.
         */
        BaseCard(Activity activity, View root, int id, ActionType type) {
            this.activity = activity;
            this.type = type;
            view = root.findViewById(id);
        }

        public View getView() {
            return view;
        }

        abstract void load();

        /**
         * Called after posts bind. The pending action runs on the first call only. For LAUNCHER,
         * exposure is re-checked against the stored scroll view, which does nothing if initCards
         * got null; for RESULT_PAGE, the card and its posts are logged at once.
         */
        void onDataReady() {
            if (null != pendingAction) {
                pendingAction.run();
                pendingAction = null;
            }
            switch (source) {
                case LAUNCHER:
                    updateCardVisibility(scrollView);
                    break;
                case RESULT_PAGE:
                    logCardShown();
                    logItems();
                    break;
                default:
                    break;
            }
        }

        /**
         * CardBinder sets the view VISIBLE when posts bind; before that, the layout's own state
         * decides.
         */
        boolean isVisible() {
            return view != null && view.getVisibility() == View.VISIBLE;
        }

        void setItems(List<ArticleItem> items) {
            this.items = items;
        }

        abstract void logCardShown();

        abstract void logItemClicked(ArticleItem item);

        abstract void logCardHidden();

        abstract void logItemShown(ArticleItem item);

        /**
         * Sends one item-shown event per bound post; nothing is sent before the first bind.
         */
        void logItems() {
            if (null == items || items.isEmpty()) {
                return;
            }
            for (ArticleItem item : items) {
                logItemShown(item);
            }
        }

        void setExposed(boolean exposed) {
            this.exposed = exposed;
        }

        boolean isExposed() {
            return exposed;
        }

        void setFullyExposed(boolean visible) {
            fullyExposed = visible;
        }

        boolean isFullyExposed() {
            return fullyExposed;
        }

        /**
         * Used by resetCards.
         */
        void resetExposure() {
            setExposed(false);
            setFullyExposed(false);
        }
    }

    /**
     * Card bound to R.id.bcCardTarget, fed by queryTarget or, when there is no target action, by a
     * feature-room action.
     */
    abstract class TargetCard extends BaseCard {
        TargetCard(Activity activity, View root,
                       ActionType type) {
            super(activity, root, R.id.bcCardTarget, type);
        }

        /**
         * A new binder is made for each load, so its bound-item list starts empty every time.
         */
        @Override
        public void load() {
            final CardBinder binder = new CardBinder(activity, view, type, ResultPageBCActionUnit.this) {
                @Override
                void onItemsLoaded(List<ArticleItem> items) {
                    // Binding has just set the view VISIBLE, so this check passes for a card that
                    // bound posts.
                    if (isVisible()) {
                        setItems(items);
                        onDataReady();
                    }
                }

                @Override
                void onItemClicked(ArticleItem item) {
                    logItemClicked(item);
                }
            };
            // observeOn delivers binding on the main thread; the subscription is handed to
            // disposableHost.
            disposableHost.addDisposable(queryTarget()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(binder.successConsumer(), binder.errorConsumer()));
        }
    }

    /**
     * Same flow as TargetCard, bound to R.id.bcCardFeatureRoom and fed by queryFeatureRoom, which
     * removes one random action per load.
     */
    abstract class FeatureRoomCard extends BaseCard {
        FeatureRoomCard(Activity activity, View root,
                        ActionType type) {
            super(activity, root, R.id.bcCardFeatureRoom, type);
        }

        @Override
        public void load() {
            final CardBinder binder = new CardBinder(activity, view, type, ResultPageBCActionUnit.this) {
                @Override
                void onItemsLoaded(List<ArticleItem> items) {
                    if (isVisible()) {
                        setItems(items);
                        onDataReady();
                    }
                }

                @Override
                void onItemClicked(ArticleItem item) {
                    logItemClicked(item);
                }
            };
            disposableHost.addDisposable(queryFeatureRoom()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(binder.successConsumer(), binder.errorConsumer()));
        }
    }

    /**
     * Same flow for R.id.bcCardTrending with the fixed trending query; its binder also reports the
     * more button through logFindInspiration.
     */
    abstract class TrendingCard extends BaseCard {
        TrendingCard(Activity activity, View view,
                     ActionType type) {
            super(activity, view, R.id.bcCardTrending, type);
        }

        @Override
        public void load() {
            final CardBinder binder = new CardBinder(activity, view, type, ResultPageBCActionUnit.this) {
                @Override
                void onItemsLoaded(List<ArticleItem> items) {
                    if (isVisible()) {
                        setItems(items);
                        onDataReady();
                    }
                }

                @Override
                void onItemClicked(ArticleItem item) {
                    logItemClicked(item);
                }

                // Only this binder overrides onMoreClicked, so only trending's more button logs
                // anything.
                @Override
                protected void onMoreClicked() {
                    logFindInspiration();
                }
            };
            disposableHost.addDisposable(queryTrending()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(binder.successConsumer(), binder.errorConsumer()));
        }

        abstract void logFindInspiration();
    }

    /**
     * Binds one paged result into a card view: the title, up to three post slots, author rows and
     * click handlers. It then reports the bound posts back through onItemsLoaded, and clicks are
     * throttled by the activity's ClickGuard.
     */
    private static abstract class CardBinder {
        final private View view;
        final private Activity activity;
        final private ActionType type;
        final private ResultPageBCActionUnit unit;
        final private ClickGuard clickGuard;
        final private Source source;
        /**
         * Collects the posts actually placed into slots, in slot order; only these go to
         * onItemsLoaded and are logged later.
         */
        final private List<ArticleItem> boundItems = new LinkedList<>();

        CardBinder(Activity activity, View view, ActionType type, ResultPageBCActionUnit unit) {
            this.activity = activity;
            this.view = view;
            this.type = type;
            this.unit = unit;
            // The activity must provide a click guard; any other activity makes card loading throw
            // here.
            if (activity instanceof ClickGuard.ThrottleProvider) {
                clickGuard = ((ClickGuard.ThrottleProvider) activity).getClickGuard();
            } else {
                throw new IllegalArgumentException("activity should implement throttle");
            }
            source = unit.getSource();
        }

        /**
         * Same test as the outer hasItems but on the paged entry; a page emptied by overexposure
         * filtering stops here.
         */
        private static boolean hasItems(ResultListItem resultListItem) {
            return null != resultListItem
                    && null != resultListItem.items
                    && !resultListItem.items.isEmpty();
        }

        Consumer<ResultListItem> successConsumer() {
            return new Consumer<ResultListItem>() {
                @Override
                public void accept(ResultListItem resultListItem) throws Exception {
                    bind(resultListItem);
                }

                public void bind(ResultListItem resultListItem) throws Exception {
                    // Nothing binds when the page is empty or ActivityGuard does not let the
                    // activity pass, so the card view is left as it was.
                    if (!hasItems(resultListItem) ||
                            !ActivityGuard.of(activity).pass()) {
                        return;
                    }

                    final List<ArticleItem> items = resultListItem.items;
                    view.setVisibility(View.VISIBLE);

                    {
                        TextView titleView = (TextView) view.findViewById(R.id.sharePageBCRTitle);
                        if (titleView != null) {
                            String actionTip = resultListItem.actionTip;
                            // The tip sent with the result becomes the title; an empty one falls
                            // back to the trending title string.
                            titleView.setText(!TextUtils.isEmpty(actionTip) ? actionTip
                                    : Globals.getAppContext().getString(R.string.card_bc_trending_title));
                        }
                    }

                    // Not every card layout has this button, so a missing view is skipped.
                    final View trendingButton = view.findViewById(R.id.sharePageBCRTrendingBtn);
                    if (null != trendingButton) {
                        trendingButton.setOnClickListener(clickGuard.wrap(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // On the result page, logged-out users get "null" in the tracker
                                // fields before navigation; the launcher leaves them alone.
                                if (null == AccountManager.getAccount()) {
                                    switch (source) {
                                        case LAUNCHER: break;
                                        case RESULT_PAGE:
                                            TutorialTracker.userId = "null";
                                            TutorialTracker.userType = "null";
                                            break;
                                    }
                                }

                                onMoreClicked();

                                Intents.openMainActivity(activity, MainActivity.TabPage.DISCOVERY);
                            }
                        }));
                    }

                    // Three slots, matching PAGE_SIZE.
                    final View[] postViews;
                    postViews = new View[]{
                            view.findViewById(R.id.post1),
                            view.findViewById(R.id.post2),
                            view.findViewById(R.id.post3)
                    };

                    for (int i = 0; i < postViews.length; ++i) {
                        final View postView = postViews[i];
                        // A missing slot stops the loop, so later slots are not bound either.
                        if (null == postView) {
                            break;
                        }

                        // Example: a page with 2 posts hides the third slot.
                        if (i >= items.size()) {
                            postView.setVisibility(View.GONE);
                            continue;
                        }

                        final ArticleItem article = items.get(i);
                        boundItems.add(article);
                        PfImageView img = (PfImageView) postView.findViewById(R.id.bcrPostImage);
                        img.setImageURI(article.url);

                        TextView text = (TextView) postView.findViewById(R.id.bcrPostTitle);
                        text.setText(article.title);

                        View authorOuter = postView.findViewById(R.id.post_author_outter);
                        PfImageView avatar = (PfImageView) postView.findViewById(R.id.post_avatar);
                        TextView authorName = (TextView) postView.findViewById(R.id.post_author);
                        // The author row is shown only when both avatar and user name are present;
                        // otherwise the whole row is hidden.
                        if (null != article.avatar &&
                                !TextUtils.isEmpty(article.userName)) {
                            if (null != avatar) {
                                avatar.setImageURI(article.avatar);
                            }
                            if (null != authorName) {
                                authorName.setText(article.userName);
                            }
                        } else if (null != authorOuter) {
                            authorOuter.setVisibility(View.GONE);
                        }

                        postView.setOnClickListener(clickGuard.wrap(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Posts without a deep link ignore clicks entirely: no logging, no
                                // history and no navigation.
                                if (null == article.deeplink) {
                                    return;
                                }

                                // Unlike the more button, this resets the tracker fields for
                                // logged-out users on both sources.
                                if (null == AccountManager.getAccount()) {
                                    TutorialTracker.userId = "null";
                                    TutorialTracker.userType = "null";
                                }

                                onItemClicked(article);

                                // Label passed with the deep link to say which screen opened it.
                                String source = CardBinder.this.source == Source.LAUNCHER
                                        ? "YMK_Launcher_Card"
                                        : "Result_Page";
                                // Marks the post so it is not offered again for this action type.
                                unit.recordAction(
                                        article.deeplink.toString(),
                                        type);

                                Intents.openDeepLink(activity, article.deeplink, source, null);
                            }
                        }));
                    }
                    // Runs after every slot is handled; the card then stores these posts and runs
                    // onDataReady.
                    onItemsLoaded(boundItems);
                }
            };
        }

        /**
         * Failures are only logged, with source and card type; the card view is not touched.
         */
        Consumer<Throwable> errorConsumer() {
            return new Consumer<Throwable>() {
                @Override
                public void accept(Throwable e) throws Exception {
                    logError(e);
                }

                public void logError(Throwable e) throws Exception {
                    Log.e(TAG, "get action card failed with source=" + source.name + " type=" + type.name, e);
                }
            };
        }

        /**
         * Hook for the trending button; empty by default.
         */
        protected void onMoreClicked() {
        }

        abstract void onItemClicked(ArticleItem article);

        abstract void onItemsLoaded(List<ArticleItem> items);
    }

    // Per-post exposure counts, persisted under the action's history key
    private static class ResultHistory {
        /**
         * Null when there is no key; every method then returns without touching storage.
         */
        final private Model.JSONMap<Integer> history;
        final private String key;

        /**
         * Parses the stored JSON map of deep link to count once, at construction; changes reach
         * storage only through save.
         */
        ResultHistory(String key) {
            if (null == key) {
                history = null;
                this.key = null;
            } else {
                this.history = Model.parseJSONMap(Integer.class,
                        Storage.read(false, key));
                this.key = key;
            }
        }

        public void save() {
            if (null == history) {
                return;
            }
            Storage.write(false, Model.toJSON(history).toString(), key);
        }

        /**
         * Drops null posts and posts whose count has reached BC_MAX_EXPOSURE_TIMES, editing the
         * given list in place. Example: counts 1 and 2 keep the first post and drop the second; a
         * clicked post stored at 100 is dropped too.
         */
        void removeOverexposed(List<ArticleItem> items) {
            if (null == items || null == history) {
                return;
            }

            final Iterator<ArticleItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                ArticleItem item = iterator.next();
                if (null == item) {
                    iterator.remove();
                    continue;
                }

                Integer count = history.get(item.deeplink.toString());
                if (null != count && count >= BC_MAX_EXPOSURE_TIMES) {
                    iterator.remove();
                }
            }
        }

        /**
         * Adds one to each shown post's count, starting at 1 for a new deep link; save must follow
         * for the counts to persist.
         */
        void recordExposures(List<ArticleItem> items) {
            if (null == items || null == history) {
                return;
            }

            for (ArticleItem item : items) {
                Integer count = history.get(item.deeplink.toString());
                if (null == count) {
                    count = 1;
                } else {
                    ++count;
                }
                history.put(item.deeplink.toString(), count);
            }
        }

        /**
         * Used by recordAction to overwrite a count; does nothing when the history has no key.
         */
        public Integer put(String deeplink, Integer integer) {
            if (null == history) {
                return null;
            }
            return history.put(deeplink, integer);
        }
    }

    /**
     * Analytics hooks per card kind: card shown, fully shown (through the hidden callback), post
     * clicked and post shown, plus the trending more button; eventLoggerFor picks the
     * implementation.
     */
    interface EventLogger {
        void targetCardShown();

        void targetItemClicked(ArticleItem item);

        void targetCardHidden();

        void targetItemShown(ArticleItem item);


        void featureCardShown();

        void featureItemClicked(ArticleItem item);

        void featureCardHidden();

        void featureItemShown(ArticleItem item);


        void trendingCardShown();

        void trendingItemClicked(ArticleItem item);

        void trendingCardHidden();

        void trendingItemShown(ArticleItem item);

        void trendingFindInspiration();
    }
}
