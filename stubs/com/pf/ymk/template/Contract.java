// Stand-in for the maker's database contract of the template tables (names, columns, create commands),
// written from the app's DAOs: the columns are the ones that those DAOs read and write.
package com.pf.ymk.template;

/**
 * Each nested table class holds its name and a private column array, and its getter returns a
 * fresh clone so callers cannot change the shared array. DatabaseTable pairs each table name with
 * one CREATE TABLE IF NOT EXISTS command and zero or more index commands; FAVORITE_LOOK gives
 * none, so its createIndexCommand is an empty array.
 */
public final class Contract {
    private Contract() {
    }

    public static final class EventTemplate {
        public static final String TABLE = "EventTemplate";
        private static final String[] COLUMNS = {"_id", "EventId", "TemplateGUID"};

        private EventTemplate() {
        }

        public static String[] getColumns() {
            return COLUMNS.clone();
        }
    }

    public static final class MakeupTemplateFileInfo {
        public static final String TABLE = "MakeupTemplateFileInfo";
        private static final String[] COLUMNS = {"Tid", "GUID", "Stamp", "FolderPath", "TemplateType", "PublishDate",
                "ExpiredDate", "IsNew", "Ext_1", "Ext_2", "Ext_3"};

        private MakeupTemplateFileInfo() {
        }

        public static String[] getColumns() {
            return COLUMNS.clone();
        }
    }

    public static final class MakeupCollection {
        public static final String TABLE = "MakeupCollection";
        private static final String[] COLUMNS = {"CollectionGUID", "CollectionMeta", "is_read"};

        private MakeupCollection() {
        }

        public static String[] getAllColumns() {
            return COLUMNS.clone();
        }
    }

    public static final class MakeupCollectionSubItem {
        public static final String TABLE = "MakeupCollectionSubItem";
        private static final String[] COLUMNS = {"GUID", "CollectionGUID", "Type", "ApiType", "SkuGUID", "SkuItemGUID",
                "CollectionSubItemMeta"};

        private MakeupCollectionSubItem() {
        }

        public static String[] projection() {
            return COLUMNS.clone();
        }
    }

    /** The tables of the template database, each with its create and index commands. */
    public enum DatabaseTable {
        EVENT_TEMPLATE(EventTemplate.TABLE,
                "CREATE TABLE IF NOT EXISTS EventTemplate (_id INTEGER PRIMARY KEY AUTOINCREMENT, EventId TEXT NOT NULL, "
                        + "TemplateGUID TEXT NOT NULL)",
                "CREATE INDEX IF NOT EXISTS EventTemplate_EventId ON EventTemplate (EventId)"),
        MAKEUP_TEMPLATE_FILE_INFO(MakeupTemplateFileInfo.TABLE,
                "CREATE TABLE IF NOT EXISTS MakeupTemplateFileInfo (Tid INTEGER PRIMARY KEY AUTOINCREMENT, GUID TEXT NOT NULL, "
                        + "Stamp INTEGER, FolderPath TEXT, TemplateType TEXT, PublishDate INTEGER, ExpiredDate INTEGER, "
                        + "IsNew INTEGER DEFAULT 0, Ext_1 TEXT, Ext_2 TEXT, Ext_3 INTEGER)",
                "CREATE INDEX IF NOT EXISTS MakeupTemplateFileInfo_GUID ON MakeupTemplateFileInfo (GUID)"),
        MAKEUP_COLLECTION(MakeupCollection.TABLE,
                "CREATE TABLE IF NOT EXISTS MakeupCollection (CollectionGUID TEXT PRIMARY KEY, CollectionMeta TEXT, "
                        + "is_read INTEGER DEFAULT 0)"),
        MAKEUP_COLLECTION_SUB_ITEM(MakeupCollectionSubItem.TABLE,
                "CREATE TABLE IF NOT EXISTS MakeupCollectionSubItem (GUID TEXT NOT NULL, CollectionGUID TEXT NOT NULL, "
                        + "Type TEXT, ApiType TEXT, SkuGUID TEXT, SkuItemGUID TEXT, CollectionSubItemMeta TEXT)",
                "CREATE INDEX IF NOT EXISTS MakeupCollectionSubItem_CollectionGUID ON MakeupCollectionSubItem (CollectionGUID)"),
        FAVORITE_LOOK("FavoriteLook",
                "CREATE TABLE IF NOT EXISTS FavoriteLook (_id INTEGER PRIMARY KEY AUTOINCREMENT, GUID TEXT NOT NULL)");

        public final String tableName;
        public final String createTableCommand;
        public final String[] createIndexCommand;

        DatabaseTable(String tableName, String createTableCommand, String... createIndexCommand) {
            this.tableName = tableName;
            this.createTableCommand = createTableCommand;
            this.createIndexCommand = createIndexCommand;
        }
    }
}
