/*
 * Keeps a horizontal list of named presets for a live camera panel and applies the picked one
 * through the subclass. A subclass fills the list in loadPresets by handing a list to setPresets;
 * loadPresets runs from initPanel and again on each new intent. A tapped row, a fling or a direct
 * call all go through select, which checks the enabled flag and the range, marks the row, records
 * the panel index and then calls applyPreset. The adapter owns the items and the selected
 * position, which is -1 while nothing is picked.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.BaseCameraController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.FlingGestureListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A live camera panel that offers a list of presets (looks or colour effects) and applies the one
 * picked to the whole preview. Subclasses supply the presets and apply them; this class keeps the
 * list, the selection, the enabled state and fling navigation.
 */
public abstract class PresetPanel extends LiveBaseFragment implements LiveCamPanel {
    /** The camera page, for the event logs (mode and tab). */
    protected CameraPageView cameraUi;
    protected View rootView;
    /**
     * Null if the layout has no such view, so every use checks it first.
     */
    @Nullable protected RecyclerView listView;
    protected final PresetAdapter adapter = new PresetAdapter();
    /**
     * When false, select does nothing and the list is drawn at half opacity.
     */
    private boolean enabled = true;
    private boolean showing;

    /** One entry of the list. */
    public static final class Preset {
        public final String id;
        public final CharSequence name;

        public Preset(String id, CharSequence name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Passes the controller to setCamera and also keeps it as the camera page that the event logs
     * read.
     */
    public void setCameraController(@NonNull BaseCameraController controller) {
        setCamera(controller);
        cameraUi = controller;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_camera_livemakeup_looks, container, false);
        listView = rootView.findViewById(R.id.cameraLookGridArea);
        if (listView != null) {
            listView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
            listView.setAdapter(adapter);
        }
        return rootView;
    }

    /** Loads the presets and fills the list. */
    protected void initPanel() {
        // The look panel calls this from onActivityCreated, after the view exists.
        loadPresets();
    }

    protected abstract void loadPresets();

    /** Applies the preset; called on the UI thread when it is picked. */
    protected abstract void applyPreset(@NonNull Preset preset);

    /**
     * Replaces the whole list and resets the selection to -1, so a caller that wants a row picked
     * must call select afterwards, as the look panel does for a pending look.
     */
    protected final void setPresets(List<Preset> presets) {
        adapter.setItems(presets);
    }

    @Override
    public View getPanelView() {
        return rootView;
    }

    @NonNull
    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }

    /** A disabled panel keeps its list but ignores picks. */
    public void setEnabledState(boolean enabled) {
        // Picks are blocked in select, not here; the list stays visible and scrollable, and only
        // its alpha shows the state.
        this.enabled = enabled;
        if (listView != null) {
            listView.setAlpha(enabled ? 1F : 0.5F);
        }
    }

    public boolean isEnabledState() {
        return enabled;
    }

    public void select(int position) {
        // A disabled panel, a negative position (such as RecyclerView.NO_POSITION for a row being
        // removed) or a position past the end is ignored, and nothing is applied.
        if (!enabled || position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        // The row is marked and the panel index recorded before the subclass applies the preset,
        // so both follow the pick even if the apply later fails.
        adapter.setSelected(position);
        setPanelIndex(position);
        applyPreset(adapter.items.get(position));
    }

    @Override
    public void show() {
        showing = true;
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
        onPanelShown();
    }

    @Override
    public boolean isShowing() {
        // Showing needs both the flag set by show and the fragment still being added.
        return showing && isAdded();
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        final int count = adapter.getItemCount();
        if (count == 0) {
            return;
        }
        // With nothing selected (-1) the fling counts from row 0.
        final int current = Math.max(adapter.selected, 0);
        // Wraps at both ends, and any direction other than LEFT steps backwards: with 5 presets,
        // LEFT from row 4 gives (4 + 1) % 5 = 0, and the other way from row 0 gives (0 - 1 + 5) %
        // 5 = 4, where adding count keeps the remainder from going negative.
        final int next = direction == FlingGestureListener.Direction.LEFT ? (current + 1) % count : (current - 1 + count) % count;
        select(next);
        if (listView != null) {
            listView.scrollToPosition(next);
        }
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onNewIntent() {
        // Rebuilds the list from the subclass's source, and setPresets then drops the current
        // selection.
        loadPresets();
    }

    @Override
    public void onDeleteItem(int position) {
        adapter.remove(position);
    }

    /** Text list of the presets; the selected one is marked. */
    protected final class PresetAdapter extends RecyclerView.Adapter<PresetAdapter.Holder> {
        final List<Preset> items = new ArrayList<>();
        /**
         * -1 means no row is picked; any other value is an index into items.
         */
        int selected = -1;

        void setItems(List<Preset> presets) {
            items.clear();
            items.addAll(presets);
            // The old index may name another preset in the new list, so it is cleared.
            selected = -1;
            notifyDataSetChanged();
        }

        void setSelected(int position) {
            final int old = selected;
            selected = position;
            // Only the old and the new row are redrawn; -1 has no row to redraw.
            if (old >= 0) {
                notifyItemChanged(old);
            }
            notifyItemChanged(position);
        }

        void remove(int position) {
            if (position < 0 || position >= items.size()) {
                return;
            }
            items.remove(position);
            // Keeps selected on the same preset: with selected 3, removing row 1 shifts it to 2;
            // removing the selected row itself clears it to -1.
            if (selected == position) {
                selected = -1;
            } else if (selected > position) {
                selected--;
            }
            notifyItemRemoved(position);
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // A row a finger can tap, framed once chosen.
            final TextView view = new TextView(parent.getContext(), null, 0, R.style.LiveButton);
            view.setBackgroundResource(R.drawable.live_choice);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            final Preset preset = items.get(position);
            holder.text.setText(preset.name);
            holder.text.setSelected(position == selected);
            // The position is read at tap time because the bound position can go stale after a
            // removal; a row on its way out gives NO_POSITION, which select rejects.
            holder.text.setOnClickListener(v -> select(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        final class Holder extends RecyclerView.ViewHolder {
            final TextView text;

            Holder(TextView view) {
                super(view);
                text = view;
            }
        }
    }
}
