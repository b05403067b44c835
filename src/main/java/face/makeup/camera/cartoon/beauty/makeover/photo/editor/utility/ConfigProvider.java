/*
 * Supplies the EditorHost configuration to whoever holds this provider.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;

public interface ConfigProvider {
    EditorHost getConfig();
}
