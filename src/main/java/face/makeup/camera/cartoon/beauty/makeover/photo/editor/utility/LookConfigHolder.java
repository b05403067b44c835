package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.app.Activity;
import android.graphics.Bitmap;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionStateHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.u;

/**
 * The look state of the AI beauty-advisor photo session: which template id a requested look was
 * downloaded under, which look is applied, and the recommended looks of the scan.
 */
public final class LookConfigHolder {

    /** The session state; {@link #holder} and {@link #photoSessionState} name the same object. */
    public static final LookConfigHolder instance = new LookConfigHolder();
    public static final LookConfigHolder holder = instance;
    public static final LookConfigHolder photoSessionState = instance;

    private final Map<String, String> lookMapping = new ConcurrentHashMap<>();
    private volatile String appliedLookId = "";
    private volatile LookResponse lookResponse = LookResponse.DEFAULT;

    private LookConfigHolder() {
    }

    /** The id the look was downloaded under, or the requested id when it has no mapping. */
    public String getDownloadedLookId(String lookId) {
        String mapped = lookId != null ? lookMapping.get(lookId) : null;
        return mapped != null ? mapped : lookId;
    }

    public void putLookMapping(String lookId, String templateLookId) {
        if (lookId != null && templateLookId != null) {
            lookMapping.put(lookId, templateLookId);
        }
    }

    public void setAppliedLookId(String lookId) {
        appliedLookId = lookId != null ? lookId : "";
    }

    public void markLookApplied(String lookId) {
        setAppliedLookId(lookId);
    }

    public String getAppliedLookId() {
        return appliedLookId;
    }

    public String currentLookId() {
        return appliedLookId;
    }

    public LookResponse lookResponse() {
        return lookResponse;
    }

    public LookResponse defaultLookResponse() {
        return LookResponse.DEFAULT;
    }

    public static String getCurrentLook() {
        return instance.appliedLookId;
    }

    /** The current image of the edited photo (retained; the receiver of a copy releases it). */
    public static EngineImage getResultImage() {
        StatusManager statusManager = StatusManager.getInstance();
        SessionStateHolder stateHolder = statusManager.getOrCreateImageState(statusManager.getImageId());
        return stateHolder.getCurrentState().getImage();
    }

    /** Writes the result image of the look to the activity's cache folder and emits its bitmap. */
    public static u<Bitmap> saveImage(Activity activity, String lookId) {
        return u.c(() -> {
            EngineImage image = getResultImage();
            Bitmap bitmap = image != null ? image.getBitmap() : null;
            if (bitmap == null) {
                throw new IllegalStateException("no result image");
            }
            File file = new File(activity.getCacheDir(), "look_" + (lookId == null || lookId.isEmpty() ? "result" : lookId) + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                    throw new IOException("compress failed: " + file);
                }
            }
            return bitmap;
        });
    }

    /** The recommended looks of a scan: the url prefix of their files and the scored entries. */
    public static final class LookResponse {
        static final LookResponse DEFAULT = new LookResponse("", Collections.emptyList());

        private final String urlPrefix;
        private final List<LookEntry> looks;

        public LookResponse(String urlPrefix, List<LookEntry> looks) {
            this.urlPrefix = urlPrefix;
            this.looks = looks;
        }

        public String urlPrefix() {
            return urlPrefix;
        }

        public List<LookEntry> looks() {
            return looks;
        }
    }

    public static final class LookEntry {
        private final long id;
        private final double score;

        public LookEntry(long id, double score) {
            this.id = id;
            this.score = score;
        }

        public long id() {
            return id;
        }

        public double score() {
            return score;
        }
    }
}
