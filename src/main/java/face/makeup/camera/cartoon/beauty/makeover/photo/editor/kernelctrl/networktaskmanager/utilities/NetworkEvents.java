package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/** Tells listeners when a download of server content has finished; each event is the saved file. */
public final class NetworkEvents {
    private static final PublishSubject<Object> EVENTS = PublishSubject.create();

    private NetworkEvents() {
    }

    public static Observable<Object> observe() {
        return EVENTS;
    }

    static void post(Object event) {
        EVENTS.onNext(event);
    }
}
