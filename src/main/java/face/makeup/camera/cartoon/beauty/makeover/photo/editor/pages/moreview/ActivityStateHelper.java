package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;

/**
 * The state that content pages show over their content: a waiting cursor (or progress) while
 * loading, an error with a retry click when loading failed, and the "new content" badges of
 * their categories.
 * <p>
 * A page is found by its {@link Globals.ActivityType}: the most recently resumed activity of that
 * type (by class name), else the most recently resumed activity.
 */
public final class ActivityStateHelper {

    private static final class PageState {
        WeakReference<View> waitingView;
        boolean waiting;
        boolean errorShown;
        CharSequence waitingText;
    }

    private static final Map<Globals.ActivityType, PageState> STATES = new EnumMap<>(Globals.ActivityType.class);
    private ActivityStateHelper() {
    }

    // ---- finding the page ----

    /** The open activity of that page type, else the most recently resumed activity. */
    private static Activity pageOf(Globals.ActivityType type) {
        Activity activity = Globals.getInstance().getActivity(type);
        return activity != null ? activity : Globals.getInstance().getTopActivity();
    }

    private static synchronized PageState stateOf(Globals.ActivityType type) {
        PageState state = STATES.get(type);
        if (state == null) {
            state = new PageState();
            STATES.put(type, state);
        }
        return state;
    }

    // ---- waiting ----

    /** Shows the page's waiting view (the view with the id) and marks the page waiting. */
    public static void showWaiting(Globals.ActivityType type, @IdRes int viewId) {
        PageState state = stateOf(type);
        state.waiting = true;
        state.errorShown = false;
        Activity activity = pageOf(type);
        if (activity == null) {
            return;
        }
        View view = activity.findViewById(viewId);
        if (view != null) {
            state.waitingView = new WeakReference<>(view);
            Globals.runOnUiThread(() -> {
                view.setOnClickListener(null);
                TextView text = findText(view);
                if (text != null && state.waitingText != null) {
                    text.setText(state.waitingText);
                    state.waitingText = null;
                }
                view.setVisibility(View.VISIBLE);
            });
        }
    }

    /** Hides the waiting view and clears the waiting and error marks. */
    public static void hideWaiting(Globals.ActivityType type) {
        PageState state = stateOf(type);
        state.waiting = false;
        state.errorShown = false;
        View view = state.waitingView != null ? state.waitingView.get() : null;
        if (view != null) {
            Globals.runOnUiThread(() -> view.setVisibility(View.GONE));
        }
    }

    public static boolean isWaiting(Globals.ActivityType type) {
        return stateOf(type).waiting;
    }

    public static void showWaitingCursor(Globals.ActivityType type, @IdRes int viewId) {
        showWaiting(type, viewId);
    }

    public static void hideWaitingCursor(Globals.ActivityType type) {
        hideWaiting(type);
    }

    public static void showProgress(Globals.ActivityType type, @IdRes int viewId) {
        showWaiting(type, viewId);
    }

    public static void hideProgress(Globals.ActivityType type) {
        hideWaiting(type);
    }

    // ---- errors ----

    /**
     * Shows the error in the page's waiting view: its first text view gets the message and a
     * click on the view retries. Without a waiting view the message is shown as a toast.
     */
    public static void showError(Globals.ActivityType type, View.OnClickListener retryListener, String message) {
        PageState state = stateOf(type);
        state.waiting = false;
        state.errorShown = true;
        View view = state.waitingView != null ? state.waitingView.get() : null;
        Globals.runOnUiThread(() -> {
            TextView text = view != null ? findText(view) : null;
            if (view != null && text != null) {
                if (state.waitingText == null) {
                    state.waitingText = text.getText();
                }
                text.setText(message);
                view.setOnClickListener(retryListener);
                view.setVisibility(View.VISIBLE);
            } else if (message != null && !message.isEmpty()) {
                Toast.makeText(Globals.getAppContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static boolean isErrorShown(Globals.ActivityType type) {
        return stateOf(type).errorShown;
    }

    /** A failed request of the page: its error is shown with a retry. */
    public static void handleRequestError(Globals.ActivityType type, View.OnClickListener retryListener, String message) {
        showError(type, retryListener, message);
    }

    private static TextView findText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView t = findText(group.getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    // ---- new-content badges ----
    // The newest item id of each category of a page is kept by the badge state under
    // "BADGE_MAX_ID_<page key>_<category id>"; the newest id the user saw is kept here.

    private static String maxKey(Object pageKey, long categoryId) {
        return "BADGE_MAX_ID_" + pageKey + "_" + categoryId;
    }

    private static String visitedKey(Object pageKey, long categoryId) {
        return "BADGE_VISITED_ID_" + pageKey + "_" + categoryId;
    }

    /** True when the category has items newer than the ones seen on the page. */
    public static boolean hasNewBadge(Object pageKey, long categoryId) {
        return PreferenceHelper.getLong(maxKey(pageKey, categoryId), 0L) > PreferenceHelper.getLong(visitedKey(pageKey, categoryId), 0L);
    }

    public static boolean hasNewContent(Object pageKey, CategoryType categoryType) {
        return categoryType != null && hasNewBadge(pageKey, CategoryType.getId(categoryType));
    }

    public static boolean hasNewItems(Object pageKey, CategoryType categoryType) {
        return hasNewContent(pageKey, categoryType);
    }

    /** Marks the category's items as seen. */
    public static void markVisited(Object pageKey, long categoryId) {
        PreferenceHelper.putLong(visitedKey(pageKey, categoryId), PreferenceHelper.getLong(maxKey(pageKey, categoryId), 0L));
    }

    public static void clearState(Object pageKey, long categoryId) {
        markVisited(pageKey, categoryId);
    }
}
