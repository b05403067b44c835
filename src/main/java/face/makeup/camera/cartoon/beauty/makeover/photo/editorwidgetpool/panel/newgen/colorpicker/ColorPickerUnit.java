package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.pf.common.android.DeviceUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.rx.RxFutures;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusyIndicator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.compare.CompareFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern;

public abstract class ColorPickerUnit {
  /**
   * Shared singleton returned whenever the new picker is inactive; every setter ignores its input,
   * and getColors() is always empty. As a result hasCustomColors() and isColorsApplied() are false
   * for it even after setColorsApplied(true).
   */
  private static final ColorPickerUnit noOp = new ColorPickerUnit() {
    @Override
    public void setSelectedIndex(int selectedIndex) {

    }

    @Override
    public void set3dValues(int arch, int thickness, int definition, int headLocation, int tailLocation) {

    }

    @Override
    public void setEditState(MakeupPattern.MakeupEffects state) {

    }

    @Override
    public void setEditData(@NonNull DataEditCenter dataEditCenter) {

    }

    @Override
    public void setColors(Iterable<YMKPrimitiveData.ColorEntry> colors) {

    }

    @Override
    public @NonNull List<YMKPrimitiveData.ColorEntry> getColors() {
      // The empty list is what keeps hasCustomColors() and isColorsApplied() false for the no-op
      // picker.
      return Collections.emptyList();
    }

    @Override
    public void setSkuId(@NonNull String id) {

    }


    @Override
    public void setAdjusterColors(List<ColorPickerAdjuster.Pattern2> pattern, int selectPattern) {

    }

    @Override
    public void setButtonsEnabled(boolean enabled) {

    }

    @Override
    public void setSeekBars(SeekBarUnit... seekBars) {

    }

    @Override
    public int getSelectedIndex() {
      // Index 0 is reported even though nothing is selected, so callers cannot use this value to
      // tell the no-op picker from a real one.
      return 0;
    }

    @Override
    public void setCameraVisible(boolean visible) {

    }

    @Override
    public void setAdjusterActive(boolean active) {

    }

    @Override
    public boolean takeChanged() {
      return false;
    }

    @Override
    public boolean isCompareHeld() {
      return false;
    }

    @Override
    public boolean isEditing() {
      return false;
    }

    @Override
    public void setThreeDEnabled(boolean enabled) {

    }

    @Override
    public void showPhotoButton() {

    }

    @Nullable
    @Override
    public DataEditCenter getEditData() {
      return null;
    }

  };

  /**
   * Single switch consulted by both factories and by isShowing(), so all three always agree on
   * whether a real picker exists.
   */
  private static boolean useNewPicker() {
    return SkuDownloader.ColorPickerSkuDownloader.isActive();
  }

  /**
   * Each call builds a new ColorPickerImpl when the picker is active, so callers should keep the
   * returned instance rather than call create() again. Otherwise the shared no-op is returned.
   */
  public static ColorPickerUnit create(EditingSessionPanel panel, MascaraController mascaraController) {
    if (useNewPicker()) {
      return new ColorPickerUnit.ColorPickerImpl(panel, mascaraController);
    } else {
      return noOp;
    }
  }

  public static ColorPickerUnit create(LiveBaseFragment fragment, MascaraController mascaraController) {
    if (useNewPicker()) {
      return new ColorPickerUnit.ColorPickerImpl(fragment, mascaraController);
    } else {
      return noOp;
    }
  }

  private ColorPickerUnit() {

  }

  /** Whether the colour picker is on screen: it exists only while colour picker mode is active. */
  public static boolean isShowing() {
    // Returns the same flag the factories test, not the visibility of any particular view.
    return useNewPicker();
  }

  /** While the user edits colours in the picker, the picker's colours stand for the item's. */
  public boolean hasCustomColors() {
    return isEditing() && !getColors().isEmpty();
  }

  public static boolean hasSkuSet() {
    // A non-empty SKU-set id list switches the whole picker into set mode. In that mode the
    // per-colour PatternSelector is never built, and setColors/setSelectedIndex become no-ops.
    return !CollectionUtils.isEmpty(SkuDownloader.ColorPickerSkuDownloader.getSkuIds());
  }

  /**
   * Returns without showing anything when the activity guard fails, for example when the activity
   * is finishing. "No thanks" only dismisses, while the positive button starts exportThenLeave.
   */
  public static void confirmLeave(@NonNull BaseFragmentActivity activity) {
    if (!ActivityGuard.forActivity(activity).pass()) {
      return;
    }

    new AlertDialog.Builder(Objects.requireNonNull(activity))
        .horizontalButtons()
        .setNegativeButton(R.string.confirm_no_thanks, null)
        .setPositiveButton(R.string.confirm_leave, (di, i) -> exportThenLeave(activity, di, i))
        .setMessage(R.string.confirm_leave_page_description)
        .show();
  }

  private static void exportThenLeave(@NonNull BaseFragmentActivity activity, DialogInterface di, int i) {
    // The busy indicator opens before the chain starts and is closed in doFinally, so it goes away
    // on success, on error and on disposal alike.
    final BusyIndicator manager = new BusyIndicator(activity.showBusyIndicator());
    Single
        .defer(ColorPickerUnit::clearAndReload)
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .doFinally(manager::close)
        .subscribe((io.reactivex.functions.Consumer<String>) s -> openHome(activity, s), RxSchedulers.ERROR_LOGGER);
  }

  /**
   * The downloader is cleared before the reload is requested, so the reload starts from an empty
   * colour-picker SKU state.
   */
  private static SingleSource clearAndReload() throws Exception {
    SkuDownloader.ColorPickerSkuDownloader.clear();
    // CallingThread.ANY lets the future's completion be delivered on whatever thread finishes it;
    // the outer chain's observeOn moves the result to the main thread.
    return RxFutures.toSingle(YMKNetworkAPI.reload(), CallingThread.ANY);
  }

  private static void openHome(final @NonNull BaseFragmentActivity activity, String result) throws Exception {
    // The reload result string is not used; it only marks when navigation may happen.
    ActivityNavigator.goHome(activity);
  }

