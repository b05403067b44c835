package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap;

public class IAPPromotionHelper {}
