package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference;

public class AppPreferences {}
