/*
 * Lists a user's saved looks in a RecyclerView and lets each row be deleted while edit mode is on.
 * The row list is built once, at construction, either from the given look ids or, when none are
 * given, from the ids stored for the user. Only ids that PanelDataCenter still lists as custom
 * looks are kept, in reverse of the input order. A delete runs on an io thread and then removes
 * the row on the main thread. Whatever the outcome, it then posts a refresh that reports the new
 * count to the listener and redraws the list.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.history;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.TaskDispatcher;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.LookEffectItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.unit.PlaceholderUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class CallingHistorySavedLooksAdapter extends RecyclerAdapter<CallingHistorySavedLooksAdapter.SavedLookViewHolder> {

    private static final String TAG = "CallingHistorySavedLooksAdapter";

    /**
     * User whose saved look store is read and updated; both loading and deletion use it.
     */
    private final long userId;
    /**
     * Backing rows for getItemCount, binding and getItem. After construction, only a completed
     * delete changes this list, and it does so on the main thread.
     */
    private final List<LookEffectItem> lookItems = new ArrayList<>();
    private SavedLookHeaderItem.Listener listener;
    private boolean editMode;

    CallingHistorySavedLooksAdapter(Activity activity, long userId, List<String> lookIds) {
        super(activity, Arrays.asList(ViewType.values()));
        this.userId = userId;
        // A null or empty id list means show everything stored for this user; a non-empty list
        // limits the rows to those ids.
        if (CollectionUtils.isEmpty(lookIds)) {
            loadUserLooks(userId);
        } else {
            loadLookIds(lookIds);
        }
    }

    /**
     * Unlike loadUserLooks, ids that fail a check are only logged or skipped here; nothing is
     * removed from the store.
     */
    private void loadLookIds(List<String> lookIds) {
        lookItems.clear();

        List<String> validLookIds = PanelDataCenter.getLookIdsByTypesAndModes(ImmutableList.of(YMKPrimitiveData.SourceType.CUSTOM), ImmutableList.of(PanelDataCenter.SupportMode.ALL));

        // Reversed so the last input id becomes the first row; for example, [a, b, c] is shown as
        // c, b, a.
        for (String id : Lists.reverse(lookIds)) {
            LookEffectItem item = new LookEffectItem.SavedLookItem(id);
            if (!validLookIds.contains(id)) {
                Log.e(TAG, "look is marked as deleted, ID=" + id);
            } else if (id.equals(item.getId())) {
                lookItems.add(item);
            }
        }
    }

    /**
     * Loads the ids saved for this user. An id whose look no longer resolves is removed from the
     * store, while an id that is only absent from the custom look list is logged and kept.
     */
    private void loadUserLooks(long userId) {

        lookItems.clear();

        List<String> lookIds = PreferenceHelper.SavedLookStore.getLookIds(userId);

        List<String> validLookIds = PanelDataCenter.getLookIdsByTypesAndModes(ImmutableList.of(YMKPrimitiveData.SourceType.CUSTOM), ImmutableList.of(PanelDataCenter.SupportMode.ALL));

        for (String id : Lists.reverse(lookIds)) {
            LookEffectItem item = new LookEffectItem.SavedLookItem(id);
            if (!validLookIds.contains(id)) {
                Log.e(TAG, "look is marked as deleted, ID=" + id);
            } else if (!id.equals(item.getId())) {
                // 查看look是否存在
                Log.e(TAG, "look doesn't exist ID=" + id);
                // Remove the missing look from the stored list
                PreferenceHelper.SavedLookStore.removeLookId(userId, id);
            } else {
                lookItems.add(item);
            }
        }
    }

     // 创建删除任务
    private Completable createDeleteCompletable(LookEffectItem item){
        // Nothing runs until the Completable is subscribed. deleteLook runs on the io scheduler,
        // and the row is removed on the main thread only on success. doFinally posts a count
        // refresh on success and on error alike.
        return Completable.fromAction(() -> deleteLook(item))

                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> lookItems.remove(item))
                .doFinally( ()-> postNotifyCount());
    }


    /**
     * Order is look data, then the store entry, then the in-memory list on the main thread. If deleteLookWithPatterns
     * throws, the later steps are skipped and the row stays listed.
     */
    private void deleteLook(LookEffectItem item) throws Exception{
        PanelDataCenter.deleteLookWithPatterns(item.getId(), false);
        PreferenceHelper.SavedLookStore.removeLookId(userId, item.getId());
    }

    /**
     * Schedules notifyCountChanged through TaskDispatcher; the throws clause lets this method
     * serve as the Action given to doFinally.
     */
    private void postNotifyCount()throws Exception{
        TaskDispatcher.dispatch(()-> notifyCountChanged());
    }

    /**
     * Reports the size after removal, so a listener sees 0 when the last saved look is deleted,
     * then redraws every row.
     */
    private void notifyCountChanged(){
        if (listener != null) {
            listener.onItemSizeChanged(lookItems.size());
        }
        notifyDataSetChanged();
    }

    void setListener(SavedLookHeaderItem.Listener listener) {
        this.listener = listener;
    }


    // 获得项目
    public LookEffectItem getItem(int position) {
        // Guards the index: an out-of-range position, such as -1 or size(), is logged and returns
        // null, so callers must handle null.
        if(position >= 0 && position < lookItems.size()) {

            return lookItems.get(position);
        } else{

            Log.e(TAG, "[getItem] lookItems.size()="+lookItems.size()+" get position="+position);
            return null;
        }
    }





    boolean isEditMode() {
        return editMode;
    }

    /**
     * Only stores the flag; delete buttons change when rows are next bound, so callers must
     * trigger a redraw for the change to show.
     */
    void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public int getItemCount() {
        return lookItems.size();
    }

    @Override
    public void onBindViewHolder(SavedLookViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Reads the list directly, unlike getItem, so binding relies on position being below
        // getItemCount.
        LookEffectItem item = lookItems.get(position);
        holder.nameText.setText(item.getName());

        // Setup the image
        item.loadImage(holder.thumbnail);

        // Delete buttons show only in edit mode, and the flag is read at bind time.
        holder.deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);

        // setup the listeners
        holder.deleteButton.setOnClickListener((view) -> onDeleteClicked(item, view));
    }

    // 触发删除
    private void onDeleteClicked(LookEffectItem item, View view) {
        // Subscribing starts the delete. The callbacks only log, because row removal and the
        // refresh happen inside the Completable.
        createDeleteCompletable(item).subscribe(() -> logDeleteSuccess(),e -> logDeleteError(e));
    }

    private static void logDeleteSuccess() throws  Exception{
        Log.d(TAG, "[onItemDeleteListener] item deleted");
    }

    private static void logDeleteError(Throwable throwable) throws  Exception{
        Log.e(TAG, "[onItemDeleteListener] delete failed", throwable);
    }

    static class SavedLookViewHolder extends RecyclerAdapter.TriggerEvent {

        private final ImageView thumbnail;
        private final TextView nameText;
        private final View deleteButton;

        public SavedLookViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.saved_look_item_thumbnail);
            nameText = (TextView) itemView.findViewById(R.id.saved_look_item_name);
            deleteButton =  itemView.findViewById(R.id.saved_look_item_delete_btn);
            // This placeholder stays until the bound item's image loads in onBindViewHolder.
            thumbnail.setImageResource(PlaceholderUnit.getPlaceholderResId());
        }
    }

    enum ViewType implements RecyclerAdapter.ViewTypeFactory<SavedLookViewHolder> {
        LOOK {
            @Override
            public SavedLookViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // There is a single view type, so every row uses saved_look_item, inflated against
                // the parent without being attached to it.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.saved_look_item, parent, false);
                return new SavedLookViewHolder(view);
            }
        }
    }
}