  /**
   * Returns null when the activity guard fails, when there is no intent, or when the required
   * extras for the current mode are missing. The required extras depend on whether a SKU set is
   * configured and on the beauty mode.
   */
  public static PickerParams parseParams(@NonNull final Activity activity) {
    if (!ActivityGuard.forActivity(activity).pass() || activity.getIntent() == null) {
      return null;
    }
    final Intent intent = activity.getIntent();
    final @Nullable String skuId = intent.getStringExtra("COLOR_PICKER_SKU_ID");
    final @Nullable String skuType = intent.getStringExtra("COLOR_PICKER_SKU_TYPE");
    final @Nullable String paletteId = intent.getStringExtra("COLOR_PICKER_PALETTE_ID");
    final @Nullable String patternId = intent.getStringExtra("COLOR_PICKER_PATTERN_ID");
    final @Nullable String subPaletteIndex = intent.getStringExtra("COLOR_PICKER_SUB_PALETTE_INDEX");
    final @Nullable String skuSetId = intent.getStringExtra("COLOR_PICKER_SKU_SET_ID");
    // The mode is resolved from the SKU type extra before any validation; only the all-fields
    // branch below checks it against UNDEFINED.
    final BeautyMode mode = BeautyMode.valueOfDeepLinkType(skuType);

    // With a SKU set, only the set id matters: the result carries "" for every other string, so
    // getters return empty strings rather than null. Example: skuSetId "abc" with all other extras
    // absent still yields params.
    if (hasSkuSet()) {
      if (!TextUtils.isEmpty(skuSetId)) {
        return new PickerParams("", "", "", mode, "", skuSetId);
      }
    } else {
      // Modes with an optional pattern need only skuId and paletteId, so patternId may be null
      // here. Other modes need all three ids and a defined mode. Example: skuId "s", paletteId "p"
      // and no pattern succeeds only when the mode's pattern is optional.
      if (SkuTemplateUtils.isPatternOptional(mode)) {
        if (!TextUtils.isEmpty(skuId) && !TextUtils.isEmpty(paletteId)) {
          return new PickerParams(skuId, paletteId, patternId, mode, subPaletteIndex, "");
        }
      } else {
        if (!TextUtils.isEmpty(skuId) &&
            !TextUtils.isEmpty(paletteId) &&
            !TextUtils.isEmpty(patternId) &&
            mode != BeautyMode.UNDEFINED) {
          return new PickerParams(skuId, paletteId, patternId, mode, subPaletteIndex, "");
        }
      }
    }
    return null;
  }

  public abstract void setSelectedIndex(int selectedIndex);

  public abstract void set3dValues(int arch, int thickness, int definition, int headLocation, int tailLocation);

  public abstract void setEditState(MakeupPattern.MakeupEffects makeupEffects);

  public abstract void setEditData(@NonNull DataEditCenter dataEditCenter);

  public abstract void setColors(Iterable<YMKPrimitiveData.ColorEntry> colors);

  public abstract @NonNull
  List<YMKPrimitiveData.ColorEntry> getColors();

  public abstract void setSkuId(@NonNull String id);

  public abstract void setAdjusterColors(List<ColorPickerAdjuster.Pattern2> pattern, int selectPattern);

  public abstract void setButtonsEnabled(boolean enabled);

  public abstract void setSeekBars(SeekBarUnit... seekBars);

  public abstract int getSelectedIndex();

  public abstract void setCameraVisible(boolean visible);

  public abstract void setAdjusterActive(boolean active);

  /**
   * Read-and-clear: returns whether colours changed since the previous call and resets the flag,
   * so two back-to-back calls return true and then false.
   */
  public abstract boolean takeChanged();

  public abstract boolean isCompareHeld();

  /**
   * True while the picker is open, that is while the user edits its colors.
   */
  public abstract boolean isEditing();

  /**
   * Shows the 3D brow sliders for a 3D pattern and hides them otherwise.
   */
  public abstract void setThreeDEnabled(boolean enabled);

  /**
   * Set only by callers through setColorsApplied and never cleared here; isColorsApplied still
   * reports false while getColors() is empty.
   */
  private boolean colorsApplied;

  /**
   * Whether the panel's colours are loaded in the picker, so the panel may read them back. A
   * picker without colours (the no-op one) never counts as applied.
   */
  public boolean isColorsApplied() {
    return colorsApplied && !getColors().isEmpty();
  }

  public void setColorsApplied(boolean applied) {
    this.colorsApplied = applied;
  }

  public abstract void showPhotoButton();

  public abstract @Nullable
  DataEditCenter getEditData();

  /**
   * Immutable bundle produced by parseParams; every field is fixed at construction. In the SKU-set
   * case the non-set strings are "" rather than null.
   */
  public static final class PickerParams {
    private final @Nullable
    String skuId;
    private final @Nullable
    String paletteId;
    private final @Nullable
    String patternId;
    private final @NonNull
    BeautyMode mode;
    private final @Nullable
    String subPaletteIndex;
    private final @Nullable
    String skuSetId;

    PickerParams(@Nullable String skuId,
                 @Nullable String paletteId,
                 @Nullable String patternId,
                 @NonNull BeautyMode mode,
                 @Nullable String subPaletteIndex,
                 @Nullable String skuSetId) {
      this.skuId = skuId;
      this.paletteId = paletteId;
      this.patternId = patternId;
      this.mode = mode;
      this.subPaletteIndex = subPaletteIndex;

      this.skuSetId = skuSetId;
    }

    public @Nullable
    String getSkuId() {
      return skuId;
    }

    public @Nullable
    String getPaletteId() {
      return paletteId;
    }

    public @Nullable
    String getPatternId() {
      return patternId;
    }

    public @NonNull
    BeautyMode getMode() {
      return mode;
    }

    public @Nullable
    String getSubPaletteIndex() {
      return subPaletteIndex;
    }

    public @Nullable
    String getSkuSetId() {
      return skuSetId;
    }
  }

  /**
   * Drives the hold-to-compare view for an editing panel. show/showWithColors swap the picker's
   * colours and start building a compare bitmap, and hide restores the colours and frees the
   * bitmap; the two must be paired for the saved colours to come back.
   */
  public static class EditCompareHandler {
    private final EditingSessionPanel host;
    private CompareFragment compareFragment;
    /**
     * Picker colours captured before the compare colours were pushed; they are restored and
     * cleared in hide().
     */
    private List<YMKPrimitiveData.ColorEntry> savedColors;
    private Bitmap compareBitmap;
    /**
     * Starts as an already-disposed handle, so hide() can dispose it safely even if show() never
     * ran.
     */
    private io.reactivex.disposables.Disposable bitmapDisposable = io.reactivex.disposables.Disposables.disposed();

    public EditCompareHandler(EditingSessionPanel host) {
      this.host = host;
    }

