package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The develop setting of each image, created (a plain one) the first time it is asked for. */
public final class DevelopSettingProvider {
    private static final DevelopSettingProvider INSTANCE = new DevelopSettingProvider();

    private final Map<Long, DevelopSetting> settings = new ConcurrentHashMap<>();

    private DevelopSettingProvider() {
    }

    public static DevelopSettingProvider getInstance() {
        return INSTANCE;
    }

    /** The image's setting; with create, a plain one is made when there is none (else null). */
    public DevelopSetting get(Long imageId, Boolean create) {
        DevelopSetting setting = settings.get(imageId);
        if (setting == null && Boolean.TRUE.equals(create)) {
            setting = new DevelopSetting();
            settings.put(imageId, setting);
        }
        return setting;
    }

    public void put(long imageId, DevelopSetting setting) {
        settings.put(imageId, setting);
    }

    public void remove(long imageId) {
        settings.remove(imageId);
    }
}
