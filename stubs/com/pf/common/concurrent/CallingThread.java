// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

/** Where a callback runs: on the main (UI) thread, or on whichever thread completed the future. */
public enum CallingThread implements Executor {
    MAIN {
        @Override
        public void execute(Runnable command) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                command.run();
            } else {
                new Handler(Looper.getMainLooper()).post(command);
            }
        }
    },
    ANY {
        @Override
        public void execute(Runnable command) {
            MoreExecutors.directExecutor().execute(command);
        }
    }
}