    public void show(ColorPickerUnit picker, DataEditCenter editData) {
      //show compare fragment

      final FragmentManager manager = host.getFragmentManager();
      // The colour slot is looked up only to check that one exists for the panel's beauty mode.
      // The fragment manager, edit data and slot must all be present, otherwise nothing happens
      // and no colours are swapped.
      final DataEditCenter.ColorSlotBase slot = editData == null ? null : editData.getColorSlot(host.getBeautyMode());

      if (manager == null || editData == null || slot == null) {
        return;
      }

      // Uses the slot's own colours as the comparison colours.
      showInternal(picker, editData, manager, slot.getColors());
    }

    public void showWithColors(ColorPickerUnit picker, DataEditCenter editData, List<YMKPrimitiveData.ColorEntry> colors) {
      //show compare fragment

      final FragmentManager manager = host.getFragmentManager();
      final DataEditCenter.ColorSlotBase slot = editData == null ? null : editData.getColorSlot(host.getBeautyMode());

      if (manager == null || editData == null || slot == null) {
        return;
      }

      // Same checks as show(), but compares against the caller's colours; the slot is still
      // required even though its colours are not used.
      showInternal(picker, editData, manager, colors);
    }

    private void showInternal(final ColorPickerUnit picker, final DataEditCenter editData, final FragmentManager manager, List<YMKPrimitiveData.ColorEntry> colors) {
      // Snapshot taken before setColors replaces the picker's colours, so hide() can put them
      // back.
      savedColors = ImmutableList.copyOf(picker.getColors());
      picker.setColors(colors);

      final FragmentTransaction t = manager.beginTransaction();
      this.compareFragment = new CompareFragment();
      // The compare bitmap is built asynchronously and delivered on the main thread. The
      // subscription is kept so that hide() can cancel a bitmap that has not arrived yet.
      bitmapDisposable = RxFutures.toSingle(Stylist.getInstance().createCompareBitmap(true, editData), CallingThread.ANY)
          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
          .subscribe((io.reactivex.functions.Consumer<Bitmap>) bitmap -> {
            onCompareBitmap(picker, bitmap);
          }, (io.reactivex.functions.Consumer<Throwable>) EditCompareHandler::logBitmapError);
      t.replace(R.id.compareView, this.compareFragment);
      // commitAllowingStateLoss lets the fragment be added even after the activity state is saved.
      t.commitAllowingStateLoss();
    }

    private void onCompareBitmap(ColorPickerUnit picker, @NonNull Bitmap bitmap) throws Exception {
      // called in UI Thread
      if (picker.isCompareHeld() && this.compareFragment != null) {
        this.compareFragment.setBitmap(bitmap);
        this.compareBitmap = bitmap;
      } else {
        bitmap.recycle();
      }
    }

    private static void logBitmapError(Throwable e) throws Exception {
      Log.e("ColorPickerUnit.EditCompareHandler", "create compare bitmap failed", e);
    }

    public void hide(ColorPickerUnit picker) {
      // hide compare fragment
      final FragmentManager manager = host.getFragmentManager();
      if (manager == null || compareFragment == null) {
        return;
      }
      // Saved colours are restored only when non-empty, and the field is nulled so a repeated
      // hide() does not push them twice.
      if (!CollectionUtils.isEmpty(savedColors)) {
        picker.setColors(savedColors);
        savedColors = null;
      }

      // Disposing first stops a pending bitmap from reaching onCompareBitmap after the fragment is
      // gone; any bitmap already shown is then recycled.
      bitmapDisposable.dispose();
      if (compareBitmap != null) {
        compareBitmap.recycle();
        compareBitmap = null;
      }

      FragmentTransaction t = manager.beginTransaction();
      compareFragment.clear();
      t.remove(compareFragment);
      boolean committed = true;
      // Plain commit() can throw, for example after state is saved. The failure is logged, and the
      // fragment reference is kept so a later hide() can try the removal again.
      try {
        t.commit();
      } catch (Throwable th) {
        Log.e("ColorPickerUnit.EditCompareHandler", "hideCompareView", th);
        committed = false;
      }
      if (committed) {
        compareFragment=null;
      }

      EditViewActivity editViewActivity = host.getEditViewActivity();
      if (editViewActivity != null) {
        ((FrameLayout) editViewActivity.findViewById(R.id.compareView)).removeAllViews();
        editViewActivity.updateCompareState(false, true);
      }
    }
  }

  /**
   * Host for live makeup. Busy state goes through the fragment's unit set, and panel-mode changes
   * are ignored, so the toolbar is never touched in live mode.
   */
  private static class LiveMakeupHost extends PanelHost {
    LiveBaseFragment panel;

    LiveMakeupHost(LiveBaseFragment panel) {
      this.panel = panel;
    }

    @Override
    BusyIndicator getEditor() {
      // A new BusyIndicator is created on every call; each Rx chain closes its own one.
      return new BusyIndicator(panel.getUnitSet());
    }

    @Override
    Fragment getFragment() {
      return panel;
    }

    @Override
    void addDisposable(io.reactivex.disposables.Disposable disposable) {
      panel.addDisposable(disposable);
    }

    @Override
    void setPanelMode(int mode) {

    }
  }

  /**
   * Host for the photo editing panel. Unlike the live host, it switches the activity's picker mode
   * and toolbar when the picker opens or closes.
   */
  private static class FragmentPanelHost extends PanelHost {
    EditingSessionPanel panel;

    FragmentPanelHost(EditingSessionPanel panel) {
      this.panel = panel;
    }

    @Override
    BusyIndicator getEditor() {
      return new BusyIndicator(panel.showBusy());
    }

    @Override
    Fragment getFragment() {
      return panel;
    }

    @Override
    void setPanelMode(int mode) {
      applyPanelMode(mode);
    }

    @Override
    void addDisposable(io.reactivex.disposables.Disposable disposable) {
      panel.addDisposable(disposable);
    }

    /**
     * Callers pass View.VISIBLE (0) or View.GONE (8). 0 enters picker mode and hides the toolbar;
     * any other value leaves picker mode and restores the toolbar. Example: hidePicker passes 8,
     * so setPickerMode(false) and restoreToolbar() run.
     */
    void applyPanelMode(final int mode) {
      @Nullable final EditViewActivity activity = panel.getEditViewActivity();
      boolean domainPicker = mode == 0;
      activity.setPickerMode(domainPicker);
      if (mode != 0) {
        activity.restoreToolbar();
      }else {
        activity.setToolbarVisibility(View.GONE);
      }
    }
  }

  /** Adapts the fragment that hosts the picker. */
  private abstract static class PanelHost {
    /**
     * Placeholder id used as the cache key until setSkuId is called; cache lookups made before
     * then use this string.
     */
    String skuId = "NO_SKU_ID";

    void setSkuId(String id) {
      this.skuId = id;
    }

    String getSkuId() {
      return skuId;
    }

    abstract BusyIndicator getEditor();

