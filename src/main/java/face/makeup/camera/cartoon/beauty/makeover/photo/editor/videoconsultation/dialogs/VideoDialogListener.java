/*
 * Declares four callbacks without results: onStart, onComplete, onFailure with an error message,
 * and onCancel.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.dialogs;

public interface VideoDialogListener {
  void onStart();

  void onComplete();

  void onFailure(String errorMessage);

  void onCancel();
}
