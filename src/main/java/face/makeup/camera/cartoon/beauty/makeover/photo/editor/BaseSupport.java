package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

/**
 * The lifecycle helper that an activity hands out to code that needs its host support
 * ({@link BaseFragmentActivity.Support} is the one implementation).
 */
public interface BaseSupport extends EditorHost {
}
