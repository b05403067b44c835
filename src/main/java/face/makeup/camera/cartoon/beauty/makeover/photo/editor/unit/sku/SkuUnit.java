/*
 * Binds SKU list adapters to user actions. bindItemActions gives an adapter four trigger
 * listeners: more info, purchase, free sample and beauty circle. Each trigger reports the click to
 * the panel's listener, runs an optional callback, then either dispatches to the chosen ItemAction
 * or, when offline, shows a retry dialog; a replaceable PermissionCheck gates both the report and
 * the dispatch. bindEditActions wires press, release and delete: a delete may ask for
 * confirmation, fixes the selection, deletes through PanelDataCenter, removes the row and calls
 * two overridable hooks.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DownloadUseUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExtraDownloadActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationSkuPurchaseHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BaseItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import io.reactivex.Observable;

import java.net.URI;

import w.BarrierView;
import w.dialogs.AlertDialog;

/**
 * This maintains the logic of binding a SKU entry between UI and model/navigation logic.
 */
public class SkuUnit {

    /**
     * Supplies the activity, the listener that receives click reports, and startActivity.
     */
    private final SkuPanel panel;
    /**
     * Defaults to always passing; setGuard swaps it, and later triggers see the new guard.
     */
    private PermissionCheck guard = PermissionCheck.ALWAYS;
    /**
     * Never null after construction: either the given flavour or the one picked by chooseAction.
     */
    private ItemAction action;

    public SkuUnit(SkuPanel panel) {
        this.panel = panel;
        chooseAction();
    }
    /**
     * A null flavour falls back to the preference-based choice.
     */
    public SkuUnit(SkuPanel panel,ItemAction flavour) {
        this.panel = panel;
        if(flavour!=null)
            action = flavour;
        else
            chooseAction();
    }

    public final void openDownloadPage(CategoryType categoryType, String categoryName) {
        // The panel's listener is told before the download screen is built and launched.
        panel.getListener().onOpenDownloadPage();

        long categoryId = CategoryType.getId(categoryType);
        Intent intent = new Intent(getActivity(), ExtraDownloadActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", categoryId);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", categoryName);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", categoryType);
        // The download screen is told not to return to the main screen and not to hide its top new
        // tab; DownloadUseUtils then marks the intent for use after download.
        intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", false);
        DownloadUseUtils.putUseFlag(intent, true);
        panel.startActivity(intent);
    }

    private void chooseAction(){
        // The brand preference is read once, at construction, so changing it later does not affect
        // units that already exist.
        action =  QuickLaunchPreferenceHelper.BrandPreference.isEnabled()==true?new ConsultationSkuPurchaseHandler():new GenericItemAction();
    }

    public void setGuard(PermissionCheck guard) {
        this.guard = guard;
    }

    /**
     * The three convenience overloads pass null for the callback, the listener override and the
     * sub type they don't take.
     */
    public <T extends BaseItemAdapter<?, ?>> T bindItem(T item) {
        return bindItemActions(item, null, null, null);
    }

    public <T extends BaseItemAdapter<?, ?>> T bindItemOfType(T item, ItemSubType type) {
        return bindItemActions(item, null, null, type);
    }

    public <T extends BaseItemAdapter<?, ?>> T bindItemWithListener(T item, RecyclerAdapter.TriggerListener triggerListener) {
        return bindItemActions(item, null, triggerListener, null);
    }

