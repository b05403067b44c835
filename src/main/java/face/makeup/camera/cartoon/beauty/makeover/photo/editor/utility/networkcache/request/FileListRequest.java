package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.request;

public class FileListRequest {}
