/*
 * Maps editing modes to tutorial button ids and keeps a map, shared across the process, from
 * button id to tutorial post id. fetchPostIds fills that map. It uses a cached JSON copy when the
 * copy is unexpired and parses to at least one entry, and a network request otherwise. hasPostId
 * and getPostUri then read the map. clearCache invalidates the stored cache and empties the
 * in-memory map until the next fetch.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.hairdye;

import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.ImmutableMap;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.TutorialPostIdsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.BannerAdUnitCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public enum TutorialHelper {
    EYE_SHADOW("tutorial_button_edit_eye_shadow"),
    FACE_CONTOUR("tutorial_button_edit_face_contour_pattern"),
    EYE_WEAR("tutorial_button_edit_eye_wear"),
    HAIRBAND("tutorial_button_edit_hair_band"),
    NECKLACE("tutorial_button_edit_necklace"),
    EARRINGS("tutorial_button_edit_earrings"),
    FACE_ART("tutorial_button_edit_face_art"),
    LIPSTICK("tutorial_button_edit_lipstick"),
    TEETH_WHITENER("tutorial_button_edit_whiten_teeth"),
    BLEMISH_REMOVAL("tutorial_button_edit_blemish_removal"),
    EYE_BROW("tutorial_button_edit_eye_brow"),
    WIG("tutorial_button_edit_wig"),
    HAIR_DYE("tutorial_button_edit_hairdye"),
    HAIR_DYE_FINE_TUNE("tutorial_button_edit_hairdye_fine_tune"),
    SKIN_CARE("tutorial_button_skincare"),
    ;

    private final String mButtonId;

    TutorialHelper(String buttonId) {
        mButtonId = buttonId;
    }

    /**
     * Shared by all callers and empty until fetchPostIds succeeds, so lookups before then find no
     * ids.
     */
    private static final Map<String, Long> tutorialPostIds = new HashMap<>();
    /**
     * Only modes that have a tutorial button are listed; HAIR_DYE_FINE_TUNE and SKIN_CARE have no
     * mode here and are reached only through their own constants.
     */
    private static final Map<BeautyMode, TutorialHelper> buttonModeMap =
            new ImmutableMap.Builder<BeautyMode, TutorialHelper>()
                    .put(BeautyMode.EYE_SHADOW, EYE_SHADOW)
                    .put(BeautyMode.FACE_CONTOUR, FACE_CONTOUR)
                    .put(BeautyMode.EYE_WEAR, EYE_WEAR)
                    .put(BeautyMode.HAIR_BAND, HAIRBAND)
                    .put(BeautyMode.NECKLACE, NECKLACE)
                    .put(BeautyMode.EARRINGS, EARRINGS)
                    .put(BeautyMode.FACE_ART, FACE_ART)
                    .put(BeautyMode.LIP_STICK, LIPSTICK)
                    .put(BeautyMode.TEETH_WHITENER, TEETH_WHITENER)
                    .put(BeautyMode.BLEMISH_REMOVAL, BLEMISH_REMOVAL)
                    .put(BeautyMode.EYE_BROW, EYE_BROW)
                    .put(BeautyMode.WIG, WIG)
                    .put(BeautyMode.HAIR_DYE, HAIR_DYE)
                    .build();

    public String getButtonId() {
        return mButtonId;
    }

    public static String getButtonIdForMode(BeautyMode mode) {
        TutorialHelper tutorialHelper = buttonModeMap.get(mode);
        // A mode not in the map yields an empty string rather than null; BeautyMode.HAIR_DYE, for
        // example, gives "tutorial_button_edit_hairdye".
        return tutorialHelper != null ? tutorialHelper.mButtonId : "";
    }

    public static boolean hasPostId(final String buttonId) {
        return tutorialPostIds.containsKey(buttonId);
    }

    public static Uri getPostUri(final String buttonId) {
        // Null or empty ids are rejected; otherwise the id is looked up in the map filled by
        // fetchPostIds and appended to a fixed post URI prefix, while hasPostId tells whether an
        // id is stored.
        if (TextUtils.isEmpty(buttonId)) {
            throw new IllegalArgumentException();
        }
        return Uri.parse("ybc://post/" + tutorialPostIds.get(buttonId));
    }

    public static Single<Map<String, Long>> fetchPostIds() {
        return loadPostIdMap()
                .doOnSuccess(new Consumer<Map<String, Long>>() {
                    @Override
                    public void accept(final Map<String, Long> postIds) throws Exception {
                        Log.i("TutorialHelper", "processTutorialPostIds: " + postIds);
                        // Clearing before putAll replaces the map wholesale, so a button id
                        // missing from the new result loses its post id.
                        tutorialPostIds.clear();
                        tutorialPostIds.putAll(postIds);
                    }
                })
                ;
    }

    public static void clearCache() {
        BannerAdUnitCache.TUTORIAL_POST_IDS.invalidate();
        tutorialPostIds.clear();
    }

    private static Single<Map<String, Long>> loadPostIdMap() {
        // An expired cache, a missing JSON object and a parse that yields no ids all fall through
        // to the network request.
        if (!BannerAdUnitCache.TUTORIAL_POST_IDS.isExpired()) {
            final JSONObject json = BannerAdUnitCache.TUTORIAL_POST_IDS.getCachedJson();
            final Map<String, Long> postIdMap = json != null ? TutorialPostIdsResponse.parsePostIds(json) : Collections.<String, Long>emptyMap();
            if (!postIdMap.isEmpty()) {
                return Single.just(postIdMap);
            }
        }
        // The request is built on the same cache object, and map reduces the response to its map
        // from button id to post id.
        return new NetworkCache.TutorialPostIdsRequest(BannerAdUnitCache.TUTORIAL_POST_IDS)
                .request()
                .map(new Function<TutorialPostIdsResponse, Map<String, Long>>() {
                    @Override
                    public Map<String, Long> apply(final TutorialPostIdsResponse response) throws Exception {
                        return response.getPostIds();
                    }
                });
    }
}
