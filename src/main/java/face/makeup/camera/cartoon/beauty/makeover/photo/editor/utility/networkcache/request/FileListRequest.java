package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.request;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.FileListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import io.reactivex.Single;

import java.util.List;

/** Asks the server for the download entries of named files, always from the network. */
public class FileListRequest extends NetworkCache.NamesFileListTask {
    public FileListRequest(List<String> names) {
        super(names);
    }

    public Single<FileListResponse> query() {
        return build();
    }
}