    /**
     * This binds a further user click action to item click.
     *
     * @param item            the sku item adapter
     * @param itemClickAction callback run when one of the item actions is triggered
     * @param triggerListener optional trigger listener. If not provided,
     *                        then the purchase listener is used
     * @param subType         the item sub type used to pick the event feature
     * @param <T>             the SKU item adapter type
     * @return the same item parameter
     */
    public <T extends BaseItemAdapter<?, ?>> T bindItemActions(T item, Runnable itemClickAction, RecyclerAdapter.TriggerListener triggerListener, ItemSubType subType) {
        // Each listener pairs a report, performActionWithFeature, with a navigation,
        // performAction. Both check the guard separately, and performAction may run later after a
        // retry, so the guard is evaluated again at that time.
        ItemTriggerListener tryItem = new ItemTriggerListener(getActivity(),item,subType) {
            @Override
            protected void performActionWithFeature(SkuUnit2.SkuItem<?> skuItem, YMKFeatures.EventFeature eventFeature) {
                if (guard.pass()) {
                    panel.getListener().onMoreInfo(skuItem, eventFeature);
                }
            }
            @Override
            protected void performAction(SkuUnit2.SkuItem<?> skuItem) {
                if (guard.pass()) {
                    // Each of the four listeners sets this static flag just before dispatching.
                    EditViewActivity.skuActionLaunched = true;
                    dispatchMoreInfo(skuItem);
                }
            }
        };
        // Purchase listener; it is used only when no triggerListener override is given.
        ItemTriggerListener listener_actionable = new ItemTriggerListener(getActivity(),item,subType) {
            @Override
            protected void performActionWithFeature(SkuUnit2.SkuItem<?> skuItem, YMKFeatures.EventFeature eventFeature) {
                if (guard.pass()) {
                    panel.getListener().onPurchase(skuItem, eventFeature);
                }
            }

            @Override
            protected void performAction(SkuUnit2.SkuItem<?> skuItem) {
                if (guard.pass()) {
                    EditViewActivity.skuActionLaunched = true;
                    dispatchShoppingCart(skuItem);
                }
            }
        };
        // Despite its name, this listener handles free-sample clicks.
        ItemTriggerListener listener_learn_more = new ItemTriggerListener(getActivity(),item,subType) {
            @Override
            protected void performActionWithFeature(SkuUnit2.SkuItem<?> skuItem, YMKFeatures.EventFeature eventFeature) {
                if (guard.pass()) {
                    panel.getListener().onFreeSample(skuItem, eventFeature);
                }
            }

            @Override
            protected void performAction(SkuUnit2.SkuItem<?> skuItem) {
                if (guard.pass()) {
                    EditViewActivity.skuActionLaunched = true;
                    dispatchFreeSample(skuItem);
                }
            }
        };

        ItemTriggerListener listener_show_in_beautycircle = new ItemTriggerListener(getActivity(), item, subType) {
            @Override
            protected void performActionWithFeature(SkuUnit2.SkuItem<?> skuItem, YMKFeatures.EventFeature eventFeature) {
                if (guard.pass()) {
                    panel.getListener().onBeautyCircle(skuItem, eventFeature);
                }
            }

            @Override
            protected void performAction(SkuUnit2.SkuItem<?> skuItem) {
                if (guard.pass()) {
                    EditViewActivity.skuActionLaunched = true;
                    dispatchBeautyCircle(skuItem);
                }
            }
        };
        // One callback shared by all four listeners; it runs after the report and before the
        // network check.
        tryItem.setCallback(itemClickAction);
        listener_actionable.setCallback(itemClickAction);
        listener_learn_more.setCallback(itemClickAction);
        listener_show_in_beautycircle.setCallback(itemClickAction);
        item.setOnMoreInfoListener(tryItem);
        // A supplied triggerListener replaces purchase handling entirely, including the guard
        // check and the network check.
        item.setOnPurchaseListener(triggerListener != null ? triggerListener : listener_actionable);
        item.setOnFreeSampleListener(listener_learn_more);
        item.setOnBeautyCircleListener(listener_show_in_beautycircle);
        return item;
    }


    /**
     * EMPTY ignores the listener and release, and reports unhandled, so a barrier touch with it
     * always leaves delete mode.
     */
    public interface TouchCallback {
        TouchCallback EMPTY = new TouchCallback() {
            @Override
            public void setTouchListener(BarrierView.OnBarrierTouchListener listener) {
            }

            @Override
            public boolean isHandled() {
                return false;
            }

            @Override
            public void onRelease() {
            }
        };

        void setTouchListener(BarrierView.OnBarrierTouchListener listener);

        boolean isHandled();

        void onRelease();
    }

