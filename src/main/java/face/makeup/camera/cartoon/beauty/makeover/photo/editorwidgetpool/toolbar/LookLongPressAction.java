/*
 * Handles a long press on a look in the looks toolbar. It checks that the look qualifies, then
 * sends the activity a synthetic release and press built from the last touch event, with a
 * favorite dialog requested between them. The dialog's choice adds the look to favorites, removes
 * it, or applies it. Adding and removing both load look data asynchronously and handle the result
 * on the main thread, where they update the adapter's favorites, refresh the toolbar and scroll to
 * the selected look. Every subscription is handed to the toolbar through keepDisposable, and all
 * state comes from the touch handler passed in.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;

import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKSavingPageEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.favorite.FavoriteLook;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.lookspanel.LookImageViewHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.lookspanel.LooksImageAdapter;

import io.reactivex.functions.Consumer;

/**
 * Keeps no state beyond the handler, so each run uses the position and last event the handler
 * holds at that moment, not at construction.
 */
class LookLongPressAction implements Runnable {
    final MakeupLooksBottomToolbar.LookTouchHandler listener;

    LookLongPressAction(MakeupLooksBottomToolbar.LookTouchHandler listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // A look that fails these checks gets no synthetic events and no dialog at all.
        if (this.isLookApplicable()) {
            LookImageViewHolder vh = LooksImageAdapter.getViewHolder(listener.toolbar.looksList, listener.position);
            Activity activity = listener.toolbar.getActivity();
            // Does nothing more if the row's view holder can't be found, the activity isn't alive
            // or the toolbar is detached.
            if (vh != null && ActivityUtils.isAlive(activity) && ActivityUtils.isAttached(listener.toolbar)) {
                // The synthetic ACTION_UP reuses the last event's down time, coordinates and meta
                // state, so it matches the press in progress.
                activity.dispatchTouchEvent(MotionEvent.obtain(listener.lastEvent.getDownTime(), listener.lastEvent.getEventTime(),
                        MotionEvent.ACTION_UP, listener.lastEvent.getX(), listener.lastEvent.getY(), listener.lastEvent.getMetaState()));
                LooksImageAdapter.LookStatus status = listener.toolbar.getLooksAdapter().getLookStatus(listener.position);
                boolean removableFavorite = listener.toolbar.getLooksAdapter().isFavorite(listener.position);
                // The number selects which variant of the favorite dialog is shown
                if (removableFavorite) {
                    // A favorite that is not the user's own look gets 96 and one of the user's own
                    // looks gets 64. Otherwise, 64 goes to a premium look with entitlement and 32
                    // to a free, unlocked look that isn't downloading.
                    this.showSaveDialog(!listener.toolbar.getLooksAdapter().isMyLook(listener.position)
                            ? 96 : 64);
                } else if (((IAPInfo.getInstance().isEntitled()) && (status != null) && status.isPremium())) {
                    this.showSaveDialog(64);
                } else if (!vh.isDownloading() && status != null && (!status.isLocked() && !status.isPremium()
                        || (IAPInfo.getInstance().isEntitled()))) {
                    this.showSaveDialog(32);
                }

                // The ACTION_DOWN is sent after showSaveDialog returns, with the same down time as
                // the ACTION_UP above.
                activity.dispatchTouchEvent(MotionEvent.obtain(listener.lastEvent.getDownTime(), listener.lastEvent.getEventTime(),
                        MotionEvent.ACTION_DOWN, listener.lastEvent.getX(), listener.lastEvent.getY(), listener.lastEvent.getMetaState()));
            }
        }

    }

    /**
     * Rejects position -1 and position 0 outright. Rejects a premium primitive that isn't
     * available, even for an entitled user, because that check comes before the status checks.
     * Rejects a locked status without entitlement. Accepts a premium status with entitlement.
     * Otherwise rejects only a live look that isn't available.
     */
    private boolean isLookApplicable() {
        if (listener.position != -1 && listener.position != 0) {
            YMKPrimitiveData.PrimitiveKind primitive = listener.toolbar.getLooksAdapter().getPrimitive(listener.position);
            if (primitive.isPremium() && !primitive.isAvailable()) {
                return false;
            } else {
                LooksImageAdapter.LookStatus lookStatus = listener.toolbar.getLooksAdapter().getLookStatus(listener.position);
                if (lookStatus != null && lookStatus.isLocked() && !IAPInfo.getInstance().isEntitled()) {
                    return false;
                }
                if (lookStatus != null && lookStatus.isPremium() && IAPInfo.getInstance().isEntitled()) {
                    return true;
                }
                // Example: a look that is not premium and not locked but is live and unavailable
                // gives !(true && true), which is false.
                return !(primitive.isLive() && !primitive.isAvailable());
            }
        } else {
            return false;
        }
    }

