/*
 * Keeps a fixed in-memory catalog of hat and wig items, keyed by pattern id, and merges it into
 * lists of SkuUnit2.Pattern2 for a given beauty mode. A static initializer fills the catalog once,
 * building each BeautyItem through BeautyItemBuilder. mergeModeItems copies the built-in patterns,
 * drops any whose id the catalog also holds for that mode, then appends one Pattern2 per catalog
 * entry in insertion order. findItem and containsItem answer id lookups against the same two maps.
 * Wig titles are read from string resources through AppContext.getContext() while the class
 * initializes, so that context must be usable before BeautyItem is first touched.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import com.pf.common.AppContext;

import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateless holder: every member is static, and all data lives in the nested BeautyItem maps.
 */
public class ItemCatalog {

    /**
     * Immutable value object for one catalog entry; its static maps double as the whole catalog
     * that the outer class's methods read.
     */
    public static class BeautyItem {

        /**
         * LinkedHashMap keeps put order, and buildModeItems walks values() in that order, so the
         * order of the puts below is the order of the generated hat patterns.
         */
        public static Map<String, BeautyItem> hats = new LinkedHashMap<>();
        /**
         * Same ordering rule as hats: the 15 premium colour wigs come first, then the plain wigs,
         * and the merged wig list follows that order.
         */
        public static Map<String, BeautyItem> wigs = new LinkedHashMap<>();

