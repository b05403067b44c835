// Stand-in for the maker's common library: null checks and equality helpers.
package com.pf.common.helper;

import java.util.Objects;

public final class ViewHelper {
    private ViewHelper() {
    }

    public static <T> T checkNotNull(T value) {
        return Objects.requireNonNull(value);
    }

    public static <T> T checkNotNull(T value, String message) {
        return Objects.requireNonNull(value, message);
    }

    public static <T> T requireNonNull(T value) {
        return Objects.requireNonNull(value);
    }

    public static <T> T requireNonNull(T value, String message) {
        return Objects.requireNonNull(value, message);
    }

    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static <T> T nonNull(T value) {
        return Objects.requireNonNull(value);
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static <T> T wrap(T value) {
        return Objects.requireNonNull(value);
    }

    public static <T extends android.app.Activity> T from(T activity) {
        return Objects.requireNonNull(activity);
    }

    public static <T extends android.app.Activity> T fromActivity(T activity) {
        return Objects.requireNonNull(activity);
    }

    /** Ids are compared case-insensitively and without surrounding blanks. */
    public static String normalizeId(String id) {
        return id == null ? null : id.trim().toLowerCase(java.util.Locale.US);
    }
}
