// Stand-in for the maker's common library: applies visibility and state changes to a group of views.
package com.pf.common.utility;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ViewGroupHelper implements Iterable<View> {
    public interface ViewSetter {
        void set(View view);
    }

    public interface ViewAction {
        void apply(View view);
    }

    /** Dims every view of a group but the kept one, and undoes it. */
    public static final class Highlight {
        private final ViewGroupHelper group;
        private final View keep;

        Highlight(ViewGroupHelper group, View keep) {
            this.group = group;
            this.keep = keep;
        }

        public void apply() {
            for (View v : group) {
                if (v != keep) {
                    v.setAlpha(0.3f);
                    v.setEnabled(false);
                }
            }
        }

        public void restore() {
            for (View v : group) {
                v.setAlpha(1f);
                v.setEnabled(true);
            }
        }
    }

    private final List<View> views;
    private int lastVisibility = View.VISIBLE;

    protected ViewGroupHelper(List<View> views) {
        this.views = Collections.unmodifiableList(views);
    }

    public static ViewGroupHelper of(View... views) {
        List<View> list = new ArrayList<>();
        for (View v : views) {
            if (v != null) {
                list.add(v);
            }
        }
        return new ViewGroupHelper(list);
    }

    /** Items are views, or ids looked up under root. */
    public static ViewGroupHelper of(View root, Object... items) {
        List<View> list = new ArrayList<>();
        for (Object item : items) {
            View v = item instanceof Integer ? (root == null ? null : root.findViewById((Integer) item)) : (View) item;
            if (v != null) {
                list.add(v);
            }
        }
        return new ViewGroupHelper(list);
    }

    public static ViewGroupHelper of(Iterable<? extends View> views) {
        List<View> list = new ArrayList<>();
        for (View v : views) {
            if (v != null) {
                list.add(v);
            }
        }
        return new ViewGroupHelper(list);
    }

    public static ViewGroupHelper fromViews(Iterable<? extends View> views) {
        return of(views);
    }

    public static ViewGroupHelper create(View... views) {
        return of(views);
    }

    public static ViewGroupHelper create(View root, Object... ids) {
        return of(root, ids);
    }

    public static ViewGroupHelper create(Fragment fragment, Object... ids) {
        return of(fragment.getView(), ids);
    }

    public static ViewGroupHelper fromFragment(Fragment fragment, Object... ids) {
        return of(fragment.getView(), ids);
    }

    public static ViewGroupHelper fromActivity(Activity activity, Object... ids) {
        return of(activity.getWindow().getDecorView(), ids);
    }

    public static ViewGroupHelper fromIds(Activity activity, Object... ids) {
        return fromActivity(activity, ids);
    }

    public static ViewGroupHelper findViews(View root, Object... ids) {
        return of(root, ids);
    }

    public static ViewGroupHelper find(View root, Object... ids) {
        return of(root, ids);
    }

    public static View findChild(View root, int id) {
        return root.findViewById(id);
    }

    public static View findViewById(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static Highlight highlight(Activity activity, View keep, int... ids) {
        List<View> list = new ArrayList<>();
        for (int id : ids) {
            View v = activity.findViewById(id);
            if (v != null) {
                list.add(v);
            }
        }
        return new Highlight(new ViewGroupHelper(list), keep);
    }

    @Override
    public Iterator<View> iterator() {
        return views.iterator();
    }

    public ViewGroupHelper setVisibility(int visibility) {
        lastVisibility = visibility;
        for (View v : views) {
            v.setVisibility(visibility);
        }
        return this;
    }

    public ViewGroupHelper show() {
        return setVisibility(View.VISIBLE);
    }

    public ViewGroupHelper hide() {
        return setVisibility(View.GONE);
    }

    public ViewGroupHelper hideAll() {
        return hide();
    }

    public ViewGroupHelper collapse() {
        return hide();
    }

    /** Applies the last visibility again, e.g. after views were shown by others. */
    public ViewGroupHelper refresh() {
        return setVisibility(lastVisibility);
    }

    /** Applies the group's current visibility to every view, e.g. right after the group is built. */
    public ViewGroupHelper commit() {
        return refresh();
    }

    public ViewGroupHelper setEnabled(boolean enabled) {
        for (View v : views) {
            v.setEnabled(enabled);
        }
        return this;
    }

    public ViewGroupHelper setClickable(boolean clickable) {
        for (View v : views) {
            v.setClickable(clickable);
        }
        return this;
    }

    public ViewGroupHelper setPressed(boolean pressed) {
        for (View v : views) {
            v.setPressed(pressed);
        }
        return this;
    }

    public ViewGroupHelper apply(ViewSetter... setters) {
        for (View v : views) {
            for (ViewSetter s : setters) {
                s.set(v);
            }
        }
        return this;
    }

    public ViewGroupHelper forEach(ViewAction... actions) {
        for (View v : views) {
            for (ViewAction a : actions) {
                a.apply(v);
            }
        }
        return this;
    }
}
