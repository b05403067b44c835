// Stand-in for the community module's look category API.
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.model.LookType;
import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.PromisedTask;

import java.util.Collections;

public final class NetworkLookType {
    private NetworkLookType() {
    }

    /** Asks the community server for the look categories. */
    public static <P> PromisedTask<P, Void, NetworkCommon.ListResult<LookType>> listLookTypes() {
        return BcHttp.task(() -> BcHttp.GSON.<NetworkCommon.ListResult<LookType>>fromJson(
                BcHttp.get("/api/look/list-type", Collections.emptyMap()),
                new TypeToken<NetworkCommon.ListResult<LookType>>() { }.getType()));
    }
}