    abstract void setPanelMode(int mode);

    abstract void addDisposable(io.reactivex.disposables.Disposable disposable);

    @Nullable
    abstract Fragment getFragment();
  }

  /**
   * Real picker bound to one host fragment. Colour edits flow from the adjuster or the hex dialog
   * into colorList, then to the PatternSelector UI and the MascaraController. loadColors
   * re-applies them after each controller update. The PatternSelector exists only when no SKU set
   * is configured, which is why every use of it is behind a hasSkuSet() check.
   */
  private static class ColorPickerImpl extends ColorPickerUnit {
    private final ViewGroup container;
    private final View pickerView;
    private final PanelHost host;
    private final BeautyMode beautyMode;
    final MascaraController mascaraController;
    /**
     * Exactly one of the button groups is set up: adjustButton and uploadButton in ignore-status
     * mode, or editButton otherwise. The unused ones stay null, hence the null checks wherever
     * they are touched.
     */
    TextView adjustButton;
    View uploadButton;
    View editButton;
    private View closeButton;
    private View cameraButton;
    private View compareButton;
    private View resetButton;
    private View photoButton;

    private ColorPickerAdjuster adjuster;
    /**
     * Set whenever colours are loaded and cleared by takeChanged().
     */
    private boolean changed;
    private SeekBarUnit[] seekBars;
    /**
     * Null when a SKU set is configured, since initColorPicker is skipped in that case.
     */
    private PatternSelector colorPicker;
    private final ColorList colorList = new ColorList();

    /**
     * Identity-keyed so each sibling view is matched by reference. It maps every view hidden by
     * showPicker to its prior visibility, so hidePicker restores exactly those views.
     */
    private final Map<View, Integer> hiddenViews = new IdentityHashMap<>();

    private ColorPickerImpl(PanelHost host, BeautyMode beautyMode, MascaraController mascaraController) {
      // The host fragment must already have its view, otherwise requireNonNull throws before any
      // wiring.
      this.container = (ViewGroup) host.getFragment().getView();
      this.pickerView = Objects.requireNonNull(container).findViewById(R.id.color_picker_unit);
      this.host = host;
      this.beautyMode = beautyMode;
      this.mascaraController = mascaraController;
      Activity activity = host.getFragment().getActivity();
      // If the activity guard fails, construction stops here. setupViews and initColorPicker are
      // skipped, so the buttons, adjuster and colorPicker stay null.
      if (!ActivityGuard.forActivity(activity).pass()) {
        return;
      }
      pickerView.setOnTouchListener(ColorPickerImpl::consumeTouch);
      setupViews(activity);
      if (!hasSkuSet()) {
        initColorPicker();
        // Starts with no selected colour (-1), so showPicker will select index 0 on first open.
        resetColorIndex();
      }else {
        hideAdvancedTabs();
      }
    }

    private ColorPickerImpl(EditingSessionPanel panel, MascaraController mascaraController) {
      this(new FragmentPanelHost(panel), panel.getBeautyMode(), mascaraController);
      // Photo chooser wiring is added only for the editing panel; live makeup uses the camera
      // button instead.
      PhotoChooser.setup(host.getFragment().getActivity(), this.pickerView);
    }

