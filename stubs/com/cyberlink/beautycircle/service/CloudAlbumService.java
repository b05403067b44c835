// Stand-in for the community module's cloud album backup: it needs a signed-in account, which this module never has, so backup is off.
package com.cyberlink.beautycircle.service;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.gson.Gson;

public final class CloudAlbumService {
    private CloudAlbumService() {
    }

    /** What is uploaded with a backed-up photo: the original, the look file and the metadata JSON. */
    public static class ExtraUploadDesc {
        public String origPath;
        public String lookPath;
        public String metadata;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /** Whether the cloud album can be used; it needs a signed-in account. */
    public static boolean isEnabled() {
        return AccountManager.getAccountToken() != null;
    }

    /** Whether photos are backed up automatically; never without an account. */
    public static boolean isBackupEnabled() {
        return isEnabled();
    }

    /** Whether the account's cloud storage is full; there is no account, so no storage. */
    public static boolean isStorageFull() {
        return false;
    }
}
