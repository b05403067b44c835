package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk;

import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.List;

/**
 * The schema changes between database versions, oldest first. onUpgrade runs, in one transaction,
 * every step whose version lies in (oldVersion, newVersion]. This build creates its whole schema in
 * onCreate and knows no older schema, so it has no steps yet; a schema change adds one here.
 */
public final class DatabaseUpgradeHelper {

    /** One schema change, made when the database reaches its version. */
    public interface UpgradeStep {
        int getVersion();

        void upgrade(SQLiteDatabase db);
    }

    private static final List<UpgradeStep> STEPS = Collections.emptyList();

    private DatabaseUpgradeHelper() {
    }

    public static List<UpgradeStep> getUpgradeSteps() {
        return STEPS;
    }
}