        static {
            // Hats never get setTitle or markPremium, so getTitle returns null and isPremium
            // returns false for every hat; the map key must equal setId because findItem looks up
            // by key while buildModeItems uses getId.
            hats.put("161019_hats_04", new BeautyItemBuilder()
                    .setId("161019_hats_04")
                    .setThumbPath("hat/thumb/thumb_161019_hats_04.jpg")
                    .build());

            hats.put("161019_hats_05", new BeautyItemBuilder()
                    .setId("161019_hats_05")
                    .setThumbPath("hat/thumb/thumb_161019_hats_05.jpg")
                    .build());

            hats.put("161019_hats_06", new BeautyItemBuilder()
                    .setId("161019_hats_06")
                    .setThumbPath("hat/thumb/thumb_161019_hats_06.jpg")
                    .build());

            hats.put("161019_hats_07", new BeautyItemBuilder()
                    .setId("161019_hats_07")
                    .setThumbPath("hat/thumb/thumb_161019_hats_07.jpg")
                    .build());

            hats.put("161019_hats_08", new BeautyItemBuilder()
                    .setId("161019_hats_08")
                    .setThumbPath("hat/thumb/thumb_161019_hats_08.jpg")
                    .build());

            hats.put("161019_hats_09", new BeautyItemBuilder()
                    .setId("161019_hats_09")
                    .setThumbPath("hat/thumb/thumb_161019_hats_09.jpg")
                    .build());

            hats.put("161019_hats_10", new BeautyItemBuilder()
                    .setId("161019_hats_10")
                    .setThumbPath("hat/thumb/thumb_161019_hats_10.jpg")
                    .build());

            hats.put("161019_hats_11", new BeautyItemBuilder()
                    .setId("161019_hats_11")
                    .setThumbPath("hat/thumb/thumb_161019_hats_11.jpg")
                    .build());

            // premium
            wigs.put("180619_color_wig_01", new BeautyItemBuilder()
                    .setId("180619_color_wig_01")
                    .setThumbPath("wig/thumb/180619_color_wig_01_thumb.jpg")
                    .setTitle(resolveString(R.string.wig_beach_wave))
                    .markPremium()
                    .build());

            // Each colour wig repeats the same pattern: its id contains "_color_wig_", so
            // isColored returns true, and markPremium sets the premium flag.
            wigs.put("180619_color_wig_02", new BeautyItemBuilder()
                    .setId("180619_color_wig_02")
                    .setThumbPath("wig/thumb/180619_color_wig_02_thumb.jpg")
                    .setTitle(resolveString(R.string.wig_baby_blonde))
                    .markPremium()
                    .build());

            wigs.put("180619_color_wig_03", new BeautyItemBuilder()
                    .setId("180619_color_wig_03")
                    .setThumbPath("wig/thumb/180619_color_wig_03_thumb.jpg")
                    .setTitle(resolveString(R.string.wig_chill_brown))
                    .markPremium()
                    .build());

            wigs.put("180619_color_wig_04", new BeautyItemBuilder()
                    .setId("180619_color_wig_04")
                    .setThumbPath("wig/thumb/180619_color_wig_04_thumb.jpg")
                    .setTitle(resolveString(R.string.wig_pixie_cute))
                    .markPremium()
                    .build());

            wigs.put("180619_color_wig_05", new BeautyItemBuilder()
                    .setId("180619_color_wig_05")
                    .setThumbPath("wig/thumb/180619_color_wig_05_thumb.jpg")
                    .setTitle(resolveString(R.string.wig_rockstar))
                    .markPremium()
                    .build());

            wigs.put("180619_color_wig_06", new BeautyItemBuilder()
                    .setId("180619_color_wig_06")
                    .setThumbPath("wig/thumb/180619_color_wig_06_thumb.jpg")
                    .setTitle(resolveString(R.string.wig_hot_bob))
                    .markPremium()
                    .build());

            wigs.put("180619_color_wig_07", new BeautyItemBuilder()
                    .setId("180619_color_wig_07")
                    .setThumbPath("wig/thumb/180619_color_wig_07_thumb.jpg")
                    .setTitle(resolveString(R.string.wig_ombre_blue))
                    .markPremium()
                    .build());

            wigs.put("180619_color_wig_08", new BeautyItemBuilder()
                    .setId("180619_color_wig_08")
                    .setThumbPath("wig/thumb/180619_color_wig_08_thumb.jpg")
                    .setTitle(resolveString(R.string.wig_pink_doll))
                    .markPremium()
                    .build());

            wigs.put("180619_color_wig_09", new BeautyItemBuilder()
                    .setId("180619_color_wig_09")
                    .setThumbPath("wig/thumb/180619_color_wig_09_thumb.jpg")
                    .setTitle(resolveString(R.string.wig_edgy_blonde))
                    .markPremium()
                    .build());

            wigs.put("180619_color_wig_10", new BeautyItemBuilder()
                    .setId("180619_color_wig_10")
                    .setThumbPath("wig/thumb/180619_color_wig_10_thumb.jpg")
                    .setTitle(resolveString(R.string.wig_aqua_glam))
                    .markPremium()
                    .build());

            wigs.put("180619_color_wig_11", new BeautyItemBuilder()
                    .setId("180619_color_wig_11")
                    .setThumbPath("wig/thumb/180619_color_wig_11_thumb.jpg")
                    .setTitle(resolveString(R.string.wig_buck_wild))
                    .markPremium()
                    .build());

            wigs.put("180619_color_wig_12", new BeautyItemBuilder()
                    .setId("180619_color_wig_12")
                    .setThumbPath("wig/thumb/180619_color_wig_12_thumb.jpg")
                    .setTitle(resolveString(R.string.wig_guys_night))
                    .markPremium()
                    .build());

            wigs.put("180619_color_wig_13", new BeautyItemBuilder()
                    .setId("180619_color_wig_13")
                    .setThumbPath("wig/thumb/180619_color_wig_13_thumb.jpg")
                    .setTitle(resolveString(R.string.wig_clean_cut))
                    .markPremium()
                    .build());

            wigs.put("180619_color_wig_14", new BeautyItemBuilder()
                    .setId("180619_color_wig_14")
                    .setThumbPath("wig/thumb/180619_color_wig_14_thumb.jpg")
                    .setTitle(resolveString(R.string.wig_spiked_up))
                    .markPremium()
                    .build());

            wigs.put("180619_color_wig_15", new BeautyItemBuilder()
                    .setId("180619_color_wig_15")
                    .setThumbPath("wig/thumb/180619_color_wig_15_thumb.jpg")
                    .setTitle(resolveString(R.string.wig_dark_glaze))
                    .markPremium()
                    .build());

            // From here on, no entry calls markPremium and no id contains "_color_wig_", so these
            // wigs are neither premium nor coloured.
            wigs.put("Bouncy_Bob_wig_160225", new BeautyItemBuilder()
                    .setId("Bouncy_Bob_wig_160225")
                    .setThumbPath("wig/thumb/Bouncy_Bob_wig_160225.jpg")
                    .setTitle(resolveString(R.string.wig_monroe))
                    .build());

            wigs.put("patten_wig_05", new BeautyItemBuilder()
                    .setId("patten_wig_05")
                    .setThumbPath("wig/thumb/patten_wig_05.jpg")
                    .setTitle(resolveString(R.string.wig_pixie))
                    .build());

            wigs.put("patten_wig_a01", new BeautyItemBuilder()
                    .setId("patten_wig_a01")
                    .setThumbPath("wig/thumb/patten_wig_a01.jpg")
                    .setTitle(resolveString(R.string.wig_envy))
                    .build());

            // The thumbnail path is set on its own and need not match the id; here the key is
            // "wig_20151119_01" while the file is "patten_wig_20151119_01.jpg".
            wigs.put("wig_20151119_01", new BeautyItemBuilder()
                    .setId("wig_20151119_01")
                    .setThumbPath("wig/thumb/patten_wig_20151119_01.jpg")
                    .setTitle(resolveString(R.string.wig_wavy_braids))
                    .build());

            wigs.put("Mermaid_wig_160224", new BeautyItemBuilder()
                    .setId("Mermaid_wig_160224")
                    .setThumbPath("wig/thumb/Mermaid_wig_160224.jpg")
                    .setTitle(resolveString(R.string.wig_angela))
                    .build());

            wigs.put("Victoria_wig_160225", new BeautyItemBuilder()
                    .setId("Victoria_wig_160225")
                    .setThumbPath("wig/thumb/Victoria_wig_160225.jpg")
                    .setTitle(resolveString(R.string.wig_princess))
                    .build());

            wigs.put("patten_wig_07", new BeautyItemBuilder()
                    .setId("patten_wig_07")
                    .setThumbPath("wig/thumb/patten_wig_07.jpg")
                    .setTitle(resolveString(R.string.wig_echo))
                    .build());

            wigs.put("Harmony_wig_160224", new BeautyItemBuilder()
                    .setId("Harmony_wig_160224")
                    .setThumbPath("wig/thumb/Harmony_wig_160224.jpg")
                    .setTitle(resolveString(R.string.wig_wavy))
                    .build());

            wigs.put("Grace_wig_160226", new BeautyItemBuilder()
                    .setId("Grace_wig_160226")
                    .setThumbPath("wig/thumb/Grace_wig_160226.jpg")
                    .setTitle(resolveString(R.string.wig_lob))
                    .build());

            wigs.put("Dashing_wig_160226", new BeautyItemBuilder()
                    .setId("Dashing_wig_160226")
                    .setThumbPath("wig/thumb/Dashing_wig_160226.jpg")
                    .setTitle(resolveString(R.string.wig_lopez))
                    .build());

            wigs.put("patten_wig_20150313_01", new BeautyItemBuilder()
                    .setId("patten_wig_20150313_01")
                    .setThumbPath("wig/thumb/patten_wig_20150313_01.jpg")
                    .setTitle(resolveString(R.string.wig_cinderella))
                    .build());

            wigs.put("patten_wig_20150313_02", new BeautyItemBuilder()
                    .setId("patten_wig_20150313_02")
                    .setThumbPath("wig/thumb/patten_wig_20150313_02.jpg")
                    .setTitle(resolveString(R.string.wig_stepmother))
                    .build());
        }

