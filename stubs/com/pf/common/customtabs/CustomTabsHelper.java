// Stand-in for the maker's common library: Custom Tabs callbacks. While any callback has a tab shown,
// the helper stays bound to the Custom Tabs service and tells those callbacks if it is lost.
package com.pf.common.customtabs;

import android.content.ComponentName;
import android.content.Context;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

import com.pf.common.AppContext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CustomTabsHelper {
    private static final Set<BaseCallback> SESSIONS = new LinkedHashSet<>();
    private static CustomTabsServiceConnection connection;

    private CustomTabsHelper() {
    }

    /** The callback a Custom Tabs session reports navigation events to. */
    public abstract static class BaseCallback extends CustomTabsCallback {
        /** Called when the Custom Tabs service goes away while this session is registered. */
        protected void onServiceLost() {
        }

        protected static void registerSession(BaseCallback callback) {
            synchronized (SESSIONS) {
                SESSIONS.add(callback);
                if (connection == null) {
                    bind();
                }
            }
        }

        protected static void unregisterSession(BaseCallback callback) {
            synchronized (SESSIONS) {
                SESSIONS.remove(callback);
                if (SESSIONS.isEmpty() && connection != null) {
                    AppContext.get().unbindService(connection);
                    connection = null;
                }
            }
        }
    }

    private static void bind() {
        Context context = AppContext.get();
        String pkg = CustomTabsClient.getPackageName(context, null);
        if (pkg == null) {
            return;
        }
        CustomTabsServiceConnection c = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                List<BaseCallback> lost;
                synchronized (SESSIONS) {
                    lost = new ArrayList<>(SESSIONS);
                    connection = null;
                }
                for (BaseCallback cb : lost) {
                    cb.onServiceLost();
                }
            }
        };
        if (CustomTabsClient.bindCustomTabsService(context, pkg, c)) {
            connection = c;
        }
    }
}
