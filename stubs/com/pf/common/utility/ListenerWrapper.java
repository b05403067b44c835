// Stand-in for the maker's common library: wraps a click or long-click listener so that one event is
// handled at a time; the wrapper has the listener's own type.
package com.pf.common.utility;

import android.view.View;

public final class ListenerWrapper {
    private boolean handling;

    @SuppressWarnings("unchecked")
    public <L> L wrap(final L listener) {
        if (listener instanceof View.OnLongClickListener) {
            final View.OnLongClickListener l = (View.OnLongClickListener) listener;
            return (L) (View.OnLongClickListener) v -> {
                if (handling) {
                    return false;
                }
                handling = true;
                try {
                    return l.onLongClick(v);
                } finally {
                    handling = false;
                }
            };
        }
        if (listener instanceof View.OnClickListener) {
            final View.OnClickListener l = (View.OnClickListener) listener;
            return (L) (View.OnClickListener) v -> {
                if (handling) {
                    return;
                }
                handling = true;
                try {
                    l.onClick(v);
                } finally {
                    handling = false;
                }
            };
        }
        return listener;
    }
}
