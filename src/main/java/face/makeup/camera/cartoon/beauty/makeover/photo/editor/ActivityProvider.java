/*
 * Contract for supplying the current Activity as an RxJava Observable stream.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import android.app.Activity;

public interface ActivityProvider
{
    io.reactivex.Observable<Activity> observeActivity();
}
