// Stand-in for the community module's network history: the community server calls made in this run.
package com.cyberlink.beautycircle.utility;

import com.pf.common.utility.NetworkRecord;

import java.util.ArrayList;
import java.util.LinkedList;

public final class BcNetworkHistory {
    private static final int MAX = 200;
    private static final LinkedList<NetworkRecord> RECORDS = new LinkedList<>();

    private BcNetworkHistory() {
    }

    /** Records one call: method, URL, HTTP status (-1 when no answer) and duration. */
    public static synchronized void add(String method, String url, int status, long millis) {
        RECORDS.addFirst(new NetworkRecord(method + " " + url, status, System.currentTimeMillis(), millis + " ms"));
        while (RECORDS.size() > MAX) {
            RECORDS.removeLast();
        }
    }

    /** The calls, newest first. */
    public static synchronized ArrayList<NetworkRecord> getRecords() {
        return new ArrayList<>(RECORDS);
    }
}
