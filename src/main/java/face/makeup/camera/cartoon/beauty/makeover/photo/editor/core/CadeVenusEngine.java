// Stand-in for the native makeup engine with the classifier model; not rebuilt, see VenusEngine.
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.core;

/** The engine variant that also uses a face classifier model. */
public class CadeVenusEngine extends VenusEngine {
    /** The classifier model's file for the version. */
    public String getClassifierModelPath(String version) {
        return "YMK_Classifier_" + version + ".classifier";
    }
}
