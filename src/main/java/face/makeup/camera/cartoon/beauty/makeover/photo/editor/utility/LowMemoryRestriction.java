/*
 * Decides whether memory-heavy features should be switched off, by comparing the device's reported
 * memory size against a per-feature bound and, for some features, checking a fixed list of
 * restricted device models.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import com.google.common.collect.ImmutableSet;
import com.pf.common.android.DeviceUtils;

import java.util.Set;

public final class LowMemoryRestriction
{
    /**
     * Matching relies on DeviceInfo.Model equality against DeviceInfo.Model.CURRENT.
     */
    private static final Set<DeviceInfo.Model> restrictedDevices
            = ImmutableSet.of(new DeviceInfo.Model("samsung", "SM-J250G"));

    public static boolean isRestrictedDevice()
    {
        return restrictedDevices.contains(DeviceInfo.Model.CURRENT);
    }

    /**
     * Ignores the restricted-device list, as does isLauncherBcPageDisabled.
     */
    public static boolean isLauncherBannerDisabled()
    {
        return DisableItem.LAUNCHER_BANNER.isBelowMemoryBound();
    }

    public static boolean isLauncherCardsDisabled()
    {
        // Example: with a reported size of 900000 the banner stays on (900000 > 819200), but the
        // cards are off (900000 <= 1153433).
        return isRestrictedDevice() || DisableItem.LAUNCHER_CARDS.isBelowMemoryBound();
    }

    public static boolean isLauncherHoroscopeDisabled() {
        return isRestrictedDevice() || DisableItem.LAUNCHER_HOROSCOPE.isBelowMemoryBound();
    }

    public static boolean isLauncherBackkeyAdDisabled() {
        return isRestrictedDevice() || DisableItem.LAUNCHER_BACKKEY_AD.isBelowMemoryBound();
    }

    public static boolean isLauncherBcPageDisabled() {
        return DisableItem.LAUNCHER_BC_PAGE.isBelowMemoryBound();
    }

    public static boolean isLauncherTrendingDisabled() {
        return isRestrictedDevice() || DisableItem.LAUNCHER_TRENDING.isBelowMemoryBound();
    }

    /**
     * Frame animations are skipped at the common 800 * 1024 bound.
     */
    public static boolean isLowMemory() {
        return DisableItem.FRAME_ANIMATION.isBelowMemoryBound();
    }

    private enum DisableItem
    {
        LAUNCHER_BANNER(800 * 1024),
        LAUNCHER_CARDS(1153433L),
        LAUNCHER_HOROSCOPE(800 * 1024),
        LAUNCHER_BACKKEY_AD(800 * 1024),
        LAUNCHER_BC_PAGE(800 * 1024),
        LAUNCHER_TRENDING(800 * 1024),
        DFP_AD(800 * 1024),
        FRAME_ANIMATION(800 * 1024),
        ;

        private final long memoryBound;

        DisableItem(final long memoryBound)
        {
            this.memoryBound = memoryBound;
        }

        /**
         * An unknown memory size (null) counts as not below the bound, so the feature stays
         * enabled; equality counts as below.
         */
        public boolean isBelowMemoryBound() {
            final Integer aMemory = DeviceUtils.getMemorySize();
            return aMemory != null && aMemory <= memoryBound;
        }
    }
}
