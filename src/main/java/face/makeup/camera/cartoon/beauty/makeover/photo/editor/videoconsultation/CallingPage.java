package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation;

/**
 * The first page of the consultation screen (a brand wall), told when it is shown and when the
 * user's credit changed.
 */
public interface CallingPage {
    void onPageShown();

    void onCreditUpdated();
}
