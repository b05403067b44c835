// Stand-in for the maker's common library: the app's SharedPreferences files.
package com.pf.common.android;

import com.pf.common.AppContext;

import java.io.File;

public final class PreferenceFiles {
    private PreferenceFiles() {
    }

    public static File getDirectory() {
        return new File(AppContext.get().getApplicationInfo().dataDir, "shared_prefs");
    }

    public static File[] list() {
        File[] files = getDirectory().listFiles((dir, name) -> name.endsWith(".xml"));
        return files == null ? new File[0] : files;
    }
}
