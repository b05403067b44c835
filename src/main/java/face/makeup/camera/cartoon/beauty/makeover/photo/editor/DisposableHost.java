package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import io.reactivex.disposables.Disposable;

/**
 * A component that keeps Rx disposables for its own lifetime and disposes them when it ends.
 * <p>
 * Implementors override either the {@link Disposable} or the {@code b_2} form of each method; the
 * other form hands on to it.
 */
public interface DisposableHost {
    default void addDisposable(Disposable disposable) {
        addDisposable(io.reactivex.disposables.b_2.of(disposable));
    }

    default void addDisposable(io.reactivex.disposables.b_2 disposable) {
        addDisposable((Disposable) disposable);
    }

    default void removeDisposable(Disposable disposable) {
        removeDisposable(io.reactivex.disposables.b_2.of(disposable));
    }

    default void removeDisposable(io.reactivex.disposables.b_2 disposable) {
        removeDisposable((Disposable) disposable);
    }
}
