/*
 * Builds a send-mail request whose URL carries the sender, the joined receiver list, the subject
 * and the body text, and a converter that reads the JSON reply into an untyped Object. The
 * provider is a lambda that defers building the URL until the network layer asks for it; unlike
 * most requests here, it adds no basic or common parameters.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.core.PlainResponse;
import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.GuidListFormatter;

import java.util.Collection;

public final class MailRequests {
    public static RequestProvider createMailRequest(final String sender, final Collection<String> receivers,
                                      final String subject, final String body) {
        return () -> buildMailRequest(sender, receivers, subject, body);
    }

    private static UrlBuilder buildMailRequest(final String sender, final Collection<String> receivers,
                                      final String subject, final String body) {
        final UrlBuilder request = new UrlBuilder(YMKNetworkAPI.getSendMailUrl());
        request.addParam("sender", sender);
        // The receiver collection is flattened into a single value by GuidListFormatter, the same
        // formatter used for GUID lists.
        request.addParam("receviers", GuidListFormatter.format(receivers));
        request.addParam("subject", subject);
        request.addParam("text", body);
        return request;
    }

    public static ResponseConverter<Object> createMailParser() {
        // The reply is decoded with PlainResponse.DEFAULT against TypeToken<Object>, so no
        // specific reply type is imposed and callers get only the generic structure.
        return new ResponseConverter.JsonConverter<>(
                PlainResponse.DEFAULT,
                new TypeToken<Object>() {}
        );
    }
}
