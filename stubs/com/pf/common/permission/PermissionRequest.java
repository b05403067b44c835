// Stand-in for the maker's common library: asks for runtime permissions through a headless fragment,
// explains a refusal in a dialog that can open the app settings, and tells callbacks the outcome.
package com.pf.common.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PermissionRequest {
    private static final int REQUEST_CODE = 0x5046;

    /** The outcome of a request. */
    public static final class Result {
        public final boolean granted;

        Result(boolean granted) {
            this.granted = granted;
        }
    }

    /** Told whether the required permissions were granted. */
    public abstract static class Callback implements Consumer<Result> {
        protected final PermissionRequest request;

        public Callback(PermissionRequest request) {
            this.request = request;
        }

        public Callback(PermissionRequest request, int requestCode) {
            this(request);
        }

        public Callback(Builder builder) {
            this(builder.build());
        }

        public void onGranted() {
            onAccepted();
        }

        public void onAccepted() {
        }

        public void onDenied() {
        }

        /** Runs once the request has an answer, granted or not, before onGranted or onDenied. */
        public void onResult() {
        }

        @Override
        public void accept(Result result) {
            onResult();
            if (result.granted) {
                onGranted();
            } else {
                onDenied();
            }
        }
    }

    public abstract static class OnGranted extends Callback {
        public OnGranted(PermissionRequest request) {
            super(request);
        }

        public OnGranted(Builder builder) {
            super(builder);
        }
    }

    public abstract static class PermissionCallback extends Callback {
        public PermissionCallback(PermissionRequest request) {
            super(request);
        }
    }

    public abstract static class ResultCallback extends Callback {
        public ResultCallback(PermissionRequest request) {
            super(request);
        }

        public ResultCallback(PermissionRequest request, int requestCode) {
            super(request, requestCode);
        }
    }

    public abstract static class GrantedCallback extends Callback {
        public GrantedCallback(PermissionRequest request) {
            super(request);
        }
    }

    public abstract static class GrantCallback extends Callback {
        public GrantCallback(PermissionRequest request) {
            super(request);
        }
    }

    /** Runs once the permissions are granted. */
    public abstract static class Action extends Callback {
        public Action(PermissionRequest request) {
            super(request);
        }

        public abstract void run();

        @Override
        public void onGranted() {
            run();
        }
    }

    /** The request; it runs when subscribed and gives one Result on the main thread. */
    public final class Pending extends Single<Result> {
        @Override
        protected void subscribeActual(SingleObserver<? super Result> observer) {
            Disposable d = Disposables.empty();
            observer.onSubscribe(d);
            run(ok -> {
                if (!d.isDisposed()) {
                    observer.onSuccess(new Result(ok));
                }
            });
        }

        public Disposable addCallback(Consumer<? super Result> onResult, Consumer<? super Throwable> onError) {
            return subscribe(onResult, onError);
        }
    }

    private interface Outcome {
        void done(boolean granted);
    }

    public static final class Builder {
        private final Activity activity;
        private final Set<String> required = new LinkedHashSet<>();
        private final Set<String> optional = new LinkedHashSet<>();
        private String message;
        private String positiveText;
        private String negativeText;
        private Class<? extends Activity> redirect;
        private boolean finishOnDenied;
        private Runnable denyHandler;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMessage(String text) {
            message = text;
            return this;
        }

        public Builder setPositiveText(String text) {
            positiveText = text;
            return this;
        }

        public Builder setNegativeText(String text) {
            negativeText = text;
            return this;
        }

        public Builder requiredPermissions(Collection<String> permissions) {
            required.addAll(permissions);
            return this;
        }

        public Builder permissions(Collection<String> permissions) {
            return requiredPermissions(permissions);
        }

        public Builder withPermissions(Collection<String> permissions) {
            return requiredPermissions(permissions);
        }

        public Builder required(Collection<String> permissions) {
            return requiredPermissions(permissions);
        }

        public Builder optionalPermissions(Collection<String> permissions) {
            optional.addAll(permissions);
            return this;
        }

        public Builder optional(Collection<String> permissions) {
            return optionalPermissions(permissions);
        }

        public Builder withOptionalPermissions(Collection<String> permissions) {
            return optionalPermissions(permissions);
        }

        public Builder extraPermissions(Collection<String> permissions) {
            return optionalPermissions(permissions);
        }

        /** The activity started when the user leaves after a refusal. */
        public Builder targetActivity(Class<? extends Activity> target) {
            redirect = target;
            finishOnDenied = false;
            return this;
        }

        public Builder activityClass(Class<? extends Activity> target) {
            return targetActivity(target);
        }

        public Builder withTargetActivity(Class<? extends Activity> target) {
            return targetActivity(target);
        }

        public Builder fallbackActivity(Class<? extends Activity> target) {
            return targetActivity(target);
        }

        public Builder backTo(Class<? extends Activity> target) {
            return targetActivity(target);
        }

        public Builder redirectTo(Class<? extends Activity> target) {
            return targetActivity(target);
        }

        public Builder returnToOnCancel(Class<? extends Activity> target) {
            return targetActivity(target);
        }

        /** The activity finishes when the user leaves after a refusal. */
        public Builder finishOnDenied() {
            finishOnDenied = true;
            redirect = null;
            return this;
        }

        public Builder finishOnCancel() {
            return finishOnDenied();
        }

        /** The user stays where they are after a refusal. */
        public Builder noRedirect() {
            finishOnDenied = false;
            redirect = null;
            return this;
        }

        public Builder withDenyHandler(Runnable handler) {
            denyHandler = handler;
            return this;
        }

        public PermissionRequest build() {
            return new PermissionRequest(this);
        }

        public Pending request() {
            return build().request();
        }
    }

    private final Builder builder;

    /** Every permission the request asks for: the required ones, then the optional ones. */
    public final Set<String> permissions = new LinkedHashSet<>();

    private PermissionRequest(Builder builder) {
        this.builder = builder;
        permissions.addAll(builder.required);
        permissions.addAll(builder.optional);
    }

    public static Builder builder(Activity activity) {
        return new Builder(activity);
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context, Collection<String> permissions) {
        for (String p : permissions) {
            if (!hasPermission(context, p)) {
                return false;
            }
        }
        return true;
    }

    /** A request for the permissions not yet granted; optional ones do not decide the outcome. */
    public Pending request() {
        return new Pending();
    }

    private void run(final Outcome outcome) {
        List<String> missing = new ArrayList<>();
        for (String p : builder.required) {
            if (!hasPermission(builder.activity, p)) {
                missing.add(p);
            }
        }
        List<String> ask = new ArrayList<>(missing);
        for (String p : builder.optional) {
            if (!hasPermission(builder.activity, p)) {
                ask.add(p);
            }
        }
        if (ask.isEmpty()) {
            outcome.done(true);
            return;
        }
        final boolean requiredMissing = !missing.isEmpty();
        ResultFragment fragment = new ResultFragment();
        fragment.onResult = () -> {
            if (!requiredMissing || hasPermissions(builder.activity, builder.required)) {
                outcome.done(true);
            } else {
                explainDenial(outcome);
            }
        };
        FragmentManager fm = builder.activity.getFragmentManager();
        fm.beginTransaction().add(fragment, "PermissionRequest" + System.identityHashCode(this)).commitAllowingStateLoss();
        fm.executePendingTransactions();
        fragment.requestPermissions(ask.toArray(new String[0]), REQUEST_CODE);
    }

    public Pending requestPermissions() {
        return request();
    }

    public Pending start() {
        return request();
    }

    public Pending toObservable() {
        return request();
    }

    private void explainDenial(final Outcome pending) {
        if (builder.message == null || builder.activity.isFinishing()) {
            onLeave(pending);
            return;
        }
        new AlertDialog.Builder(builder.activity)
                .setMessage(builder.message)
                .setCancelable(false)
                .setPositiveButton(builder.positiveText != null ? builder.positiveText : builder.activity.getString(android.R.string.ok), (d, w) -> {
                    builder.activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", builder.activity.getPackageName(), null)));
                    onLeave(pending);
                })
                .setNegativeButton(builder.negativeText != null ? builder.negativeText : builder.activity.getString(android.R.string.cancel),
                        (d, w) -> onLeave(pending))
                .show();
    }

    private void onLeave(Outcome pending) {
        pending.done(false);
        if (builder.denyHandler != null) {
            builder.denyHandler.run();
        }
        if (builder.redirect != null) {
            builder.activity.startActivity(new Intent(builder.activity, builder.redirect).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            builder.activity.finish();
        } else if (builder.finishOnDenied) {
            builder.activity.finish();
        }
    }

    /** Receives the system's answer and removes itself. */
    public static final class ResultFragment extends Fragment {
        Runnable onResult;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (onResult != null) {
                onResult.run();
            }
        }
    }
}