    public interface PermissionCheck {
        PermissionCheck ALWAYS = () -> true;

        boolean pass();
    }

    public <T extends BaseItemAdapter<?, ?>> T bindEditActions(T item, final TouchCallback touch) {
        // One barrier listener per binding, handed to the callback on every press
        final BarrierView.OnBarrierTouchListener barrierTouchListener = createBarrierTouchListener(touch, item);
        // A new press re-installs the same listener built once for this binding; returning true
        // consumes the event.
        item.setOnPressListener(triggerEvent -> {
            touch.setTouchListener(barrierTouchListener);
            return true;
        });

        item.setOnReleaseListener(triggerEvent -> {
            touch.onRelease();
            return true;
        });

        item.setOnDeleteListener(new DeleteItemListener(item, touch));
        return item;
    }


    static boolean isValidUri(URI uri) {
        return uri != null && !uri.toString().isEmpty();
    }

    /**
     * Owns the shared trigger flow: position check, item and feature lookup, report, callback,
     * then network-gated dispatch. Subclasses supply only the report and the dispatch.
     */
    public abstract static class ItemTriggerListener implements RecyclerAdapter.TriggerListener {
        private final Activity activity;
        private final BaseItemAdapter<?, ?> resource;
        private final ItemSubType subType;
        private Runnable callback;

        public ItemTriggerListener(Activity activity, BaseItemAdapter<?, ?> widgetInfo, ItemSubType subType) {
            this.activity = activity;
            this.resource = widgetInfo;
            this.subType = subType;
        }

        /**
         * A position of -1 is declined (returns false); any other position is consumed even when
         * nothing runs.
         */
        public final boolean onTrigger(RecyclerAdapter.TriggerEvent triggerEvent) {
            if (triggerEvent.getPosition() == -1) {
                return false;
            }
            SkuUnit2.SkuItem<?> skuItem = getItemHolder(triggerEvent);
            YMKFeatures.EventFeature eventFeature = getFeature(triggerEvent);
            // Enabled shop items skip the null-item check and always run; other items run only
            // when their model item exists.
            if (skuItem.isShopItem() && skuItem.isShopEnabled()) {
                runAction(skuItem, eventFeature);
                return true;
            } else if (isItemValid(skuItem)) {
                runAction(skuItem, eventFeature);
            }
            return true;
        }

        /**
         * The report and callback happen even when offline; only the dispatch waits for the
         * network.
         */
        private void runAction(SkuUnit2.SkuItem<?> skuItem, YMKFeatures.EventFeature eventFeature) {
            performActionWithFeature(skuItem, eventFeature);
            invokeCallback();
            checkNetworkAndRun(skuItem);
        }

        void setCallback(Runnable runnable) {
            this.callback = runnable;
        }

        private void invokeCallback() {
            if (this.callback != null) {
                this.callback.run();
            }
        }

        private static boolean isItemValid(SkuUnit2.SkuItem<?> skuItem) {
            if (skuItem.getItem() == null) {
                Log.error("ItemActionUnit", "SkuUnit.ItemHolder.getSkuItem() is null! It might be database/template broken issue. skuGUID=" + skuItem.getSkuId(), new Throwable("Sku item is null."));
                return false;
            }
            return true;
        }

        private void checkNetworkAndRun(SkuUnit2.SkuItem<?> skuItem) {
            // Consultation mode may allow offline dispatch. Otherwise Retry repeats this check and
            // shows a fresh dialog while still offline, and Cancel drops the dispatch.
            if (YMKNetworkAPI.isNetworkAvailable() || ConsultationModeUnit.isOfflineAllowed()) {
                performAction(skuItem);
            } else {
                new AlertDialog.Builder(activity).withDefaultStyle().setMessage(R.string.network_not_available).setPositiveButton(R.string.more_retry, (dialog, which) -> onRetryClicked(skuItem, dialog, which)).setNegativeButton(R.string.dialog_Cancel, null).setImmersive(ConsultationModeUnit.getInstance().isImmersive()).show();
            }
        }

