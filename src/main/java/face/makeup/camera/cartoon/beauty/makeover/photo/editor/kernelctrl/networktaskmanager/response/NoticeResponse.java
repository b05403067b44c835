package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

/** The server's content status, which notices and the makeup item tree are read after. */
public class NoticeResponse extends BaseResponse {
}
