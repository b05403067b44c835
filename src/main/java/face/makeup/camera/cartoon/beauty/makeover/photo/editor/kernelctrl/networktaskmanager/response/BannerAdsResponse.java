package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

/** Banner ads of an ad unit; CategoryListResponse reads them. */
public class BannerAdsResponse extends ApiResponse {
}
