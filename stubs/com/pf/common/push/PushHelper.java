// Stand-in for the maker's common library: push message data.
package com.pf.common.push;

import android.os.Bundle;

public final class PushHelper {
    private PushHelper() {
    }

    /** One received push message, read from its data bundle. */
    public static class PushMessage {
        private final Bundle data;

        public PushMessage(Bundle data) {
            this.data = data == null ? new Bundle() : data;
        }

        public String getImageUrl() {
            return data.getString("imageUrl");
        }
    }
}
