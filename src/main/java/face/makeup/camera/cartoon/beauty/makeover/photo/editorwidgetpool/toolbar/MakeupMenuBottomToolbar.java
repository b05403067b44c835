/*
 * Builds and drives the horizontal bottom menu of the makeup editor, which holds a Looks entry,
 * five expandable feature groups (mouth, face, eye, hair, accessories) and, when enabled, three
 * cross-app promotion rows followed by a divider. A tap on a group's sub item runs through an
 * optional free-trial dialog and a delayed holder click, then reaches a per-feature
 * SubItemClickListener. That listener waits for SKU data and the current panel's beautifier task,
 * then swaps in the feature's editing panel. StatusManager's persist state is the shared gate that
 * keeps two such entries from overlapping. enterPanel picks the first feature to open from launch
 * data (template, try-it URL or color picker) once face detection has a result, otherwise
 * lipstick.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.cyberlink.beautycircle.Intents;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.android.PackageUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.NotAnError;
import com.pf.common.future.FileDownloadCallback;
import com.pf.common.future.FutureChain;
import com.pf.common.future.FutureHelper;
import com.pf.common.rx.ErrorConsumers;
import com.pf.common.rx.RxFunctions;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ShareUriUtils;
import com.pf.common.utility.StoragePathUtils;
import com.pf.common.utility.ThrowableUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKFeatures;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Meri_Add_Wali_Class;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.CrossType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAllFeaturesClicksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKFeatureRoomOperationEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKSavingPageEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SessionFactory;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DownloadUseUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ExternalLinkLauncher;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.IntParams;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPWebStoreHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.FreeTrialPromotionDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.HintToastDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.BeautifierTaskSupplier;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.Lockable;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.blush.BlushPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.accessory.EarringsPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.accessory.EyeWearPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.accessory.HairBandPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.accessory.HatPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.accessory.NecklacePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyecolor.EyeColorPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeshadow.EyeShadowPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facecontour.FaceContourPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facecontour.FaceHighlightPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facepaint.FacePaintPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.foundation.FaceFoundationPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.hairdye.HairDyePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.lipstick.LipstickPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeliner.EyelinerPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.wig.WigPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider.EyeBagPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider.EyeEnlargerPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider.EyeSparklePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider.FaceReshaperPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider.NoseContourPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider.ShineRemovalPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider.SkinSmoothenerPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.slider.TeethWhitenerPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.toggle.BlemishRemovalPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.toggle.RedEyeRemovalPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.doubleeyelid.DoubleEyelidPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.eyelashes.EyelashesFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.makeupmenu.DividerItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.makeupmenu.ExpandableMakeupGroup;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.makeupmenu.MakeupMenuAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.makeupmenu.MakeupMenuItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.makeupmenu.MenuItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.makeupmenu.MenuItemAnimator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.makeupmenu.SubItem;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import w.dialogs.BusyIndicatorDialog;

/**
 * Acts as both the fragment that owns the menu RecyclerView and the adapter's item-click listener;
 * plain item taps and group taps arrive through onItemClick.
 */
public class MakeupMenuBottomToolbar extends EditToolbarPanel implements eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener {
    /**
     * Created in setupMenu from the window's decor view; sub item taps use it to dismiss a view's
     * new-item badge, and notifyListeners uses it to refresh the badges.
     */
    private NewIconCtrl iconCtrl;
    /**
     * Looked up in setupMenu, so it is null until onActivityCreated has run.
     */
    private RecyclerView menuRecycler;

    /**
     * Shared by applyLooks and recordFeatureRoomEvent: whichever entry happens first only clears
     * it, and every later entry sends a feature click event, so the initial automatic entry is not
     * counted as a click.
     */
    private boolean firstLook = true;
    /**
     * Adapter position last passed to scrollToPosition; applyLooks collapses the group at this
     * position before switching to Looks.
     */
    private int scrollPosition = 0;
    /**
     * Read by the layout manager's canScrollHorizontally; cleared while a delayed sub item click
     * is pending and set again once the expanded group's item animations finish.
     */
    private boolean menuScrollable = true;

    /**
     * Built in setupMenu over menuItems with this fragment as click listener; the sub item
     * listeners call notifyDataSetChanged on it after changing the selected beauty mode.
     */
    private MakeupMenuAdapter menuAdapter;
    /**
     * One instance exists per menu feature, and the constructor itself files it into the owner's
     * lookup maps, so building an instance is the whole registration. onClick and the launch-time
     * path (enterFeatureForMode) both end in onSubItemClickInternal.
     */
    abstract class SubItemClickListener implements View.OnClickListener {
        /**
         * Stays NONE for mode-only listeners; only the two face contour listeners set it, and it
         * then picks both the panel class and the reported event feature.
         */
        ItemSubType subType = ItemSubType.NONE;
        final BeautyMode beautyMode;

        /**
         * Registers by beauty mode only, so the listener can be found through subItemsByMode but
         * not through subItemsBySubType.
         */
        SubItemClickListener(@NonNull BeautyMode beautyMode) {
            this.beautyMode = beautyMode;
            subItemsByMode.put(beautyMode, this);
        }

        /**
         * Registers by sub type only, so for example the highlight listener is found as
         * subItemsBySubType.get(HIGHLIGHT) and never through subItemsByMode.
         */
        SubItemClickListener(@NonNull BeautyMode beautyMode, @NonNull ItemSubType subType) {
            this.beautyMode = beautyMode;
            subItemsBySubType.put(subType, this);
            this.subType = subType;
        }

        /**
         * Maps the beauty mode to the panel class that enterFeatureRoom instantiates with its
         * no-argument constructor. FACE_CONTOUR is the one mode whose answer also depends on the
         * sub type; modes not listed get null.
         */
        @Nullable
        private Class<? extends EditingSessionPanel> getPanelClass() {
            switch (beautyMode) {
                case LIP_STICK:         return LipstickPanel.class;
                case TEETH_WHITENER:    return TeethWhitenerPanel.class;
                case SKIN_SMOOTHER:     return SkinSmoothenerPanel.class;
                case SKIN_TONER:        return FaceFoundationPanel.class;
                case BLUSH:             return BlushPanel.class;
                // Example: the listener built with (FACE_CONTOUR, HIGHLIGHT) gets
                // FaceHighlightPanel, while the one built with (FACE_CONTOUR, CONTOUR), or any
                // other sub type, gets FaceContourPanel.
                case FACE_CONTOUR:      return subType == ItemSubType.HIGHLIGHT ? FaceHighlightPanel.class : FaceContourPanel.class;
                case FACE_ART:          return FacePaintPanel.class;
                case FACE_RESHAPER:     return FaceReshaperPanel.class;
                case CONTOUR_NOSE:      return NoseContourPanel.class;
                case BLEMISH_REMOVAL:   return BlemishRemovalPanel.class;
                case SHINE_REMOVAL:     return ShineRemovalPanel.class;

                case EYE_BAG_REMOVAL:   return EyeBagPanel.class;
                case RED_EYE_REMOVAL:   return RedEyeRemovalPanel.class;
                case EYE_ENLARGER:      return EyeEnlargerPanel.class;
                case EYE_SPARKLE:       return EyeSparklePanel.class;
                case EYE_LINES:         return EyelinerPanel.class;
                case EYE_BROW:          return EyebrowsPanel.class;
                case EYE_CONTACT:       return EyeColorPanel.class;
                case EYE_SHADOW:        return EyeShadowPanel.class;
                case EYE_LASHES:        return EyelashesFragment.class;
                case DOUBLE_EYELID:     return DoubleEyelidPanel.class;

                case WIG:               return WigPanel.class;
                case HAIR_DYE:          return HairDyePanel.class;

                case HAIR_BAND:         return HairBandPanel.class;
                case EYE_WEAR:          return EyeWearPanel.class;
                case EARRINGS:          return EarringsPanel.class;
                case NECKLACE:          return NecklacePanel.class;
                case HAT:               return HatPanel.class;
                default:                return null;
            }
        }

        /**
         * Declared final, so subclasses only decide what onEnterComplete reports; every tap clears
         * the view's new-item badge before the entry starts.
         */
        @Override
        public final void onClick(final View view) {
            iconCtrl.dismissNewIcon(view);
            onSubItemClickInternal();
            meraAD.ADD_Chalao_Counter3();
        }

