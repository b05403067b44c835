/*
 * Reads, adds and removes rows of the EventTemplate table, which link an event id to template
 * GUIDs. Each static method works on an open SQLiteDatabase that the caller supplies. The lookup
 * and the delete report failure only through their return values, while the insert logs an
 * exception and rethrows it unchecked.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.common.utility.Unchecked;
import com.pf.ymk.template.Contract;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.CursorHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class EventTemplateDao {

    /**
     * Returns the distinct TemplateGUID values for one event. Duplicate rows collapse in the
     * HashSet. When nothing matches or the query throws, it returns the immutable
     * Collections.emptySet(), so only a non-empty result can be modified by the caller.
     */
    public static Collection<String> getTemplateGuids(SQLiteDatabase db, String eventId) {
        Cursor cursor = null;
        try {
            cursor = db.query("EventTemplate",
                    Contract.EventTemplate.getColumns(),
                    "EventId=?",
                    new String[]{eventId},
                    null,
                    null,
                    null);
            if (CursorHelper.moveToFirst(cursor)) {
                final Collection<String> result = new HashSet<>();
                do {
                    // The column index is looked up by name on each row.
                    result.add(cursor.getString(cursor.getColumnIndex("TemplateGUID")));
                } while (cursor.moveToNext());

                return result;
            }
            return Collections.emptySet();
        } catch (Throwable e) {
            Log.e("EventTemplateDao", e.getMessage(), e);
            return Collections.emptySet();
        } finally {
            // The finally block closes the cursor on every path, including both early returns and
            // the error path.
            IO.closeQuietly(cursor);
        }
    }

    /**
     * On success it returns the same record object it was given. It returns null when
     * SQLiteDatabase.insert reports failure with a negative row id.
     */
    public static EventTemplateRecord insert(SQLiteDatabase db, EventTemplateRecord record) {
        final ContentValues cv = record.toContentValues();
        try {
            Log.v("EventTemplateDao", "db.insert to " + "EventTemplate" + ": " + cv);
            // Here, and in the delete, the table name is passed through
            // DatabaseAccessor.readString, whereas the query above uses the literal name.
            final long id = db.insert(DatabaseAccessor.readString(db, "EventTemplate"), null, cv);
            if (id < 0) {
                Log.e("EventTemplateDao", "db.insert failed. id: " + id);
                return null;
            }
            return record;
        } catch (Throwable e) {
            Log.e("EventTemplateDao", "db.insert exception: " + e.getMessage());
            throw Unchecked.of(e);
        }
    }

    public static boolean delete(SQLiteDatabase db, String eventId, String templateGUID) {
        int rowsAffected = 0;
        try {
            rowsAffected = db.delete(
                    DatabaseAccessor.readString(db, "EventTemplate"),
                    "EventId=? AND TemplateGUID=?",
                    new String[]{eventId, templateGUID}
            );

            // A match of zero rows returns false. A match of two or more rows also returns false,
            // but those rows have still been deleted.
            if (rowsAffected != 1) {
                Log.d( "EventTemplateDao", "[delete]  delete event id: " + eventId + ", templateGUID: " + templateGUID + ", rowsAffected != 1, rowsAffected: " + rowsAffected);
                return false;
            }
        } catch (Throwable e) {
            Log.e("EventTemplateDao", e.getMessage(), e);
            return false;
        }
        return true;
    }
}
