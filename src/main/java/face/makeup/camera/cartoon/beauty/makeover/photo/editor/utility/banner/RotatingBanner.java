/*
 * Serves one ad unit's banners in turn, skipping banners whose image is not downloaded, with an
 * index cursor that wraps modulo the banner count.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.banner;

import com.pf.common.utility.CollectionUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ads.AdConfig;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryListResponse;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class RotatingBanner extends BannerPrototype {
    private final String folder = BannerUtils.getControlDir();
    public final String unitId;
    private int index;
    private int size;

    public RotatingBanner(BannerUtils.BannerAdUnitType type, int initialIndex) {
        super(type);
        unitId = type.getType();
        index = initialIndex;
    }

    @Override
    public CategoryListResponse fetchResponse() {
        return BannerPreferences.getResult(unitId);
    }

    public BannerItem nextBanner() {
        try {
            List<AdConfig.Banner> banners = getBanners();
            size = banners.size();

            int tries = 0;
            AdConfig.Banner banner = null;

            // Advance through the banners until one with a downloaded image is found
            for (; tries < size; tries++) {
                banner = banners.get(index % size);
                String path = folder + banner.getAdUnitItemID();
                String[] files = new File(path).list((f, n) -> isBannerFile(f, n));
                ++index;
                if (!CollectionUtils.isEmpty(files)) {
                    break;
                }
            }

            // The reported position is 1-based: with size 3 and index 2, banners[2] is chosen,
            // index becomes 3, and 3 % 3 is 0, so position 3 is returned. When no banner has an
            // image, tries reaches size and the result is null.
            return tries == size ? null
                    : buildBanner(banner, index % size == 0 ? size : index % size, size);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isBannerFile(File file, String name) {
        return "banner_16to9".equals(FilenameUtils.removeExtension(name));
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * size is the count seen by the last nextBanner call, so this does nothing before the first
     * one.
     */
    public void randomizeIndex() {
        if (size == 0) return;
        this.index = (int) (System.currentTimeMillis() % size);
    }
}
