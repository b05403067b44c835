/*
 * Reports download timeouts part by part. DownloadPartTimeoutBuilder walks every part of a
 * MultiPartTaskManager task and logs one YMK_download_part_timeout event for each part that
 * recorded at least one connection or read timeout. Each event lists that part's timeout values
 * under numbered keys.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import com.pf.common.downloader.MultiPartTaskManager;
import com.pf.common.utility.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_download_part_timeout
 */
public class DownloadPartTimeoutEvent extends FlurryEvent {
    private DownloadPartTimeoutEvent(final MultiPartTaskManager.Part part) {
        super("YMK_download_part_timeout");

        final Map<String, String> params = new HashMap<>();
        params.put("ver", "1");

        // Keys are numbered from 1 in list order, so connectionTimeouts [3000, 5000] gives
        // connection_timeout_1=3000 and connection_timeout_2=5000.
        for (int i = 0; i < part.connectionTimeouts.size(); i++) {
            params.put("connection_timeout_" + (i + 1), Integer.toString(part.connectionTimeouts.get(i)));
        }
        for (int i = 0; i < part.readTimeouts.size(); i++) {
            params.put("read_timeout_" + (i + 1), Integer.toString(part.readTimeouts.get(i)));
        }

        addCommonParams(params);
    }

    public static final class DownloadPartTimeoutBuilder {
        private final MultiPartTaskManager.Task download;

        public DownloadPartTimeoutBuilder(final MultiPartTaskManager.Task download) {
            this.download = download;
        }

        public void send() {
            for (MultiPartTaskManager.Part part : download.parts) {
                // A part with both lists empty is skipped, so a task with no recorded timeouts
                // logs nothing.
                if (CollectionUtils.isEmpty(part.connectionTimeouts) && CollectionUtils.isEmpty(part.readTimeouts)) {
                    continue;
                }

                new DownloadPartTimeoutEvent(part).log();
            }
        }
    }
}
