/*
 * Shows a dialog for touching up the hair dye mask by hand with a brush or an eraser over the host
 * editor's viewer. When created, it puts the viewer of an EditViewActivity host into fine-tune
 * mode and sets up the shared HairDyeBrushHandler with eraser mode, the third brush size and the
 * ApplyRunnable callback. It then wires the close, apply, brush-size and help buttons and, after
 * the first layout, measures the vertical band between the top bar and the action bar. Touches
 * inside that band go to the activity, so the viewer gets the brush strokes. Apply and close each
 * start a VenusHelper call and then dismiss, which restores the viewer mode and disables the brush
 * handler.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.hairdye;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.pf.common.helper.ViewHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.AppLocale;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.ActivityGuard;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKSavingPageEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.HairDyeBrushHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.EditViewMode;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.PanZoomViewer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.FeatureCategoryBar;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;

import java.util.Arrays;
import java.util.List;

import w.dialogs.BaseDialog;

class HairDyeFineTuneDialog extends BaseDialog {
    /**
     * Built once in the constructor, then handed to the brush handler and also run after a cancel
     * finishes, so both paths update the same item and callback.
     */
    private final Runnable applyCallback;
    private ClickGuard clickGuard = new ClickGuard();
    private LinearLayout brushSizeGroup;
    private HairDyeBrushHandler brushHandler;
    /**
     * Stays zero until the first layout pass. Before that the band check in isTouchInFineTuneArea
     * only matches a touch at exactly y = 0.
     */
    private float topBarBottom;
    private float actionBarTop;

    HairDyeFineTuneDialog(Activity activity, int themeResId, DataEditCenter.ColorListItem colorListItem, Callback callback) {
        super(activity, themeResId);
        // A null colorListItem is allowed, but callback must not be null, because
        // ApplyRunnable.run calls it on every run.
        this.applyCallback = new ApplyRunnable(colorListItem, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDialog();
    }

    /**
     * The order matters: the guard must exist before initFineTuneView wraps listeners with it, and
     * brushHandler must be set before initBrushUnits, whose category callback calls it.
     */
    private void initDialog() {
        ViewHelper.requireNonNull(getWindow()).setWindowAnimations(R.style.WindowNoAnimation);

        // Replaces the guard from the field initializer, so every listener wrapped below shares
        // this one instance.
        clickGuard = new ClickGuard();
        enterFineTuneMode();
        initFineTuneView();
        initBrushHandler();
        initBrushUnits();
        initHelpButton();
        initLayoutListener();
    }

    private void enterFineTuneMode() {
        // Hosts that are not EditViewActivity keep their viewer mode unchanged.
        if(getActivity() instanceof EditViewActivity) {
            EditViewActivity editViewActivity = (EditViewActivity) this.getActivity();
            editViewActivity.getViewer().setMode(EditViewMode.FINE_TUNE);
        }
    }

    private void exitFineTuneMode() {
        if(getActivity() instanceof EditViewActivity) {
            EditViewActivity editViewActivity = (EditViewActivity) this.getActivity();
            editViewActivity.getViewer().setMode(PanZoomViewer.DEFAULT_MODE);
        }
    }

    private void initFineTuneView() {
        final View fineTuneView = findViewById(R.id.hairDyeFineTuneView);
        TextView headerTitle = fineTuneView.findViewById(R.id.feature_room_title);
        headerTitle.setText(R.string.edit_manual_btn_text);

        fineTuneView.findViewById(R.id.editingActionBarCloseButton).setOnClickListener(clickGuard.wrap(closeClickListener));
        fineTuneView.findViewById(R.id.editingActionBarApplyButton).setOnClickListener(clickGuard.wrap(applyClickListener));

        brushSizeGroup = findViewById(R.id.panelHairDyeBrushSizeGroup);
        // Every child of the size group gets the same listener, which branches on the child's view
        // id.
        for(int i = 0; i < brushSizeGroup.getChildCount(); i++) {
            brushSizeGroup.getChildAt(i).setOnClickListener(brushSizeClickListener);
        }
        // Pre-selects the third button so the UI matches BRUSH_SIZES[2], which initBrushHandler
        // applies.
        updateBrushSizeSelection(R.id.panelHairDyeBrushSizeBtn3);
    }

    private void initBrushUnits() {
        new FineTuneBrushUnit(getContentView()) {
            @Override
            public void onCategorySelected(CategoryItem item, boolean fromUser) {
                // Position 0 in BrushOptions.options is the brush, which maps to ADD_BRUSH_STATE.
                // Any other position, which here is only the eraser, maps to DEL_BRUSH_STATE.
                HairDyeBrushHandler.BrushMode mode = getCategories().indexOf(item) == 0 ? HairDyeBrushHandler.BrushMode.ADD_BRUSH_STATE : HairDyeBrushHandler.BrushMode.DEL_BRUSH_STATE;
                brushHandler.setBrushMode(mode);
            }
        }.bind();
    }

    private void initBrushHandler() {
        // The singleton is fetched and initialized only while this dialog has no handler yet.
        // Enable, mode, size and callback are reset on every call.
        if(brushHandler == null) {
            brushHandler = HairDyeBrushHandler.getInstance();
            brushHandler.initialize();
        }
        brushHandler.enable();
        // Eraser mode matches the category bar's default index, so the selected tab and the
        // handler agree at start.
        brushHandler.setBrushMode(HairDyeBrushHandler.BrushMode.DEL_BRUSH_STATE);
        brushHandler.setBrushSize(HairDyeBrushHandler.BRUSH_SIZES[2], true);
        brushHandler.setCallback(applyCallback);
    }

    private void initHelpButton() {
        View helpBtn = findViewById(R.id.helpToBc);
        // The button appears only when the layout has it and TutorialHelper knows a post for this
        // feature's button id. Otherwise it stays as the layout defines it.
        if(helpBtn != null && TutorialHelper.hasPostId(getTitle())) {
            helpBtn.setVisibility(View.VISIBLE);
            helpBtn.setOnClickListener(clickGuard.wrap(v -> {
                // Sets the static flag on EditViewActivity and sends the help event before the
                // tutorial URI is opened.
                EditViewActivity.helpOpened = true;

                new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HELP).send();

                Uri uri = TutorialHelper.getPostUri(getTitle());
                Intents.openUri(getActivity(), uri, null, null);
            }));
        }
    }

    private void initLayoutListener() {
        findViewById(R.id.hairDyeFineTuneView).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself on its first call, so the band is measured once and
                // later layout changes do not update it.
                findViewById(R.id.hairDyeFineTuneView).removeOnLayoutChangeListener(this);

                // For example, a top bar at y = 100 with a measured height of 80 gives 180. An
                // action bar at y = 1500 then makes the touch band 180 to 1500, bounds included.
                topBarBottom = findViewById(R.id.brushFineTuneTopBarArea).getY() + findViewById(R.id.brushFineTuneTopBarArea).getMeasuredHeight();
                actionBarTop = findViewById(R.id.hairDyeFineTuneActionBar).getY();
            }
        });
    }

    private void updateBrushSizeSelection(int selectedId) {
        for(int i = 0; i < brushSizeGroup.getChildCount(); i++) {
            final View view = brushSizeGroup.getChildAt(i);
            int viewId = view.getId();
            view.setActivated(selectedId == viewId);
        }
    }

    private static String getTitle() {
        return TutorialHelper.HAIR_DYE_FINE_TUNE.getButtonId();
    }

    @Override
    public void dismiss() {
        // If the activity guard fails, nothing is undone: the viewer mode stays in fine-tune, the
        // handler stays enabled and the dialog stays open.
        if (!ActivityGuard.check(this.getActivity()).pass()) {
            return;
        }

        exitFineTuneMode();
        brushHandler.disable();
        super.dismiss();
    }

    // Touches between the top bar and the action bar are forwarded to the activity.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true after forwarding keeps the dialog's own handling from also consuming the
        // event.
        if(isTouchInFineTuneArea(event)) {
            getActivity().dispatchTouchEvent(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean isTouchInFineTuneArea(MotionEvent event) {
        // With no viewer there is nothing to paint on, so no touch is forwarded.
        if(((EditViewActivity)getActivity()).getViewer() == null) {
            return false;
        }

        if(event.getY() >= topBarBottom && event.getY() <= actionBarTop) {
            return true;
        }

        return false;
    }

    private final View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The result is ignored and errors go to RxSchedulers.ON_ERROR. The dialog is
            // dismissed right away without waiting for the apply to finish.
            VenusHelper.getInstance().applyHairDyeBrush().subscribe(Functions.emptyConsumer(), RxSchedulers.ON_ERROR);
            HairDyeFineTuneDialog.this.dismiss();
        }
    };

    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cancel result is handled on the main thread, and applyCallback runs whatever
            // Boolean comes back. Because dismiss is called right after subscribing, the callback
            // may run after the dialog is closed.
            VenusHelper.getInstance().cancelHairDyeBrush().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    applyCallback.run();
                }
            }, RxSchedulers.ON_ERROR);
            HairDyeFineTuneDialog.this.dismiss();
        }
    };

    private final View.OnClickListener brushSizeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            // Size stays 0 for an id that none of the cases match. The size is then left
            // unchanged, but that child still becomes the activated button.
            int size = 0;
            switch (viewId) {
                case R.id.panelHairDyeBrushSizeBtn5:
                    size = HairDyeBrushHandler.BRUSH_SIZES[4];
                    break;
                case R.id.panelHairDyeBrushSizeBtn4:
                    size = HairDyeBrushHandler.BRUSH_SIZES[3];
                    break;
                case R.id.panelHairDyeBrushSizeBtn3:
                    size = HairDyeBrushHandler.BRUSH_SIZES[2];
                    break;
                case R.id.panelHairDyeBrushSizeBtn2:
                    size = HairDyeBrushHandler.BRUSH_SIZES[1];
                    break;
                case R.id.panelHairDyeBrushSizeBtn1:
                    size = HairDyeBrushHandler.BRUSH_SIZES[0];
                    break;
                default:
                    break;
            }

            if (size > 0) {
                brushHandler.setBrushSize(size, true);
            }
            updateBrushSizeSelection(view.getId());
        }
    };

    @FunctionalInterface
    public interface Callback {
        void onFinished();
    }

    /**
     * Copies the chosen colour item into the Stylist singleton and selects its palette in
     * StatusManager before telling the caller that fine-tuning is finished.
     */
    private static final class ApplyRunnable implements Runnable {
        private final DataEditCenter.ColorListItem data;
        private final Callback callback;

        ApplyRunnable(DataEditCenter.ColorListItem data, Callback callback) {
            this.data = data;
            this.callback = callback;
        }

        @Override
        public void run() {
            // For a null item the Stylist update is skipped, but the callback still runs.
            if (data != null) {
                // update the stylist with the item's data
                Stylist venus = Stylist.getInstance();
                StatusManager.getInstance().setSelectedName(data.getPaletteGuid());
                venus.setColors(data.getColors());
                venus.setPattern(data.getPattern());
                // The float intensity is truncated to an int, so 55.9 becomes 55, and it is passed
                // as a one-element list.
                venus.setIntensities(Arrays.asList((int) data.getIntensity()));
            }
            callback.onFinished();
        }
    }

    /**
     * Category bar with two entries, brush and eraser, whose selection is turned into a brush mode
     * by the subclass in initBrushUnits.
     */
    private static class FineTuneBrushUnit extends FeatureCategoryBar {
        FineTuneBrushUnit(View panel) {
            super(panel);
        }

        @Override
        protected List<CategoryItem> getCategories() {
            return BrushOptions.options;
        }

        @Override
        protected int getDefaultIndex() {
            // Resolves to 1 because the eraser is the second entry in options.
            return BrushOptions.options.indexOf(BrushOptions.eraserOption);
        }

        @Override
        protected float getVisibleCount() {
            // Japanese and Chinese show 4.9 items across the bar; every other language shows 4.2.
            String locale = AppLocale.getLocale().getLanguage();
            switch (locale) {
                case "ja":
                case "zh":
                    return 4.9f;
                default:
                    return 4.2f;
            }
        }

        static class BrushOptions {
            static final CategoryItem brushOption = new CategoryItem(R.string.hair_dye_brush);
            static final CategoryItem eraserOption = new CategoryItem(R.string.hair_dye_eraser);

            /**
             * The order of this list defines the index rule in onCategorySelected: index 0 must
             * stay the brush.
             */
            static final List<CategoryItem> options = Arrays.asList(brushOption, eraserOption);
        }
    }
}
