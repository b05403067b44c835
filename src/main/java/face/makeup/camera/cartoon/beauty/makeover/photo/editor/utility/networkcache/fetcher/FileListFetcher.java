package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.fetcher;

public class FileListFetcher {}
