package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup;

import android.database.sqlite.SQLiteDatabase;

/** Looks up stored makeup items by their item (template) id. */
public final class MakeupItemDao {
    private MakeupItemDao() {
    }

    public static MakeupItemMetadata queryById(SQLiteDatabase db, long id) {
        return MakeupItemMetadataDao.findByTid(db, id);
    }
}
