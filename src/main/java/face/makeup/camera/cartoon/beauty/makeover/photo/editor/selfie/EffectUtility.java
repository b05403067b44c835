/*
 * Maps filter groups and positions to asset paths for preview thumbnails and live-preview
 * adjustment files, and holds the name of the current effect. The static initializer puts the
 * groups into two lists in the same order (scenery, basic, food, artistic). Within a group, the
 * thumbnail and live-effect arrays line up by position, so one (group, id) pair names the same
 * filter in both. A region flag, computed once at class load, sends basic thumbnails to a separate
 * folder.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.selfie;

import com.pf.common.utility.LocaleHelper;

import java.util.ArrayList;

public class EffectUtility {
    /**
     * getLiveEffectPath builds a path only for Live; every other mode gets an empty string.
     */
    public enum EffectMode {
        Edit,
        Live,
        Capture,
        LiveEdit,
        CaptureEdit,
    }

    /**
     * Position 0 here pairs with "NATURAL" in basicLiveEffects; all 15 entries must stay in step
     * with that array.
     */
    private static String[] basicThumbnails = {
            "Original.jpg",
            "Candy.jpg",
            "Aesthetic.jpg",
            "Gentle.jpg",
            "Cool.jpg",
            "Retro.jpg",
            "Forest.jpg",
            "Fresh.jpg",
            "Elegant.jpg",
            "Softlight.jpg",
            "Vintage.jpg",
            "BlackWhite.jpg",
            "Red.jpg",
            "Warm.jpg",
            "Light.jpg",
    };

    private static String[] artisticThumbnails = {
            "artistic_orchid.jpg",
            "artistic_newage.jpg",
            "artistic_crescent.jpg",
            "artistic_gloom.jpg",
            "artistic_hippie.jpg",
            "artistic_coffee.jpg",
            "artistic_nostalgia.jpg",
            "artistic_modern.jpg",
            "artistic_matrix.jpg",
            "artistic_memory.jpg",
            "artistic_noir.jpg",
            "artistic_ochre.jpg",
    };

    private static String[] foodThumbnails = {
            "food_cake.jpg",
            "food_savory.jpg",
            "food_cuisine.jpg",
            "food_teatime.jpg",
            "food_redscale.jpg",
            "food_feast.jpg",
            "food_divine.jpg",
            "food_hazel.jpg",
            "food_smoked.jpg",
            "food_flavorful.jpg",
            "food_tempting.jpg",
            "food_past.jpg",
    };

    private static String[] sceneryThumbnails = {
            "scenery_film.jpg",
			"scenery_london.jpg",
			"scenery_spring.jpg",
			"scenery_autumn.jpg",
			"scenery_zephyr.jpg",
			"scenery_process.jpg",
			"scenery_tinted.jpg",
			"scenery_crystal.jpg",
			"scenery_verdant.jpg",
			"scenery_ancient.jpg",
			"scenery_dawn.jpg",
			"scenery_dusk.jpg",
    };

    /**
     * "NATURAL" is returned without the asset prefix, unlike the file entries after it.
     */
    private static String[] basicLiveEffects = {
            "NATURAL",
            "Candy.pdadj",
            "Aesthetic.pdadj",
            "Gentle.pdadj",
            "Cool.pdadj",
            "Retro.pdadj",
            "Forest.pdadj",
            "Fresh.pdadj",
            "Elegant.pdadj",
            "Softlight.pdadj",
            "Vintage.pdadj",
            "BlackWhite.pdadj",
            "Red.pdadj",
            "Warm.pdadj",
            "Light.pdadj",
    };

    private static String[] artisticLiveEffects = {
            "artistic_orchid.pdadj",
            "artistic_newage.pdadj",
            "artistic_crescent.pdadj",
            "artistic_gloom.pdadj",
            "artistic_hippie.pdadj",
            "artistic_coffee.pdadj",
            "artistic_nostalgia.pdadj",
            "artistic_modern.pdadj",
            "artistic_matrix.pdadj",
            "artistic_memory.pdadj",
            "artistic_noir.pdadj",
            "artistic_ochre.pdadj",
    };

    private static String[] foodLiveEffects = {
            "food_cake.pdadj",
            "food_savory.pdadj",
            "food_cuisine.pdadj",
            "food_teatime.pdadj",
            "food_redscale.pdadj",
            "food_feast.pdadj",
            "food_divine.pdadj",
            "food_hazel.pdadj",
            "food_smoked.pdadj",
            "food_flavorful.pdadj",
            "food_tempting.pdadj",
            "food_past.pdadj",
    };

    private static String[] sceneryLiveEffects = {
            "scenery_film.pdadj",
        	"scenery_london.pdadj",
        	"scenery_spring.pdadj",
        	"scenery_autumn.pdadj",
        	"scenery_zephyr.pdadj",
        	"scenery_process.pdadj",
        	"scenery_tinted.pdadj",
        	"scenery_crystal.pdadj",
        	"scenery_verdant.pdadj",
        	"scenery_ancient.pdadj",
        	"scenery_dawn.pdadj",
        	"scenery_dusk.pdadj",
    };


    /**
     * List position is the group index used by every lookup: 0 scenery, 1 basic, 2 food, 3
     * artistic. Reordering the add calls changes what each index means.
     */
    private static ArrayList<String[]> thumbnailGroups = null;
    private static ArrayList<String[]> liveEffectGroups = null;
    /**
     * Read once when the class loads, so a locale change later in the process does not move basic
     * thumbnails between folders.
     */
    private static boolean eastRegion = false;
    static {
        thumbnailGroups = new ArrayList<String[]>();
        thumbnailGroups.add(sceneryThumbnails);
        thumbnailGroups.add(basicThumbnails);
        thumbnailGroups.add(foodThumbnails);
        thumbnailGroups.add(artisticThumbnails);

        liveEffectGroups = new ArrayList<String[]>();
        liveEffectGroups.add(sceneryLiveEffects);
        liveEffectGroups.add(basicLiveEffects);
        liveEffectGroups.add(foodLiveEffects);
        liveEffectGroups.add(artisticLiveEffects);

        eastRegion = isEastRegion();
	}
    
    /**
     * Lowercase "original" is the default; isCurrentEffectOriginal compares it exactly, so
     * "Original" would not match.
     */
    private static String currentEffect = "original";

    /**
     * Yields 51 paths in group order (12 scenery, 15 basic, 12 food, 12 artistic), so index k
     * lines up with index k of getAllLiveEffects.
     */
    public static ArrayList<String> getAllThumbnails() {
        ArrayList<String> tmp = new ArrayList<String>();

        for (int i=0; i<thumbnailGroups.size(); i++) {
            for (int j=0; j<thumbnailGroups.get(i).length; j++) {
                String path = getThumbnailPath(i, j);
                tmp.add(path);
            }
        }

        return tmp;
    }

    /**
     * Same ordering as getAllThumbnails; requests Live mode because other modes would give empty
     * strings.
     */
    public static ArrayList<String> getAllLiveEffects() {
        ArrayList<String> tmp = new ArrayList<String>();

        for (int i=0; i<liveEffectGroups.size(); i++) {
            for (int j=0; j<liveEffectGroups.get(i).length; j++) {
                String path = getLiveEffectPath(EffectMode.Live, i, j);
                tmp.add(path);
            }
        }

        return tmp;
    }

    public static String getLiveEffectPath(EffectMode mode, int group, int id) {
        if (mode == EffectMode.Live) {
            // Entries named ORIGINAL or NATURAL are passed back bare rather than as asset paths.
            if ("ORIGINAL".equals(liveEffectGroups.get(group)[id])
             || "NATURAL".equals(liveEffectGroups.get(group)[id])) {
                return liveEffectGroups.get(group)[id];
            } else {
                return "assets://" + "livePreview/pdadj/" + liveEffectGroups.get(group)[id];
            }
        }

        return "";
    }

    /**
     * Checks the country from LocaleHelper against six codes, ignoring case; a null country counts
     * as not matching.
     */
    public static boolean isEastRegion(){
		String country = LocaleHelper.getLocale().getCountry();
		boolean b = false;
		if (country != null
				&& (country.equalsIgnoreCase("CN") || country.equalsIgnoreCase("HK")
						|| country.equalsIgnoreCase("TW") || country.equalsIgnoreCase("SG")
						|| country.equalsIgnoreCase("JP") || country.equalsIgnoreCase("KR"))) {
			b = true;
		}
		return b;
	}

    //group 0: scenery    1:basic     2:food      3:artistic
    public static String getThumbnailPath(int tabGroup, int id) {
        // An out-of-range id falls back to the Original thumbnail, but tabGroup itself is not
        // checked and a bad group throws.
        if (id < 0 || id >= thumbnailGroups.get(tabGroup).length) {
            return "assets://" + "livePreview/thumbnail/Original.jpg";
        }

		if (1 == tabGroup && eastRegion) {
			return "assets://" + "livePreview/thumbnail/East/"
					+ thumbnailGroups.get(tabGroup)[id];
		}
		else {
			return "assets://" + "livePreview/thumbnail/"
					+ thumbnailGroups.get(tabGroup)[id];
		}
    }

    public static boolean isCurrentEffectOriginal() {
    	return "original".equals(currentEffect);
    }
    
    /**
     * Any string is stored as given; null makes isCurrentEffectOriginal return false.
     */
    public static void setCurrentEffect(String effect) {
    	currentEffect = effect;
    }
}
