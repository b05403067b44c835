package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

/** Makeup collections by guid; PayloadListResponse reads them. */
public class MakeupCollectionListResponse extends ApiResponse {
}
