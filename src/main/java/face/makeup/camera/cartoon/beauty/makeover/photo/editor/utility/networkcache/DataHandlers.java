package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache;

public class DataHandlers {}
