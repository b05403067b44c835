// Stand-in for the maker's common library: shows toasts on the main thread.
package com.pf.common.utility;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.pf.common.AppContext;

public class ToastUtils {
    protected ToastUtils() {
    }

    /** Builds and shows one toast. */
    public static class ToastBuilder {
        private CharSequence text = "";
        private int duration = Toast.LENGTH_SHORT;

        public ToastBuilder withDefaults() {
            duration = Toast.LENGTH_SHORT;
            return this;
        }

        public ToastBuilder withLongDuration() {
            duration = Toast.LENGTH_LONG;
            return this;
        }

        public ToastBuilder longDuration() {
            return withLongDuration();
        }

        public ToastBuilder shortDuration() {
            duration = Toast.LENGTH_SHORT;
            return this;
        }

        public ToastBuilder setMessage(CharSequence message) {
            text = message;
            return this;
        }

        public ToastBuilder setText(CharSequence message) {
            return setMessage(message);
        }

        public ToastBuilder message(CharSequence message) {
            return setMessage(message);
        }

        public void show() {
            final CharSequence t = text;
            final int d = duration;
            AppContext.runOnUiThread(() -> Toast.makeText(AppContext.get(), t, d).show());
        }
    }

    public static class Builder extends ToastBuilder {
    }

    public static void show(CharSequence text) {
        new ToastBuilder().setMessage(text).show();
    }

    public static void show(int resId) {
        show(AppContext.get().getText(resId));
    }

    public static void showText(CharSequence text) {
        show(text);
    }

    public static void showMessage(CharSequence text) {
        show(text);
    }

    public static void showMessage(int resId) {
        show(resId);
    }

    public static void showRes(int resId) {
        show(resId);
    }

    public static void showResource(int resId) {
        show(resId);
    }

    public static void showLong(CharSequence text) {
        new ToastBuilder().withLongDuration().setMessage(text).show();
    }

    /** Shown only in debuggable builds. */
    public static void showDebug(CharSequence text) {
        if (AppContext.isDebug()) {
            show(text);
        }
    }

    /** Shows a toast whose view is the given layout. */
    public static void show(final Activity activity, final int layoutRes) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        AppContext.runOnUiThread(() -> {
            Toast toast = new Toast(activity);
            toast.setView(LayoutInflater.from(activity).inflate(layoutRes, null));
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        });
    }

    public static void showLayout(Activity activity, int layoutRes) {
        show(activity, layoutRes);
    }
}
