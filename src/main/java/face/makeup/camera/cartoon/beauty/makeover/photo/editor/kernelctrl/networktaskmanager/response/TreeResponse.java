/*
 * Parses a makeup item tree response into a CategoryTree of TreeNode categories, each holding
 * TreeItem entries and nested subcategories. The string constructor lets the base class parse the
 * body and builds the tree only when the status is OK; otherwise, as with the no-arg constructor,
 * getTree returns null. Entries that fail to parse, at every level, are stored as null
 * placeholders, so callers walking the tree must check each node and item.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreeResponse extends BaseResponse
{
    private CategoryTree tree = null;
    private final String tag = "GetTreeResponse";

    /**
     * Wraps an already built tree without parsing any response text.
     */
    public TreeResponse(CategoryTree tree)
    {
        this.tree = tree;
    }

    public TreeResponse(String response) throws IOException, JSONException
    {
        super(response);

        if (status != YMKNetworkAPI.ResponseStatus.OK)
        {
            this.tree = null;
            return;
        }

        // Throws JSONException, failing construction, when "makeupItemTree" is missing.
        this.tree = new CategoryTree(json);
    }

    public TreeResponse()
    {
    }

    /**
     * Null when the status was not OK or when the no-arg constructor was used.
     */
    public CategoryTree getTree()
    {
        return tree;
    }

    public static class TreeNode
    {
        private static String categoryName = "MakeupItemCategory";
        private long categoryId;
        private long lastModified;
        private String internalName;
        private List<TreeItem> makeupItems;
        private List<TreeNode> subCategories;
        private long sequence = -1L;

        /**
         * Empty node with id, lastModified and sequence at -1 and empty, non-null lists, whereas
         * the JSON constructor may leave the lists null.
         */
        public TreeNode()
        {
            categoryId = -1L;
            lastModified = -1L;
            internalName = "";
            makeupItems = new ArrayList<>();
            subCategories = new ArrayList<>();
        }

        // Lists absent from the JSON stay null; entries that fail to parse are kept as null.
        public TreeNode(JSONObject json) throws Exception
        {
            // categoryId and lastModified arrive as strings and are parsed with Long.parseLong; a
            // missing key or non-numeric text throws, so the whole node fails and its parent
            // stores null in its place.
            this.categoryId = Long.parseLong(json.getString("categoryId"));
            this.lastModified = Long.parseLong(json.getString("lastModified"));
            this.internalName = json.getString("internalName");
            this.sequence = json.optLong("sequence", -1L);

            if (json.has("makeupItems"))
            {
                JSONArray subArray = json.getJSONArray("makeupItems");
                int length = subArray.length();
                this.makeupItems = new ArrayList<>(length);

                for (int i = 0; i < length; i++)
                {
                    TreeItem item = null;

                    try
                    {
                        item = new TreeItem(subArray.getJSONObject(i));
                    }
                    catch (Exception ignore)
                    {

                    }

                    this.makeupItems.add(item);
                }
            }

            if (json.has("subCategoryList"))
            {
                JSONArray subArray = json.getJSONArray("subCategoryList");
                int length = subArray.length();
                this.subCategories = new ArrayList<>(length);

                for (int i = 0; i < length; i++)
                {
                    TreeNode item = null;

                    try
                    {
                        // Recursion handles any nesting depth, and a child that fails becomes null
                        // without failing this node.
                        item = new TreeNode(subArray.getJSONObject(i));
                    }
                    catch (Exception ignore)
                    {

                    }

                    this.subCategories.add(item);
                }
            }
        }

        public long getCategoryId()
        {
            return categoryId;
        }

        public long getLastModified()
        {
            return lastModified;
        }

        /** The node's place among its siblings, or -1 when the server gives none. */
        public long getSequence()
        {
            return sequence;
        }

        public List<TreeItem> getMakeupItems()
        {
            return makeupItems;
        }

        public List<TreeNode> getSubCategories()
        {
            return subCategories;
        }

        /**
         * Stores the given list itself, replacing the current reference.
         */
        public void setSubCategories(List<TreeNode> collection)
        {
            this.subCategories = collection;
        }
    }

    /**
     * One makeup item: a missing mkId or lastModified makes the constructor throw, while guid and
     * name default to "" and sortOrder to -1, so guid ends up "" rather than its null initializer.
     */
    public static class TreeItem
    {
        private long mkId = -1;
        private String guid = null;
        private long lastModified = -1;
        private String name = "";
        private long sortOrder = -1;

        public TreeItem(JSONObject json) throws Exception
        {
            this.mkId = json.getLong("mkId");
            this.guid = json.optString("guid");
            this.lastModified = json.getLong("lastModified");
            this.name = json.optString("name");
            this.sortOrder = json.optLong("sortOrder", -1L);
        }

        public String getName()
        {
            return name;
        }

        public long getSortOrder()
        {
            return sortOrder;
        }

        public long getMkId()
        {
            return mkId;
        }

        public String getGuid()
        {
            return guid;
        }

        public long getLastModified()
        {
            return lastModified;
        }
    }

    /**
     * Root of the tree: keeps the JSON it was built from and one TreeNode per "makeupItemTree"
     * entry, with null where an entry failed.
     */
    public static class CategoryTree
    {
        List<TreeNode> nodes;
        JSONObject json = null;
        private static String treeName = "MakeupItemTree";

        public CategoryTree(JSONObject json) throws JSONException
        {
            this.json = json;
            JSONArray array = json.getJSONArray("makeupItemTree");
            int length = array.length();
            this.nodes = new ArrayList<>(length);
            for (int i = 0; i < length; i++)
            {
                TreeNode item = null;
                try
                {
                    item = new TreeNode(array.getJSONObject(i));
                }
                catch (Exception ignore)
                {

                }
                this.nodes.add(item);
            }
        }

        public List<TreeNode> getNodes()
        {
            return nodes;
        }

        /**
         * Returns the same JSONObject that was passed to the constructor.
         */
        public JSONObject getJson()
        {
            return json;
        }
    }
}