        /**
         * Every field is final and set once in the constructor, so an item never changes after
         * build().
         */
        private final String id;
        private final String thumbPath;
        private final String title;
        private final boolean premium;

        /**
         * Package-private, so code outside this package must go through BeautyItemBuilder.
         */
        BeautyItem(final String id, final String thumbPath, final String title, final boolean premium) {
            this.id = id;
            this.thumbPath = thumbPath;
            this.title = title;
            this.premium = premium;
        }

        public String getId() {
            return id;
        }

        public String getThumbPath() {
            return thumbPath;
        }

        public String getTitle() {
            return title;
        }

        public boolean isPremium() {
            return premium;
        }

        /** A wig that carries its own colours (drawn as a COLORED wig model): the catalog names these "..._color_wig_NN". */
        public boolean isColored() {
            // A null id gives false rather than throwing; for example "180619_color_wig_03" gives
            // true and "patten_wig_05" gives false.
            return id != null && id.contains("_color_wig_");
        }

        /**
         * This runs during static initialization for every wig entry, so an invalid resource id or
         * an unavailable context fails class loading, not a later lookup.
         */
        private static String resolveString(final int resId) {
            return AppContext.getContext().getString(resId);
        }
    }

    /**
     * Fields start as null strings and premium false; nothing can clear premium once it is set,
     * and each build() call copies the current values into a new item.
     */
    public static class BeautyItemBuilder {
        private String id;
        private String thumbPath;
        private String title;
        private boolean premium;

