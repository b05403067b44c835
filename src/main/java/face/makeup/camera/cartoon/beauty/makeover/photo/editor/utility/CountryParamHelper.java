package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

public class CountryParamHelper {
}
