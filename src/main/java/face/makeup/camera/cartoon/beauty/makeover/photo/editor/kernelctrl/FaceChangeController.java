/*
 * Relays switch-face button events. emit pushes a Source into a serialized PublishSubject,
 * getEvents exposes it read-only through hide(), and complete() ends the stream for every
 * subscriber.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import javax.annotation.Nonnull;

public final class FaceChangeController {
    public enum Source {
        SWITCH_FACE_BUTTON,
    }

    /**
     * Made serialized so that emit and complete may be called from different threads; a
     * PublishSubject delivers only events sent after subscription.
     */
    private final Subject<Source> subject = PublishSubject.<Source>create().toSerialized();

    public void emit(@Nonnull final Source source) {
        subject.onNext(source);
    }

    @Nonnull
    public Observable<Source> getEvents() {
        return subject.hide();
    }

    public final void complete() {
        subject.onComplete();
    }
}