    /**
     * Nothing is shown unless the hosting activity is an EditViewActivity.
     */
    private void showSaveDialog(final int type) {
        if (listener.toolbar.getActivity() instanceof EditViewActivity) {
            // Captured once when the dialog opens, so the confirm callback acts on the removable
            // state at that moment, even if it changes later.
            final boolean isRemovableFavorite = listener.toolbar.getLooksAdapter().isRemovable(listener.position);
            ((EditViewActivity) listener.toolbar.getActivity())
                    .showConfirmDialog(isRemovableFavorite, type, new EditViewActivity.EditViewListener() {
                @Override
                public void onConfirm() {
                    // Confirm removes a removable favorite and otherwise adds the look.
                    if (isRemovableFavorite) {
                        LookLongPressAction.this.removeFromFavorite();
                    } else {
                        LookLongPressAction.this.addToFavorite();
                    }
                }

                @Override
                public void onSkip() {
                    // The session is locked before applying, so a second skip arriving while it is
                    // locked returns without applying the look again.
                    if (listener.toolbar.editSession.isLocked()) {
                        return;
                    }

                    listener.toolbar.editSession.setLocked(true);
                    listener.toolbar.applyLookAt(listener.position);
                }

                @Override
                public void onUnfavorite() {
                    // The selection flag is cleared only when the adapter currently has a
                    // selection.
                    if (listener.toolbar.getLooksAdapter().hasSelection()) {
                        listener.toolbar.getLooksAdapter().setSelectionFlag(false);
                    }
                }
            });
        }
    }

