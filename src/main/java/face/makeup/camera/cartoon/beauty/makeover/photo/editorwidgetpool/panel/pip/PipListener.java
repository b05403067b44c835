package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.pip;

/**
 * The host of a picture-in-picture camera panel: told when a busy unit (e.g. a loading look) of the
 * panel is over, so it can hide its busy indicator.
 */
public interface PipListener {
    void clearUnit(String unitName);
}