        private void onRetryClicked(SkuUnit2.SkuItem skuItem, DialogInterface dialogInterface, int i) {
            checkNetworkAndRun(skuItem);
        }

        private SkuUnit2.SkuItem<?> getItemHolder(RecyclerAdapter.TriggerEvent triggerEvent) {
            // Assumes every adapter row is a BaseItem; another row type throws ClassCastException.
            return ((BaseItemAdapter.BaseItem) this.resource.getItem(triggerEvent.getPosition())).getItemHolder();
        }

        private YMKFeatures.EventFeature getFeature(RecyclerAdapter.TriggerEvent triggerEvent) {

            // Example: a FACE_CONTOUR row bound with a sub type reports that sub type's feature;
            // with a null sub type, or for any other mode, the beauty mode's feature is used.
            BeautyMode beautyMode = ((BaseItemAdapter.BaseItem) this.resource.getItem(triggerEvent.getPosition())).getBeautyMode();
            if ((beautyMode == BeautyMode.FACE_CONTOUR || beautyMode == BeautyMode.EYE_LASHES) && this.subType != null) {
                return this.subType.getEventFeature();
            }
            return beautyMode.getEventFeature();
        }

        protected abstract void performAction(SkuUnit2.SkuItem<?> skuItem);

        protected abstract void performActionWithFeature(SkuUnit2.SkuItem<?> skuItem, YMKFeatures.EventFeature eventFeature);
    }

    private BarrierView.OnBarrierTouchListener createBarrierTouchListener(final TouchCallback touch, final BaseItemAdapter<?, ?> item) {
        // Touches flagged alterRecObj are passed on unconsumed before onBarrierTouch is reached.
        return (View view, MotionEvent motionEvent, boolean alterRecObj) -> {
            if (alterRecObj) {
                return false;
            }
            return onBarrierTouch(touch, item, view, motionEvent, alterRecObj);
        };
    }
    private static boolean onBarrierTouch(TouchCallback touch, BaseItemAdapter<?, ?> item, View view, MotionEvent motionEvent, boolean onPopupView) {
        if (onPopupView) {
            return false;
        }
        // The touch is released first; delete mode ends only if the callback reports it did not
        // handle the touch.
        touch.onRelease();
        if (!touch.isHandled()) {
            item.leaveDeleteMode();
        }
        return true;
    }
    /**
     * Delete flow: an async check decides whether to warn, an optional confirm dialog follows,
     * then the row is deleted.
     */
    private final class DeleteItemListener<T extends BaseItemAdapter<?, ?>> implements RecyclerAdapter.TriggerListener {

        final T item;
        final TouchCallback action;

        private DeleteItemListener(T item, TouchCallback action) {
            this.item = item;
            this.action = action;
        }

        private void deleteAndRefresh(String guid) {
            deleteFromDb(guid);
            // Once the last deletable row is gone, the touch is released and delete mode ends
            // without a further tap.
            if (item.isDeleteMode() && !item.hasDeletableItems()) {
                action.onRelease();
                item.leaveDeleteMode();
            }
        }

        private void deleteFromDb(final String guid) {
            // Computes the new selection before the row is removed. Example: selected 3, deleting
            // 1 gives 2; selected 0, deleting 0 gives -1, clamped to 0. With no selection (-1) the
            // selection is cleared.
            final int selectedPosition = item.getSelectedPosition();
            final int deletePosition = item.indexOf(guid);
            boolean itemIsSelected = selectedPosition == deletePosition;
            if (selectedPosition == -1) {
                item.clearSelection();
            } else {
                int selectionTarget = selectedPosition;
                if (deletePosition >= 0 && selectedPosition >= deletePosition) {
                    --selectionTarget;
                }
                if (selectionTarget < 0) {
                    selectionTarget = 0;
                }
                item.setSelectedPosition(selectionTarget);
            }
            // The stored deletion runs asynchronously and its result is only logged; the row
            // removal below does not wait for it.
            PanelDataCenter.deleteItem(isDeleteAllowed(), guid).subscribe(aBoolean -> logDeleteResult(guid, aBoolean), RxSchedulers.ERROR_CONSUMER);
            removeAt(deletePosition, itemIsSelected, guid);
        }