    private ColorPickerImpl(LiveBaseFragment fragment, MascaraController mascaraController) {
      this(new LiveMakeupHost(fragment), fragment.getBeautyMode(), mascaraController);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews(Activity activity) {
      final View.OnClickListener openPicker = view -> showPicker(view);

      // The ignore-status flag decides which launch buttons exist; only the other branch's edit
      // button starts disabled until setButtonsEnabled(true).
      if (SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus()) {
        adjustButton = (TextView) container.findViewById(R.id.editingNewColorPickerAdjustButton);
        uploadButton = container.findViewById(R.id.editingNewColorPickerUploadButton);
        adjustButton.setText(hasSkuSet() ? R.string.brand_sku_color_picker_adjust_sku_set : R.string.brand_sku_color_picker_adjust);
        adjustButton.setOnClickListener(openPicker);
        uploadButton.setOnClickListener(view -> onUploadClick(view));
      } else {
        editButton = container.findViewById(R.id.editingColorPickerButton);
        editButton.setEnabled(false);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(openPicker);
      }

      closeButton = pickerView.findViewById(R.id.picker_close_btn);
      cameraButton = pickerView.findViewById(R.id.picker_camera_btn);
      compareButton = pickerView.findViewById(R.id.picker_compare_btn);
      resetButton = pickerView.findViewById(R.id.picker_reset_btn);
      photoButton = pickerView.findViewById(R.id.picker_photo_btn);


      adjuster = new ColorPickerAdjuster(activity);
      // Adjuster RGB changes update the selected colour; reset re-sends the current list to the
      // controller.
      adjuster.setColorListener(new ColorPickerAdjuster.ColorListener() {
        @Override
        public void onColorChanged(double r, double g, double b, double a) {
          applyRgbAdjust(r, g, b, a);
        }

        @Override
        public void onReset() {
          loadColors(colorList.getColors());
        }
      });
      adjuster.setPatternListener(pattern -> onPatternChange(pattern));
      adjuster.setShimmerListener((opacity, bright, r, g, b, a, shimmerNum) -> applyShimmerValues(opacity, bright, r, g, b, a, shimmerNum));
      adjuster.setBrowListener((arch, thickness, definition, headLocation, tailLocation) -> apply3dBrowValues(arch, thickness, definition, headLocation, tailLocation));
      closeButton.setOnClickListener(view -> hidePicker(view));
      cameraButton.setOnClickListener(view -> onCameraClick(view));
      photoButton.setOnClickListener(view -> onPhotoClick(view));
      compareButton.setOnTouchListener((view, motionEvent) -> onCompareTouch(view, motionEvent));
      resetButton.setOnClickListener(view -> onResetClick(view));

      final View basicTab = pickerView.findViewById(R.id.basic_tab);
      final View advancedTab = pickerView.findViewById(R.id.advanced_tab);

      // Basic is the initial page, matching setPage(BASIC) below. Because each tab disables itself
      // when chosen, tapping the active tab again does nothing.
      basicTab.setActivated(true);
      basicTab.setOnClickListener(t -> selectBasicTab(basicTab, advancedTab, t));
      advancedTab.setOnClickListener(t -> selectAdvancedTab(basicTab, advancedTab, t));

      adjuster.setPage(ColorPickerAdjuster.Page.BASIC);
      // On devices that are not high-end, the tab strip is hidden, so the adjuster stays on the
      // basic page.
      if (!DeviceUtils.isHighEndDevice()) {
        hideAdvancedTabs();
      }
    }

    private void showPicker(View view) {
      if (!hasSkuSet()) {
        // Makes sure some colour is selected when the picker opens, choosing the first one if none
        // is. With a SKU set there is no per-colour selector, so its block is hidden instead.
        if (colorPicker.getSelectedIndex() == PatternSelector.NO_SELECTION) {
          colorPicker.setSelectedIndex(0);
        }
      }else {
        pickerView.findViewById(R.id.color_picker_block).setVisibility(View.GONE);
      }

      pickerView.setVisibility(View.VISIBLE);
      mascaraController.setPickerVisibility(View.VISIBLE);
      // View.VISIBLE is 0, which FragmentPanelHost.applyPanelMode reads as picker mode on.
      host.setPanelMode(View.VISIBLE);
      setSeekBarFlag(SeekBarUnit.Flag.MODE_COLOR_PICKER);

      // In the editing panel, every sibling of the picker is made invisible and its previous
      // visibility recorded. The map is cleared first so that stale entries from an earlier open
      // are dropped.
      if (host instanceof FragmentPanelHost /* only in edit */) {
        hiddenViews.clear();
        int count = container.getChildCount();
        for (int i = 0; i < count; ++i) {
          final View child = container.getChildAt(i);
          if (child != pickerView) {
            hiddenViews.put(child, child.getVisibility());
            child.setVisibility(View.INVISIBLE);
          }
        }
      }

    }

    private void onUploadClick(View view) {
      showUploadDialog();
    }

    private void onPatternChange(final ColorPickerAdjuster.Pattern2 pattern) {
      // The busy indicator is taken before the work starts and closed in doFinally. prepareSync
      // marks the upload as pending and notifies the controller before the pattern is applied.
      final BusyIndicator manager = host.getEditor();
      prepareSync();
      host.addDisposable(
          mascaraController.applyPattern(pattern)
              .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
              .doFinally(manager::close)
              .subscribe(this::onPatternApplied, ColorPickerImpl::logPatternChangeError)
      );
    }

    private static void logPatternChangeError(Throwable e) throws Exception {
      Log.e("ColorPickerImpl", "[onPatternChange] failed", e);
    }

    private void onPatternApplied() throws Exception {
      loadColors(colorList.getColors());
    }

    /**
     * Same busy, sync, apply and reload sequence as onPatternChange, applied to the shimmer
     * settings.
     */
    private void applyShimmerValues(int opacity, int bright, int r, int g, int b, int alpha, int shimmerNum) {
      final BusyIndicator manager = host.getEditor();
      prepareSync();
      host.addDisposable(
          mascaraController.applyShimmerValues(opacity, bright, r, g, b, alpha, shimmerNum)
              .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
              .doFinally(manager::close)
              .subscribe(this::onShimmerApplied, ColorPickerImpl::logShimmerError)
      );
    }

    private static void logShimmerError(Throwable e) throws Exception {
      Log.e("ColorPickerImpl", "[onShimmerValuesUpdate] failed", e);
    }

    private void onShimmerApplied() throws Exception {
      loadColors(colorList.getColors());
    }

    /**
     * Same sequence for the five 3D brow values, which are passed to the controller in the order
     * they arrive.
     */
    private void apply3dBrowValues(int arch, int thickness, int definition, int headLocation, int tailLocation) {
      Log.e("ssss", "[colorAdjuster listener] arch=" + arch + ", thickness"
          + thickness + ", definition=" + definition + ", headLocation=" + headLocation + ", tailLocation=" + tailLocation);
      final BusyIndicator manager = host.getEditor();
      prepareSync();
      host.addDisposable(
          mascaraController.apply3dBrowValues(arch, thickness, definition, headLocation, tailLocation)
              .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
              .doFinally(manager::close)
              .subscribe(this::onBrowApplied, ColorPickerImpl::log3dBrowError)
      );
    }

    private static void log3dBrowError(Throwable e) throws Exception {
      Log.e("ColorPickerImpl", "[on3dBrowValuesUpdate] failed", e);
    }

    private void onBrowApplied() throws Exception {
      loadColors(colorList.getColors());
    }

    private void hidePicker(View view) {
      pickerView.setVisibility(View.GONE);
      mascaraController.setPickerVisibility(View.GONE);
      // View.GONE is 8, so FragmentPanelHost restores the toolbar and leaves picker mode.
      host.setPanelMode(View.GONE);
      clearSeekBarFlag(SeekBarUnit.Flag.MODE_COLOR_PICKER);
      if (host instanceof FragmentPanelHost /* only in edit */) {
        int count = container.getChildCount();
        for (int i = 0; i < count; ++i) {
          final View child = container.getChildAt(i);
          final Integer visibility = hiddenViews.get(child);
          // Only views recorded by showPicker are restored; a child added while the picker was
          // open keeps its current visibility.
          if ((child != pickerView) && (visibility != null)) {
            child.setVisibility(visibility);
          }
        }
        hiddenViews.clear();
      }
    }

    private void onCameraClick(View view) {
      mascaraController.openCamera();
    }

    private void onPhotoClick(View view) {
      mascaraController.openPhoto();
    }

    private boolean onCompareTouch(View v, MotionEvent event) {
      // On press, the view is marked pressed before compare starts, and that pressed state is what
      // isCompareHeld reads. Returning true on DOWN keeps the later UP/CANCEL events coming;
      // release or cancel stops compare and clears the pressed state.
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          if (!isCompareHeld()) {
            v.setPressed(true);
            mascaraController.startCompare();
            return true;
          }
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          if (isCompareHeld()) {
            mascaraController.stopCompare();
            v.setPressed(false);
          }
          break;
      }
      // A DOWN while already held returns false, so the rest of that gesture is not delivered to
      // this listener.
      return false;
    }

    private void onResetClick(View view) {
      mascaraController.reset();
    }

    private void selectBasicTab(View basicTab, View advancedTab, View view) {
      basicTab.setActivated(true);
      basicTab.setEnabled(false);
      advancedTab.setActivated(false);
      advancedTab.setEnabled(true);
      adjuster.setPage(ColorPickerAdjuster.Page.BASIC);
    }

    private void selectAdvancedTab(View basicTab, View advancedTab, View view) {
      basicTab.setActivated(false);
      basicTab.setEnabled(true);
      advancedTab.setActivated(true);
      advancedTab.setEnabled(false);
      adjuster.setPage(ColorPickerAdjuster.Page.ADVANCED);
    }

    @Nullable
    @Override
    public DataEditCenter getEditData() {
      return adjuster != null ? adjuster.getDataEditor() : null;
    }

