package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.state;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.InitResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;

import java.util.List;
import java.util.Map;

/**
 * "New" badges: for each kind of content, the newest id the server has and the newest id the user
 * has seen. Content with an id above the seen one is new. Both are kept in preferences.
 */
public class NewBadgeState {
    /** Kinds of content that carry a badge. */
    public enum BadgeItemType {
        NoticeItem,
        ExtrasItem
    }

    /** Pages that show badges, each for one kind of content. */
    public enum BadgeViewType {
        NoticeView(BadgeItemType.NoticeItem),
        ExtrasView(BadgeItemType.ExtrasItem);

        final BadgeItemType itemType;

        BadgeViewType(BadgeItemType itemType) {
            this.itemType = itemType;
        }
    }

    private final NetworkManager manager;

    public NewBadgeState(NetworkManager manager) {
        this.manager = manager;
    }

    private static String serverKey(BadgeItemType type) {
        return "BADGE_SERVER_ID_" + type.name();
    }

    private static String seenKey(BadgeItemType type) {
        return "BADGE_SEEN_ID_" + type.name();
    }

    public long getServerId(BadgeItemType type) {
        return PreferenceHelper.getLong(serverKey(type), 0L);
    }

    public long getLastSeenId(BadgeViewType view) {
        return PreferenceHelper.getLong(seenKey(view.itemType), 0L);
    }

    /** True when the server has content of this kind newer than what was seen. */
    public boolean hasNew(BadgeViewType view) {
        return getServerId(view.itemType) > getLastSeenId(view);
    }

    /** Takes the newest ids from a status response; a null response changes nothing. */
    public void update(CategoryResponse status) {
        if (status == null) {
            return;
        }
        PreferenceHelper.putLong(serverKey(BadgeItemType.NoticeItem), status.getNoticeId());
        PreferenceHelper.putLong(serverKey(BadgeItemType.ExtrasItem), status.getExtrasId());
    }

    /** Takes the newest ids the init response names ("noticeId", "extrasId"), when it has them. */
    public void updateServerValue(InitResponse response) {
        if (response == null || response.getJson() == null) {
            return;
        }
        if (response.getJson().has("noticeId")) {
            PreferenceHelper.putLong(serverKey(BadgeItemType.NoticeItem), response.getJson().optLong("noticeId"));
        }
        if (response.getJson().has("extrasId")) {
            PreferenceHelper.putLong(serverKey(BadgeItemType.ExtrasItem), response.getJson().optLong("extrasId"));
        }
    }

    /**
     * Takes the newest item id of each category of a content page (the key names the page), so
     * the page can tell which categories have new items.
     */
    public void update(Object key, Map<Long, Long> maxIdByCategory) {
        for (Map.Entry<Long, Long> entry : maxIdByCategory.entrySet()) {
            PreferenceHelper.putLong("BADGE_MAX_ID_" + key + "_" + entry.getKey(), entry.getValue());
        }
    }

    public void updateMaxIds(Object key, Map<Long, Long> maxIdByCategory) {
        update(key, maxIdByCategory);
    }

    /** The newest item id of the page's category that the user has seen; 0 before any visit. */
    public long getLastVisitId(Object key, long categoryId) {
        return PreferenceHelper.getLong("BADGE_VISITED_ID_" + key + "_" + categoryId, 0L);
    }

    /** Marks the category's newest item (as update last gave it) as seen. */
    public void clearNewFlag(Object key, long categoryId) {
        long maxId = PreferenceHelper.getLong("BADGE_MAX_ID_" + key + "_" + categoryId, 0L);
        PreferenceHelper.putLong("BADGE_VISITED_ID_" + key + "_" + categoryId, Math.max(maxId, getLastVisitId(key, categoryId)));
    }

    /** Marks everything the server has of these kinds as seen. */
    public void markSeen(List<BadgeItemType> types) {
        for (BadgeItemType type : types) {
            PreferenceHelper.putLong(seenKey(type), getServerId(type));
        }
    }
}
