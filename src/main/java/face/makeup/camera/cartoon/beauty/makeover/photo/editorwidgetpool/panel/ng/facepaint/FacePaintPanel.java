/*
 * Drives the face-art editing panel: a recycler of patterns where the user can select up to three
 * at once, or the item at position 0 to clear them, and can press a removable pattern to enter a
 * delete mode. Selection lives in the adapter as a set of positions plus a set of ids, and is
 * mirrored into the session's texture item as a list of pattern ids. saveSelectedPatterns writes
 * that list and reports whether it changed, and only then does updateSessionSaveFlags ask the
 * Stylist to re-render. onActivityCreated must build the adapter before attaching it and before
 * restoring the selection from the session. onStart reloads patterns and shifts positions, and
 * image changes re-sync the selection from the session.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facepaint;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKFacePaintStoreEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateChangedEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.MakeupSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.MoreButtonHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DownloadUseUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExtraDownloadActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BaseItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.HintToastDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import w.BarrierView;
import w.dialogs.AlertDialog;
import w.dialogs.BusyIndicatorDialog;

public class FacePaintPanel extends EditingSessionPanel
{
    private RecyclerView patternRecyclerView;
    private FacePaintPatternAdapter adapter;
    private MoreButtonHolder moreButtonController;

    /**
     * Built once and reused for every over-limit attempt, from both onPatternChosen and
     * togglePattern.
     */
    private final HintToastDialog.HintToastController maxPatternWarning = new HintToastDialog.HintToastController(R.string.face_tattoo_maximum_pattern_warning_message);

    /**
     * Handed out by getSkuPanelState; whenever the SKU panel logs, it sends a feature-room page
     * view tagged as face art.
     */
    private final SkuPanel.SkuEventListener skuPanelListener = new SkuPanel.SkuEventLogger()
        {
            @Override
            public void logEvent()
            {
                new FeatureRoomPageView(YMKFeatures.EventFeature.FaceArt).send();
            }
        };

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.FACE_ART;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.panel_face_paint, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The recycler must be found before updateCompareButton, which passes it to the adapter
        // constructor, and before setupNewColorPicker attaches the adapter to it.
        this.patternRecyclerView = (RecyclerView)this.findView(R.id.patternRecyclerView);
        this.updateCompareButton();
        this.setupNewColorPicker();
        // Restoring the selection comes last because it depends on the adapter that the two calls
        // above create and attach.
        this.setupColorPickerStub();
    }

    @Override
    protected Completable applyTemplate(MakeupSetting makeupSetting)
    {
        final FacePaintPanel self = this;

        // Nothing runs until the Completable is subscribed; onPatternChosen then adds the
        // template's pattern to the current selection.
        return Completable.fromRunnable(() -> {
            self.onPatternChosen(makeupSetting);
        });
    }

    /**
     * Adds a template pattern to the selection unless it is already there or three are already
     * chosen. When the template has no pattern id and the session holds none, it falls back to the
     * position-0 item without saving or rendering.
     */
    private void onPatternChosen(MakeupSetting makeupSetting) {
        if (!TextUtils.isEmpty(makeupSetting.getPatternId())) {
            List<String> list = this.adapter.getPatternNames();

            // An already selected pattern is left alone, so applying the same template twice
            // changes nothing.
            if (list.contains(makeupSetting.getPatternId())) {
                return;
            }

            // Ids from bindInplaceDownload are appended so that syncSelection restores them too;
            // their count is taken off again before the limit check.
            list.addAll(adapter.bindInplaceDownload());
            // At most three patterns can be applied at once
            if (list.size() - adapter.bindInplaceDownload().size() >= 3) {
                this.showMaxPatternWarning();
            } else {
                list.add(makeupSetting.getPatternId());
                // syncSelection rebuilds the adapter selection from ids; saving then reads the
                // adapter's names back, and only a changed session list triggers a re-render.
                syncSelection(list);

                if (saveSelectedPatterns(this.adapter.getPatternNames())) {
                    this.updateSessionSaveFlags();
                }
            }
        } else if (CollectionUtils.isEmpty(this.canShowToolbar().getPatternGuids())) {
            this.selectPattern(0, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the pattern list is reloaded each time the panel becomes visible
        // again, with the selection adjusted to match.
        this.setupToolbarState();
    }

    /**
     * Leaves delete mode. When the activity exists, the touch barrier is hidden, but the adapter
     * stays in delete mode while the activity is busy. It is the common exit for barrier touches,
     * taps in delete mode, the more button and the removal of the last deletable item.
     */
    @Override
    public void onPanelClose() {
        EditViewActivity activity = this.getEditViewActivity();
        if (activity != null) {
            activity.hideBarrier();
            if (!activity.isBusy()) {
                this.adapter.exitDeleteMode();
            }
        }
    }

    /**
     * Wires the more button: each throttled click leaves delete mode, logs a store event with the
     * feature-room source and then opens the download screen through setupEditButtons.
     */
    private void resetPanZoomViewer() {
        this.moreButtonController = new MoreButtonHolder(this.findView(R.id.moreButtonView), this.getBeautyMode());
        this.moreButtonController.setClickListener(this.getClickThrottle().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FacePaintPanel.this.adapter.exitDeleteMode();
                FacePaintPanel.this.onPanelClose();
                YMKFacePaintStoreEvent.send(YMKFacePaintStoreEvent.Source.FEATURE_ROOM);
                FacePaintPanel.this.setupEditButtons();

            }
        }));
    }

    /**
     * Launches ExtraDownloadActivity on the face-paint category, with the use flag set through
     * DownloadUseUtils.
     */
    private void setupEditButtons()
    {
        Intent intent = new Intent(this.getActivity(), ExtraDownloadActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", 7420137L);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.beautifier_face_art));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.FACE_PAINT);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", false);
        DownloadUseUtils.putUseFlag(intent, true);
        this.startActivity(intent);
    }

    /**
     * Creates the adapter and registers four listeners: the position-0 item, pattern taps, presses
     * that enter delete mode, and delete clicks. It replaces any earlier adapter, so it must run
     * before setupNewColorPicker attaches it.
     */
    private void updateCompareButton()
    {
        this.adapter = new FacePaintPatternAdapter(this, this.patternRecyclerView);
        this.adapter.setTriggerListener(FacePaintPatternAdapter.ViewType.NONE.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                // Tapping the item that is already selected does nothing; otherwise the apply is
                // recorded, and the selection collapses to this single item and is saved.
                if (FacePaintPanel.this.adapter.getSelectedPosition() != event.getPosition()) {
                    FacePaintPanel.notifyTaskFinished();
                    FacePaintPanel.this.selectPattern(event.getPosition(), true);
                }

                return true;
            }
        });
        RecyclerAdapter.TriggerListener listener = new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                FacePaintPatternAdapter patternAdapter = FacePaintPanel.this.adapter;
                // In delete mode a tap only leaves delete mode and does not toggle the pattern.
                if (patternAdapter.isDeleteMode()) {
                    FacePaintPanel.this.onPanelClose();
                } else {
                    FacePaintPanel.this.togglePattern(patternAdapter, event.getPosition());
                    if (FacePaintPanel.this.saveSelectedPatterns(FacePaintPanel.this.adapter.getPatternNames())) {
                        FacePaintPanel.this.updateSessionSaveFlags();
                    }
                }

                return true;
            }
        };
        this.adapter.setTriggerListener(FacePaintPatternAdapter.ViewType.PATTERN.ordinal(), listener);
        listener = new RecyclerAdapter.TriggerListener() {
            private final BarrierView.OnBarrierTouchListener barrierTouchListener = new BarrierView.OnBarrierTouchListener() {
                @Override
                public boolean onBarrierTouch(View view, MotionEvent event, boolean handled) {
                    // A touch already handled beneath the barrier is passed on; any other touch
                    // closes delete mode and is consumed.
                    if (handled) {
                        return false;
                    } else {
                        FacePaintPanel.this.onPanelClose();
                        return true;
                    }
                }
            };

            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                FacePaintPatternAdapter patternAdapter = FacePaintPanel.this.adapter;
                // Only deletable items start delete mode; returning false leaves the press
                // unconsumed, which also happens while delete mode is already on.
                if (!patternAdapter.isDeleteMode() && patternAdapter.getItem(event.getPosition()).isDeletable()) {
                    patternAdapter.enterDeleteMode();
                    FacePaintPanel.this.showBarrier(FacePaintPanel.this.patternRecyclerView, this.barrierTouchListener);
                    return true;
                } else {
                    return false;
                }
            }
        };
        this.adapter.setOnPressListener(listener);
        listener = new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                final String patternId = ((BaseItemAdapter.BaseItem)FacePaintPanel.this.adapter.getItem(event.getPosition())).getId();
                // Whether the pattern is in use is checked asynchronously, and the answer is
                // handled on the main thread because it may show a dialog.
                PanelDataCenter.isPatternUsed(patternId).observeOn(AndroidSchedulers.mainThread()).subscribe((used) -> {
                    this.confirmDelete(patternId, used);
                }, RxSchedulers.ERROR_CONSUMER);
                return true;
            }

            private void confirmDelete(final String patternId, Boolean used) throws Exception {
                // Only an in-use pattern asks for confirmation, and only while the activity is
                // alive; otherwise the pattern is deleted at once. Choosing no just closes the
                // dialog.
                if (used && ActivityUtils.isActivityAlive(FacePaintPanel.this.getActivity())) {
                    (new AlertDialog.Builder(FacePaintPanel.this.getActivity())).useDefaultTheme().setMessage(R.string.beautifier_download_delete_warning).setPositiveButton(R.string.btn_yes, (dialog, which) -> {
                        this.onDeleteConfirmed(patternId, dialog, which);
                    }).setNegativeButton(R.string.btn_no, null).show();
                } else {
                    this.removeAndRefresh(patternId);
                }
            }

            private void onDeleteConfirmed(String patternId, DialogInterface dialog, int which) {
                this.removeAndRefresh(patternId);
            }

            private void removeAndRefresh(String patternId) {
                this.deleteFromDb(patternId);

            }

            private void deleteFromDb(final String patternId) {
                // The deletion result is observed on the main thread, where the adapter selection
                // is adjusted and the list reloaded.
                PanelDataCenter.deletePattern(patternId, true).observeOn(AndroidSchedulers.mainThread()).subscribe((deleted) -> {
                    this.removeFromSelection(patternId, deleted);
                }, RxSchedulers.ERROR_CONSUMER);
            }

            // Rebuilds the selected positions to match the list after a deletion. For example,
            // with {1, 4, 6} selected and the deleted item at 4, position 4 is dropped,
            // wasSelected is true, 6 becomes 5, and the new selection is {1, 5}.
            private void removeFromSelection(String patternId, Boolean deleted) throws Exception {
                Set<Integer> positions = FacePaintPanel.this.adapter.getSelectedPositions();
                // Works on a copy so that the set returned by the adapter is not changed in place.
                positions = new LinkedHashSet<>(positions);
                int deletedPosition = FacePaintPanel.this.adapter.indexOfId(patternId);
                LinkedHashSet<Integer> remaining = new LinkedHashSet<>();
                // wasSelected decides at the end whether the session must be saved; deleting an
                // unselected pattern leaves the rendered image alone.
                boolean wasSelected = positions.remove(deletedPosition);
                Iterator<Integer> iterator = positions.iterator();

                // Positions after the deleted item move up by one
                while(iterator.hasNext()) {
                    int position = iterator.next();
                    int newPosition = position;
                    if (deletedPosition >= 0 && position > deletedPosition) {
                        --newPosition;
                        remaining.add(newPosition);
                    } else {
                        remaining.add(newPosition);
                    }
                }

                FacePaintPanel.this.adapter.setSelectedPositions(remaining);
                FacePaintPanel.this.adapter.loadPatterns();
                // Checked after the reload, so the deleted item is no longer counted.
                if (!FacePaintPanel.this.adapter.hasDeletableItems()) {
                    FacePaintPanel.this.onPanelClose();
                }
                if (wasSelected && FacePaintPanel.this.saveSelectedPatterns(FacePaintPanel.this.adapter.getPatternNames())) {
                    FacePaintPanel.this.updateSessionSaveFlags();
                }

            }
        };
        this.adapter.setOnDeleteClickListener(listener);
    }

    /**
     * Makes position the only selection, clearing both the position set and the id set, and
     * scrolls to it. With save false, as on an image change or an empty template, the session and
     * image are left untouched.
     */
    private void selectPattern(int position, boolean save) {
        this.adapter.clearSelectedPositions();
        this.adapter.clearSelected();
        this.adapter.setSelectedPosition(position);
        RecyclerViewUtils.scrollToItem(this.patternRecyclerView, position);
        if (save && this.saveSelectedPatterns(this.adapter.getPatternNames())) {
            this.updateSessionSaveFlags();
        }

    }

    private void setupNewColorPicker()
    {
        this.patternRecyclerView.setAdapter(this.adapter);
    }

    /**
     * Restores the selection from the session's stored pattern ids, dropping ids that no longer
     * have pattern data, then writes the filtered list back and sets up the more button.
     */
    private void setupColorPickerStub() {
        ArrayList<String> patternIds = new ArrayList<>();
        Iterator<String> iterator = this.canShowToolbar().getPatternGuids().iterator();

        while(iterator.hasNext()) {
            String patternId = iterator.next();

            if (PanelDataCenter.getPatternData(patternId) != null) {
                patternIds.add(patternId);
            }
        }

        this.syncSelection(patternIds);
        Stylist.getInstance().setFeatureEnabled(BeautyMode.FACE_ART, false);


        // The return value is ignored here, so a changed list is stored but no render is
        // requested.
        this.saveSelectedPatterns(patternIds);
        this.resetPanZoomViewer();
    }

    /**
     * Toggles one pattern in the multi-selection. For example, with {2, 5, 7} selected, tapping 5
     * gives {2, 7}, while tapping 9 shows the limit warning and changes nothing.
     */
    private void togglePattern(FacePaintPatternAdapter patternAdapter, int position) {
        boolean selected = patternAdapter.isSelectedPosition(position);
        // Position 0 is dropped before any change, so it is not kept selected alongside patterns.
        if (patternAdapter.isSelectedPosition(0)) {
            patternAdapter.removeSelectedPosition(0);
        }

        if (selected) {
            notifyTaskFinished();
            patternAdapter.removeSelectedPosition(position);
        } else if (patternAdapter.getSelectedCount() >= 3) {
            this.showMaxPatternWarning();
        } else {
            notifyTaskFinished();
            patternAdapter.addSelectedPosition(position);
        }

        // If nothing is left and there are no bindInplaceDownload ids, position 0 is selected so
        // the list does not end up with no item chosen.
        if (patternAdapter.getSelectedPositions().isEmpty() && patternAdapter.bindInplaceDownload().isEmpty()) {
            patternAdapter.setSelectedPosition(0);
        }

    }

    /**
     * Rebuilds the adapter selection from pattern ids. Ids found in the list are added by
     * position; for ids not found whose data has face-art layer 2 set to YES, the id is kept in
     * the adapter's id set instead.
     */
    private void syncSelection(Iterable<String> patternIds)
    {
        this.adapter.clearSelectedPositions();
        this.adapter.clearSelected();
        int position = -1;

        for (String patternId : patternIds) {
            position = this.adapter.indexOfId(patternId);
            this.adapter.addSelectedPosition(position);
            if (position < 0) {
                YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPatternData(patternId);
                if (patternData != null) {
                    switch(patternData.getFaceArtLayer2()) {
                        case YES:
                            this.adapter.addSelected(patternId);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Only the last id's position drives the scroll: if that id was not in the list, or no ids
        // were given, nothing scrolls even when earlier ids were found.
        if (position < 0) {
            return;
        }

        final int scrollPosition = position;
        // Posted to the view's message queue, so the smooth scroll runs after the current work on
        // the UI thread has finished.
        this.patternRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                FacePaintPanel.this.patternRecyclerView.smoothScrollToPosition(scrollPosition);
            }
        });
    }

    /**
     * Reloads the patterns and shifts each selected position by the change in item count. For
     * example, if 10 items become 12 and {3, 5} was selected, the selection becomes {5, 7}. With
     * no stored pattern ids, or no change in count, the positions are kept as they are.
     */
    private void setupToolbarState() {
        // Read before loadPatterns so that the positions refer to the old list.
        Set<Integer> selectedPositions = this.adapter.getSelectedPositions();
        HashSet<Integer> shiftedPositions = new HashSet<>();
        int oldCount = this.adapter.getItemCount();
        this.adapter.loadPatterns();
        int newCount = this.adapter.getItemCount();
        // Items added on reload shift the selected positions
        if (oldCount != newCount && !this.canShowToolbar().getPatternGuids().isEmpty()) {
            int offset = newCount - oldCount;
            Iterator<Integer> iterator = selectedPositions.iterator();

            while(iterator.hasNext()) {
                Integer position = iterator.next();
                shiftedPositions.add(position + offset);
            }
        } else {
            shiftedPositions.addAll(selectedPositions);
        }

        this.adapter.setSelectedPositions(shiftedPositions);
    }

    private void showMaxPatternWarning() {
        this.maxPatternWarning.showWithResId(this.getActivity(), 2000, false);
    }

    /**
     * Returns the session's texture item, creating and storing an empty one first if none exists,
     * so callers can read its pattern ids without a null check.
     */
    private DataEditCenter.TextureItem canShowToolbar() {
        DataEditCenter editCenter = this.getSessionData();
        DataEditCenter.TextureItem textureItem = editCenter.getTextureItem();
        if (textureItem == null) {
            textureItem = new DataEditCenter.TextureItem();
            editCenter.setTextureItem(textureItem);
        }

        return textureItem;
    }

    /**
     * Stores the selected names followed by the bindInplaceDownload ids as the session's pattern
     * list. It returns false and writes nothing when the stored list is already equal, and callers
     * re-render only on true.
     */
    private boolean saveSelectedPatterns(List<String> selected) {
        List<String> patterns = new ArrayList<>();
        patterns.addAll(selected);
        patterns.addAll(adapter.bindInplaceDownload());
        // The Throwable only carries the current call stack into the trace log.
        Log.trace("FacePaintPanel", "saveMakeupState::" + patterns, new Throwable());
        DataEditCenter.TextureItem textureItem = this.canShowToolbar();
        if (textureItem.getPatternGuids().equals(patterns)) {
            return false;
        } else {
            textureItem.setPatterns(patterns);
            return true;
        }
    }

    /**
     * Asks the Stylist to re-render from a DataEditCenter built from the session data, producing
     * the processed image, the preview and a history entry, behind a busy indicator with
     * processing text.
     */
    private void updateSessionSaveFlags() {
        BeautifierTaskInfo taskInfo = BeautifierTaskInfo.newBuilder().withProcessedImage().withPreview().withHistory().build();
        this.applyStyle(new Stylist.StylistRequest.Builder(new DataEditCenter(this.getSessionData()), taskInfo)
                .setShowBusyIndicator(true)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .setCallback(Stylist.getInstance().taskCallback)
                .build());
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        // Only a real image change re-syncs the selection; when the new state has no texture item,
        // the panel falls back to position 0 without saving.
        if (event.isImageChanged()) {
            SessionState state = event.getSessionState();
            if (state.getEditCenter() != null && state.getEditCenter().getTextureItem() != null) {
                this.syncSelection(this.canShowToolbar().getPatternGuids());
            } else {
                this.selectPattern(0, false);
            }

        }
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelState() {
        return skuPanelListener;
    }

    /**
     * Records a user apply; called just before a selection change that will be saved and rendered.
     */
    private static void notifyTaskFinished() {
        YMKApplyBaseEvent.recordUserApply();
    }
}
