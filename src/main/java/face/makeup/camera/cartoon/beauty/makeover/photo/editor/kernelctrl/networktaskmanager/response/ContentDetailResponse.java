package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

/** The detail of one content item (a brand's entry), as the content detail request gives it. */
public class ContentDetailResponse extends ApiResponse {
}