        private static void logDeleteResult(String guid, Boolean aBoolean) throws Exception {
            Log.debug("ItemActionUnit", "deleteFromDb " + guid + ": " + aBoolean);
        }

        protected void removeAt(final int deletePosition, final boolean itemIsSelected, final String guid) {
            item.removeItem(deletePosition);
            Log.debug("OnItemDeleted", " deletePosition: " + deletePosition);
            // Hooks run after the row is removed, in fixed order, each told whether the deleted
            // row was selected.
            onItemDeleted(itemIsSelected, guid);
            openDownloadOrSkip(itemIsSelected, guid);
        }

        @Override
        public boolean onTrigger(RecyclerAdapter.TriggerEvent triggerEvent) {
            final int position = triggerEvent.getPosition();
            final String guid = ((BaseItemAdapter.BaseItem) item.getItem(position)).getGuid();
            // isDeleteAllowed picks between the full warning check and the simple one, and is
            // passed on to the deletion itself.
            final Observable<Boolean> canDelete = isDeleteAllowed() ? PanelDataCenter.checkDeleteWarning(guid) : PanelDataCenter.checkDeleteWarningSimple(guid);
            // The result is handled on the main thread because it may show a dialog and change the
            // adapter.
            canDelete.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(canDelete2 -> confirmDelete(guid, canDelete2), RxSchedulers.ERROR_CONSUMER);
            return true;
        }

        private void confirmDelete(String guid, Boolean canDelete) throws Exception {
            // A true result asks the user first, and "No" leaves the item untouched; a false
            // result deletes immediately.
            if (canDelete) {
                new AlertDialog.Builder(getActivity()).withDefaultStyle().setMessage(R.string.beautifier_download_delete_warning).setPositiveButton(R.string.btn_yes, (di, which) -> onDeleteConfirmed(guid, di, which)).setNegativeButton(R.string.btn_no, null).show();
            } else {
                deleteAndRefresh(guid);
            }
        }
        private void onDeleteConfirmed(String guid, DialogInterface dialogInterface, int i) {
            deleteAndRefresh(guid);
        }
    }

    /**
     * Overridable; the default always allows deletion.
     */
    protected boolean isDeleteAllowed() {
        return true;
    }

    protected void onItemDeleted(boolean selected, String guid) {
    }

    /**
     * The same notice under the name the eye shadow panel's unit overrides (it removes the
     * deleted palette's look and selects a neighbour).
     */
    protected void openDownloadOrSkip(boolean selected, String guid) {
    }

    /**
     * All four dispatchers forward to the current action with the panel's activity at the moment
     * of dispatch.
     */
    private void dispatchShoppingCart(SkuUnit2.SkuItem<?> skuItem) {
        action.openShoppingCart(getActivity(),skuItem);
    }

    private void dispatchFreeSample(SkuUnit2.SkuItem<?> skuItem) {
        action.openFreeSample(getActivity(),skuItem);
    }

    private void dispatchMoreInfo(SkuUnit2.SkuItem<?> skuItem) {
        action.openMoreInfo(getActivity(),skuItem);
    }

    private void dispatchBeautyCircle(SkuUnit2.SkuItem<?> skuItem) {
        action.openInBeautyCircle(getActivity(),skuItem);
    }

    private Activity getActivity() {
        return this.panel.getActivity();
    }

    /**
     * The sku set shown as the selected sku: its metadata, the selected pattern's guid and the
     * feature it belongs to.
     */
    public static final class SkuSetInfo {
        private final face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata sku;
        private final String patternGuid;
        private final BeautyMode beautyMode;

        /**
         * Values are stored as given, with no null checks.
         */
        public SkuSetInfo(face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata sku, String patternGuid, BeautyMode beautyMode) {
            this.sku = sku;
            this.patternGuid = patternGuid;
            this.beautyMode = beautyMode;
        }

        public face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata getSku() {
            return sku;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }
    }
}