    /**
     * Swallows every touch on the picker panel so it does not fall through to the views beneath.
     */
    private static boolean consumeTouch(View v, MotionEvent event) {
      return true;
    }

    private void hideAdvancedTabs() {
      pickerView.findViewById(R.id.basic_tab).setVisibility(View.GONE);
      pickerView.findViewById(R.id.advanced_tab).setVisibility(View.GONE);
      pickerView.findViewById(R.id.basic_advanced_border).setVisibility(View.GONE);
    }

    @Override
    public boolean isCompareHeld() {
      // The compare button's pressed state is the only record of whether compare is held.
      return compareButton.isPressed();
    }

    @Override
    public boolean isEditing() {
      // Editing means the picker view is visible, so opening and closing the picker is what
      // toggles this.
      return pickerView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setThreeDEnabled(boolean enabled) {
      if (adjuster != null) {
        adjuster.setBrowVisible(enabled);
      }
    }

    @Override
    public void setSeekBars(SeekBarUnit... seekBars) {
      this.seekBars = seekBars;
    }

    @Override
    public void showPhotoButton() {
      // The camera button becomes INVISIBLE rather than GONE, so it still takes up its layout
      // space.
      photoButton.setVisibility(View.VISIBLE);
      cameraButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setCameraVisible(boolean visible) {
      final int visibility = visible ? View.VISIBLE : View.GONE;
      cameraButton.setVisibility(visibility);
    }

    @Override
    public void setAdjusterActive(boolean active) {
      // Only brow visibility changes here, the same effect setThreeDEnabled has. Unlike that
      // method, there is no null check on the adjuster.
      adjuster.setBrowVisible(active);
    }

    /**
     * The array may be unset or hold nulls; both are skipped.
     */
    private void setSeekBarFlag(SeekBarUnit.Flag flag) {
      if (seekBars != null) {
        for (SeekBarUnit seekBarUnit : seekBars) {
          if (seekBarUnit != null) {
            seekBarUnit.addFlag(flag);
          }
        }
      }
    }

    private void clearSeekBarFlag(SeekBarUnit.Flag flag) {
      if (seekBars != null) {
        for (SeekBarUnit seekBarUnit : seekBars) {
          if (seekBarUnit != null) {
            seekBarUnit.removeFlag(flag);
          }
        }
      }
    }

    private void loadColors(final List<YMKPrimitiveData.ColorEntry> colors) {
      // Any load counts as a change for takeChanged() and makes the upload button available.
      setChanged(true);
      if (uploadButton != null) {
        uploadButton.setEnabled(true);
      }

      // Registers the current SKU id in the cache. setSkuId later enables upload for ids the cache
      // holds, and a confirmed upload removes the key again.
      ColorPickerCache.getInstance().ensureKey(host.getSkuId());
      host.addDisposable(
          io.reactivex.Completable
              .defer((Callable<CompletableSource>) this::buildColorSource)
              .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
              .andThen(io.reactivex.Completable.fromRunnable((Runnable) () -> this.applyColors(colors)))
              .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxSchedulers.ERROR_LOGGER));
    }

    private CompletableSource buildColorSource() throws Exception {
      return mascaraController.prepare();
    }

    private void applyColors(List colors) {
      mascaraController.applyColors(colors);
    }

    @Override
    public boolean takeChanged() {
      // The old value is read before it is reset, which makes this a one-shot check.
      final boolean retValue = changed;
      setChanged(false);
      return retValue;
    }

    private void setChanged(boolean changed) {
      this.changed = changed;
    }

    @Override
    @NonNull
    public List<YMKPrimitiveData.ColorEntry> getColors() {
      // Each call returns a fresh list built from the stored entries, so changing the result does
      // not change the picker.
      return colorList.getColors();
    }

    @Override
    public void setButtonsEnabled(boolean enabled) {
      if (adjustButton != null) {
        adjustButton.setEnabled(enabled);
        // Disabling with the adjust button present also clicks close, which hides the picker and
        // restores the hidden views.
        if (!enabled) {
          closeButton.callOnClick();
        }
      }
      if (editButton != null) {
        editButton.setEnabled(enabled);
      }
    }

    @Override
    public void setSkuId(@NonNull String id) {
      host.setSkuId(id);
      if (hasSkuSet()) {
        // The adjust and upload buttons show only for SKUs in the active id list: set ids when a
        // set exists, extra ids otherwise. Example: an id not in the list makes both INVISIBLE.
        // Upload is enabled only when the cache still holds that id.
        final int visible = SkuDownloader.ColorPickerSkuDownloader.getSkuIds().contains(id) ? View.VISIBLE : View.INVISIBLE;
        ViewGroupHelper.of(new View[]{adjustButton, uploadButton}).setVisibility(visible);
        ViewGroupHelper.of(new View[]{uploadButton}).setEnabled(ColorPickerCache.getInstance().hasKey(id));
      } else {
        final int visible = SkuDownloader.ColorPickerSkuDownloader.getExtraIds().contains(id) ? View.VISIBLE : View.INVISIBLE;
        ViewGroupHelper.of(new View[]{adjustButton, uploadButton}).setVisibility(visible);
        ViewGroupHelper.of(new View[]{uploadButton}).setEnabled(ColorPickerCache.getInstance().hasKey(id));
      }
    }

    private void applyRgbAdjust(double r, double g, double b, double a) {
      // The doubles are truncated to ints, and Color.rgb packs them as an opaque colour; the alpha
      // value becomes the entry's intensity. Example: r=12.9 becomes 12.
      colorList.updateSelected(Color.rgb((int) r, (int) g, (int) b), (int) a);
      // For eye shadow, the adjuster's current shimmer value is also stored on the selected entry.
      if (beautyMode == BeautyMode.EYE_SHADOW) {
        colorList.markSelected(adjuster.getShimmerValue());
      }
      // The selector UI exists only without a SKU set, so only then is it refreshed with the
      // edited list.
      if (!hasSkuSet()) {
        pushColorsToPicker();
        pushColorsToList();
      }

      prepareSync();
    }

    /**
     * Marks the upload as pending again and tells the controller a colour changed; every edit path
     * calls this before applying its change.
     */
    private void prepareSync() {
      if (uploadButton != null) {
        uploadButton.setEnabled(true);
      }
      mascaraController.onColorChanged();
    }

    private void initColorPicker() {
      PatternSelector.SelectListener listener = (i, activated) -> onColorSelected(i, activated);
      colorPicker = new PatternSelector.Builder(pickerView).setListener(listener).prepare().build();
    }

    private void onColorSelected(int index, boolean activated) {
      Log.d("ColorPickerImpl", "[initColorPicker] onSelect, index:" + index + " , activated:" + activated);
      // The hex dialog is only shown here; its input arrives later. The tapped colour is loaded
      // into the adjuster right away, before any hex code is entered.
      colorPicker.select(index);
      if (activated) {
        showHexInputDialog(host.getFragment().getActivity());
      }
      colorList.setSelectedIndex(index);
      applyColor(colorList.getSelectedColor());
    }

    @Override
    public void setSelectedIndex(int selectedIndex) {
      if (!hasSkuSet()) {
        // Only the selector UI is updated here; colorList's index changes when the selector's
        // listener calls onColorSelected.
        colorPicker.setSelectedIndex(selectedIndex);
      }
    }

    @Override
    public int getSelectedIndex() {
      return colorList.getSelectedIndex();
    }

    private void resetColorIndex() {
      // -1 means no selection. getSelectedColor must not be called in this state, because
      // ArrayList.get(-1) throws.
      colorList.setSelectedIndex(-1);
    }

    @Override
    public void setColors(Iterable<YMKPrimitiveData.ColorEntry> colors) {
      if (!hasSkuSet()) {
        colorList.setColors(colors);
        pushColorsToPicker();
        pushColorsToList();
        // The selected colour is pushed to the adjuster only when the index fits the new list.
        // Example: with index 3, a two-colour list leaves the adjuster as it was.
        if (colorList.getSelectedIndex() > -1 && colorList.getSelectedIndex() < colorList.getColors().size()) {
          applyColor(colorList.getSelectedColor());
        }
      }
    }

    private void pushColorsToPicker() {
      colorPicker.setColors(colorList.getColors());
    }


    private void pushColorsToList() {
      colorPicker.markColors(colorList.getColors());
    }

    private void applyColor(YMKPrimitiveData.ColorEntry colorEntry) {
      adjuster.setRgbInts(colorEntry.getRed(), colorEntry.getGreen(), colorEntry.getBlue());
      adjuster.setIntensityValue(colorEntry.getIntensity());
      adjuster.refreshPage();

      if (beautyMode == BeautyMode.EYE_SHADOW) {
        setAdjusterEyeShadow(true);
        // A negative shimmer is shown as 0; for example, -1 becomes 0.
        int shimmer = colorEntry.getShimmer() > -1 ? colorEntry.getShimmer() : 0;
        adjuster.setShimmerValue(shimmer);
      } else {
        setAdjusterEyeShadow(false);
      }
    }

    private void setAdjusterEyeShadow(boolean visible) {
      adjuster.setShimmerVisible(visible);
    }

    @Override
    public void setAdjusterColors(List<ColorPickerAdjuster.Pattern2> pattern, int selectPattern) {
      adjuster.setPatterns(pattern, selectPattern);
    }

    @Override
    public void setEditState(MakeupPattern.MakeupEffects makeupEffects) {
      adjuster.applyYmkData(makeupEffects);
    }

    @Override
    public void set3dValues(int arch, int thickness, int definition, int headLocation, int tailLocation) {
      adjuster.setBrowValues(arch, thickness, definition, headLocation, tailLocation);
    }

    @Override
    public void setEditData(@NonNull DataEditCenter dataEditCenter) {
      adjuster.bindDataEditor(dataEditCenter);
    }


    private void showUploadDialog() {
      final Fragment fragment = host.getFragment();
      // Both the activity and the fragment must pass their guards, otherwise no dialog is shown.
      if (!ActivityGuard.all(
          ActivityGuard.forActivity(fragment.getActivity()),
          ActivityGuard.forFragment(fragment)
      ).pass()) {
        return;
      }

      final DialogInterface.OnClickListener onClick = (f, i) -> onUploadConfirmed(f, i);
      // The upload path is chosen when the dialog is built, so a SKU set appearing or disappearing
      // while the dialog is open does not change it.
      final Runnable r = hasSkuSet() ?
          () -> uploadSkuSet(fragment, onClick) :
          () -> exportAndUpload(fragment, onClick);
      new AlertDialog.Builder(Objects.requireNonNull(fragment.getActivity()))
          .setPositiveButton(R.string.dialog_Ok, (di, which) -> runOnConfirm(r, di, which))
          .setNegativeButton(R.string.dialog_Cancel, null)
          .setMessage(R.string.brand_sku_color_picker_confirm_to_upload)
          .show();
    }

    /**
     * Runs on the success dialog's OK. It disables upload and drops the SKU's cache key so
     * setSkuId keeps upload disabled until the next edit, then notifies the controller.
     */
    private void onUploadConfirmed(DialogInterface dialogInterface, int i) {
      uploadButton.setEnabled(false);
      ColorPickerCache.getInstance().removeKey(host.getSkuId());
      mascaraController.onUploadFinished();
    }

    private void uploadSkuSet(Fragment fragment, DialogInterface.OnClickListener onClick) {
      final BusyIndicator manager = host.getEditor();
      host.addDisposable(mascaraController.uploadSkuSet()
          .subscribeOn(io.reactivex.schedulers.Schedulers.io())
          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
          .doFinally(manager::close)
          .subscribe(new AlertDialog.Builder(Objects.requireNonNull(fragment.getActivity()))
              .setTitle(R.string.brand_sku_color_picker_upload_successfully)
              .setPositiveButton(R.string.dialog_Ok, onClick)
              .setMessage(R.string.brand_sku_color_picker_upload_successfully_message)::show,
              (e) -> onUploadError(fragment, e)));
    }

    /**
     * On failure the cache key is left in place, so the upload button stays enabled and the user
     * can retry.
     */
    private static void onUploadError(Fragment fragment, Throwable e) throws Exception {
      Log.e("ColorPickerImpl", "upload sku set onError", e);
      new AlertDialog.Builder(Objects.requireNonNull(fragment.getActivity()))
          .setTitle(R.string.brand_sku_color_picker_upload_failure)
          .setPositiveButton(R.string.dialog_Ok, null)
          .setMessage(R.string.brand_sku_color_picker_upload_failure_message)
          .show();
    }

    private void exportAndUpload(Fragment fragment, DialogInterface.OnClickListener onClick) {
      final BusyIndicator manager = host.getEditor();
      // The template is exported on the io scheduler and then uploaded. Success and failure
      // dialogs appear on the main thread, and the busy indicator closes in either case.
      host.addDisposable(Single.fromCallable((Callable<String>) this::exportTemplate)
          .flatMapCompletable((io.reactivex.functions.Function<String, CompletableSource>) TemplateUtils::uploadTemplate)
          .subscribeOn(io.reactivex.schedulers.Schedulers.io())
          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
          .doFinally(manager::close)
          .subscribe(new AlertDialog.Builder(Objects.requireNonNull(fragment.getActivity()))
              .setTitle(R.string.brand_sku_color_picker_upload_successfully)
              .setPositiveButton(R.string.dialog_Ok, onClick)
              .setMessage(R.string.brand_sku_color_picker_upload_successfully_message)::show,
              (e) -> onExportError(fragment, e)));
    }

    private String exportTemplate() throws Exception {
      return TemplateUtils.exportTemplate(host.getSkuId());
    }

    private static void onExportError(Fragment fragment, Throwable e) throws Exception {
      Log.e("ColorPickerImpl", "exportAndUpdateSku onError", e);
      new AlertDialog.Builder(Objects.requireNonNull(fragment.getActivity()))
          .setTitle(R.string.brand_sku_color_picker_upload_failure)
          .setPositiveButton(R.string.dialog_Ok, null)
          .setMessage(R.string.brand_sku_color_picker_upload_failure_message)
          .show();
    }

    private static void runOnConfirm(Runnable r, DialogInterface di, int i) {
      r.run();
    }

    void showHexInputDialog(final Activity activity) {
      // Limits both typed keys and filtered text to hex digits; together with the length filter,
      // at most six characters can be entered.
      final NumberKeyListener numberKeyListener = new NumberKeyListener() {
        @Override
        protected char[] getAcceptedChars() {
          return "0123456789abcdefABCDEF".toCharArray();
        }

        @Override
        public int getInputType() {
          return InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT;
        }
      };
      new AlertDialog.Builder(activity)
          .enableInput()
          .singleLineInput()
          .setInputTitle("Input color code")
          .setHint("e.g. \"e1e1e1\"")
          .setKeyListener(numberKeyListener)
          .setFilters(new InputFilter[]{numberKeyListener, new InputFilter.LengthFilter(6)})
          .setShowKeyboard(true)
          .setNegativeButton(R.string.dialog_Cancel, null)
          .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
            @Override
            public void onInput(DialogInterface f, int i1, String text) {
              try {
                // A "#" is added before the text. Example: "e1e1e1" parses to red, green and blue
                // 225 each. Input too short for Color.parseColor throws, and the catch below turns
                // that into a toast.
                final YMKPrimitiveData.ColorEntry color = new YMKPrimitiveData.ColorEntry(Color.parseColor("#" + text));
                // Keeps the selected entry's current intensity, so only the hue changes. This
                // requires a valid selected index.
                color.setIntensity(colorList.getSelectedValue());
                applyColor(color);
                // The new colour is pushed to the adjuster UI and into colorList, and then re-sent
                // to the controller.
                applyRgbAdjust(color.getRed(), color.getGreen(), color.getBlue(), color.getIntensity());
                loadColors(colorList.getColors());
              } catch (Throwable tr) {
                ToastUtils.show("please input valid color");
              }
            }
          })
          .show();
    }

  }

  /**
   * Working copy of the picker's colours plus the selected index. Entries are rebuilt with the
   * ColorEntry constructor whenever they come in or go out, so callers never hold the stored
   * entries.
   */
  public final static class ColorList {
    /**
     * -1 means no selection. Any other value must be a valid index into colors before
     * getSelectedColor() is called.
     */
    private int selectedIndex = -1;
    private final List<YMKPrimitiveData.ColorEntry> colors = new ArrayList<>();

    private ColorList() {
    }

    private void setColors(Iterable<YMKPrimitiveData.ColorEntry> colors) {
      // Entries are cleared and re-added, so null input fails on iteration after the old list is
      // already emptied.
      this.colors.clear();
      for (final YMKPrimitiveData.ColorEntry color : colors) {
        this.colors.add(new YMKPrimitiveData.ColorEntry(color));
      }
    }

    private void setSelectedIndex(int selectedIndex) {
      this.selectedIndex = selectedIndex;
    }

    private int getSelectedIndex() {
      return selectedIndex;
    }

    public @NonNull
    List<YMKPrimitiveData.ColorEntry> getColors() {
      final List<YMKPrimitiveData.ColorEntry> colorList = new ArrayList<>();
      for (final YMKPrimitiveData.ColorEntry color : colors) {
        colorList.add(new YMKPrimitiveData.ColorEntry(color));
      }
      return colorList;
    }

    private void updateSelected(int rgb, int value) {
      final Collection<YMKPrimitiveData.ColorEntry> colors1 = new ArrayList<>();
      // Only the entry at selectedIndex gets the new RGB and intensity; with index -1 every entry
      // is rebuilt unchanged. Example: index 1 of three colours changes only the middle one.
      for (int i = 0; i < colors.size(); i++) {
        YMKPrimitiveData.ColorEntry colorEntry = colors.get(i);
        if (selectedIndex == i) {
          colorEntry = new YMKPrimitiveData.ColorEntry(colorEntry, rgb);
          colorEntry.setIntensity(value);
        }
        colors1.add(new YMKPrimitiveData.ColorEntry(colorEntry));
      }
      setColors(colors1);
    }

    private void markSelected(int value) {
      final Collection<YMKPrimitiveData.ColorEntry> colors1 = new ArrayList<>();
      for (int i = 0; i < colors.size(); i++) {
        YMKPrimitiveData.ColorEntry colorEntry = colors.get(i);
        if (selectedIndex == i) {
          // Unlike updateSelected, this changes the stored entry itself before the list is rebuilt
          // from it.
          colorEntry.setShimmerEnabled(true);
          colorEntry.setShimmer(value);
        }
        colors1.add(new YMKPrimitiveData.ColorEntry(colorEntry));
      }
      setColors(colors1);
    }

    private YMKPrimitiveData.ColorEntry getSelectedColor() {
      // Throws IndexOutOfBoundsException when the index is -1 or past the end.
      return colors.get(selectedIndex);
    }

    private int getSelectedValue() {
      return getSelectedColor().getIntensity();
    }
  }

  public enum ConsoleEnv {
    PRODUCTION("production"),
    DEMO("demo"),
    NONE("");

    final String name;

    ConsoleEnv(String name) {
      this.name = name;
    }

    /**
     * Compares each constant's stored name with the argument. Unknown or null names fall back to
     * NONE, and "" also matches NONE. Example: "demo" gives DEMO, while "Demo" gives NONE because
     * the comparison is case-sensitive.
     */
    public static ConsoleEnv fromName(String name) {
      for (ConsoleEnv item : ConsoleEnv.values()) {
        if (item.name.equals(name)) {
          return item;
        }
      }
      return NONE;
    }
  }
}
