/*
 * Builds the share-by-mail request from a Parameters value and returns the raw reply as a string.
 * Callers create Parameters through Builder, which requires an email, a brand id and a photo URL
 * and lets the receive flag, SKU list and SMTP server be set. Parameters copies the builder's
 * fields once and is read by the provider when it builds the URL. The required fields and the
 * receive flag are always sent; the other values are sent only when non-empty.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.pf.common.network.RequestProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.util.Objects;

import org.json.JSONArray;

public final class ShareMailRequests {
    static RequestProvider createShareMailRequest(final Parameters params) {
        return new RequestProvider() {
            @Override
            public UrlBuilder get() {
                final UrlBuilder request = new UrlBuilder(YMKNetworkAPI.getShareMailUrl());
                YMKNetworkAPI.addBasicParams(request);
                request.addParam("brandId", params.brandId);
                request.addParam("email", params.email);
                request.addParam("photoURL", params.photoUrl);
                // userName and type are skipped when null or empty, so the server never sees an
                // empty value for them.
                if (!TextUtils.isEmpty(params.userName)) {
                    request.addParam("userName", params.userName);
                }
                // receiveFlag is always sent, boxed as a Boolean, and is false when the builder
                // never set it.
                request.addParam("receiveFlag", Boolean.valueOf(params.receiveFlag));
                if (!TextUtils.isEmpty(params.type)) {
                    request.addParam("type", params.type);
                }
                // A null or empty JSONArray counts as absent; otherwise the array goes out as one
                // parameter.
                if (params.skus != null && params.skus.length() > 0) {
                    request.addParam("skus", params.skus);
                }
                if (!TextUtils.isEmpty(params.smtpServer)) {
                    request.addParam("smtpServer", params.smtpServer);
                }

                return request;
            }
        };
    }

    static ResponseConverter<String> createShareMailParser() {
        // StringConverter returns the body text unparsed, so callers interpret the reply
        // themselves.
        return new ResponseConverter.StringConverter();
    }

    public static final class Builder {
        private final String email;
        private final String brandId;
        private final String photoUrl;
        private String userName;
        private boolean receiveFlag;
        private String type;
        private JSONArray skus;
        private String smtpServer;

        /**
         * requireNonNull makes a missing required value fail here with a NullPointerException, not
         * later when the URL is built.
         */
        public Builder(final String email, final String brandId, final String photoUrl) {
            this.email = Objects.requireNonNull(email);
            this.brandId = Objects.requireNonNull(brandId);
            this.photoUrl = Objects.requireNonNull(photoUrl);
        }

        public Builder setReceiveFlag(final boolean receiveFlag) {
            this.receiveFlag = receiveFlag;
            return this;
        }

        public Builder setSkus(final JSONArray skus) {
            this.skus = skus;
            return this;
        }

        public Builder setSmtpServer(final String smtpServer) {
            this.smtpServer = smtpServer;
            return this;
        }

        public Parameters build() {
            // Each build() call makes a new Parameters snapshot; later setter calls on the builder
            // don't change results already built.
            return new Parameters(this);
        }
    }

    /**
     * All fields are final and copied from the builder; the skus array is assigned by reference
     * and shared with the builder.
     */
    public static final class Parameters {
        public final String email;
        public final String brandId;
        public final String photoUrl;
        public final String userName;
        public final boolean receiveFlag;
        public final String type;
        final JSONArray skus;
        public final String smtpServer;

        private Parameters(final Builder builder) {
            this.email = builder.email;
            this.brandId = builder.brandId;
            this.photoUrl = builder.photoUrl;
            this.userName = builder.userName;
            this.type = builder.type;
            this.receiveFlag = builder.receiveFlag;
            this.skus = builder.skus;
            this.smtpServer = builder.smtpServer;
        }
    }
}
