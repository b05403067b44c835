package face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting;

import android.opengl.GLES20;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The size of saved photos: the long side, in pixels, of the output of each quality.
 * Which qualities a device offers depends on its memory ({@link MemoryCriteria}).
 */
public enum PhotoQuality {
    NORMAL(1280),
    HIGH(2048),
    ULTRA_HIGH(3264),
    SMART_HD(4096);

    /** Used when the GPU's limit can't be read (no GL context on this thread). */
    private static final int DEFAULT_TEXTURE_LENGTH = 4096;

    private final int longSide;

    PhotoQuality(int longSide) {
        this.longSide = longSide;
    }

    /** The stored name, or HIGH when none (or an unknown one) is stored. */
    public static PhotoQuality fromName(String name) {
        for (PhotoQuality quality : values()) {
            if (quality.name().equals(name)) {
                return quality;
            }
        }
        return HIGH;
    }

    /** Label of the quality's row in the quality list: string "photo_quality_<name>". */
    public int getLabelResId() {
        return getStringId("photo_quality_" + name().toLowerCase(Locale.US));
    }

    /** Title of the quality's row in the output size page: string "photo_quality_<name>". */
    public int getTitleResId() {
        return getLabelResId();
    }

    private static int getStringId(String name) {
        return Globals.getAppContext().getResources().getIdentifier(name, "string", Globals.getAppContext().getPackageName());
    }

    public static List<PhotoQuality> getSupportedQualities() {
        return Collections.unmodifiableList(Arrays.asList(values()));
    }

    /** The qualities this device has memory for, lowest first. */
    public static List<PhotoQuality> getAvailableQualities() {
        List<PhotoQuality> list = new ArrayList<>();
        MemoryCriteria criteria = MemoryCriteria.getCurrent();
        for (PhotoQuality quality : values()) {
            if (quality.ordinal() <= criteria.highest.ordinal()) {
                list.add(quality);
            }
        }
        return list;
    }

    public static boolean isHdQuality() {
        PhotoQuality quality = PreferenceHelper.getPhotoQuality();
        return quality == ULTRA_HIGH || quality == SMART_HD;
    }

    /** The output long side of a quality, capped by what the GPU can hold in one texture. */
    public static int getOutputSize(PhotoQuality quality) {
        return Math.min(quality.longSide, getMaxLengthBetweenGpuTexture());
    }

    /** The largest texture side of the GPU, as GL reports it on this thread. */
    public static int getMaxLengthBetweenGpuTexture() {
        int[] size = new int[1];
        try {
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
        } catch (Throwable t) {
            size[0] = 0;
        }
        return size[0] > 0 ? size[0] : DEFAULT_TEXTURE_LENGTH;
    }

    /** Memory classes of devices, each with the highest quality it can afford. */
    public enum MemoryCriteria {
        LOW(0L, HIGH),
        MEDIUM(1536L * 1024, ULTRA_HIGH),
        HIGH_END(3072L * 1024, SMART_HD);

        private final long minKBytes;
        final PhotoQuality highest;

        MemoryCriteria(long minKBytes, PhotoQuality highest) {
            this.minKBytes = minKBytes;
            this.highest = highest;
        }

        /** The class of this device, by its total memory. */
        public static MemoryCriteria getCurrent() {
            Integer total = Globals.getTotalMemory();
            long kBytes = total == null ? 0L : total;
            MemoryCriteria current = LOW;
            for (MemoryCriteria criteria : values()) {
                if (kBytes >= criteria.minKBytes) {
                    current = criteria;
                }
            }
            return current;
        }
    }
}
