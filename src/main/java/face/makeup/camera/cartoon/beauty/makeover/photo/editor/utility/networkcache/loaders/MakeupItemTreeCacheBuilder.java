package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.loaders;

public class MakeupItemTreeCacheBuilder {}
