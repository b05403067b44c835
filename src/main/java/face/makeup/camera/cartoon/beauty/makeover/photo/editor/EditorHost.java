/*
 * Single host contract bundling subscription ownership, activity access, session creation and
 * click guarding, plus post, which takes a Runnable and returns a boolean.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import com.pf.common.utility.ClickGuard;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SessionFactory;

public interface EditorHost extends DisposableHost, ActivityProvider, SessionFactory, ClickGuard.Host
{
    boolean post(Runnable command);
}
