// Stand-in for the maker's common library: builds a URL from an address and query parameters.
package com.pf.common.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class UrlBuilder {
    private final String address;
    private final List<String[]> params = new ArrayList<>();

    /** The address may already hold a query; its parameters are kept. */
    public UrlBuilder(String url) {
        String u = url == null ? "" : url;
        int q = u.indexOf('?');
        address = q >= 0 ? u.substring(0, q) : u;
        if (q >= 0) {
            for (String pair : u.substring(q + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                params.add(new String[]{decode(eq >= 0 ? pair.substring(0, eq) : pair), eq >= 0 ? decode(pair.substring(eq + 1)) : ""});
            }
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** The parameters in the order added, as name and value pairs. */
    public List<String[]> getParams() {
        return params;
    }

    /** Adds a parameter; a null value is left out. */
    public UrlBuilder addParam(String name, Object value) {
        if (value != null) {
            params.add(new String[]{name, String.valueOf(value)});
        }
        return this;
    }

    public UrlBuilder addParameter(String name, Object value) {
        return addParam(name, value);
    }

    public UrlBuilder appendParam(String name, Object value) {
        return addParam(name, value);
    }

    public UrlBuilder appendParameter(String name, Object value) {
        return addParam(name, value);
    }

    /** Sets a parameter, replacing any with the same name. */
    public UrlBuilder putParam(String name, Object value) {
        for (int i = params.size() - 1; i >= 0; i--) {
            if (params.get(i)[0].equals(name)) {
                params.remove(i);
            }
        }
        return addParam(name, value);
    }

    /** The first value of a parameter, or null. */
    public String getParam(String name) {
        for (String[] p : params) {
            if (p[0].equals(name)) {
                return p[1];
            }
        }
        return null;
    }

    public String getParameter(String name) {
        return getParam(name);
    }

    /** The encoded query, without '?'. */
    public String getQuery() {
        StringBuilder sb = new StringBuilder();
        for (String[] p : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(p[0])).append('=').append(encode(p[1]));
        }
        return sb.toString();
    }

    public String toUrl() {
        String query = getQuery();
        return query.isEmpty() ? address : address + "?" + query;
    }

    public String build() {
        return toUrl();
    }

    public String buildUrl() {
        return toUrl();
    }

    public String getUrl() {
        return toUrl();
    }

    @Override
    public String toString() {
        return toUrl();
    }
}