        /**
         * Shared entry path for a user tap and for enterFeatureForMode. It opens a busy session,
         * checks the gate, chains the SKU wait into the current panel's beautifier task, and on
         * the main thread either sends the user to the launcher when there is no image or enters
         * the feature room. The session is closed on every branch that is shown.
         */
        private void onSubItemClickInternal() {
            Log.d(TAG, "subItem onClick then call enter()");
            // BusySession.NO_OP lets the code below call close unconditionally even when there is
            // no edit activity.
            BusySession session = getEditViewActivity() != null ? getEditViewActivity().createSession() : BusySession.NO_OP;

            // The guard passes only while both the activity and this fragment pass their own
            // guards; it also wraps the callback below, so a callback that arrives after either is
            // gone is filtered by the guard.
            ActivityUtils.Guard guard = ActivityGuard.and(ActivityGuard.of(getActivity()), ActivityGuard.of(MakeupMenuBottomToolbar.this));
            // The hint toast is dismissed for every guarded tap, even one the gate below rejects.
            if (guard.pass()) {
                getTipCtrl().dismiss();
            }
            // The persist state acts as a gate against overlapping entries. It is cleared before
            // the asynchronous chain starts and set back to true in the runnable posted at the
            // end of enterFeatureRoom, or at once when there is no image. Tapping the feature
            // that is already shown, with the same sub type, does nothing except close the session.
            if (guard.pass() && isPanelReady() && StatusManager.getInstance().getPersistState() &&
                    (StatusManager.getInstance().getBeautyMode() != beautyMode || StatusManager.getInstance().getItemSubType() != subType)) {
                // Closing the gate before any asynchronous work starts means a second tap that
                // arrives while SKU data or the task future is pending is rejected by the check
                // above.
                StatusManager.getInstance().setPersistState(false);
                Log.d(TAG, "Call createInitLocalSkuFuture()");
                // Guava's AsyncFunction makes the chain wait on the future returned by
                // fetchBeautifierTask; the SKU string is only used to order the two steps. The
                // callback is delivered on the main thread because it touches fragments and views.
                FutureHelper.addCallback(
                        FutureChain.of(prepareSkuFuture()).then((AsyncFunction<String, Object>) s -> fetchBeautifierTask(s)),
                        ActivityGuard.wrap(guard, new FileDownloadCallback<BeautifierTaskInfo>() {
                            @Override
                            public void onComplete() {
                                // An image id of -1 is treated as "no image loaded". The gate must
                                // be reopened here because enterFeatureRoom, which normally
                                // reopens it, is skipped.
                                if(StatusManager.getInstance().getImageId() == -1L)
                                {
                                    Log.d(TAG, "ImageID is -1, let user go to LauncherActivity");
                                    StatusManager.getInstance().setPersistState(true);
                                    session.close();
                                    // Starts LauncherActivity with getEditViewActivity() as the
                                    // context; the return keeps enterFeatureRoom from running.
                                    Intent intent = new Intent(getEditViewActivity(), LauncherActivity.class);
                                    startActivity(intent);
                                    return;
                                }
                                // enterFeatureRoom runs before the session is closed, so the busy
                                // indicator stays up until the panel swap has been committed.
                                enterFeatureRoom();
                                session.close();
                            }
                        }), CallingThread.MAIN
                );
            } else {
                // Reached when the guard fails, the current panel is locked, the gate is closed,
                // or the tapped feature and sub type are already selected.
                session.close();
            }
        }

        /**
         * Ignores the SKU result and hands back the current panel's task future, which may be an
         * immediately cancelled future when no toolbar or panel exists.
         */
        @NonNull
        private ListenableFuture fetchBeautifierTask(String s) throws Exception {
            return getBeautifierTask();
        }

        /**
         * Resolves to the beauty mode's name, either at once or after SKU data for its feature
         * type is ready. It returns a cancelled future when the edit activity fails its guard, and
         * an immediate future when the feature type is not among SkuManager3's feature type names.
         */
        @NonNull
        private ListenableFuture<String> prepareSkuFuture() {
            EditViewActivity activity = MakeupMenuBottomToolbar.this.getEditViewActivity();
            // A cancelled future makes the chain in onSubItemClickInternal stop before any panel
            // is created.
            if (!ActivityGuard.of(activity).pass()) {
                return Futures.immediateCancelledFuture();
            }
            // Compared through toString(), so the feature type's string form must match the names
            // SkuManager3 reports; features without SKU data skip the wait entirely.
            if (!SkuManager3.getFeatureTypeNames().contains(beautyMode.getFeatureType().toString())) {
                return Futures.immediateFuture(beautyMode.name());
            }
            Log.d(TAG, "To subscribe waitForSkuReady, type: " + beautyMode.getFeatureType() + ", language: " + StoragePathUtils.getStoragePath());
            // Bridges the Rx wait into the Guava future the chain expects.
            SettableFuture<String> future = SettableFuture.create();
            // doFinally fires on completion, on error and on disposal, so the future is set in all
            // three cases; an error reaches ErrorConsumers.DEFAULT but does not stop the chain.
            // Observing on the Android main thread keeps the set call on the UI thread, and the
            // subscription is handed to the activity through addDisposable.
            activity.addDisposable(
                    SkuManager3.getInstance().waitForSkuReady(beautyMode.getFeatureType().toString(), StoragePathUtils.getStoragePath())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .doFinally(() -> completeSkuWait(future))
                            .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, ErrorConsumers.DEFAULT)
            );
            return future;
        }

        /**
         * The value set is only the mode name; the next step of the chain does not read it.
         */
        private void completeSkuWait(SettableFuture<String> future) throws Exception {
            Log.d(TAG, "waitForSkuReady done, mBeautyMode.name(): " + beautyMode.name());
            future.set(beautyMode.name());
        }

