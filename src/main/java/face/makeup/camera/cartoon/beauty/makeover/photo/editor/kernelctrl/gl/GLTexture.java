package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.gl;

public class GLTexture {
}
