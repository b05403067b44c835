// Stand-in for the maker's holder of the colour code that the server sends, written from the app's call sites.
package com.pf.ymk.model;

public final class ColorCodeHolder {
    private static volatile String colorCode = "";

    private ColorCodeHolder() {
    }

    public static void setColorCode(String code) {
        colorCode = code == null ? "" : code;
    }

    public static String getColorCode() {
        return colorCode;
    }
}
