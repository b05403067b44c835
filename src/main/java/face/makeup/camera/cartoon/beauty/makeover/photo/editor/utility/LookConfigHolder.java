package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.app.Activity;
import android.graphics.Bitmap;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LookListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

/**
 * The look state of the AI beauty-advisor photo session as the try-look screens read it. The state
 * itself is kept by {@link AiBaUtils}: the look each requested id was downloaded under, the last
 * applied look, the server's recommended looks and the result bitmap.
 */
public final class LookConfigHolder {

    /** The session view; {@link #holder} and {@link #photoSessionState} name the same object. */
    public static final LookConfigHolder instance = new LookConfigHolder();
    public static final LookConfigHolder holder = instance;
    public static final LookConfigHolder photoSessionState = instance;

    private LookResponse response = new LookResponse(AiBaUtils.INSTANCE.getDefaultResponse());
    private final LookResponse defaultResponse = response;

    private LookConfigHolder() {
    }

    /** The id the look was downloaded under, or the requested id when it has no mapping. */
    public String getDownloadedLookId(String lookId) {
        final String mapped = lookId != null ? AiBaUtils.INSTANCE.getLookIdForResponse(lookId) : null;
        return mapped != null && !mapped.isEmpty() ? mapped : lookId;
    }

    public void putLookMapping(String lookId, String templateLookId) {
        AiBaUtils.INSTANCE.putResponseLook(lookId, templateLookId);
    }

    public void setAppliedLookId(String lookId) {
        AiBaUtils.INSTANCE.updateLastLookId(lookId != null ? lookId : "");
    }

    public void markLookApplied(String lookId) {
        setAppliedLookId(lookId);
    }

    public String getAppliedLookId() {
        return AiBaUtils.INSTANCE.getLastLookId();
    }

    public String currentLookId() {
        return getAppliedLookId();
    }

    /** The recommended looks; the same object as {@link #defaultLookResponse()} until a scan answered. */
    public synchronized LookResponse lookResponse() {
        final LookListResponse current = AiBaUtils.INSTANCE.getLookResponse();
        if (response.source != current) {
            response = current == defaultResponse.source ? defaultResponse : new LookResponse(current);
        }
        return response;
    }

    public LookResponse defaultLookResponse() {
        return defaultResponse;
    }

    public static String getCurrentLook() {
        return instance.getAppliedLookId();
    }

    /** The try-look result as an engine image (empty when there is none). */
    public static EngineImage getResultImage() {
        final Bitmap bitmap = AiBaUtils.getResultBitmap();
        return bitmap != null && !bitmap.isRecycled() ? new EngineImage(bitmap) : new EngineImage();
    }

    /** Writes the try-look result to the session's cache folder and emits the saved bitmap. */
    public static Single<Bitmap> saveImage(Activity activity, String lookId) {
        return Single.fromCallable(() -> {
            final Bitmap bitmap = AiBaUtils.getResultBitmap();
            if (bitmap == null || AiBaUtils.INSTANCE.saveBitmap(bitmap).isEmpty()) {
                throw new IllegalStateException("no result image for look " + lookId);
            }
            return bitmap;
        }).subscribeOn(Schedulers.io());
    }

    /** The recommended looks of a scan: the url prefix of their files and the scored entries. */
    public static final class LookResponse {
        final LookListResponse source;
        private final List<LookEntry> looks;

        LookResponse(LookListResponse source) {
            this.source = source;
            final List<LookEntry> entries = new ArrayList<>();
            for (LookListResponse.Item item : source.getItems()) {
                entries.add(new LookEntry(item));
            }
            this.looks = Collections.unmodifiableList(entries);
        }

        public String urlPrefix() {
            return source.getPrefix();
        }

        public List<LookEntry> looks() {
            return looks;
        }
    }

    public static final class LookEntry {
        private final LookListResponse.Item item;

        LookEntry(LookListResponse.Item item) {
            this.item = item;
        }

        public long id() {
            return item.getId();
        }

        public double score() {
            return item.getScore();
        }

        public String imagePath() {
            return item.getImagePath();
        }

        public String filePath() {
            return item.getFilePath();
        }
    }
}
