package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;

/** Short access to the editor's components for code outside the editor. */
public final class Components {
    private Components() {
    }

    /** The editing session's facade. */
    public static final class EditorFacade {
        private EditorFacade() {
        }

        public static DataEditCenter getEditData() {
            return face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade.getEditData();
        }
    }
}
