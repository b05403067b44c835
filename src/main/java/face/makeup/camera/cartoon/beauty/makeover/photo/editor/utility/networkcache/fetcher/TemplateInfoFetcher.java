package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.fetcher;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import java.util.List;

/** Fetches the server's descriptions of templates by guid, with their cache. */
public class TemplateInfoFetcher extends NetworkCache.TemplateInfoTask {
    public TemplateInfoFetcher(List<String> guids) {
        super(guids);
    }
}
