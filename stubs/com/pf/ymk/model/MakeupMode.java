// Stand-in for the maker's makeup mode enum (looks or one group of features), written from the app's
// call sites.
package com.pf.ymk.model;

import android.text.TextUtils;

public enum MakeupMode {
    UNDEFINED, NONE, LOOKS, EYE, FACE, MOUTH, ACCESSORY, WIG;

    /** The mode of a makeup item type: "look"/"looks" give LOOKS, a feature type gives its feature's group. */
    public static MakeupMode fromItemType(String itemType) {
        if (TextUtils.isEmpty(itemType)) {
            return UNDEFINED;
        }
        String t = itemType.trim();
        if ("look".equalsIgnoreCase(t) || "looks".equalsIgnoreCase(t)) {
            return LOOKS;
        }
        BeautyMode mode = BeautyMode.valueOfMakeupItemType(t);
        return mode == BeautyMode.UNDEFINED ? UNDEFINED : mode.getMakeupMode();
    }

    /** The mode of that name, ignoring case; otherwise as fromItemType. */
    public static MakeupMode fromString(String name) {
        if (name != null) {
            for (MakeupMode m : values()) {
                if (m.name().equalsIgnoreCase(name.trim())) {
                    return m;
                }
            }
        }
        return fromItemType(name);
    }

    public static MakeupMode fromType(String type) {
        return fromString(type);
    }
}
