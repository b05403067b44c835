/*
 * Holds ad settings: one ad unit and a list of banners. Each banner carries display and link data
 * and a nested start page of look ids with button text. Each type fills every field with a default
 * during its own construction. A fresh object therefore yields empty strings, zeros, false, an
 * empty banner list and non-null nested objects rather than nulls. The types only expose values;
 * nothing here validates or changes them.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ads;

import com.pf.common.annotation.JsonModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonModel
public final class AdConfig {
    /**
     * Defaults to a fresh AdUnit, so a default AdConfig hands back a non-null unit holding empty
     * strings and zeros.
     */
    private final AdUnit adUnit = new AdUnit();
    /**
     * The default is the shared immutable empty list, and getBanners returns it without copying.
     * Callers must not add to it, because adding throws UnsupportedOperationException.
     */
    private final List<Banner> banners = Collections.emptyList();


    public AdUnit getAdUnit() {
        return adUnit;
    }

    public List<Banner> getBanners() {
        return banners;
    }

    @JsonModel
    public static class AdUnit {
        private final String adUnitID;
        private final int rotationPeriod;
        private final String adUnitVersion;
        private final int maxDisplayCount;

        // Defaults are set here rather than inline so the getters read the fields instead of inlined constants.
        public AdUnit() {
            adUnitID = "";
            rotationPeriod = 0;
            adUnitVersion = "";
            maxDisplayCount = 0;
        }

        public String getAdUnitID() {
            return adUnitID;
        }

        public int getRotationPeriod() {
            return rotationPeriod;
        }

        public String getAdUnitVersion() {
            return adUnitVersion;
        }

        public int getMaxDisplayCount() {
            return maxDisplayCount;
        }
    }

    @JsonModel
    public static final class Banner {
        private final String adUnitItemID;
        private final long rotationMS;
        private final long endDate;
        private final String type;
        private final String adImageURL;
        private final long lastModified;
        private final String actionURL;
        private final boolean queen;
        private final int displayLimitation;
        private final String tag;
        private final String minAppVersion;
        private final String maxAppVersion;
        private final StartPage weekStartPage;
        private final String SKUGUID;
        private final String bannerTitle;

        // Defaults are set here rather than inline so the getters read the fields instead of inlined constants.
        public Banner() {
            adUnitItemID = "";
            rotationMS = 0L;
            endDate = 0L;
            type = "";
            adImageURL = "";
            lastModified = 0L;
            actionURL = "";
            queen = false;
            displayLimitation = 0;
            tag = "";
            minAppVersion = "";
            maxAppVersion = "";
            // A default banner gets its own StartPage, so getWeekStartPage returns a non-null page
            // with no look ids and an empty button text.
            weekStartPage = new StartPage();
            SKUGUID = "";
            bannerTitle = "";
        }

        public String getAdUnitItemID() {
            return adUnitItemID;
        }

        public long getEndDate() {
            return endDate;
        }

        public long getRotationMS() {
            return rotationMS;
        }

        public String getAdImageURL() {
            return adImageURL;
        }

        public long getLastModified() {
            return lastModified;
        }

        public String getType() {
            return type;
        }

        public String getActionURL() {
            return actionURL;
        }

        public String getMaxAppVersion() {
            return maxAppVersion;
        }

        public String getMinAppVersion() {
            return minAppVersion;
        }

        public String getTag() {
            return tag;
        }

        public StartPage getWeekStartPage() {
            return weekStartPage;
        }

        public String getSKUGUID() {
            return SKUGUID;
        }

        public String getBannerTitle() {
            return bannerTitle;
        }

        @JsonModel
        public static class StartPage {
            /**
             * Defaults to the shared immutable empty list; unlike getBanners, getLookGUIDs copies
             * it before returning.
             */
            private final List<String> lookGUID = Collections.emptyList();
            private final String buttonText;

            public StartPage() {
                buttonText = "";
            }

            public ArrayList<String> getLookGUIDs() {
                // Presizes the copy to the source size so addAll needs no regrowth. The copy lets
                // callers change the result without touching the stored list, and an empty source
                // yields an empty, modifiable list.
                ArrayList<String> guids = new ArrayList<>(lookGUID.size());
                guids.addAll(lookGUID);
                return guids;
            }

            public String getButtonText() {
                return buttonText;
            }
        }
    }
}
