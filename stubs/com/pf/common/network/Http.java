// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import android.util.Log;

import com.pf.common.utility.UrlBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends one request with HttpURLConnection and returns the response body as text. The request's
 * UrlBuilder.toUrl() gives "address?parameters": a GET sends it as it is; a POST sends the parameters as
 * an application/x-www-form-urlencoded body (or the request's own HttpBody).
 */
final class Http {
    static final int TIMEOUT_MS = 30_000;
    private static final String TAG = "NetworkTask";

    private Http() {
    }

    static String send(UrlBuilder request, RequestTask.RequestMethod method, RequestTask.RequestOption option) throws IOException {
        String url = request.toUrl();
        int q = url.indexOf('?');
        boolean post = method == RequestTask.RequestMethod.POST || request instanceof HttpBody;
        HttpURLConnection c = (HttpURLConnection) new URL(post && q >= 0 ? url.substring(0, q) : url).openConnection();
        try {
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestMethod(post ? "POST" : "GET");
            if (option != null) option.apply(c);
            if (NetworkTaskManager.isPrintRequest()) Log.d(TAG, c.getRequestMethod() + " " + url);
            if (post) {
                c.setDoOutput(true);
                if (request instanceof HttpBody) {
                    HttpBody body = (HttpBody) request;
                    c.setRequestProperty("Content-Type", body.getContentType());
                    try (OutputStream out = c.getOutputStream()) {
                        body.writeTo(out);
                    }
                } else {
                    byte[] form = (q >= 0 ? url.substring(q + 1) : "").getBytes(StandardCharsets.UTF_8);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    c.setFixedLengthStreamingMode(form.length);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(form);
                    }
                }
            }
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            String body = read(c.getInputStream());
            if (NetworkTaskManager.isPrintRequest()) Log.d(TAG, "response " + body);
            return body;
        } finally {
            c.disconnect();
        }
    }

    static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
