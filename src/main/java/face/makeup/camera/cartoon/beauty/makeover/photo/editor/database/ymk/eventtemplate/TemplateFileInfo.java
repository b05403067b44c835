/*
 * Holds one downloaded template's row values and turns them into ContentValues for the
 * MakeupTemplateFileInfo table. The folder path comes from the unzipped metadata, the template
 * type is stored by its enum name and the dates as epoch milliseconds. ext3 and ext2 have no
 * getters and are only written to their Ext columns.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate;

import android.content.ContentValues;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.unzipped.UnzippedMetadata;

import java.util.Calendar;

/** A row of MakeupTemplateFileInfo: a downloaded template and where its files are. */
public class TemplateFileInfo {
    private final long tid;
    private final String guid;
    private final long stamp;
    private final UnzippedMetadata metadata;
    private final CategoryType type;
    private final Calendar publishDate;
    private final Calendar expiredDate;
    private final boolean isNew;
    private final long ext3;
    private final String ext2;

    public TemplateFileInfo(long tid, String guid, long stamp, UnzippedMetadata metadata, CategoryType type,
                            Calendar publishDate, Calendar expiredDate, boolean isNew, long ext3, String ext2) {
        this.tid = tid;
        this.guid = guid;
        this.stamp = stamp;
        this.metadata = metadata;
        this.type = type;
        this.publishDate = publishDate;
        this.expiredDate = expiredDate;
        this.isNew = isNew;
        this.ext3 = ext3;
        this.ext2 = ext2;
    }

    public long getTid() {
        return tid;
    }

    /** The makeup item (template) id on the server, the same as the tid. */
    public long getMakeupItemId() {
        return tid;
    }

    public String getGuid() {
        return guid;
    }

    public long getStamp() {
        return stamp;
    }

    public UnzippedMetadata getMetadata() {
        return metadata;
    }

    public CategoryType getType() {
        return type;
    }

    public Calendar getPublishDate() {
        return publishDate;
    }

    public Calendar getExpiredDate() {
        return expiredDate;
    }

    public boolean isNew() {
        return isNew;
    }

    /** Column values as TemplateFileInfoDao reads them back; no expiry is stored as 0. */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("Tid", tid);
        cv.put("GUID", guid);
        cv.put("Stamp", stamp);
        // Without unzipped metadata, the folder path is stored as an empty string rather than
        // null.
        cv.put("FolderPath", metadata == null ? "" : metadata.getFolderPath());
        // Stored by enum name, so a row matches a CategoryType constant only while that constant
        // keeps its name. A null type is stored as null.
        cv.put("TemplateType", type == null ? null : type.name());
        // A missing publish date is stored as 0, the epoch start, in the same way as a missing
        // expiry.
        cv.put("PublishDate", publishDate == null ? 0L : publishDate.getTimeInMillis());
        cv.put("ExpiredDate", expiredDate == null ? 0L : expiredDate.getTimeInMillis());
        // Stored as 1 or 0 because SQLite has no boolean type.
        cv.put("IsNew", isNew ? 1 : 0);
        cv.put("Ext_3", ext3);
        cv.put("Ext_2", ext2);
        return cv;
    }
}
