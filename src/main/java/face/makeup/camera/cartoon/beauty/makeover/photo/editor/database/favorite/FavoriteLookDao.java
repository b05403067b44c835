/*
 * Reads and writes the favorites table of a SQLite database, keyed by look GUID and joined against
 * LookInfo for filtering. addByGuid wraps a guid in a FavoriteLook and hands it to insert, which
 * first removes any existing row through exists and delete, so each guid is stored once.
 * queryGuids lists the favorites whose LookInfo row matches the given support modes, and
 * isFavorite checks one guid, optionally excluding looks flagged in ExtStr1. Every method is
 * static and works on the caller's open database, and cursors are closed in finally blocks.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.favorite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.common.utility.ThrowableUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.CursorHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class FavoriteLookDao
{
    /**
     * Returns favorite GUIDs in ascending _id order, keeping only those with a LookInfo row in one
     * of the given modes; any exception is logged and yields an empty list.
     */
    public static Collection<String> queryGuids(final SQLiteDatabase db, final Iterable<PanelDataCenter.SupportMode> supportModeList)
    {
        Cursor cursor = null;
        try
        {
            final String sql = "SELECT B.GUID FROM LookInfo A " +
                               "INNER JOIN FavoriteLook B " +
                               "ON A.GUID = B.GUID " +
                               "WHERE " + buildSupportModeWhere(supportModeList) + " " +
                               "ORDER BY B._id ASC";

            final Collection<String> guids = new ArrayList<>();

            cursor = db.rawQuery(sql, new String[0]);

            // An empty result returns the empty list, and the finally block still closes the
            // cursor.
            if (CursorHelper.moveToFirst(cursor) == false)
            {
                return guids;
            }

            do
            {
                guids.add(cursor.getString(cursor.getColumnIndex("GUID")));
            } while (cursor.moveToNext());

            return guids;
        }
        catch (Throwable e)
        {
            Log.e("FavoriteLookInfoDao", "", e);
            return Collections.emptyList();
        }
        finally
        {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * Joins one equality test per mode with OR, upper-casing each mode value, so modes "a" and "b"
     * give A.SupportMode = 'A' OR A.SupportMode = 'B'. No modes give an empty builder.
     */
    private static StringBuilder buildSupportModeWhere(final Iterable<PanelDataCenter.SupportMode> supportModeList)
    {
        final StringBuilder tagWhere = new StringBuilder();
        for (final PanelDataCenter.SupportMode supportMode : supportModeList)
        {
            if (tagWhere.length() != 0)
            {
                tagWhere.append(" OR ");
            }
            tagWhere.append("A.SupportMode = '").append(supportMode.getValue().toUpperCase()).append("'");
        }

        return tagWhere;
    }

    public static FavoriteLook addByGuid(final SQLiteDatabase db, final String guid)
    {
        final FavoriteLook favoriteLook = new FavoriteLook.Builder(guid).build();
        return insert(db, favoriteLook);
    }

    public static FavoriteLook insert(final SQLiteDatabase db, final FavoriteLook favoriteLook)
    {
        // Deleting an existing row first keeps one row per guid and gives a re-added guid a
        // freshly inserted row.
        if (exists(db, favoriteLook.getGuid()))
        {
            delete(db, favoriteLook.getGuid());
        }

        final ContentValues cvs = favoriteLook.toContentValues();

        try
        {
            // The table name comes from DatabaseAccessor.readString. A negative id from insert
            // means failure and returns null, while exceptions are logged and rethrown unchecked.
            final long id = db.insert(DatabaseAccessor.readString(db, "FavoriteLook"), null, cvs);
            if (id < 0)
            {
                Log.d("FavoriteLookInfoDao", "db.insert failed. id: " + id);
                return null;
            }

            return favoriteLook;
        }
        catch (Throwable e)
        {
            Log.e("FavoriteLookInfoDao", "db.insert exception: " + e.getMessage());
            throw ThrowableUtils.toRuntimeException(e);
        }
    }

    /**
     * Succeeds only when exactly one row was removed; zero or several matches are logged and
     * return false.
     */
    public static boolean delete(final SQLiteDatabase db, final String guid)
    {
        final String whereArgs = "GUID = ?";
        final String[] whereArgValues = {guid};

        final int rowsAffected = db.delete(DatabaseAccessor.readString(db, "FavoriteLook"), whereArgs, whereArgValues);

        if (rowsAffected == 1)
        {
            return true;
        }

        Log.d("FavoriteLookInfoDao", "[delete]  delete id: " + guid + ", rowsAffected != 1, rowsAffected: " + rowsAffected);
        return false;
    }

    /**
     * Any matching row means true; a query error is logged and counts as not existing.
     */
    public static boolean exists(final SQLiteDatabase db, final String guid)
    {
        Cursor cursor = null;
        try
        {
            cursor = db.query("FavoriteLook", new String[]{"GUID"}, "GUID=?", new String[]{guid}, null, null, null, null);

            return cursor != null && cursor.moveToFirst();
        }
        catch (Throwable e)
        {
            Log.e("FavoriteLookInfoDao", e.getMessage(), e);
            return false;
        }
        finally
        {
            IO.closeQuietly(cursor);
        }
    }

    public static boolean isFavorite(final SQLiteDatabase db, final String guid, final boolean isVip)
    {
        final String sqlWithoutVipCondition = "SELECT B.GUID FROM LookInfo A " +
                                              "INNER JOIN FavoriteLook B " +
                                              "ON A.GUID = B.GUID " +
                                              "WHERE B.GUID = ?";

        // Non-VIP callers get this extra condition, so a guid whose LookInfo ExtStr1 is the text
        // 'true' is not reported as a favorite; for VIP callers the joined row only has to exist.
        final String sqlWithVip = sqlWithoutVipCondition + " AND A.ExtStr1 != '" + "true" + "'";

        final String sql;

        if (isVip)
        {
            sql = sqlWithoutVipCondition;
        }
        else
        {
            sql = sqlWithVip;
        }

        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery(sql, new String[]{guid});

            return cursor != null && cursor.moveToFirst();
        }
        catch (Throwable e)
        {
            Log.e("FavoriteLookInfoDao", e.getMessage(), e);
            return false;
        }
        finally
        {
            IO.closeQuietly(cursor);
        }
    }
}