        public BeautyItemBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public BeautyItemBuilder setThumbPath(String thumbPath) {
            this.thumbPath = thumbPath;
            return this;
        }

        public BeautyItemBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public BeautyItemBuilder markPremium() {
            premium = true;
            return this;
        }

        /**
         * No validation happens here, so skipping setId gives an item with a null id, which
         * isColored treats as false.
         */
        public BeautyItem build() {
            return new BeautyItem(id, thumbPath, title, premium);
        }
    }

    /**
     * For example, with WIG and builtins [A("patten_wig_05"), B("x")], the copy is [A, B], A is
     * removed because the catalog has that id, and the result is [B] followed by the 25 catalog
     * wigs. For a mode with no catalog, the result is an unchanged copy of builtins.
     */
    public static List<SkuUnit2.Pattern2> mergeModeItems(final BeautyMode beautyMode, final List<SkuUnit2.Pattern2> builtins) {
        // Working on a copy leaves the caller's list untouched. The loop below iterates builtins,
        // not result, so removals never change the list being iterated.
        final List<SkuUnit2.Pattern2> result = new ArrayList<>(builtins);

        final List<SkuUnit2.Pattern2> modeStuffs = buildModeItems(beautyMode);
        if (modeStuffs != null) {
            for (final SkuUnit2.Pattern2 builtinItem : builtins) {
                if (findItem(builtinItem.getId(), beautyMode) != null) {
                    // List.remove(Object) removes only the first element equal to builtinItem, so
                    // a duplicated built-in id loses one copy per pass over that duplicate.
                    result.remove(builtinItem); // replaced by the catalog entry added below
                }
            }

            // Catalog entries always go after the surviving built-ins, whatever the built-ins'
            // original positions were.
            result.addAll(modeStuffs);
        }

        return result;
    }

    /**
     * Creates one Pattern2 per catalog item, in map order, all sharing
     * SkuManager3.perfectMetadata. Returns an empty list for modes without a catalog.
     */
    private static List<SkuUnit2.Pattern2> buildModeItems(final BeautyMode beautyMode) {
        final List<SkuUnit2.Pattern2> result = new ArrayList<>();

        // Starts as an empty list because the switch has no default, so any mode besides HAT and
        // WIG yields an empty result. A null beautyMode throws NullPointerException at the switch.
        Collection<BeautyItem> java = Collections.emptyList();
        switch (beautyMode) {
            case HAT:
                java = ItemCatalog.BeautyItem.hats.values();
                break;
            case WIG:
                java = ItemCatalog.BeautyItem.wigs.values();
                break;
        }

        for (final ItemCatalog.BeautyItem beautyItem : java) {
            // The id comes from getId(), not the map key, so the two must match for findItem to
            // find these patterns later.
            result.add(new SkuUnit2.Pattern2(SkuManager3.perfectMetadata, beautyItem.getId(), beautyMode));
        }

        return result;
    }

    /**
     * Returns null both for an unknown id and for any mode other than HAT or WIG; mergeModeItems
     * relies on that null to keep a built-in.
     */
    public static ItemCatalog.BeautyItem findItem(final String patternId, final BeautyMode beautyMode) {
        switch (beautyMode) {
            case HAT:
                return ItemCatalog.BeautyItem.hats.get(patternId);
            case WIG:
                return ItemCatalog.BeautyItem.wigs.get(patternId);
            default:
                return null;
        }
    }

    /**
     * Checks both maps whatever the mode, so a wig id also returns true in a hat context.
     */
    public static boolean containsItem(final String patternId) {
        return BeautyItem.hats.containsKey(patternId) || BeautyItem.wigs.containsKey(patternId);
    }
}
