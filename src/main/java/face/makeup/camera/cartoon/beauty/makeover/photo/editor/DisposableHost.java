package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import io.reactivex.disposables.Disposable;

/**
 * A component that keeps Rx disposables for its own lifetime and disposes them when it ends.
 */
public interface DisposableHost {
    void addDisposable(Disposable disposable);

    void removeDisposable(Disposable disposable);
}
