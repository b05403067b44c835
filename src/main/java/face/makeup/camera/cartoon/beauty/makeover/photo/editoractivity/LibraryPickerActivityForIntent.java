/*
 * Specializes the library picker for the flow started by an outside intent. It gives the base
 * class its own state tag and sets up ActivityHelper once the base creation finishes. It clears
 * the global image path and StatusManager ids when the edit state is reset. It sends picks to
 * EditViewActivityForIntent.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Intent;
import android.os.Bundle;

import com.cyberlink.beautycircle.utility.ActivityHelper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;

import java.util.List;
import java.util.UUID;

public final class LibraryPickerActivityForIntent extends LibraryPickerActivity
{
    @Override
    protected State createState() {
        return new State("editViewForIntent");
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        ActivityHelper.setUp(this);
    }

    @Override
    protected void resetEditState() {
        Globals.resetState();
        Globals.getInstance().setImagePath((String) null);
        // Clears the id list and the UUID in one call, so the next pick starts with no earlier
        // selection.
        StatusManager.getInstance().setImageIds((List) null, (UUID) null);
    }

    @Override
    protected void putIntentExtras(final Intent intent) {
        // The flag is written as false explicitly, so the edit view always gets a value for it.
        intent.putExtra("EXTRA_FINISH_ALL_ACTIVITIES", false);
    }

    @Override
    protected void resetImagePath() {
        Globals.getInstance().setImagePath((String) null);
    }

    @Override
    protected Class<?> getEditViewClass() {
        return EditViewActivityForIntent.class;
    }
}