    /**
     * The saving-page event is logged before the id check, so it is recorded even when the id is
     * empty and nothing else happens.
     */
    final void addToFavorite() {
        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.LONG_PRESS_TO_FAVORITE).log();
        final String lookId = listener.toolbar.getLooksAdapter().getPrimitive(listener.position).getId();
        if (!TextUtils.isEmpty(lookId)) {
            // The look info is fetched asynchronously and handled on the main thread. A failure is
            // only logged and leaves the adapter and UI unchanged.
            MakeupLooksBottomToolbar.keepDisposable(listener.toolbar, PanelDataCenter.getLookInfoAsync(lookId).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<FavoriteLook>() {
                @Override
                public void accept(FavoriteLook info) throws Exception {
                    Log.logDebug("MakeupLooksBottomToolbar", "addToFavorite succeed favoriteLookInfo: " + info.getGuid());
                    listener.toolbar.getLooksAdapter().addFavoriteGuid(info.getGuid());
                    listener.toolbar.updateFavoriteUi();
                    LookLongPressAction.this.showSaveDialogDone(true);
                    // Whether the look is the user's own is read inside the callback, so it uses
                    // the handler's position when the result arrives.
                    MakeupLooksBottomToolbar.recordFavoriteUse(lookId, listener.toolbar.getLooksAdapter().isMyLook(listener.position)
                            ? YMKApplyBaseEvent.FavoriteUse.MY_LOOK : YMKApplyBaseEvent.FavoriteUse.PF_LOOK);
                    updateRedDotPreference(lookId);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Log.e("MakeupLooksBottomToolbar", "addToFavorite error: ", throwable);
                }
            }));
        }

    }

    /**
     * The general red-dot flag is set at once. The live-look flag is set only after the async
     * check reports true, so a false result or an error leaves it as it was.
     */
    private void updateRedDotPreference(String lookId) {
        PreferenceHelper.setRedDotShown(true);
        MakeupLooksBottomToolbar.keepDisposable(listener.toolbar,
                PanelDataCenter.isLiveSupportedAsync(lookId)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean isLiveLook) throws Exception {
                                Log.logDebug("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle succeed isLiveLook: " + isLiveLook);
                                if (isLiveLook.booleanValue()) {
                                    PreferenceHelper.setLiveLookRedDotShown(true);
                                }

                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle error: ", throwable);
                            }
                        }));
    }

    /**
     * The id's flags arrive as a pair, favorite first and live second. Unless the look is reported
     * as a favorite, nothing but the log happens.
     */
    final void removeFromFavorite() {
        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.REMOVE_FROM_FAVORITE).log();
        final String lookId = listener.toolbar.getLooksAdapter().getPrimitive(listener.position).getId();
        if (!TextUtils.isEmpty(lookId)) {
            MakeupLooksBottomToolbar.keepDisposable(listener.toolbar, PanelDataCenter.getLookFlagsAsync(lookId).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Pair<Boolean, Boolean>>() {
                        @Override
                        public void accept(Pair<Boolean, Boolean> result) throws Exception {
                            // A null element in the pair counts as false.
                            boolean isFavorite = result.first != null && result.first;
                            boolean isLiveLook = result.second != null && result.second;
                            Log.logDebug("MakeupLooksBottomToolbar", "removeFromFavorite succeed: " + isFavorite);
                            if (isFavorite) {
                                // Read before removeLookById, because the removal can change what
                                // the adapter reports at this position.
                                boolean isMyLook = listener.toolbar.getLooksAdapter().isMyLook(listener.position);
                                int selectedPosition = listener.toolbar.getLooksAdapter().getSelectedPosition();
                                listener.toolbar.getLooksAdapter().removeLookById(lookId);
                                // User mode reloads the favorites list. Outside it, a live look
                                // goes through the done path and any other look just refreshes in
                                // place.
                                if (isUserMode()) {
                                    removeFavoriteAt(listener.position, isMyLook, selectedPosition);
                                } else if (isLiveLook) {
                                    showSaveDialogDone(false);
                                } else {
                                    listener.toolbar.getLooksAdapter().refreshAdapter();
                                    listener.toolbar.refreshToolbar(true);
                                    MakeupLooksBottomToolbar.scrollToSelectedLook(listener.toolbar, true);
                                }

                                // The favorite use is recorded as NO on every successful removal,
                                // whichever path ran.
                                MakeupLooksBottomToolbar.recordFavoriteUse(lookId, YMKApplyBaseEvent.FavoriteUse.NO);
                            }

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Log.e("MakeupLooksBottomToolbar", "removeFromFavorite error: ", throwable);
                        }
                    }));
        }

    }

    private boolean isUserMode() {
        return listener.toolbar.getMode() == LooksImageAdapter.Mode.USER;
    }

    private void removeFavoriteAt(final int position, final boolean isMyLook, final int selectedPosition) {
        // The selection is read before the row's removal so it can be shifted after the reload.
        Log.logDebug("MakeupLooksBottomToolbar", "Favorite remove position:" + position + ", selected position:" + selectedPosition);
        // The favorites list is loaded on the io scheduler and inserted on the main thread. An
        // error is only logged, so the row is removed from the adapter but the list isn't
        // reloaded.
        MakeupLooksBottomToolbar.keepDisposable(listener.toolbar,
                listener.toolbar.getLooksAdapter().loadFavoriteList(false)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<LooksImageAdapter.FavoriteResult>() {
                            @Override
                            public void accept(LooksImageAdapter.FavoriteResult favoriteResult) throws Exception {
                                Log.logDebug("MakeupLooksBottomToolbar", "onFavoriteRemoved succeed for position: " + position);
                                listener.toolbar.getLooksAdapter().insertFavorite(favoriteResult);
                                int newSelectedPosition = selectedPosition;
                                // For a look that isn't the user's own, the menu is cleared. The
                                // first look is selected if the current selection isn't a
                                // favorite.
                                if (!isMyLook) {
                                    listener.toolbar.clearMenu();
                                    if ((listener.toolbar.getLooksAdapter().hasSelection()) && !listener.toolbar.getLooksAdapter().isFavoriteSelected()) {
                                        listener.toolbar.selectFirstLook();
                                    }

                                    listener.toolbar.refreshToolbar(true);
                                    MakeupLooksBottomToolbar.scrollToSelectedLook(listener.toolbar, true);
                                } else {
                                    // Example: after removing position 3, a selection at 3 falls
                                    // back to the original look at position 0. A selection at 5
                                    // shifts to 4, and a selection at 2 stays as it is.
                                    if (newSelectedPosition == position) {
                                        MakeupLooksBottomToolbar.startApplyLook(listener.toolbar, "default_original_looks", null, false);
                                        listener.toolbar.getLooksAdapter().setSelectedPosition(0);
                                    } else if (newSelectedPosition > position) {
                                        listener.toolbar.getLooksAdapter().setSelectedPosition(--newSelectedPosition);
                                    }

                                    if ((listener.toolbar.getLooksAdapter().hasSelection()) && !listener.toolbar.getLooksAdapter().isFavoriteSelected()) {
                                        listener.toolbar.selectFirstLook();
                                    }

                                    listener.toolbar.getLooksAdapter().refreshAdapter();
                                    listener.toolbar.refreshToolbar(true);
                                    MakeupLooksBottomToolbar.scrollToSelectedLook(listener.toolbar, true);
                                }

                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e("MakeupLooksBottomToolbar", "onFavoriteRemoved error for position: " + position + ", with error: ", throwable);
                            }
                        }));
    }

    /**
     * isAdd is true after adding and false after removing a live look. It is stored on the toolbar
     * before the adapter and toolbar are refreshed and scrolled.
     */
    private void showSaveDialogDone(boolean isAdd) {
        listener.toolbar.setFavoriteSaved(isAdd);
        listener.toolbar.getLooksAdapter().refreshAdapter();
        listener.toolbar.refreshToolbar(true);
        MakeupLooksBottomToolbar.scrollToSelectedLook(listener.toolbar, true);
    }
}
