/*
 * Immutable value holding one favorited look's GUID, created through its Builder and turned into
 * the single-column row that FavoriteLookDao inserts into the favorites table.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.favorite;

import android.content.ContentValues;

public class FavoriteLook
{
    private FavoriteLook(final Builder builder)
    {
        guid = builder.guid;
    }

    private final String guid;

    public String getGuid()
    {
        return guid;
    }

    public static class Builder
    {
        private String guid;

        public Builder(final String guid)
        {

            this.guid = guid;
        }

        public FavoriteLook build()
        {
            return new FavoriteLook(this);
        }
    }

    /**
     * Builds the row passed to db.insert, with the guid stored under the "GUID" column key.
     */
    public ContentValues toContentValues()
    {
        ContentValues cv   = new ContentValues();

        cv.put("GUID", guid);

        return cv;
    }

}
