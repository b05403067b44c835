/*
 * Backs an expandable list of notices in which each group row shows one notice and its single
 * child row shows the notice's description and action button. Notices load in pages. The
 * constructor fetches through the notice cache, and getGroupView asks for the next page whenever
 * the last loaded row is drawn. Both paths end in loadSuccess, which appends new ids to groupIds
 * and stores entities in entriesById, or in loadError, which empties the list and shows an error.
 * Each request is registered with the activity as a disposable and wrapped in an activity guard.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.NoticeItemClick;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.NoticeItemUrlClick;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.notice.NoticeEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.NoticeListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.state.NewBadgeState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NoticeCacheBuilder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NoticeCacheQuery;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLogger;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeAdapter extends BaseExpandableListAdapter {
    private final BaseFragmentActivity activity;
    private final View.OnClickListener groupClickListener;
    /**
     * Display order of the notices. Each group position maps to an id here, and the entity is
     * looked up in entriesById. An id enters this list only the first time it is seen.
     */
    private final List<Long> groupIds = new ArrayList<>();
    /**
     * Supplies the last-seen notice id that decides which rows show the new icon.
     */
    private final NetworkManager badgeManager = NetworkManager.getInstance();
    private final Map<Long, NoticeEntity> entriesById = new HashMap<>();
    /**
     * Starts true so the first page can trigger another. loadSuccess sets it false once a page
     * adds nothing new.
     */
    private boolean hasMore = true;
    private long latestTimestamp;
    /**
     * Group count at which the last paging request was sent. getGroupView compares it with the
     * current count so that each list size triggers at most one request.
     */
    private int requestedCount;

    /**
     * Appends the returned notices in order, skipping ids already held. A page with no new notices
     * sets hasMore to false, which stops getGroupView from asking for further pages.
     */
    private final Consumer<NoticeListResponse> loadSuccess = new Consumer<NoticeListResponse>() {
        @Override
        public void accept(NoticeListResponse response) {
            Collection<NoticeEntity> entries = response.getNotices();
            int added = 0;
            for (NoticeEntity entry : entries) {
                if (!entriesById.containsKey(entry.getId())) {
                    groupIds.add(entry.getId());
                    added++;
                }
                // Runs for known ids too, so a repeated notice replaces the stored entity with the
                // one just returned while keeping its place in the list.
                entriesById.put(entry.getId(), entry);
            }
            hasMore = added > 0;
            if (latestTimestamp != response.getTotalCount()) {
                latestTimestamp = response.getTotalCount();
            }
            notifyDataSetChanged();
        }
    };

    private final Consumer<Throwable> loadError = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable e) throws Exception {
            // The cause, not the throwable itself, is handed to parseError. showError then clears
            // the visible list.
            showError(YMKNetworkAPI.parseError(e.getCause()));
        }
    };

    private final View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the group position, set by getChildView on each bind, so a recycled child
            // view still resolves to the notice it currently shows.
            int groupPosition = (int) v.getTag();

            NoticeEntity entity = (NoticeEntity) getGroup(groupPosition);
            String actionUrl = entity.getActionUrl();
            // The click event is sent before the launch is tried, so it is recorded even when the
            // action URL cannot be opened.
            new NoticeItemUrlClick(entity.getId()).send();
            try {
                ActionUrlHelper.startActivityByActionUrl(actionUrl, Globals.getInstance().getActivity(Globals.ActivityType.Notice), new Intent());
            } catch (Throwable e) {
                Log.logException("NoticeItemAdapter", "ActionUrlHelper.startActivityByActionUrl failed", e);
                ConsultationLogger.logWarning("NoticeItemAdapter", "ActionUrlHelper.startActivityByActionUrl failed", e);
                ActionUrlHelper.showErrorDialog(activity, R.string.Message_Dialog_unsupported_deeplink, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }
    };

    public NoticeAdapter(BaseFragmentActivity activity, final View.OnClickListener clickListener) {
        this.activity = activity;
        groupClickListener = clickListener;

        // Loading starts during construction, so the waiting indicator appears as soon as the
        // adapter is created.
        loadNotices();
    }

    private void loadNotices() {
        showWaiting();

        activity.addDisposable(new NoticeCacheBuilder()
                .withActivity(activity)
                .build()
                .flatMap(new Function<CategoryResponse, SingleSource<NoticeListResponse>>() {
                    @Override
                    public SingleSource<NoticeListResponse> apply(CategoryResponse categoryResponse) throws Exception {
                        return buildNoticeRequest();
                    }
                })
                .compose(RxHangUpSingle.of(ActivityGuard.from(activity)))
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        hideWaiting();
                    }
                })
                .subscribe(loadSuccess, loadError)
        );
    }

    private Single<NoticeListResponse> buildNoticeRequest() {
        // Asks for one more notice than is held. With 10 groups the limit is 11. loadSuccess skips
        // the 10 known ids and appends only new ones, and if none come back hasMore turns false.
        int noticeLimit = groupIds.size() + 1;
        return new NoticeCacheQuery(new Date(0), noticeLimit)
                .withActivity(activity)
                .build();
    }

    @Override
    public int getGroupCount() {
        return groupIds.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // Every notice has exactly one child, the detail row built by getChildView.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        long groupId = getGroupId(groupPosition);
        // Returns null when the id has no stored entity. getGroupView then skips setting the
        // feature and date.
        if (entriesById.containsKey(groupId)) {
            return entriesById.get(groupId);
        }
        return null;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Sends the item-click event each time a group is expanded, provided its entity is
        // present.
        long groupId = getGroupId(groupPosition);
        NoticeEntity entity = entriesById.get(groupId);
        if (entity != null) {
            long id = entity.getId();
            new NoticeItemClick(id).send();
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions outside 0..size-1 throw from List.get.
        return groupIds.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        NoticeEntity entity = (NoticeEntity) getGroup(groupPosition);
        Long groupId = getGroupId(groupPosition);

        // A recycled view is cast to NoticeGridItem, since this adapter creates only that type for
        // group rows.
        NoticeGridItem rv = (convertView != null) ? (NoticeGridItem) convertView : new NoticeGridItem(activity);
        rv.setTag(groupPosition);

        // Ids above the last seen notice id get the new icon. With a last seen id of 40, notice 42
        // shows it and notice 38 does not.
        long readState = badgeManager.getBadgeState().getLastSeenId(NewBadgeState.BadgeViewType.NoticeView);
        rv.setNewIconVisibility((groupId > readState) ? View.VISIBLE : View.INVISIBLE);

        if (entity != null) {
            rv.setFeature(entity.getFeature());
            rv.setDate(entity.getDate().toString());
        }

        // Request the next page once the last loaded group is shown.
        if (hasMore && (groupPosition >= getGroupCount() - 1) && (requestedCount != getGroupCount())) {
            // Recording the count before subscribing stops redraws of the same last row from
            // sending duplicate requests. With 10 groups the request goes out once, and another is
            // sent only after the count changes.
            requestedCount = getGroupCount();
            // Unlike loadNotices, no waiting indicator is shown here. hideWaiting checks isWaiting
            // first, so the finally step does nothing when no indicator is up.
            activity.addDisposable(buildNoticeRequest()
                    .compose(RxHangUpSingle.of(ActivityGuard.from(activity)))
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            hideWaiting();
                        }
                    })
                    .subscribe(loadSuccess, loadError));
        }

        // The arrow follows the expansion state passed in, because the view may be recycled from a
        // row in the other state.
        if (isExpanded) {
            rv.showArrowUp();
        } else {
            rv.showArrowDown();
        }
        return rv;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        NoticeEntity entity = (NoticeEntity) getChild(groupPosition, childPosition);

        NoticeGridItemChild rv;
        // The action listener is attached only when a view is created. Recycled views keep it, and
        // the tag set below points it at the current group.
        if (convertView != null) {
            rv = (NoticeGridItemChild) convertView;
        } else {
            rv = new NoticeGridItemChild(activity);
            rv.setActionOnclickListener(actionClickListener);
        }
        rv.setTag(groupPosition);
        rv.setFeatureDescription(entity.getFeatureDescription());
        rv.setActionName(entity.getActionName());
        rv.setActionVisible(true);

        return rv;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable; the action button handles its own clicks.
        return false;
    }

    private void showWaiting() {
        ActivityStateHelper.showWaiting(Globals.ActivityType.Notice, R.id.noticeWaitingCursorContainer);
    }

    private void hideWaiting() {
        // Guarded so that calls arriving when no indicator is shown, as after paging requests,
        // have no effect.
        if (ActivityStateHelper.isWaiting(Globals.ActivityType.Notice)) {
            ActivityStateHelper.hideWaiting(Globals.ActivityType.Notice);
        }
    }

    private void showError(String message) {
        // The list is cleared before the error state appears, and groupClickListener is passed on
        // as the error view's click handler.
        clearGroups();
        ActivityStateHelper.showError(Globals.ActivityType.Notice, groupClickListener, message);
    }


    /**
     * Only the id list is emptied, so getGroupCount drops to zero while entriesById keeps its
     * entities.
     */
    public void clearGroups() {
        groupIds.clear();
        notifyDataSetChanged();
    }
}
