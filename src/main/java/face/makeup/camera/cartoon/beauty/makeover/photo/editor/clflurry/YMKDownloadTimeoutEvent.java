/*
 * Summarises a timed-out multi-part download as a YMK_Download_Timeout event. The Builder only
 * holds the task, and send() builds the event. The constructor walks the task's parts, sums their
 * recorded connection and read timeouts, and logs those totals with the part count, the network
 * status and the common parameters.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import com.pf.common.downloader.MultiPartTaskManager;

import java.util.Map;

/**
 * YMK_Download_Timeout: a download that timed out, with how many of its parts timed out on
 * connecting or reading. The per-part details go in DownloadPartTimeoutEvent.
 */
public class YMKDownloadTimeoutEvent extends FlurryEvent {
    public static final class Builder {
        private final MultiPartTaskManager.Task download;

        public Builder(final MultiPartTaskManager.Task download) {
            this.download = download;
        }

        public void send() {
            new YMKDownloadTimeoutEvent(download).log();
        }
    }

    private YMKDownloadTimeoutEvent(final MultiPartTaskManager.Task download) {
        super("YMK_Download_Timeout", "1");
        int connectionTimeouts = 0;
        int readTimeouts = 0;
        // The totals are sums of each part's list sizes: two parts with 2 and 1 connection
        // timeouts and 0 and 3 read timeouts give 3 and 3.
        for (MultiPartTaskManager.Part part : download.parts) {
            connectionTimeouts += part.connectionTimeouts.size();
            readTimeouts += part.readTimeouts.size();
        }
        final Map<String, String> params = versionParams();
        params.put("part_count", String.valueOf(download.parts.size()));
        params.put("connection_timeout_count", String.valueOf(connectionTimeouts));
        params.put("read_timeout_count", String.valueOf(readTimeouts));
        putNetworkStatus(params);
        addCommonParams(params);
    }
}
