/*
 * Parses "major.minor.patch" strings into Version values and compares them. Also remembers the
 * app's current version, read once from the saved version history. Until loadCurrentVersion runs,
 * getCurrentVersion returns EMPTY and isNewerThanCurrent returns false. The EMPTY value (0.0.0)
 * also stands for a string that could not be parsed.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.os.Build;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionUtils {
    /**
     * Compares major, then minor, then patch by subtraction; for example 5.30.0 against 5.29.9
     * gives 1. Two nulls compare equal, while a single null throws.
     */
    public static final Comparator<Version> VERSION_COMPARATOR = new Comparator<Version>() {
        @Override
        public int compare(Version lhs, Version rhs) {
            if (Objects.equal(lhs, rhs)) {
                return 0;
            } else if (lhs.major != rhs.major) {
                return lhs.major - rhs.major;
            } else if (lhs.minor != rhs.minor) {
                return lhs.minor - rhs.minor;
            } else {
                return lhs.patch - rhs.patch;
            }
        }
    };
    public static final Version MIN_VERSION = new Version(5, 30, 0);
    private static Version currentVersion = Version.EMPTY;
    /**
     * Set in the finally block, so an empty history, a failed parse or an exception all still
     * block any later reread.
     */
    private static boolean initialized = false;

    public static void loadCurrentVersion() {
        if (initialized) return;

        try {
            String verStr = QuickLaunchPreferenceHelper.getVersionHistory();
            if (TextUtils.isEmpty(verStr)) {
                return;
            }

            // skip everything up to the last ';'
            {
                // Only the text after the last ';' is parsed; "5.29.0;5.30.1" gives start 7 and
                // the text "5.30.1". A ';' at index 0 is not skipped, so the parse fails and gives
                // EMPTY.
                int prefixIndex = verStr.lastIndexOf(";");
                int start = prefixIndex > 0 ? prefixIndex + 1 : 0;

                currentVersion = VersionUtils.parseVersion(verStr.substring(start, verStr.length()));
            }
        } finally {
            initialized = true;
        }
    }

    public static Version getCurrentVersion() {
        return currentVersion;
    }

    public static Version parseVersion(CharSequence verInfoStr) {
        if (TextUtils.isEmpty(verInfoStr))
            return Version.EMPTY;

        // Needs three numeric fields at the start and accepts anything after them. "5.30.1-beta"
        // gives 5.30.1, while "5.30" gives EMPTY. A field too large for an int makes parseInt
        // throw NumberFormatException.
        Pattern regex = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)-?[\\w|\\W]*?$");

        Matcher match = regex.matcher(verInfoStr);
        if (!match.matches()) {
            return Version.EMPTY;
        }

        final int[] codes = new int[3];
        for (int i = 0; i < codes.length; ++i) {
            codes[i] = Integer.parseInt(match.group(i + 1));
        }

        return new Version(codes[0], codes[1], codes[2]);
    }

    public static boolean isUpdateAvailable(CharSequence buildVerStr, CharSequence latestVerStr) {
        Version buildVer = VersionUtils.parseVersion(buildVerStr);
        // Identity works because parseVersion returns the shared EMPTY for every failure. A
        // literal "0.0.0" builds a new Version, so it is not caught here.
        if (buildVer == Version.EMPTY) {
            Log.e("VersionUtils", "Build version \"" + buildVerStr + "\" is a invalid version.");
            return false;
        }

        Version latestVer = VersionUtils.parseVersion(latestVerStr);
        if (latestVer == Version.EMPTY) {
            Log.e("VersionUtils", "Latest version \"" + latestVerStr + "\" is a invalid version.");
            return false;
        }

        // A latest version that is equal or older means no update. For example, build 5.30.0
        // against latest 5.31.0 compares negative, so the result is true.
        if (VERSION_COMPARATOR.compare(buildVer, latestVer) >= 0) {
            Log.info("VersionUtils", "Newest build!!");
            return false;
        }

        return true;
    }

    public static boolean isNewerThanCurrent(Version version) {
        // Returns false while no current version is loaded; otherwise version must be strictly
        // newer.
        return Version.EMPTY != getCurrentVersion() && version.isNewerThan(getCurrentVersion());
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    public static final class Version {
        /**
         * Sentinel used by identity in this class, although equals also matches any 0.0.0.
         */
        public static final Version EMPTY = new Version(0, 0, 0);
        public final int major;
        public final int minor;
        public final int patch;

        public Version(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Version)) return false;
            Version version = (Version) o;
            return major == version.major &&
                    minor == version.minor &&
                    patch == version.patch;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(major, minor, patch);
        }

        @Override
        public String toString() {
            return major + "." + minor + "." + patch;
        }

        boolean isNewerThan(Version ver) {
            // Orders by major, then minor, then patch, the same order as VERSION_COMPARATOR, and
            // returns false for equal versions.
            return (major > ver.major)
                    || (major == ver.major && minor > ver.minor)
                    || (major == ver.major && minor == ver.minor && patch > ver.patch);
        }
    }
}
