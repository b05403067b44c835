package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.support.annotation.NonNull;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraPageView;

import io.reactivex.Single;

import java.util.List;

/**
 * The look list of a LookPanel: a subclass says where its look items come from (all live looks,
 * favorites...), and the list is loaded from there for the panel and its camera.
 *
 * @param <T> the item type of the list
 */
public abstract class BaseLookEffectPanel<T> {
    protected final LookPanel panel;
    protected final CameraPageView cameraCtrl;

    protected BaseLookEffectPanel(@NonNull LookPanel panel, @NonNull CameraPageView cameraCtrl) {
        this.panel = panel;
        this.cameraCtrl = cameraCtrl;
    }

    /** The items of the list, in display order. */
    protected abstract Single<List<T>> loadLookItems();

    /** True for a list of the user's favorite looks. */
    protected boolean isFavoriteList() {
        return false;
    }
}
