/*
 * Supplies one FlexibleAdapter row that holds a horizontal RecyclerView of saved looks, shown
 * expanded or folded. The looks adapter is built by createAdapter on the main thread when the
 * Single from init() or reload() is subscribed. The item keeps the newest adapter so that
 * bindViewHolder can attach it and the count listener can be handed on to it. Each reload replaces
 * the adapter, and the next bind swaps it into the row.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.history;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.perfectcorp.model.network.account.UserInfo;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The history page's row of saved looks: a header whose content is a horizontal list of the looks
 * saved with the advisor (the guest's saved looks when there are any, otherwise the advisor's).
 */
public class SavedLookHeaderItem extends AbstractFlexibleItem<SavedLookHeaderItem.SavedLookViewHolder> {

    /** Is told the number of saved looks each time it changes. */
    public interface Listener {
        void onItemSizeChanged(int size);
    }

    private final Activity activity;
    private final List<String> looks;
    private final List<String> guestSavedLooks;
    private Listener countListener;
    /**
     * Holds the adapter from the latest subscribed init() or reload(). It is null until then, and
     * a bind leaves the row's list without an adapter.
     */
    private CallingHistorySavedLooksAdapter looksAdapter;
    private boolean expanded;

    SavedLookHeaderItem(Activity activity, List<String> looks, List<String> guestSavedLooks) {
        this.activity = activity;
        // Both lists are copied, so later changes to the caller's lists do not reach the item; a
        // null list becomes an empty one.
        this.looks = looks == null ? Collections.<String>emptyList() : new ArrayList<>(looks);
        this.guestSavedLooks = guestSavedLooks == null ? Collections.<String>emptyList() : new ArrayList<>(guestSavedLooks);
        setSelectable(false);
        setDraggable(false);
    }

    void setOnCountChangedListener(Listener listener) {
        this.countListener = listener;
        // An adapter that already exists gets the new listener at once; one built later picks it
        // up in createAdapter.
        if (looksAdapter != null) {
            looksAdapter.setListener(listener);
        }
    }

    /** Shows (true) or folds away the list of looks. */
    public void setExpanded(boolean expanded) {
        // The value is only stored; the row shows the change on its next bind.
        this.expanded = expanded;
    }

    /** Builds the list of saved looks on the main thread. */
    Single<CallingHistorySavedLooksAdapter> init() {
        return reload();
    }

    /** Builds the list again from the stored looks. */
    Single<CallingHistorySavedLooksAdapter> reload() {
        // The callable runs only when the Single is subscribed, and then on the main thread. An
        // unsubscribed Single builds nothing.
        return io.reactivex.Single.fromCallable(this::createAdapter).subscribeOn(AndroidSchedulers.mainThread());
    }

    private CallingHistorySavedLooksAdapter createAdapter() {
        final UserInfo account = AccountManager.getAccountInfo();
        // No signed-in account, or an account without an id, gives user id 0.
        final long userId = account != null && account.id != null ? account.id : 0L;
        final CallingHistorySavedLooksAdapter adapter = new CallingHistorySavedLooksAdapter(activity, userId,
                guestSavedLooks.isEmpty() ? looks : guestSavedLooks);
        // The listener is set again on every new adapter, so a reload keeps reporting counts to
        // the same listener.
        adapter.setListener(countListener);
        looksAdapter = adapter;
        return adapter;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.history_header_item;
    }

    @Override
    public SavedLookViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new SavedLookViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, SavedLookViewHolder holder, int position, List<Object> payloads) {
        holder.arrowView.setVisibility(View.GONE);
        holder.looksView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        // Setting the same adapter again would make the RecyclerView drop and rebuild its item
        // views, so the adapter is set only when it has changed.
        if (holder.looksView.getAdapter() != looksAdapter) {
            holder.looksView.setAdapter(looksAdapter);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality makes each item distinct to the FlexibleAdapter, even two items built
        // from the same looks.
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    static final class SavedLookViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        final TextView titleText;
        final View arrowView;
        final RecyclerView looksView;

        SavedLookViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            titleText = (TextView) view.findViewById(R.id.history_header_text);
            arrowView = view.findViewById(R.id.history_header_arrow);
            // The looks list is created here and appended to the row's root view, which must
            // therefore be a ViewGroup.
            looksView = new RecyclerView(view.getContext());
            looksView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
            ((ViewGroup) view).addView(looksView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
