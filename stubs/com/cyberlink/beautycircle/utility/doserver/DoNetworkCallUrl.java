// Stand-in for the community module's consultation link builder: the app link that starts a call with an advisor.
package com.cyberlink.beautycircle.utility.doserver;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.UrlBuilder;

public final class DoNetworkCallUrl {
    private DoNetworkCallUrl() {
    }

    /** The app's consultation link (action_consult/call) for the advisor, with its store and the page it came from. */
    public static ListenableFuture<UrlBuilder> getCallUrl(DoNetworkUser.BAInfo baInfo, String previousPage) {
        UrlBuilder builder = new UrlBuilder("ymk://action_consult/call");
        builder.addParameter("BaId", String.valueOf(baInfo.getUser().getUserId()));
        builder.addParameter("StoreId", String.valueOf(baInfo.getStore().getId()));
        builder.addParameter("PreviousPage", previousPage);
        return Futures.immediateFuture(builder);
    }
}