        // Feature Room enter logic
        private void enterFeatureRoom() {
            // Records the new beauty mode and sub type in StatusManager before anything else, so
            // the adapter rebind right after draws the new selection. It then builds the panel
            // reflectively, sets the shared IntParams, aligns the makeup mode, swaps the panel,
            // and reopens the gate in a runnable handed to Globals.runOnUiThread.
            Log.d(TAG, "enterFeatureRoom");
            StatusManager.getInstance().setBeautyMode(beautyMode);
            StatusManager.getInstance().setItemSubType(subType);

            menuAdapter.notifyDataSetChanged();
            EditingSessionPanel panel;
            try {
                // requireNonNull turns a mode without a panel class into an exception here, and
                // any failure of the reflective constructor is rethrown through
                // ThrowableUtils.propagate rather than leaving the gate state half updated
                // silently.
                panel = Objects.requireNonNull(getPanelClass()).newInstance();
            } catch (Throwable e) {
                throw ThrowableUtils.propagate(e);
            }

            // Uses the same width, height and padding values that enterPanelByModeAndSubType sets
            // for the Looks entry.
            IntParams params = new IntParams.IntParamsBuilder()
                    .setWidth(-1)
                    .setHeight(-1)
                    .setPaddingLeft(-1)
                    .setPaddingTop(4)
                    .setPaddingRight(-1)
                    .build();
            StatusManager.setIntParams(params);
            // When enterPanelByModeAndSubType has already set the matching makeup mode with false,
            // this check finds them equal and skips the call with true; a plain tap from another
            // makeup mode goes through it.
            if (StatusManager.getInstance().getMakeupMode() != beautyMode.getMakeupMode()) {
                StatusManager.getInstance().setMakeupMode(beautyMode.getMakeupMode(), true);
            }
            // commitAllowingStateLoss lets the swap go through even after the activity has saved
            // its state, at the cost of the transaction not being kept in that saved state.
            getEditViewActivity().replacePanel(panel).commitAllowingStateLoss();

            // This runnable is the only place the gate is reopened after a successful entry; it
            // also refreshes new-item badges and reports the feature event.
            Globals.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyListeners();
                    StatusManager.getInstance().setPersistState(true);
                    recordFeatureRoomEvent();
                }
            });
            EditViewActivity activity = getEditViewActivity();
            if (activity != null) {
                activity.onFeatureRoomEntered(beautyMode);
            }
        }

        /**
         * Sends the click event for this listener's feature; called only from
         * recordFeatureRoomEvent, and only after the first entry has cleared firstLook.
         */
        abstract void onEnterComplete();

        /**
         * Reports the feature room operation and then, apart from the very first entry, the
         * feature click. For FACE_CONTOUR the event name comes from the sub type: HIGHLIGHT
         * reports FaceHighlight and anything else reports FaceContourPattern, while every other
         * mode uses its own event feature.
         */
        private void recordFeatureRoomEvent() {
            String eventName = beautyMode.getEventFeature().getEventName();
            YMKFeatureRoomOperationEvent.reportFeature(beautyMode == BeautyMode.FACE_CONTOUR ?
                    (subType == ItemSubType.HIGHLIGHT ? YMKFeatures.EventFeature.FaceHighlight : YMKFeatures.EventFeature.FaceContourPattern).getEventName() :
                    eventName
            );
            if (firstLook) {
                firstLook = false;
            } else {
                onEnterComplete();
            }
        }
    }

    /**
     * Holds the listeners built with a sub type; getSubItemClickListener reads it for FACE_CONTOUR
     * and menuItems reads it for the contour and highlight rows.
     */
    private final Map<ItemSubType, SubItemClickListener> subItemsBySubType = new EnumMap<>(ItemSubType.class);
    /**
     * Holds the listeners built with a beauty mode only; both maps are EnumMaps, so a second
     * listener for the same key would replace the first.
     */
    private final Map<BeautyMode, SubItemClickListener> subItemsByMode = new EnumMap<>(BeautyMode.class);

    // Each listener registers itself into the maps above in its constructor
    {
        // These constructions rely on textual order: the two maps above are initialized before
        // this block runs, and menuItems below reads the maps only after it has run. Every
        // listener here sends a YMKAllFeaturesClicksEvent for its feature on repeat entries.
        new SubItemClickListener(BeautyMode.BLUSH) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.SKIN_TONER) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.SHINE_REMOVAL) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.SKIN_SMOOTHER) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.BLEMISH_REMOVAL) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.CONTOUR_NOSE) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        // The two face contour listeners pass explicit event features instead of
        // beautyMode.getEventFeature(), because both share BeautyMode.FACE_CONTOUR and are told
        // apart only by sub type.
        new SubItemClickListener(BeautyMode.FACE_CONTOUR, ItemSubType.HIGHLIGHT) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceHighlight).send();
            }
        };
        new SubItemClickListener(BeautyMode.FACE_CONTOUR, ItemSubType.CONTOUR) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
            }
        };
        new SubItemClickListener(BeautyMode.FACE_RESHAPER) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.FACE_ART) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.MUSTACHE) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_LINES) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_LASHES) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_SHADOW) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_ENLARGER) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_BAG_REMOVAL) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.RED_EYE_REMOVAL) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_BROW) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_CONTACT) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.DOUBLE_EYELID) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_SPARKLE) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.LIP_STICK) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.TEETH_WHITENER) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.WIG) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.HAIR_DYE) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_WEAR) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.HAIR_BAND) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.NECKLACE) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EARRINGS) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.HAT) {
            @Override
            void onEnterComplete() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
            }
        };
    }

    /**
     * Single hint controller for this toolbar; dismissed on sub item taps, on Looks entry and
     * after a plain menu item click.
     */
    private final HintToastDialog.HintToastController tipCtrl = new HintToastDialog.HintToastController();

    /**
     * The hint shown over the menu; taps on plain items wait until it is gone.
     */
    HintToastDialog.HintToastController getTipCtrl() {
        return tipCtrl;
    }

    /**
     * Installed on every expandable group in menuItems. It decides whether a sub item tap goes
     * straight to the delayed click or first through the free-trial promotion dialog.
     */
    private ExpandableMakeupGroup.SubItemClickListener subItemClickListener = new ExpandableMakeupGroup.SubItemClickListener() {
        @Override
        public void onSubItemClick(int position, eu.davidea.viewholders.ExpandableViewHolder holder) {
            // The tap is deferred so the same action can run either at once or after the dialog's
            // "later" path.
            Runnable runnable = () -> performClickDelayed(holder);
            // The dialog is skipped when the activity fails its guard, the user is already
            // entitled, or the edit data has no free-trial popup id; any of these runs the click
            // right away.
            if (!ActivityGuard.of(getActivity()).pass() || IAPInfo.getInstance().isEntitled() ||
                    TextUtils.isEmpty(EditorFacade.getEditData().getFreeTrialPopupId()))
                runnable.run();
            else {
                String popupId = EditorFacade.getEditData().getFreeTrialPopupId();
                FreeTrialPromotionDialog dialog = new FreeTrialPromotionDialog(Objects.requireNonNull(getActivity()), popupId);
                // The sign-up path opens the built store URL and does not perform the original
                // tap.
                dialog.setSignUpClickListener(view -> openTryLookPage(view));
                // The "later" path refreshes purchase state first, then performs the original tap.
                dialog.setLaterClickListener(view -> closeThenRun(runnable, view));
                dialog.show();
            }
        }

        // Freezes horizontal scrolling and the adapter's scroll animations, then replays the tap
        // on the holder 200 ms later; onItemAnimationFinished re-enables both when the expanded
        // group's animations finish.
        private void performClickDelayed(eu.davidea.viewholders.ExpandableViewHolder holder) {
            menuScrollable = false;
            menuAdapter.setAnimationOnForwardScrolling(false).setAnimationOnReverseScrolling(false);
            menuRecycler.postDelayed(() -> performClick(holder), 200L);
        }
        // Calls the holder's own onClick with its item view, which is what ultimately reaches the
        // sub item's View.OnClickListener.
        private void performClick(eu.davidea.viewholders.ExpandableViewHolder holder) {
            holder.onClick(holder.itemView);
        }
        private void openTryLookPage(View view) {
            ActivityNavigator.openUrl(getActivity(), IAPWebStoreHelper.buildStoreUrl("photoedit_try_look_popup"));
        }
        private void closeThenRun(Runnable runnable, View view) {
            // The busy session is closed in doFinally, so it ends whether the refresh succeeds or
            // fails; the deferred tap itself is run by the consumer given to subscribe.
            BusySession session = createBusySession();
            getEditViewActivity().refreshPurchaseState()
                    .doFinally(session::close)
                    .subscribe(RxFunctions.consumerOf(runnable::run));
        }
    };

    /**
     * General log tag for this class.
     */
    private static final String TAG = "MakeupMenuBottomToolbar";
    /**
     * Separate tag for the launch-time entry path, so enterPanel and its helpers can be filtered
     * on their own.
     */
    private static final String ENTER_TAG = "MakeupMenuBottomToolbar_#141656";
    Meri_Add_Wali_Class meraAD;

    /**
     * The Looks row's listener; tapping it while Looks is already the makeup mode does nothing.
     */
    private class LooksClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            if (StatusManager.getInstance().getMakeupMode() != MakeupMode.LOOKS) {
                applyLooks();
            }
        }
    }

    /**
     * A promotion row that prepares the current panel for leaving, then exports the photo and
     * hands it to another app, falling back to the store when that app or its activity is missing.
     */
    private class CoverGirlClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            // Returns early when the fragment can no longer supply its top toolbar.
            final TopToolBar topToolBar = getTopToolBar();
            if (topToolBar == null) {
                return;
            }
            // Closed in onComplete once prepareLeave has finished, just before the cross-app flow
            // starts.
            final BusySession session = createBusySession();
            FutureHelper.addCallback(
                    topToolBar.prepareLeave(),
                    ActivityGuard.wrap(ActivityGuard.of(getActivity()), new FileDownloadCallback<BeautifierTaskInfo>() {
                        @Override
                        public void onSuccess(BeautifierTaskInfo result) {
                        }

                        @Override
                        public void onComplete() {
                            session.close();
                            startCoverGirlFlow();
                        }

                        @Override
                        public void onFailure(Throwable ex) {
                        }
                    }));
        }

        /**
         * Wraps requireTopToolBar so callers get null instead of an exception once the fragment is
         * gone.
         */
        @UiThread
        private TopToolBar getTopToolBar() {
            try {
                return requireTopToolBar();
            } catch (Throwable e) {
                Log.d(TAG, "Fragment destroyed.", e);
            }
            return null;
        }

        /**
         * Sets the static crossAppLaunched flag on EditViewActivity before leaving, then asks the
         * top toolbar to finish leaving once the launch future completes, and sends the promotion
         * click event.
         */
        private void startCoverGirlFlow() {
            EditViewActivity.crossAppLaunched = true;
            FutureHelper.addCallback(
                    launchCrossApp("xxxxxxxxxxxxxxxxxx", "xxxxxxxxxxxxxxxxxx.action.CollagePreLoad", null, "lobby_covergirl"),
                    ActivityGuard.wrap(ActivityGuard.of(getActivity()), new FileDownloadCallback<Exporter.ExportResult>() {
                        @Override
                        public void onSuccess(Exporter.ExportResult result) {
                        }

                        @Override
                        public void onComplete() {
                            TopToolBar topToolBar = getTopToolBar();
                            if (topToolBar != null) {
                                topToolBar.finishLeave();
                            }
                        }

                        @Override
                        public void onFailure(Throwable ex) {
                        }
                    }));
            new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.COVER_GIRL).send();
        }

        /**
         * Resolves to the export result when the photo is exported and sent; it is an immediately
         * cancelled future when the store or the target's launch intent is opened instead. In the
         * sending case the returned future is the export future with the callback attached.
         */
        private ListenableFuture<Exporter.ExportResult> launchCrossApp(String packageName, String action, String mimeType, String from) {
            BaseFragmentActivity activity = (BaseFragmentActivity)getActivity();
            // Not installed: open the store listing and report cancellation.
            if (!PackageUtils.isInstalled(Globals.getAppContext(), packageName)) {
                ExternalLinkLauncher.openStore(getActivity(), packageName, "ymk", from);
                return Futures.immediateCancelledFuture();
            } else {
                // Looks for an activity in the target package that handles the given action in the
                // DEFAULT category with the given MIME type.
                final ActivityInfo activityInfo = PackageUtils.findActivity(Globals.getAppContext().getPackageManager(), packageName, action, "android.intent.category.DEFAULT", mimeType);
                // Installed but without a matching activity: the package's launch intent is
                // started instead.
                if (activityInfo == null) {
                    Intent intent = Globals.getAppContext().getPackageManager().getLaunchIntentForPackage(packageName);
                    startActivity(intent);
                    return Futures.immediateCancelledFuture();
                }

                // The activity must implement SessionFactory; this session covers the export and
                // is closed in onComplete.
                final BusySession session = ((SessionFactory)Objects.requireNonNull(activity)).createSession(0L, 0);
                // The export format comes from ViewEngine for the image id held by EditorFacade's
                // status manager, while the export call below reads the id from
                // StatusManager.getInstance().
                final Exporter.ExportFormat format = ViewEngine.getInstance().getExportFormat(EditorFacade.statusManager.getImageId());

                return FutureHelper.addCallback(Exporter.export(
                        StatusManager.getInstance().getImageId(), null, format), new FileDownloadCallback<Exporter.ExportResult>() {
                    @Override
                    public void onSuccess(@NonNull final Exporter.ExportResult result) {

                        // Built from the exported file; the intent carries it twice, once
                        // converted through ShareUriUtils as EXTRA_STREAM and once as the raw
                        // string in PHOTO_URI.
                        final Uri uri = Uri.fromFile(result.getFile());

                        // Targets the found activity explicitly by package and class name, so no
                        // chooser is shown.
                        Intent intent = new Intent()
                                .setClassName(activityInfo.packageName, activityInfo.name)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .setAction(Intent.ACTION_SEND)
                                .setType(mimeType)
                                .putExtra(Intent.EXTRA_STREAM, ShareUriUtils.toShareUri(uri))
                                .putExtra("PHOTO_URI", uri.toString())
                                .putExtra("CrossType", CrossType.YMK_LOBBY_COVERGILR.getValue())
                                // Make sure the new activity can read the item.
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // The target can still be unavailable when the intent is sent; the store
                        // is the fallback in that case too.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            ExternalLinkLauncher.openStore(getActivity(), packageName, "ymk", from);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull final Throwable ex) {
                        // An export failure also falls back to the store listing.
                        ExternalLinkLauncher.openStore(getActivity(), packageName, "ymk", from);
                    }

                    @Override
                    public void onComplete() {
                        session.close();
                    }
                });
            }
        }
    }

    /**
     * Promotion row that opens another app through a custom URI scheme when its package is
     * installed, otherwise its store listing; the click event is sent on every path.
     */
    private class NailClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            EditViewActivity.crossAppLaunched = true;
            // Installed check first; even when installed, an ActivityNotFoundException from the
            // view intent falls back to the store.
            if(PackageUtils.isInstalled(Globals.getAppContext(), "xxxxxxxxxxxxxx")) {
                final Uri uri = Uri.parse("ycn://action_modelhand?CrossType=" + CrossType.YMK_LOBBY_NAIL.getValue());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ExternalLinkLauncher.openStore(getActivity(), "xxxxxxxxxxxxxx", "ymk", "lobby_nail");
                }
            } else {
                ExternalLinkLauncher.openStore(getActivity(), "xxxxxxxxxxxxxx", "ymk", "lobby_nail");
            }
            new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.NAILS).send();
        }
    }

    private class FunCamClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            // Unlike the other promotion rows, no install check is made here; Intents.openUri
            // receives the URI together with the same source labels used for the store fallbacks.
            EditViewActivity.crossAppLaunched = true;
            final Uri uri = Uri.parse("ycf://action_funcam?CrossType=" + CrossType.YMK_LOBBY_YCF.getValue());
            Intents.openUri(getActivity(), uri, "ymk", "lobby_ycf");
            new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.FUN_CAM).send();
        }
    }

    /**
     * Fixed menu content: the Looks row at index 0, the five groups, then the optional promotion
     * rows and divider. applyLooks relies on Looks being at index 0 when it calls
     * notifyItemChanged(0), and the list is unmodifiable once built.
     */
    private final List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder>> menuItems = Collections.unmodifiableList(
            new LinkedList<eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder>>() {{
        // Carries MakeupMode.LOOKS rather than a beauty mode; its listener switches to the Looks
        // toolbar.
        add(new MenuItem(R.drawable.image_selector_bottombar_main_looks_btn, R.string.makeup_mode_looks, new LooksClickListener(), MakeupMode.LOOKS));
        // Setup Mouse group
        ExpandableMakeupGroup mouthGroup = new ExpandableMakeupGroup(
                R.drawable.image_selector_group_mouse, R.string.makeup_mode_mouth, MakeupMode.MOUTH, YMKSavingPageEvent.Operation.MOUTH);
        // Each sub item receives the listener registered by the instance initializer block, found
        // by beauty mode.
        mouthGroup.addSubItem(new SubItem(R.drawable.image_selector_mouse_lip_color, R.string.beautifier_lip_stick, subItemsByMode.get(BeautyMode.LIP_STICK), BeautyMode.LIP_STICK, mouthGroup));
        mouthGroup.addSubItem(new SubItem(R.drawable.image_selector_mouse_teeth, R.string.beautifier_teeth_whitener, subItemsByMode.get(BeautyMode.TEETH_WHITENER), BeautyMode.TEETH_WHITENER, mouthGroup));

        // Setup Face group
        ExpandableMakeupGroup faceGroup = new ExpandableMakeupGroup(
                R.drawable.image_selector_group_face, R.string.makeup_mode_face, MakeupMode.FACE, YMKSavingPageEvent.Operation.FACE);
        faceGroup.addSubItem(new SubItem(R.drawable.image_selector_face_smoothener, R.string.beautifier_skin_smoothen, subItemsByMode.get(BeautyMode.SKIN_SMOOTHER), BeautyMode.SKIN_SMOOTHER, faceGroup));
        faceGroup.addSubItem(new SubItem(R.drawable.image_selector_face_foundation, R.string.beautifier_skin_whiten, subItemsByMode.get(BeautyMode.SKIN_TONER), BeautyMode.SKIN_TONER, faceGroup));
        faceGroup.addSubItem(new SubItem(R.drawable.image_selector_face_blush, R.string.beautifier_complexion, subItemsByMode.get(BeautyMode.BLUSH), BeautyMode.BLUSH, faceGroup));
        // Contour and highlight rows both carry FACE_CONTOUR, so their listeners come from
        // subItemsBySubType keyed by sub type.
        faceGroup.addSubItem(new SubItem(R.drawable.image_selector_face_contour, R.string.beautifier_face_contour, subItemsBySubType.get(ItemSubType.CONTOUR), BeautyMode.FACE_CONTOUR, faceGroup, ItemSubType.CONTOUR));
        faceGroup.addSubItem(new SubItem(R.drawable.image_selector_face_highlight, R.string.beautifier_face_highlight, subItemsBySubType.get(ItemSubType.HIGHLIGHT), BeautyMode.FACE_CONTOUR, faceGroup, ItemSubType.HIGHLIGHT));
        faceGroup.addSubItem(new SubItem(R.drawable.image_selector_face_paint, R.string.beautifier_face_art, subItemsByMode.get(BeautyMode.FACE_ART), BeautyMode.FACE_ART, faceGroup));
        faceGroup.addSubItem(new SubItem(R.drawable.image_selector_face_shapere, R.string.beautifier_face_reshape, subItemsByMode.get(BeautyMode.FACE_RESHAPER), BeautyMode.FACE_RESHAPER, faceGroup));
        faceGroup.addSubItem(new SubItem(R.drawable.image_selector_face_nose, R.string.beautifier_contour_nose, subItemsByMode.get(BeautyMode.CONTOUR_NOSE), BeautyMode.CONTOUR_NOSE, faceGroup));
        faceGroup.addSubItem(new SubItem(R.drawable.image_selector_face_blemish, R.string.beautifier_pimple, subItemsByMode.get(BeautyMode.BLEMISH_REMOVAL), BeautyMode.BLEMISH_REMOVAL, faceGroup));
        faceGroup.addSubItem(new SubItem(R.drawable.image_selector_face_shine, R.string.beautifier_oil_removal, subItemsByMode.get(BeautyMode.SHINE_REMOVAL), BeautyMode.SHINE_REMOVAL, faceGroup));


        // Setup Eye group
        ExpandableMakeupGroup eyeGroup = new ExpandableMakeupGroup(
                R.drawable.image_selector_group_eye, R.string.makeup_mode_eye, MakeupMode.EYE, YMKSavingPageEvent.Operation.EYE);
        eyeGroup.addSubItem(new SubItem(R.drawable.image_selector_eye_liner, R.string.beautifier_eye_lines, subItemsByMode.get(BeautyMode.EYE_LINES), BeautyMode.EYE_LINES, eyeGroup));
        eyeGroup.addSubItem(new SubItem(R.drawable.image_selector_eye_lashes, R.string.beautifier_eye_lashes, subItemsByMode.get(BeautyMode.EYE_LASHES), BeautyMode.EYE_LASHES, eyeGroup));
        eyeGroup.addSubItem(new SubItem(R.drawable.image_selector_eye_shadow, R.string.beautifier_eye_shadow, subItemsByMode.get(BeautyMode.EYE_SHADOW), BeautyMode.EYE_SHADOW, eyeGroup));
        eyeGroup.addSubItem(new SubItem(R.drawable.image_selector_eye_brows, R.string.beautifier_eye_brow, subItemsByMode.get(BeautyMode.EYE_BROW), BeautyMode.EYE_BROW, eyeGroup));
        eyeGroup.addSubItem(new SubItem(R.drawable.image_selector_eye_contact, R.string.beautifier_eye_contact, subItemsByMode.get(BeautyMode.EYE_CONTACT), BeautyMode.EYE_CONTACT, eyeGroup));
        eyeGroup.addSubItem(new SubItem(R.drawable.image_selector_eye_bag, R.string.beautifier_eye_bag, subItemsByMode.get(BeautyMode.EYE_BAG_REMOVAL), BeautyMode.EYE_BAG_REMOVAL, eyeGroup));
        eyeGroup.addSubItem(new SubItem(R.drawable.image_selector_eye_enlarge, R.string.beautifier_enlarge_eye, subItemsByMode.get(BeautyMode.EYE_ENLARGER), BeautyMode.EYE_ENLARGER, eyeGroup));
        eyeGroup.addSubItem(new SubItem(R.drawable.image_selector_eye_brighten, R.string.beautifier_sparkle_eye, subItemsByMode.get(BeautyMode.EYE_SPARKLE), BeautyMode.EYE_SPARKLE, eyeGroup));
        eyeGroup.addSubItem(new SubItem(R.drawable.image_selector_eye_lid, R.string.beautifier_eyelid, subItemsByMode.get(BeautyMode.DOUBLE_EYELID), BeautyMode.DOUBLE_EYELID, eyeGroup));
        eyeGroup.addSubItem(new SubItem(R.drawable.image_selector_eye_red_eye, R.string.beautifier_red_eye, subItemsByMode.get(BeautyMode.RED_EYE_REMOVAL), BeautyMode.RED_EYE_REMOVAL, eyeGroup));

        // Setup Hair group
        ExpandableMakeupGroup hairGroup = new ExpandableMakeupGroup(
                R.drawable.image_selector_group_hair, R.string.makeup_mode_hair, MakeupMode.WIG, YMKSavingPageEvent.Operation.HAIR);
        // The hair group is keyed by MakeupMode.WIG, which is what selectMenuGroup compares
        // against beautyMode.getMakeupMode().
        hairGroup.addSubItem(new SubItem(R.drawable.image_selector_hair_color, R.string.beautifier_hair_color, subItemsByMode.get(BeautyMode.HAIR_DYE), BeautyMode.HAIR_DYE, hairGroup));
        hairGroup.addSubItem(new SubItem(R.drawable.image_selector_hair_style, R.string.beautifier_hair_style, subItemsByMode.get(BeautyMode.WIG), BeautyMode.WIG, hairGroup));


        // Setup Accessories group
        ExpandableMakeupGroup accessoriesGroup = new ExpandableMakeupGroup(
                R.drawable.image_selector_group_accessories, R.string.makeup_mode_accessories, MakeupMode.ACCESSORY, YMKSavingPageEvent.Operation.ACCESSORIES);
        accessoriesGroup.addSubItem(new SubItem(R.drawable.image_selector_accessories_eyewear, R.string.accessories_eyewear, subItemsByMode.get(BeautyMode.EYE_WEAR), BeautyMode.EYE_WEAR, accessoriesGroup));
        accessoriesGroup.addSubItem(new SubItem(R.drawable.image_selector_accessories_hair_band, R.string.accessories_hair_band, subItemsByMode.get(BeautyMode.HAIR_BAND), BeautyMode.HAIR_BAND, accessoriesGroup));
        accessoriesGroup.addSubItem(new SubItem(R.drawable.image_selector_accessories_necklace, R.string.accessories_necklace, subItemsByMode.get(BeautyMode.NECKLACE), BeautyMode.NECKLACE, accessoriesGroup));
        accessoriesGroup.addSubItem(new SubItem(R.drawable.image_selector_accessories_earrings, R.string.accessories_earrings, subItemsByMode.get(BeautyMode.EARRINGS), BeautyMode.EARRINGS, accessoriesGroup));
        accessoriesGroup.addSubItem(new SubItem(R.drawable.image_selector_accessories_hat, R.string.accessories_hat, subItemsByMode.get(BeautyMode.HAT), BeautyMode.HAT, accessoriesGroup));

        // All groups share the single listener field above, so the free-trial gate and delayed
        // click apply to every sub item.
        mouthGroup.setSubItemClickListener(subItemClickListener);
        faceGroup.setSubItemClickListener(subItemClickListener);
        eyeGroup.setSubItemClickListener(subItemClickListener);
        hairGroup.setSubItemClickListener(subItemClickListener);
        accessoriesGroup.setSubItemClickListener(subItemClickListener);

        // Assemble the groups
        add(mouthGroup);
        // Group order here is the on-screen order after the Looks row.
        add(faceGroup);
        add(eyeGroup);
        add(hairGroup);
        add(accessoriesGroup);

        // The promotion rows and their divider are added only when promotions are enabled.
        if (!QuickLaunchPreferenceHelper.BrandPreference.isPromotionDisabled()) {
            // Promotion rows are plain MenuItems; onItemClick only triggers them while the hint
            // toast is not showing.
            add(new MenuItem(R.drawable.image_selector_bottombar_main_ycp_promotion_btn, R.string.makeup_ycp_promotion, new CoverGirlClickListener(), true));
            add(new MenuItem(R.drawable.image_selector_bottombar_main_ycn_promotion_btn, R.string.makeup_ycn_promotion, new NailClickListener(), true));
            add(new MenuItem(R.drawable.feature_room_fun_cam_btn_gif, R.string.install_ycf, new FunCamClickListener(), true));
            add(new DividerItem());
        }
    }});

    /**
     * The menu is set up here because setupMenu needs both the activity's window and this
     * fragment's view.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupMenu();
        meraAD = new Meri_Add_Wali_Class(getActivity());
    }

    /**
     * Returns null when there is no edit activity; enterPanel and enterPanelByModeAndSubType check
     * for that.
     */
    private EditViewActivity.BusySessions getBusySessions() {
        return getEditViewActivity() == null ? null : getEditViewActivity().getBusySessions();
    }

    /**
     * Chooses the first feature to open from launch data. A template wins over a try-it URL, which
     * wins over color picker parameters, and lipstick is the default when none is present. When
     * the image has no usable face result yet, the decision waits for the scan-face observer; when
     * the target feature is already current, only the enter session is closed.
     */
    public void enterPanel() {
        // NotAnError attaches a stack trace to the debug log so the caller of enterPanel can be
        // seen.
        Log.d(ENTER_TAG, "enterPanel()", new NotAnError());
        final EditViewActivity editViewActivity = (EditViewActivity) getActivity();
        if (editViewActivity == null) {
            Log.d(ENTER_TAG, "enterPanel()::editViewActivity == null");
            return;
        }
        // Without busy sessions there is nothing to close below, so the method stops.
        final EditViewActivity.BusySessions busySessions = getBusySessions();
        if (busySessions == null) {
            Log.d(ENTER_TAG, "enterPanel()::busySessions == null");
            return;
        }

        // When a template is applicable, this toolbar does not pick a feature; it only closes the
        // load and init sessions.
        if (EditToolbarPanel.isTemplateApplicable(getActivity())) {
            busySessions.loadSession.close();
            busySessions.initSession.close();
            Log.d(ENTER_TAG, "enterPanel()::needSwitchFeatureRoom");
            return;
        }

        // The enter session times out after 30 seconds (30000 ms) and is stored in
        // busySessions.enterSession, which every later exit path closes.
        final BusySession busySession = editViewActivity.createSession(TimeUnit.SECONDS.toMillis(30L), BusyIndicatorDialog.Text.NO_CHANGE.stringResId);
        busySessions.enterSession.set(busySession);
        busySessions.loadSession.close();
        busySessions.initSession.close();
        // Color picker parameters read from the activity; null means there are none.
        final ColorPickerUnit.PickerParams pickerParams = ColorPickerUnit.parseParams(getActivity());
        // An accessory template may arrive without a beauty mode; its pattern data is then used to
        // fill one in.
        final DownloadUseUtils.UseTemplate useTemplate = DownloadUseUtils.getUseTemplate(getActivity());
        // Example: an ACCESSORY template with beautyMode UNDEFINED takes the beauty mode of the
        // pattern found by its typeGUID, so enterPanelByMode below gets a concrete feature.
        if (useTemplate != null && useTemplate.makeupMode == MakeupMode.ACCESSORY && useTemplate.beautyMode == BeautyMode.UNDEFINED) {
            useTemplate.beautyMode = Objects.requireNonNull(PanelDataCenter.getPatternData(useTemplate.typeGUID)).getBeautyMode();
            Log.d(ENTER_TAG, "enterPanel()::useTemplate=" + useTemplate);
        }
        // The try-it URL is read only when no beauty mode has been chosen yet.
        final SkuTemplateUtils.SkuTryItUrl tryItUrl = StatusManager.getInstance().getBeautyMode() == BeautyMode.UNDEFINED ? SkuTemplateUtils.getSkuTryItUrl(getActivity()) : null;
        // Face detection state for the current image; null or a face index of -2 means the choice
        // must wait for the scan.
        final ImageStateInfo info = StatusManager.getInstance().getImageStateInfo(StatusManager.getInstance().getImageId());
        // No launch data at all: the default entry is the lipstick feature in the mouth group.
        if (useTemplate == null && tryItUrl == null && pickerParams == null) {
            // -2 marks a photo without a usable face detection result
            if (info == null || info.faceIndex == -2) {
                // The observer removes itself on its first callback, so it enters a feature at
                // most once.
                editViewActivity.addScanFaceCompleteObserver(new EditViewActivity.ScanFaceCompleteObserver() {
                    @Override
                    public void onScanFaceComplete(@Nullable final ImageStateInfo imageStateInfo, final boolean isBackFrom3DVR) {
                        editViewActivity.removeScanFaceCompleteObserver(this);
                        if (imageStateInfo == null) {
                            busySessions.enterSession.close();
                            Log.d(ENTER_TAG, "enterPanel()::ScanFaceCompleteObserver::return 2");
                            return;
                        }
                        // A scan that produced image state enters the default lipstick feature; a
                        // null state only closes the enter session.
                        enterPanelByMode(MakeupMode.MOUTH, BeautyMode.LIP_STICK);
                    }
                });
            } else {
                enterPanelByMode(MakeupMode.MOUTH, BeautyMode.LIP_STICK);
            }
        } else {
            // Launch data is present but the face result is not; the choice is replayed after the
            // scan completes.
            if (info == null || info.faceIndex == -2) {
                editViewActivity.addScanFaceCompleteObserver(new EditViewActivity.ScanFaceCompleteObserver() {
                    @Override
                    public void onScanFaceComplete(@Nullable final ImageStateInfo imageStateInfo, final boolean isBackFrom3DVR) {
                        editViewActivity.removeScanFaceCompleteObserver(this);
                        if (imageStateInfo == null) {
                            busySessions.enterSession.close();
                            Log.d(ENTER_TAG, "enterPanel()::ScanFaceCompleteObserver::return 1");
                            return;
                        }
                        // Same priority as the immediate path: template, then try-it URL, then
                        // color picker mode.
                        if (useTemplate != null) {
                            enterPanelByMode(useTemplate.makeupMode, useTemplate.beautyMode);
                        } else {
                            if (tryItUrl != null) {
                                enterPanelByMode(SkuTemplateUtils.toBeautyMode(tryItUrl.type).getMakeupMode(), SkuTemplateUtils.toBeautyMode(tryItUrl.type));
                            } else {
                                enterPanelByMode(pickerParams.getMode().getMakeupMode(), pickerParams.getMode());
                            }
                        }
                    }
                });
            } else {
                // The immediate path compares the target with the current selection so that an
                // already open feature is not entered again.
                final MakeupMode currentMode = StatusManager.getInstance().getMakeupMode();
                final BeautyMode currentBeauty = StatusManager.getInstance().getBeautyMode();
                if (useTemplate != null) {
                    // Entered again only when the makeup mode or beauty mode differs; otherwise
                    // only the enter session is closed.
                    if (currentMode != useTemplate.makeupMode || useTemplate.beautyMode != currentBeauty) {
                        enterPanelByMode(useTemplate.makeupMode, useTemplate.beautyMode);
                    } else {
                        Log.d(ENTER_TAG, "enterPanel()::else 1");
                        busySessions.enterSession.close();
                    }
                } else if (tryItUrl != null) {
                    Log.d(ENTER_TAG, "enterPanel()::else 2");
                    // Both values are derived from the try-it URL's type through
                    // SkuTemplateUtils.toBeautyMode.
                    final MakeupMode modeForTryLook = SkuTemplateUtils.toBeautyMode(tryItUrl.type).getMakeupMode();
                    final BeautyMode beautyModeForTryLook = SkuTemplateUtils.toBeautyMode(tryItUrl.type);
                    if (currentMode != modeForTryLook || currentBeauty != beautyModeForTryLook) {
                        final Intent intent = editViewActivity.getIntent();
                        // The sub type comes from the intent's "subType" extra when present,
                        // otherwise from the SKU named by skuGuid, otherwise it stays NONE.
                        ItemSubType subType = ItemSubType.NONE;
                        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("subType"))) {
                            subType = ItemSubType.from(beautyModeForTryLook, intent.getStringExtra("subType"));
                        } else if (!TextUtils.isEmpty(tryItUrl.skuGuid)) {
                            // SkuUnit2.isWhiteListed decides the second argument used when
                            // fetching the SKU.
                            subType = ItemSubType.from(beautyModeForTryLook, SkuManager3.getInstance().getSku(tryItUrl.skuGuid, SkuUnit2.isWhiteListed(tryItUrl.skuGuid)).getSubType());
                        }
                        // The only launch path that passes a sub type, so a try-it link can open,
                        // for example, the highlight rather than the contour listener.
                        enterPanelByModeAndSubType(modeForTryLook, beautyModeForTryLook, subType);
                    } else {
                        Log.d(ENTER_TAG, "enterPanel()::else 3");
                        busySessions.enterSession.close();
                    }
                } else {
                    Log.d(ENTER_TAG, "enterPanel()::else 3");
                    // Reached only when useTemplate and tryItUrl are both null, so the outer check
                    // guarantees pickerParams is non-null here.
                    final MakeupMode modeForColorPicker = pickerParams.getMode().getMakeupMode();
                    final BeautyMode beautyModeForColorPicker = pickerParams.getMode();
                    if (currentMode != modeForColorPicker || currentBeauty != beautyModeForColorPicker) {
                        enterPanelByMode(modeForColorPicker, beautyModeForColorPicker);
                    } else {
                        Log.d(ENTER_TAG, "enterPanel()::else 3");
                        busySessions.enterSession.close();
                    }
                }
            }
        }
    }

    /**
     * Wires the adapter, layout manager and animator to the RecyclerView; it must run after the
     * view exists because the view is taken with requireNonNull.
     */
    private void setupMenu() {
        iconCtrl = new NewIconCtrl(Objects.requireNonNull(getActivity()).getWindow().getDecorView());
        menuRecycler = Objects.requireNonNull(getView()).findViewById(R.id.makeupMenu);

        // Passing this fragment makes onItemClick receive taps on plain items and groups.
        menuAdapter = new MakeupMenuAdapter(menuItems, this);
        // With auto-collapse on, expanding one group collapses the one that was open.
        menuAdapter.setAutoCollapseOnExpand(true);
        menuAdapter.setMinCollapsibleLevel(Integer.MAX_VALUE);
        menuAdapter.setAnimationOnForwardScrolling(true).setAnimationOnReverseScrolling(true);

        // canScrollHorizontally() is true only when both the base layout manager's value and menuScrollable are true.
        menuRecycler.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return super.canScrollHorizontally() && menuScrollable;
            }
        });
        MenuItemAnimator menuAnimator = new MenuItemAnimator(new LinearInterpolator());
        menuRecycler.setItemAnimator(menuAnimator);
        menuRecycler.setAdapter(menuAdapter);
        // A pool size of 0 for the group view type keeps group holders from being reused from the
        // shared recycled pool.
        menuRecycler.getRecycledViewPool().setMaxRecycledViews(ExpandableMakeupGroup.VIEW_TYPE, 0);
        menuAdapter.expandItemsAtStartUp();

        // Marks the saving-page event type as the makeup page.
        YMKSavingPageEvent.setPageType(YMKSavingPageEvent.PageType.MAKEUP);
    }

    /**
     * Launch-time counterpart of a user tap: it expands and scrolls to the target group and sub
     * item, then runs the same entry path as the sub item's listener, skipping the onClick badge
     * handling.
     */
    private void enterFeatureForMode(final BeautyMode beautyMode, final ItemSubType subType) {
        Log.d(ENTER_TAG, "enterPanel(BeautyMode)", new NotAnError());
        final BeautyMode currentBeauty = StatusManager.getInstance().getBeautyMode();
        final ItemSubType currentSubType = StatusManager.getInstance().getItemSubType();
        // Nothing happens when the requested feature and sub type are already selected.
        if (currentBeauty == beautyMode && currentSubType == subType) {
            Log.d(ENTER_TAG, "enterPanel(BeautyMode)::return");
            return;
        }

        Log.d(ENTER_TAG, "enterPanel(BeautyMode)::beautyMode=" + beautyMode);
        selectMenuGroup(beautyMode, subType);
        // For FACE_CONTOUR the listener is chosen by sub type, falling back to CONTOUR; other
        // modes are looked up by beauty mode.
        getSubItemClickListener(beautyMode, subType).onSubItemClickInternal();
    }

    /**
     * Convenience form for entries without a sub type.
     */
    public void enterPanelByMode(final MakeupMode makeupMode, final BeautyMode beautyMode) {
        enterPanelByModeAndSubType(makeupMode, beautyMode, ItemSubType.NONE);
    }

    /**
     * Public entry used by enterPanel and by callers outside this class. An UNDEFINED or null
     * beauty mode is accepted only with MakeupMode.LOOKS; every concrete mode sets the makeup mode
     * without notification, runs enterFeatureForMode, and then closes the enter session.
     */
    public void enterPanelByModeAndSubType(final MakeupMode makeupMode, final BeautyMode beautyMode, final ItemSubType subType) {
        Log.d(ENTER_TAG, "enterPanel(MakeupMode, BeautyMode)", new NotAnError());
        final MakeupMode currentMode = StatusManager.getInstance().getMakeupMode();
        if (beautyMode == BeautyMode.UNDEFINED || beautyMode == null) {
            // Looks is applied only when it is not already the current makeup mode; either way
            // nothing else is entered.
            if (makeupMode == MakeupMode.LOOKS) {
                if (currentMode != MakeupMode.LOOKS) {
                    IntParams params = new IntParams.IntParamsBuilder()
                            .setWidth(-1)
                            .setHeight(-1)
                            .setPaddingLeft(-1)
                            .setPaddingTop(4)
                            .setPaddingRight(-1)
                            .build();
                    StatusManager.setIntParams(params);
                    new FeatureRoomPageView(YMKFeatures.EventFeature.Looks).send();
                    applyLooks();
                }
                Log.d(ENTER_TAG, "enterPanel(MakeupMode, BeautyMode)::LOOKS");
            } else {
                // Any makeup mode other than Looks without a beauty mode is treated as impossible.
                throw new AssertionError("Should not be here!");
            }
        } else {
            // Passing false here sets the makeup mode before the entry starts; enterFeatureRoom
            // sets it again with true only when it still differs from the beauty mode's own makeup
            // mode.
            StatusManager.getInstance().setMakeupMode(makeupMode, false);
            enterFeatureForMode(beautyMode, subType);

            // The enter session is closed as soon as the entry has been started, not when the
            // panel appears; the sub item path keeps its own busy session open until then.
            final EditViewActivity.BusySessions busySessions = getBusySessions();
            if (busySessions != null) {
                busySessions.enterSession.close();
            }

            Log.d(ENTER_TAG, "enterPanel(MakeupMode, BeautyMode)::beautyMode=" + beautyMode);
        }
    }



    /**
     * Called by the base panel when the makeup mode changes.
     */
    @Override
    protected void onModeChanged(MakeupMode data) {
        // Refresh the new-item icons when a feature mode other than Looks is entered
        if (data != MakeupMode.UNDEFINED && data != MakeupMode.LOOKS) {
            notifyListeners();
        }
    }

    /**
     * Only refreshes the new-item badges; called after entering a feature room and on mode
     * changes.
     */
    private void notifyListeners(){
        iconCtrl.refreshNewIcons();
    }

    /**
     * Switches the editor to the Looks toolbar once the current panel's beautifier task finishes.
     * Controls are disabled first, the open group is collapsed, and the swap runs when the
     * activity is ready; every step is wrapped in the activity guard.
     */
    private void applyLooks() {
        getTipCtrl().dismiss();
        final EditViewActivity activity = getEditViewActivity();
        // Guards only the activity, unlike the sub item path, which also guards this fragment.
        final ActivityUtils.Guard guard = ActivityGuard.of(activity);
        if (!guard.pass()) {
            return;
        }
        // Controls are disabled before waiting on the task; no call in this method enables them
        // again.
        activity.setControlsEnabled(false);
        FutureHelper.addCallback(
                getBeautifierTask(),
                ActivityGuard.wrap(guard, new FileDownloadCallback<BeautifierTaskInfo>() {
                    @Override
                    public void onSuccess(final BeautifierTaskInfo result) {
                    }

                    @Override
                    public void onComplete() {
                        // The guard is checked again because the activity may have gone away while
                        // the task was pending.
                        if (guard.pass()) {
                            // scrollPosition is the last position scrolled to, which is normally
                            // the most recently opened group.
                            if (menuAdapter.isExpanded(scrollPosition)) {
                                menuAdapter.collapse(scrollPosition);
                            }
                            // runWhenReady defers the fragment swap until the activity reports it
                            // is ready.
                            activity.runWhenReady(ActivityGuard.wrap(guard, new Runnable() {
                                @Override
                                public void run() {
                                    // The feature room is reset before MakeupLooksBottomToolbar
                                    // replaces this toolbar in the panel container.
                                    activity.resetFeatureRoom();
                                    activity.getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.editViewPanelContainer, new MakeupLooksBottomToolbar()).commitAllowingStateLoss();
                                    // Makeup mode becomes LOOKS with notification and the beauty
                                    // mode becomes UNDEFINED, so a later tap on any feature passes
                                    // the sub item gate's "different feature" check.
                                    StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, true);
                                    StatusManager.getInstance().setBeautyMode(BeautyMode.UNDEFINED);
                                    // Rebinds the Looks row at index 0 and the previously open row
                                    // so their selection state is redrawn.
                                    menuAdapter.notifyItemChanged(0);
                                    menuAdapter.notifyItemChanged(scrollPosition);
                                    YMKFeatureRoomOperationEvent.reportFeature(YMKFeatures.EventFeature.Looks.getEventName());
                                    // Shares firstLook with recordFeatureRoomEvent: the first
                                    // entry of either kind sends no click event.
                                    if (firstLook) {
                                        firstLook = false;
                                    } else {
                                        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Looks).send();
                                    }
                                }
                            }));
                        }
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                    }
                })
        );
    }

    /**
     * Example: (FACE_CONTOUR, NONE) finds no NONE entry in subItemsBySubType and falls back to the
     * CONTOUR listener; (FACE_CONTOUR, HIGHLIGHT) returns the highlight listener. For every other
     * mode the sub type is ignored and subItemsByMode decides.
     */
    private SubItemClickListener getSubItemClickListener(BeautyMode beautyMode, ItemSubType subType) {
        if (beautyMode == BeautyMode.FACE_CONTOUR) {
            return subItemsBySubType.get(subItemsBySubType.get(subType) != null ? subType : ItemSubType.CONTOUR);
        }
        return subItemsByMode.get(beautyMode);
    }

    /**
     * Returns the current panel's task future through the top toolbar, or an immediately cancelled
     * future when the fragment can no longer reach its toolbar or the toolbar has no panel.
     */
    @NonNull
    private ListenableFuture<BeautifierTaskInfo> getBeautifierTask() {
        TopToolBar topToolBar = null;
        try {
            topToolBar = requireTopToolBar();
        } catch (Throwable e) {
            Log.d(TAG, "Fragment destroyed.", e);
        }
        if (topToolBar != null) {
            BeautifierTaskSupplier taskSupplier = topToolBar.getPanel();
            if (taskSupplier != null) {
                return taskSupplier.getTaskFuture();
            }
        }
        // Callers treat a cancelled future as "nothing to wait for"; applyLooks and the sub item
        // chain still run their completion handlers through FileDownloadCallback.
        return Futures.immediateCancelledFuture();
    }

    /**
     * Reports whether the current panel allows leaving; only a panel that implements Lockable can
     * say no, and every other case, including a destroyed fragment, counts as ready.
     */
    private boolean isPanelReady() {
        TopToolBar topToolBar = null;
        try {
            topToolBar = requireTopToolBar();
        } catch (Throwable e) {
            Log.d(TAG, "Fragment destroyed.", e);
        }
        if (topToolBar != null) {
            final BeautifierTaskSupplier taskSupplier = topToolBar.getPanel();
            if (taskSupplier instanceof Lockable) {
                return ((Lockable) taskSupplier).isReady();
            }
        }
        return true;
    }

    /**
     * Handles plain menu items and group headers; taps on sub items go through their own listeners
     * instead.
     */
    @Override
    public boolean onItemClick(View view, int position) {
        eu.davidea.flexibleadapter.items.AbstractFlexibleItem item = menuAdapter.getItem(position);
        // A plain item such as Looks or a promotion row is triggered only while the hint toast is
        // hidden, and the toast is dismissed afterwards.
        if (item instanceof MakeupMenuItem && !getTipCtrl().isShowing()) {
            MakeupMenuItem menuItem = (MakeupMenuItem) item;
            menuItem.triggerClick();
            getTipCtrl().dismiss();
        } else if (item instanceof ExpandableMakeupGroup) {
            // A group tap records the group's expanded state at the time of the click and opens a
            // busy session that stays open until the resulting item animations finish.
            final ExpandableMakeupGroup group = (ExpandableMakeupGroup) item;
            final boolean expanded = group.isExpanded();
            final BusySession session = getEditViewActivity() != null ? getEditViewActivity().createSession() : BusySession.NO_OP;

            // Posting lets the current layout pass start before the finish listener is attached to
            // the animator.
            menuRecycler.post(() -> scheduleItemAnimation(expanded, group, session));
            // For a group that reports itself expanded, the menu scrolls it near the start and a
            // saving-page event for the group's operation is sent.
            if (expanded) {
                scrollToPosition(position);
                new YMKSavingPageEvent(group.getOperation()).send();
            }
        }
        // Returning false leaves the adapter's activation state unchanged.
        return false;
    }

    /**
     * Attaches a one-shot style finish listener to the MenuItemAnimator installed in setupMenu;
     * the cast relies on that animator still being the RecyclerView's item animator.
     */
    private void scheduleItemAnimation(boolean wasExpanded, @NonNull ExpandableMakeupGroup group, @NonNull BusySession session){
        MenuItemAnimator menuAnimator = (MenuItemAnimator) menuAdapter.getRecyclerView().getItemAnimator();
        menuAnimator.setOnAnimationsFinishedListener(() -> onItemAnimationFinished(wasExpanded, group, menuAnimator, session));
    }

    /**
     * Runs when the group's item animations end. For a group that was expanded at click time it
     * enters the group's first sub item and restores scrolling; for the eye group in the other
     * case it rebinds the whole adapter. The busy session from onItemClick is always closed here.
     */
    private void onItemAnimationFinished(final boolean wasExpanded, @NonNull final ExpandableMakeupGroup group, @NonNull final MenuItemAnimator menuAnimator, @NonNull final BusySession session)
    {
        Log.d(TAG, "onItemClick#menuAnimator.onAnimationsFinished");
        if (wasExpanded) {
            // Enter the first sub item of the expanded group
            ((SubItem) group.getSubItem(0)).triggerClick();
            // Only this branch clears the finish listener, re-enables horizontal scrolling and
            // turns scroll animations back on.
            menuAnimator.setOnAnimationsFinishedListener((RecyclerView.ItemAnimator.ItemAnimatorFinishedListener) null);
            menuScrollable = true;
            menuAdapter.setAnimationOnForwardScrolling(true).setAnimationOnReverseScrolling(true);
        } else if (group.getMakeupMode() == MakeupMode.EYE) {
            // Refresh all items after the eye group collapses
            menuRecycler.post(this::refreshAdapter);
        }
        // Closing here keeps the busy indicator up for the whole expand or collapse animation.
        session.close();
    }
    /**
     * Posted from onItemAnimationFinished so the full rebind happens after the animation callback
     * returns.
     */
    private void refreshAdapter() {
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the position for applyLooks, then scrolls it to an offset of t36dp from the start; a
     * negative position such as -1 becomes 0.
     */
    private void scrollToPosition(final int position) {
        scrollPosition = position;
        ((LinearLayoutManager) menuRecycler.getLayoutManager())
                .scrollToPositionWithOffset(Math.max(position, 0), ResourceUtils.getDimensionPixelSize(R.dimen.t36dp));
    }

    /**
     * Scrolls to the first sub item in the group that matches: by beauty mode when the sub type is
     * null or NONE, otherwise by sub type. Example: (FACE_CONTOUR, HIGHLIGHT) skips the contour
     * row and stops at the highlight row; when nothing matches, no scroll happens.
     */
    private void scrollToSubItem(final ExpandableMakeupGroup group, final BeautyMode beautyMode, final ItemSubType subType) {
        for (SubItem item : (List<SubItem>) group.getSubItems()) {
            // The sub type check is needed because contour and highlight share one beauty mode and
            // differ only in sub type.
            if( subType == null || subType == ItemSubType.NONE) {
                if (item.getBeautyMode() == beautyMode) {
                    RecyclerViewUtils.scrollToItem(menuRecycler, menuAdapter.getGlobalPositionOf(item));
                    return;
                }
            } else {
                if (item.getSubType() == subType) {
                    RecyclerViewUtils.scrollToItem(menuRecycler, menuAdapter.getGlobalPositionOf(item));
                    return;
                }
            }
        }
    }

    /**
     * Expands and scrolls to the first group whose makeup mode equals the beauty mode's makeup
     * mode, then scrolls to the sub item inside it; the Looks row and promotion rows are never
     * matched because only ExpandableMakeupGroup items are checked.
     */
    private void selectMenuGroup(final BeautyMode beautyMode, final ItemSubType subType) {
        for(eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder> item : menuItems) {
            if (item instanceof ExpandableMakeupGroup) {
                ExpandableMakeupGroup group = (ExpandableMakeupGroup) item;
                // Hair features match the hair group only through MakeupMode.WIG, the mode that
                // group was built with.
                if (beautyMode.getMakeupMode() == group.getMakeupMode()) {
                    menuAdapter.expand(group);
                    scrollToPosition(menuAdapter.getGlobalPositionOf(group));
                    scrollToSubItem(group, beautyMode, subType);
                    return;
                }
            }
        }
    }
    /**
     * The layout must contain the RecyclerView with id makeupMenu that setupMenu looks up.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.bottom_toolbar_main_menu_flattened;
    }
}
