package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

/** The answer to an AI look transfer upload; LookResult reads it. */
public class AiTransferResponse {
}
