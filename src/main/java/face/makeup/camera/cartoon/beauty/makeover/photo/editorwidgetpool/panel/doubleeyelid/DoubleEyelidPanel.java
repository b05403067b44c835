/*
 * Runs the double-eyelid editing panel, which pairs a list of eyelid patterns with a strength seek
 * bar; both write into the session's double-eyelid edit data and then ask the Stylist to
 * re-render. On creation the panel records whether that data existed, builds the seek bar and the
 * list, and restores selection and strength from the data. Pattern taps, seek bar moves and
 * applied templates all go through updatePattern or setIntensity and then applyEffect.
 * selectPattern keeps the list selection and seek bar visibility in step with the stored pattern
 * id, and restored image states re-sync the controls from the same data.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.doubleeyelid;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter.EditData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateChangedEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.MakeupSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.WorkUnits;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;

import w.dialogs.BusyIndicatorDialog;

public class DoubleEyelidPanel extends EditingSessionPanel {
    /**
     * True when the session held no double-eyelid data at creation, so restoreState leaves the
     * seek bar at its default 50 instead of the stored intensity.
     */
    private boolean isNew;
    private RecyclerView recyclerView;
    private DoubleEyelidPatternAdapter adapter;
    private SeekBarUnit seekBarUnit;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.DOUBLE_EYELID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_double_eyelid, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be computed before initView, because restoreState calls getEditData, which creates
        // and stores default data; after that the session would never look new.
        isNew = null == getSessionData().getDoubleEyelidData();
        initView();
    }


    @Override
    protected io.reactivex.Completable applyTemplate(final MakeupSetting setting) {
        return io.reactivex.Completable.fromRunnable(() -> applySetting(setting));
    }

    /**
     * Only a template with a non-empty pattern id changes anything. The pattern is selected in the
     * list first, so updatePattern reads the id back from the adapter's selection. The effect is
     * rendered and recorded only when that id differs from the stored one.
     */
    private void applySetting(MakeupSetting setting) {
        if (!TextUtils.isEmpty(setting.getPatternId())) {
            selectPattern(setting.getPatternId());
            if (updatePattern(adapter.getSelectedPatternId())) {
                applyEffect(true, true);
            }
        }
    }


    private void initView() {
        setupSeekBar();
        setupRecyclerView();
        restoreState();
    }

    private void setupSeekBar() {
        seekBarUnit = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int progress, boolean fromUser, boolean fromTouch) {
                Log.d("DoubleEyelidPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + fromTouch);
                // Only user changes edit the data. While the thumb is dragged, fromTouch is true
                // and the effect is previewed without cache or history; a change with fromTouch
                // false renders a final result and records history.
                if (fromUser) {
                    setIntensity(progress);
                    applyEffect(false, !fromTouch);
                }
            }
        };
        seekBarUnit.addFlag(WorkUnits.forEditView(DoubleEyelidPanel.this).withBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        // 50 is the starting strength for a newly chosen pattern; restoreState overwrites it when
        // stored data exists.
        seekBarUnit.setProgress(50);
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findView(R.id.theGridView);
        adapter = new DoubleEyelidPatternAdapter(this, recyclerView);
        RecyclerAdapter.TriggerListener l = new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                // Moving from the none pattern (selected id "") to a real one resets the strength
                // to 50 before updatePattern copies the seek bar value into the data. With no
                // selection the id is null, and no reset happens.
                boolean isAdd = isPatternAdded(adapter.getSelectedPatternId(), adapter.getItem(event.getPosition()).getGuid());
                if (isAdd) {
                    seekBarUnit.setProgress(50);
                }
                adapter.setSelectedPosition(event.getPosition());
                // Tapping the already-selected pattern leaves the data unchanged and skips
                // rendering.
                if (updatePattern(adapter.getSelectedPatternId())) {
                    selectPattern(adapter.getSelectedPatternId());
                    applyEffect(true, true);
                }
                return true;
            }
        };
        // One listener serves both row types, so tapping the none row runs the same selection path
        // as a pattern row.
        adapter.setTriggerListener(DoubleEyelidPatternAdapter.ViewType.NONE.ordinal(), l);
        adapter.setTriggerListener(DoubleEyelidPatternAdapter.ViewType.PATTERN.ordinal(), l);
        recyclerView.setAdapter(adapter);
    }


    private void restoreState() {
        EditData editData = getEditData();
        selectPattern(editData.getPatternId());
        if (!isNew) {
            seekBarUnit.setProgress((int) editData.getIntensity());
        }
    }


    /**
     * True only for a move from "" to a non-empty id; a null origin id gives false.
     */
    private static boolean isPatternAdded(@Nullable String originPatternId, @NonNull String newPatternId) {
        return isEmptyString(originPatternId) && !isEmptyString(newPatternId);
    }

    /**
     * Empty means exactly "", not null, so a missing selection is not treated as the none pattern.
     */
    private static boolean isEmptyString(@Nullable String str) {
        return "".equals(str);
    }

    @NonNull
    private EditData getEditData() {
        DataEditCenter center = getSessionData();
        EditData editData = center.getDoubleEyelidData();
        if (null != editData) {
            return editData;
        }
        editData = new EditData("", 0f, new YMKPrimitiveData.ColorEntry(Color.BLACK));
        center.setDoubleEyelidData(editData);
        return editData;
    }

    /**
     * Returns false when the id is unchanged, which lets callers skip rendering. Otherwise it
     * stores the new id and sets intensity to 0 for the none pattern, or to the current seek bar
     * value, for example 50 right after a switch from none.
     */
    private boolean updatePattern(@NonNull String newPatternId) {
        final EditData editData = getEditData();
        if (newPatternId.equals(editData.getPatternId())) {
            return false;
        }

        editData.setPatternGuid(newPatternId);
        setIntensity(isEmptyString(newPatternId) ? 0 : seekBarUnit.getProgress());

        return true;
    }

    /**
     * Writes the same value into both the color entry and the edit data so the two stay equal.
     */
    private void setIntensity(final int value) {
        EditData data = getEditData();
        data.getColorEntry().setIntensity(value);
        data.setIntensity(value);
    }

    private void applyEffect(boolean showProgress, boolean updateCache) {
        BeautifierTaskInfo taskInfo;
        // updateCache true builds a final, history-recording task; false builds an effect-only
        // preview, used while the seek bar is dragged.
        if (updateCache) {
            taskInfo = BeautifierTaskInfo.builder().finalResult().withEffect().recordHistory().build();
        } else {
            taskInfo = BeautifierTaskInfo.builder().withEffect().build();
        }

        // Stylist state is reset before each request, and the request carries a new DataEditCenter
        // built from the session data rather than the session object itself.
        Stylist.getInstance().resetState();
        applyStyle(new Stylist.StylistRequest.Builder(new DataEditCenter(getSessionData()), taskInfo)
                .setShowProgress(showProgress)
                .setCallback(Stylist.getInstance().resultCallback)
                .build());
    }

    private void selectPattern(@NonNull String patternId) {
        // The seek bar is hidden while the none pattern is chosen, since there is no strength to
        // adjust.
        int visibility = isEmptyString(patternId) ? View.INVISIBLE : View.VISIBLE;
        seekBarUnit.setVisibility(visibility);
        final int pos = adapter.findPosition(patternId);
        // An id not found in the list clears the selection instead of leaving a stale one
        // highlighted.
        if (pos < 0) {
            adapter.clearSelection();
        } else {
            adapter.setSelectedPosition(pos);
            RecyclerViewUtils.scrollToItem(recyclerView, pos);
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        // Only a restored image state re-syncs the list and seek bar from the stored data; other
        // state changes leave the controls as they are.
        if (!event.isStateRestored()) {
            return;
        }

        final DataEditCenter.EditData editData = getEditData();

        selectPattern(editData.getPatternId());
        seekBarUnit.setProgress((int) editData.getIntensity());
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelState() {
        return eyelashesMenu;
    }

    /**
     * Sends a feature page-view event when the panel opens; closing does nothing, and no primary
     * SKU panel is provided.
     */
    private final SkuPanel.SkuEventListener eyelashesMenu = new DualSkuPanelHandler() {

        @Override
        public void onPanelOpen() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.DoubleEyelid).send();
        }

        @Override
        public void onPanelClose(){
        }
        @Override
        public SkuUnit2 getPrimarySkuPanel() {
            return null;
        }
    };
}
