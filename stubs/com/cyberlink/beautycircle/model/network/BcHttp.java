// Stand-in for the community module's HTTP client: plain HttpURLConnection calls to the configured community server.
package com.cyberlink.beautycircle.model.network;

import android.net.Uri;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.utility.BcNetworkHistory;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pf.common.utility.PromisedTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BcHttp {
    public static final Gson GSON = new Gson();
    /** Background threads for this module's network calls; daemon threads, so they never keep the process alive. */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "bc-network");
        t.setDaemon(true);
        return t;
    });
    private static final int TIMEOUT_MILLIS = 15000;

    private BcHttp() {
    }

    /** The server answered with an error status. */
    public static final class HttpStatusException extends IOException {
        public final int status;
        public final String body;

        HttpStatusException(String url, int status, String body) {
            super("HTTP " + status + " from " + url + (body != null && !body.isEmpty() ? ": " + body : ""));
            this.status = status;
            this.body = body;
        }
    }

    /** Runs the call on a background thread; an HTTP error becomes a task error whose code is the HTTP status. */
    public static <P, R> PromisedTask<P, Void, R> task(final Callable<R> call) {
        return new PromisedTask<P, Void, R>() {
            @Override
            protected R run(P param) throws TaskError {
                try {
                    return call.call();
                } catch (HttpStatusException e) {
                    throw new TaskError(e).withErrorCode(e.status);
                } catch (Exception e) {
                    throw new TaskError(e);
                }
            }
        }.execute(null);
    }

    /** The full URL of an API path on the configured server. */
    public static String url(String path, Map<String, ?> query) {
        String server = BcLib.getBcServer();
        Uri.Builder b = Uri.parse(server.endsWith("/") ? server.substring(0, server.length() - 1) + path : server + path).buildUpon();
        if (query != null) {
            for (Map.Entry<String, ?> e : query.entrySet()) {
                if (e.getValue() != null) {
                    b.appendQueryParameter(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
        return b.build().toString();
    }

    public static String get(String path, Map<String, ?> query) throws IOException {
        return send("GET", url(path, query), null, null);
    }

    public static String postForm(String path, Map<String, ?> fields) throws IOException {
        StringBuilder body = new StringBuilder();
        if (fields != null) {
            for (Map.Entry<String, ?> e : fields.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(Uri.encode(e.getKey())).append('=').append(Uri.encode(String.valueOf(e.getValue())));
            }
        }
        return send("POST", url(path, null), "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static String postJson(String path, Object payload) throws IOException {
        return send("POST", url(path, null), "application/json; charset=utf-8", GSON.toJson(payload).getBytes(StandardCharsets.UTF_8));
    }

    /** Posts the fields and one file as multipart/form-data. */
    public static String postFile(String path, Map<String, ?> fields, String fileField, File file, String mimeType) throws IOException {
        String boundary = "----bc" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (fields != null) {
            for (Map.Entry<String, ?> e : fields.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n");
            }
        }
        write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: " + (mimeType != null ? mimeType : "application/octet-stream") + "\r\n\r\n");
        try (InputStream in = new FileInputStream(file)) {
            copy(in, out);
        }
        write(out, "\r\n--" + boundary + "--\r\n");
        return send("POST", url(path, null), "multipart/form-data; boundary=" + boundary, out.toByteArray());
    }

    public static <T> T parse(String json, Class<T> type) throws IOException {
        try {
            T value = GSON.fromJson(json, type);
            if (value == null) {
                throw new IOException("empty answer");
            }
            return value;
        } catch (JsonSyntaxException e) {
            throw new IOException("unreadable answer: " + e.getMessage(), e);
        }
    }

    private static String send(String method, String url, String contentType, byte[] body) throws IOException {
        long start = System.currentTimeMillis();
        int status = -1;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }
            }
            status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (in != null) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try (InputStream is = in) {
                    copy(is, buf);
                }
                text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
            conn.disconnect();
            if (status >= 400) {
                throw new HttpStatusException(url, status, text);
            }
            return text;
        } finally {
            BcNetworkHistory.add(method, url, status, System.currentTimeMillis() - start);
        }
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
