// Stand-in for the maker's common library: permission checks.
package com.pf.common.permission;

import android.content.Context;

public final class PermissionHelper {
    private PermissionHelper() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return PermissionRequest.hasPermission(context, permission);
    }
}
