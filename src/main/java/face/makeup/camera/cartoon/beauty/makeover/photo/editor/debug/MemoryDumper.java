package face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug;

public class MemoryDumper {}
