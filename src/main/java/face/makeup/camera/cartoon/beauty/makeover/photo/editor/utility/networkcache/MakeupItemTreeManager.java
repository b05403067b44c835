/*
 * Keeps, for each display mode, a category status, a category tree and a makeup status info. All
 * three are loaded from that mode's JSON preference cache when the singleton is created, and
 * update replaces and re-saves all three together. Item and sub-category lookups search the tree
 * breadth-first for a node, then look up the same id in the status hierarchy to attach the mode
 * and enabled flag. A shared map records the largest makeup id under every tree node and is
 * refreshed whenever a tree is loaded or replaced. Public methods synchronize on the single
 * instance, so lookups don't interleave with update.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache;

import com.pf.common.a.CacheTypes;
import com.pf.common.cache.provider.JsonPreferenceCacheProvider;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MKCategoryV2Status;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.CategoryResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.TreeResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public enum MakeupItemTreeManager {
    INSTANCE;

    /**
     * Status per mode; a missing key means nothing was cached, parsing failed or the last update
     * carried no status.
     */
    private final Map<DisplayMakeupType, MKCategoryV2Status> mLocalStatusMap;
    private final Map<DisplayMakeupType, TreeResponse.CategoryTree> mLocalTreeMap;
    private final Map<DisplayMakeupType, CategoryResponse.MKStatusInfo> mMKStatus;
    /**
     * Maps a node's category id to the largest makeup id found under that node; all modes write
     * into this one map, and this class only adds or overwrites entries.
     */
    private final Map<Long, Long> mCategoryMaxIdMap;

    MakeupItemTreeManager() {
        mLocalStatusMap = new EnumMap<DisplayMakeupType, MKCategoryV2Status>(DisplayMakeupType.class);
        mLocalTreeMap = new EnumMap<DisplayMakeupType, TreeResponse.CategoryTree>(DisplayMakeupType.class);
        mMKStatus = new EnumMap<DisplayMakeupType, CategoryResponse.MKStatusInfo>(DisplayMakeupType.class);

        for (DisplayMakeupType type : DisplayMakeupType.values()) {
            // Each of the three parts is parsed on its own, so a bad or missing part only leaves
            // that part out; the parse helpers return null on any exception.
            final JSONObject json = type.getCache().getJson();
            MKCategoryV2Status status = parseStatus(json);
            if (status != null) {
                mLocalStatusMap.put(type, status);
            }

            TreeResponse.CategoryTree tree = parseTree(json);
            if (tree != null) {
                mLocalTreeMap.put(type, tree);
            }

            CategoryResponse.MKStatusInfo info = parseMkStatus(json);
            if (info != null) {
                mMKStatus.put(type, info);
            }
        }

        // Created before the second loop because computeMaxId writes into it; when the same node
        // id occurs in several modes' trees, the mode processed last in declaration order (All,
        // Edit, Live) sets its value.
        mCategoryMaxIdMap = new HashMap<Long, Long>();
        for (DisplayMakeupType type : DisplayMakeupType.values()) {
            if (mLocalTreeMap.get(type) != null) {
                updateMaxIds(mLocalTreeMap.get(type));
            }
        }
    }

    /**
     * Each mode is bound to its own JSON preference cache, which holds that mode's mk_status,
     * status and tree under those keys.
     */
    public enum DisplayMakeupType {
        All(CacheProviders.JSONCacheProviders.INSTANCE.fullTree),
        Edit(CacheProviders.JSONCacheProviders.INSTANCE.editTree),
        Live(CacheProviders.JSONCacheProviders.INSTANCE.liveTree);

        private final JsonPreferenceCacheProvider mCache;

        DisplayMakeupType(final JsonPreferenceCacheProvider cache) {
            mCache = cache;
        }

        public JsonPreferenceCacheProvider getCache() {
            return mCache;
        }
    }

    public static class SubCategory {
        public long categoryId;
        public String name = "";
        public long sortOrder;
    }

    public static class MakeupItem {
        public long itemId;
        public long sequence;
        public boolean enabled;
        public MKCategoryV2Status.CategoryMode mode;
    }

    /**
     * True only when all three parts are cached and both cached versions reach the requested ones;
     * with cached status version 5 and makeup version 3, a request for (5, 4) gives false because
     * 3 < 4.
     */
    public synchronized boolean isUpToDate(DisplayMakeupType type, long treeVersion, long makeupVersion) {
        return (mLocalTreeMap.get(type) != null && mLocalStatusMap.get(type) != null && mMKStatus.get(type) != null) &&
                (getLocalVersion(type) >= treeVersion && getMkVersion(type) >= makeupVersion);
    }

    /**
     * Returns -1 when no status is cached, so it compares below any non-negative version.
     */
    private synchronized long getLocalVersion(DisplayMakeupType type) {
        MKCategoryV2Status s = mLocalStatusMap.get(type);
        return s == null ? -1 : s.getVersion();
    }

    private synchronized long getMkVersion(DisplayMakeupType type) {
        CategoryResponse.MKStatusInfo s = mMKStatus.get(type);
        return s == null ? -1 : s.getVersion();
    }

    /**
     * Replaces all three parts for the mode: a null category removes both the status and the
     * makeup info, and a null tree removes the tree, so no part from an earlier update survives
     * beside new ones.
     */
    public synchronized void update(DisplayMakeupType type, CategoryResponse category, TreeResponse.CategoryTree tree) throws JSONException {
        final MKCategoryV2Status status = category != null ? category.getCategoryStatus() : null;
        final CategoryResponse.MKStatusInfo info = category != null ? category.getMKStatus() : null;
        if (status != null) {
            mLocalStatusMap.put(type, status);

        } else {
            mLocalStatusMap.remove(type);
        }

        if (tree != null) {
            mLocalTreeMap.put(type, tree);
        } else {
            mLocalTreeMap.remove(type);
        }

        if (info != null) {
            mMKStatus.put(type, info);
        } else {
            mMKStatus.remove(type);
        }

        // Max ids are only added for the new tree; ids from a previous tree that no longer appear
        // keep their old entries.
        if (mLocalTreeMap.get(type) != null) {
            updateMaxIds(mLocalTreeMap.get(type));
        }

        // Missing parts are stored as empty objects under the same keys, and the record overwrites
        // the mode's cache; if building it throws, the in-memory maps have already changed while
        // the stored cache keeps its old content.
        final JSONObject json = new JSONObject();
        json.put("mk_status", info != null ? info.toJSON() : new JSONObject());
        json.put("status", status != null ? status.toJSON() : new JSONObject());
        json.put("tree", tree != null ? tree.getJson() : new JSONObject());
        type.getCache().putJson(json);
    }

    /**
     * categoryId -1 takes the top-level nodes; any other id takes the sub-category nodes of the
     * first matching node, and an unknown id gives an empty list. Mode and enabled come from the
     * status item with the same id, otherwise they stay null and false.
     */
    public synchronized List<MakeupItem> getMakeupItems(DisplayMakeupType type, long categoryId) {
        final TreeResponse.CategoryTree tree = mLocalTreeMap.get(type);
        final MKCategoryV2Status status = mLocalStatusMap.get(type);
        if (tree == null || status == null) {
            return new ArrayList<MakeupItem>();
        }

        final List<MakeupItem> result = new ArrayList<MakeupItem>();
        List<TreeResponse.TreeNode> itemNodes = getChildItems(tree, categoryId);
        if (itemNodes != null) {
            for (int i = 0, count = itemNodes.size(); i < count; ++i) {
                final TreeResponse.TreeNode node = itemNodes.get(i);
                if (node != null) {
                    MakeupItem item = new MakeupItem();
                    item.itemId = node.getCategoryId();
                    item.sequence = node.getSequence();
                    final MKCategoryV2Status.CategoryItem statusNode =
                            findStatusItem(status, item.itemId);
                    if (statusNode != null) {
                        item.mode = statusNode.getMode();
                        item.enabled = statusNode.isEnabled();
                    }
                    result.add(item);
                }
            }
        }

        return result;
    }

    /**
     * Searches the whole tree, not only the top level; returns null when the tree or status is
     * missing or the id isn't found.
     */
    public synchronized MakeupItem getMakeupItem(DisplayMakeupType type, long itemId) {
        final TreeResponse.CategoryTree tree = mLocalTreeMap.get(type);
        final MKCategoryV2Status status = mLocalStatusMap.get(type);
        if (tree == null || status == null) {
            return null;
        }
        MakeupItem result = null;
        TreeResponse.TreeNode itemNode = findTreeItem(tree, itemId);
        if (itemNode != null) {
            result = new MakeupItem();
            result.itemId = itemNode.getCategoryId();
            result.sequence = itemNode.getSequence();
            final MKCategoryV2Status.CategoryItem statusNode =
                    findStatusItem(status, result.itemId);
            if (statusNode != null) {
                result.mode = statusNode.getMode();
                result.enabled = statusNode.isEnabled();
            }
        }
        return result;
    }

    /**
     * Builds one SubCategory per non-null makeup item of the node with this id, from its mk id,
     * name and sort order; the list is empty when the tree or status is missing, the id isn't
     * found or the node has no items.
     */
    public synchronized List<SubCategory> getSubCategories(DisplayMakeupType type, long categoryId) {
        final TreeResponse.CategoryTree tree = mLocalTreeMap.get(type);
        final MKCategoryV2Status status = mLocalStatusMap.get(type);
        if (tree == null || status == null) {
            return new ArrayList<SubCategory>();
        }
        final List<SubCategory> result = new ArrayList<SubCategory>();
        TreeResponse.TreeNode categoryNode = findTreeItem(tree, categoryId);
        if (categoryNode != null) {
            List<TreeResponse.TreeItem> subCategories = categoryNode.getMakeupItems();
            if (subCategories != null && !subCategories.isEmpty()) {
                for (int i = 0, count = subCategories.size(); i < count; ++i) {
                    final TreeResponse.TreeItem item = subCategories.get(i);
                    if (item != null) {
                        SubCategory subCategory = new SubCategory();
                        subCategory.categoryId = item.getMkId();
                        subCategory.name = item.getName();
                        subCategory.sortOrder = item.getSortOrder();
                        result.add(subCategory);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the field itself, so later updates show up through the caller's reference.
     */
    public synchronized Map<Long, Long> getCategoryMaxIdMap() {
        return mCategoryMaxIdMap;
    }

    /**
     * Maps an id to the top-level node whose subtree contains it: with root 10 holding child 20
     * holding 30, asking for 30 returns 10; with no tree or no match the input comes back
     * unchanged.
     */
    public synchronized long findAvailableCategoryId(DisplayMakeupType type, long categoryId) {
        final TreeResponse.CategoryTree tree = mLocalTreeMap.get(type);
        if (tree == null) {
            return categoryId;
        }
        for (TreeResponse.TreeNode node : tree.getNodes()) {
            TreeResponse.TreeNode treeNode = findTreeItemInList(Collections.singletonList(node), categoryId);
            if (treeNode != null) {
                categoryId = node.getCategoryId();
                break;
            }
        }
        return categoryId;
    }

    private static TreeResponse.TreeNode findTreeItem(final TreeResponse.CategoryTree tree, final long itemId) {
        return findTreeItemInList(tree.getNodes(), itemId);
    }

    /**
     * Breadth-first over a copy of the given list, so the caller's list isn't changed; the first
     * match in level order wins, so a shallower node beats a deeper one with the same id.
     */
    private static TreeResponse.TreeNode findTreeItemInList(final List<TreeResponse.TreeNode> nodes, final long itemId) {
        final LinkedList<TreeResponse.TreeNode> queue = new LinkedList<TreeResponse.TreeNode>(nodes);
        TreeResponse.TreeNode compareNode = null;
        while (!queue.isEmpty()) {
            TreeResponse.TreeNode node = queue.pollFirst();
            if (node.getCategoryId() == itemId) {
                compareNode = node;
                break;
            }
            List<TreeResponse.TreeNode> children = node.getSubCategories();
            if (children != null && !children.isEmpty()) {
                queue.addAll(children);
            }
        }
        return compareNode;
    }

    /**
     * Returns the top-level list itself for -1, the matching node's sub-category list (possibly
     * null) for a found id, and null when nothing matches; null queue entries are skipped.
     */
    private static List<TreeResponse.TreeNode> getChildItems(final TreeResponse.CategoryTree tree, final long categoryId) {
        final List<TreeResponse.TreeNode> allNodes = tree.getNodes();
        if (categoryId == -1) {
            return allNodes;
        }
        final LinkedList<TreeResponse.TreeNode> queue = new LinkedList<TreeResponse.TreeNode>(allNodes);
        List<TreeResponse.TreeNode> result = null;
        while (!queue.isEmpty()) {
            TreeResponse.TreeNode node = queue.pollFirst();
            if (node == null) {
                continue;
            }
            if (node.getCategoryId() == categoryId) {
                result = node.getSubCategories();
                break;
            }
            List<TreeResponse.TreeNode> children = node.getSubCategories();
            if (children != null && !children.isEmpty()) {
                queue.addAll(children);
            }
        }
        return result;
    }

    /**
     * Same breadth-first walk on the status side, starting from the top-level category map values
     * and descending through each item's child map; null when no item has this id.
     */
    private static MKCategoryV2Status.CategoryItem findStatusItem(final MKCategoryV2Status status, long itemId) {
        final Map<Long, MKCategoryV2Status.CategoryItem> items = status.getCategoryMap();
        final LinkedList<MKCategoryV2Status.CategoryItem> queue = new LinkedList<MKCategoryV2Status.CategoryItem>(items.values());
        MKCategoryV2Status.CategoryItem result = null;
        while (!queue.isEmpty()) {
            final MKCategoryV2Status.CategoryItem item = queue.pollFirst();
            if (item == null) {
                continue;
            }
            if (item.getId() == itemId) {
                result = item;
                break;
            }
            final Map<Long, MKCategoryV2Status.CategoryItem> children = item.getChildMap();
            if (children != null && !children.isEmpty()) {
                queue.addAll(children.values());
            }
        }
        return result;
    }

    // Wraps the root nodes in a placeholder node so the max id of every category gets recorded
    private void updateMaxIds(final TreeResponse.CategoryTree tree) {
        // The placeholder's own category id also gets an entry, holding the largest makeup id in
        // the whole tree.
        TreeResponse.TreeNode dummy = new TreeResponse.TreeNode();
        dummy.setSubCategories(getChildItems(tree, -1));
        computeMaxId(dummy);
    }

    /**
     * Post-order: a node's value is the largest mk id among its own makeup items and its
     * sub-category nodes' values, starting from 0. Example: A has items 5 and 9 and child B with
     * item 12; B records 12, then A records 12. A null child returns 0 and records nothing.
     */
    private long computeMaxId(final TreeResponse.TreeNode node) {
        if (node == null) {
            return 0;
        }
        long maxId = 0;
        final List<TreeResponse.TreeItem> items = node.getMakeupItems();
        final List<TreeResponse.TreeNode> nodes = node.getSubCategories();
        if (items != null && !items.isEmpty()) {
            for (final TreeResponse.TreeItem item : items) {
                if (item.getMkId() > maxId) {
                    maxId = item.getMkId();
                }
            }
        }
        if (nodes != null && !nodes.isEmpty()) {
            for (final TreeResponse.TreeNode subNode : nodes) {
                long subMaxId = computeMaxId(subNode);
                if (subMaxId > maxId) {
                    maxId = subMaxId;
                }
            }
        }
        mCategoryMaxIdMap.put(node.getCategoryId(), maxId);
        return maxId;
    }

    /**
     * Any exception, including a missing key, yields null, so the constructor starts that mode
     * without this part.
     */
    private static CategoryResponse.MKStatusInfo parseMkStatus(final JSONObject json) {
        try {
            return new CategoryResponse.MKStatusInfo(json.getJSONObject("mk_status"));
        } catch (Exception e) {
            return null;
        }
    }

    private static MKCategoryV2Status parseStatus(final JSONObject json) {
        try {
            return new MKCategoryV2Status(json.getJSONObject("status"));
        } catch (Exception e) {
            return null;
        }
    }

    private static TreeResponse.CategoryTree parseTree(final JSONObject json) {
        try {
            return new TreeResponse.CategoryTree(json.getJSONObject("tree"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Drops cached trees and statuses, removes the stored tree version and clears every mode's
     * JSON cache; makeup status infos and max-id entries stay in memory, but isUpToDate still
     * returns false because tree and status are gone.
     */
    public synchronized void clearCache() {
        mLocalTreeMap.clear();
        mLocalStatusMap.clear();
        PreferenceHelper.removeValue("MAKEUP_TREE_VERSION");
        for (DisplayMakeupType type : DisplayMakeupType.values()) {
            type.getCache().clearJson();
        }
    }

    /**
     * Same in-memory clearing as clearCache, but resets the version preference and invalidates
     * each JSON cache instead of removing or clearing them.
     */
    public synchronized void resetCache() {
        mLocalTreeMap.clear();
        mLocalStatusMap.clear();
        PreferenceHelper.resetValue("MAKEUP_TREE_VERSION");
        for (DisplayMakeupType type : DisplayMakeupType.values()) {
            type.getCache().invalidateJson();
        }
    }
}
