package face.makeup.camera.cartoon.beauty.makeover.photo.editor.selfie;

import com.cyberlink.clgpuimage.IBeautyFilter2;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The colour effects of the live camera, one entry per effect file name (e.g. "Candy.pdadj" or
 * "food_cake.pdadj"). An entry is made the first time its file is looked up and then reused.
 */
public final class EffectManager {
    private static final EffectManager INSTANCE = new EffectManager();

    private final Map<String, EffectEntry> entries = new ConcurrentHashMap<>();

    private EffectManager() {
    }

    public static EffectManager getInstance() {
        return INSTANCE;
    }

    public EffectEntry findEffect(String fxName) {
        if (fxName == null) {
            return null;
        }
        EffectEntry entry = entries.get(fxName);
        if (entry == null) {
            entry = createEntry(fxName);
            entries.put(fxName, entry);
        }
        return entry;
    }

    /** The effect's name as shown under its thumbnail ("food_cake" shows as "Cake"). */
    public static String formatDisplayName(EffectEntry entry, boolean upperCase) {
        if (entry == null || entry.detail == null || entry.detail.name == null) {
            return "";
        }
        String name = entry.detail.name;
        final int underscore = name.indexOf('_');
        if (underscore >= 0) {
            name = name.substring(underscore + 1);
        }
        if (!name.isEmpty()) {
            name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        return upperCase ? name.toUpperCase(Locale.US) : name;
    }

    private static EffectEntry createEntry(String fxName) {
        final EffectEntry entry = new EffectEntry();
        entry.key = fxName;
        // The name is the file's, without its folder ("assets://livePreview/pdadj/Candy.pdadj" is "Candy").
        final String file = fxName.substring(fxName.lastIndexOf('/') + 1);
        final int dot = file.lastIndexOf('.');
        entry.detail = new Detail(dot > 0 ? file.substring(0, dot) : file);
        entry.definition = new Definition(modeOf(entry.detail.name));
        return entry;
    }

    /** The portrait effects have an engine mode named after them ("BlackWhite" is PORTRAIT_BLACK_WHITE). */
    private static IBeautyFilter2.EffectMode modeOf(String name) {
        final String modeName = "PORTRAIT_" + name.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.US);
        for (IBeautyFilter2.EffectMode mode : IBeautyFilter2.EffectMode.values()) {
            if (mode.name().equals(modeName)) {
                return mode;
            }
        }
        return null;
    }

    public static final class EffectEntry {
        public String key;
        public Detail detail;
        public Definition definition;
    }

    public static final class Detail {
        public final String name;

        Detail(String name) {
            this.name = name;
        }
    }

    public static final class Definition {
        private final IBeautyFilter2.EffectMode mode;

        Definition(IBeautyFilter2.EffectMode mode) {
            this.mode = mode;
        }

        public IBeautyFilter2.EffectMode getMode() {
            return mode;
        }
    }
}
