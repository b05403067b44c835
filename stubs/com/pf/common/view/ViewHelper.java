// Stand-in for the maker's common library: null checks and equality helpers.
package com.pf.common.view;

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

    public static void prepare(android.app.Activity activity) {
        Objects.requireNonNull(activity);
    }

    /** Clears any earlier listener so setting the initial state reports nothing. */
    public static void initSwitch(android.widget.CompoundButton button) {
        button.setOnCheckedChangeListener(null);
    }

    public static android.content.Context getContext(android.app.Activity activity) {
        return Objects.requireNonNull(activity);
    }

    public static android.view.Window ensureWindow(android.view.Window window) {
        return Objects.requireNonNull(window);
    }

    public static <T> T wrap(T value) {
        return Objects.requireNonNull(value);
    }

    public static <T> T of(T value) {
        return Objects.requireNonNull(value);
    }

    public static <T> T find(T value) {
        return Objects.requireNonNull(value);
    }

    public static <T> T toPickerColor(T value) {
        return Objects.requireNonNull(value);
    }

    /** Keeps the last recorded id for debugging. */
    public static void record(String id) {
        lastRecord = id;
    }

    private static volatile String lastRecord;

    public static String sanitize(String value) {
        return value == null ? "" : value.trim();
    }
}
