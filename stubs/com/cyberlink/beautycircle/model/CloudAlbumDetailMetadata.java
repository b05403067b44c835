// Stand-in for the community module's cloud album photo metadata: the look applied to a photo, written as JSON.
package com.cyberlink.beautycircle.model;

import java.util.ArrayList;

public class CloudAlbumDetailMetadata {
    public static class Size {
        public int width;
        public int height;
    }

    public static class PhotoInfo {
        public Size before = new Size();
        public Size after = new Size();
    }

    public static class Color {
        public String rgb;
        public int intensity;
        public int shimmer;
    }

    public static class Item {
        public String skuId;
        public String skuItemId;
    }

    /** One makeup feature: its patterns and product. */
    public static class Feature {
        public ArrayList<String> patternGuids;
        public String skuId;
        public String skuItemId;
        public String skuSetId;
    }

    public static class ColorFeature extends Feature {
        public ArrayList<Color> colors;
    }

    public static class Eyebrow extends ColorFeature {
        public int hiddenIntensity;
        public double browcurvature;
        public double browdefinition;
        public double browthickness;
        public double browpositionx;
        public double browpositiony;
    }

    public static class EyeContact extends ColorFeature {
        public int radius;
    }

    public static class Lipstick extends ColorFeature {
        public String styleGuid;
    }

    public static class HairDye extends ColorFeature {
        public ArrayList<Item> items;
    }

    public String makeupVer;
    public String lookGuid;
    public String filterGuid;
    public String actionType;
    public String CoGuid;
    public String CoVer;
    public PhotoInfo photoInfo = new PhotoInfo();

    public ColorFeature wig;
    public ColorFeature blush;
    public ColorFeature skin_toner;
    public ColorFeature eye_shadow;
    public EyeContact eye_contact;
    public Eyebrow eye_brow;
    public ColorFeature eye_line;
    public ColorFeature eye_lash;
    public ColorFeature eye_lid;
    public Lipstick lipstick;
    public ColorFeature face_art;
    public ColorFeature face_contour;
    public ColorFeature face_highlight;
    public HairDye hair_dye;
    public Feature eye_wear;
    public Feature hair_band;
    public Feature necklace;
    public Feature earrings;
    public Feature hat;
}
