// Stand-in for the maker's common library: response codes of network tasks and the request history.
package com.pf.common.utility;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NetTask {
    private static final int MAX_HISTORY = 100;
    private static final Map<String, NetworkRecord> HISTORY = Collections.synchronizedMap(
            new LinkedHashMap<String, NetworkRecord>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, NetworkRecord> eldest) {
                    return size() > MAX_HISTORY;
                }
            });

    public enum ResponseCode {
        OK(0),
        INVALID_PARAMETER(-2147483646),
        NETWORK_ERROR(-2147483645),
        UNKNOWN_ERROR(-2147483647);

        private final int code;

        ResponseCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private NetTask() {
    }

    public static void record(NetworkRecord record) {
        HISTORY.put(record.timeMillis + " " + record.url, record);
    }

    /** A copy of the kept requests, oldest first. */
    public static Map<String, NetworkRecord> getHistory() {
        synchronized (HISTORY) {
            return new LinkedHashMap<>(HISTORY);
        }
    }
}
