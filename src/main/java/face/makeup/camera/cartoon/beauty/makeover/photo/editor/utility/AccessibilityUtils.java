/*
 * Static helpers that pass accessibility requests to Android views, plus a lookup of spoken labels
 * for makeup feature modes. Each view helper returns quietly when its view or activity is absent.
 * isAccessibilityEnabled caches its first answer in two static fields, so a later change to the
 * system setting is not seen while the process lives.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.pf.common.AppContext;
import com.pf.common.utility.ActivityUtils;

import com.pf.ymk.model.SkuBeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

/**
 * To support accessibility
 *
 */
public final class AccessibilityUtils {

    /**
     * Becomes true after the first isAccessibilityEnabled call; accessibilityEnabled then holds
     * the value read at that moment.
     */
    private static boolean checked;
    private static boolean accessibilityEnabled;

    public static void setTraversalBefore(View current, int topId) {
        // setAccessibilityTraversalBefore exists only from API 22 (LOLLIPOP_MR1), so older devices
        // skip the call and keep the default traversal order.
        if (current == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }

        current.setAccessibilityTraversalBefore(topId);
    }

    /**
     * Picks a localized string from the app resources; BLUSH maps to the complexion text and
     * SKIN_TONE to the skin-whiten text. Modes not listed return an empty string, not null, while
     * a null mode throws NullPointerException from the switch.
     */
    public static String getFeatureDescription(SkuBeautyMode.FeatureMode mode) {
        Resources rs = AppContext.get().getResources();
        switch (mode) {
            case BLUSH:
                return rs.getString(R.string.accessibility_complexion);
            case SKIN_TONE:
                return rs.getString(R.string.accessibility_skin_whiten);
            case EYE_SHADOW:
                return rs.getString(R.string.accessibility_eye_shadow);
            case EYE_LINE:
                return rs.getString(R.string.accessibility_eye_lines);
            case EYE_LASHES:
                return rs.getString(R.string.accessibility_eye_lashes);
            case MASCARA:
                return rs.getString(R.string.accessibility_mascara);
            case LIPSTICK:
                return rs.getString(R.string.accessibility_lip_stick);
            case EYE_BROW:
                return rs.getString(R.string.accessibility_eyebrow);
            case FACE_CONTOUR_PATTERN:
                return rs.getString(R.string.accessibility_contour);
            case FACE_HIGHLIGHT:
                return rs.getString(R.string.accessibility_highlight);
            default:
                return "";
        }
    }

    public static void sendFocusEvent(Activity activity, int resId) {
        // An activity that ActivityUtils.isValid rejects is skipped before any view lookup.
        if (!ActivityUtils.isValid(activity)) {
            return;
        }

        // findViewById returns null when the id is not in the current layout; the View overload
        // then does nothing.
        View view = activity.findViewById(resId);
        sendFocusEvent(view);
    }

    public static void sendFocusEvent(View view) {
        if (view == null) {
            return;
        }

        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    public static void performAction(View view, int action, Bundle arguments) {
        if (view == null) {
            return;
        }

        view.performAccessibilityAction(action, arguments);
    }

    public static void announce(View view, CharSequence text) {
        if (view == null) {
            return;
        }

        view.announceForAccessibility(text);
    }

    public static boolean isAccessibilityEnabled(Context context) {
        if (!checked) {
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // A missing AccessibilityManager counts as disabled. The context is consulted only on
            // this first call, and the cached result is returned for any context passed later.
            accessibilityEnabled = accessibilityManager == null ? false : accessibilityManager.isEnabled();
            checked = true;
        }
        return accessibilityEnabled;
    }
}
