package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.fetcher;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import java.util.List;

/** Fetches the download entries of named files (the file list request, with its cache). */
public class FileListFetcher extends NetworkCache.FileListTask {
    public FileListFetcher(List<String> names) {
        super(names);
    }
}
