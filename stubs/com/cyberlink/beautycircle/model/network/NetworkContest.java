// Stand-in for the community module's contest API.
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.model.Contest;
import com.pf.common.utility.PromisedTask;

import java.util.Collections;

public final class NetworkContest {
    private NetworkContest() {
    }

    public static <P> PromisedTask<P, Void, Contest.ContestInfoResult> getContestInfo(final Long contestId) {
        return BcHttp.task(() -> BcHttp.parse(BcHttp.get("/api/contest/info", Collections.singletonMap("contestId", contestId)),
                Contest.ContestInfoResult.class));
    }
}
