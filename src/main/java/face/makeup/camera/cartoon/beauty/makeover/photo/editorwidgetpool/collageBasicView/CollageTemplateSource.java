package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.collageBasicView;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateFileInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateFileInfoDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuDefaults;

import io.reactivex.subjects.CompletableSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The collage templates the result page can frame a photo with. Templates are the downloaded
 * collage packages recorded in the template-file table (CollageTemplateRequest stores them under
 * a collage id, the "extra 3" column, and an event id, "extra 2"): the classic ones under the
 * default (no SKU) id, a SKU's or event's under theirs, and a brand's consultation collages under
 * the collage default timestamp. Loaded templates are also kept by type and photo count.
 */
public final class CollageTemplateSource {

    /** Where a template comes from. */
    public enum ItemType {
        CLASSIC,
        MAGAZINE,
        EVENT
    }

    /** A collage template: its key (the template guid), its files and the photos it frames. */
    public static class Template {
        /** Photos framed by a before/after collage. */
        public static final int DEFAULT_IMAGE_COUNT = 2;

        public final String key;
        public final String guid;
        public final ItemType type;
        public final int imageCount;
        private final String folderPath;

        Template(TemplateFileInfo info, ItemType type) {
            this.guid = info.getGuid();
            this.key = info.getGuid();
            this.type = type;
            this.imageCount = DEFAULT_IMAGE_COUNT;
            this.folderPath = info.getMetadata() != null ? info.getMetadata().getFolderPath() : "";
        }

        /** The folder the template package was unzipped into. */
        public String getFolderPath() {
            return folderPath;
        }

        public File getFolder() {
            return new File(folderPath);
        }

        @Override
        public String toString() {
            return "Template{" + key + ", " + type + ", " + folderPath + "}";
        }
    }

    private static final CollageTemplateSource INSTANCE = new CollageTemplateSource();

    /** Event (SKU) templates loaded by getTemplates, by type and photo count. */
    public final HashMap<ItemType, HashMap<Integer, List<Template>>> templatesByType = new HashMap<>();
    /** Classic templates loaded by loadClassic, by type and photo count. */
    public final HashMap<ItemType, HashMap<Integer, List<Template>>> classicTemplatesByType = new HashMap<>();

    private CollageTemplateSource() {
    }

    public static CollageTemplateSource getInstance() {
        return INSTANCE;
    }

    /** (Re)reads the classic templates into classicTemplatesByType. */
    public synchronized void loadClassic() {
        List<Template> classic = toTemplates(TemplateFileInfoDao.listByExtra(db(), SkuDefaults.DEFAULT.getId(), ""), ItemType.CLASSIC);
        classicTemplatesByType.put(ItemType.CLASSIC, byImageCount(classic));
    }

    /** The templates downloaded for a collage (SKU) id and event; empty when none. */
    public synchronized List<Template> getTemplates(long collageId, String eventId) {
        List<Template> templates = toTemplates(TemplateFileInfoDao.listByExtra(db(), collageId, eventId), ItemType.EVENT);
        templatesByType.put(ItemType.EVENT, byImageCount(templates));
        return templates;
    }

    /** A brand's consultation collages stored under the given timestamp id. */
    public List<Template> getCollages(Long timestamp, String brandId) {
        long id = timestamp != null ? timestamp : SkuDefaults.DEFAULT.getId();
        return toTemplates(TemplateFileInfoDao.listByExtra(db(), id, ""), ItemType.EVENT);
    }

    /** The downloaded collages with the given guids, in the table's order. */
    public List<Template> getCollagesByGuids(List<String> guids) {
        if (guids == null || guids.isEmpty()) {
            return Collections.emptyList();
        }
        return toTemplates(TemplateFileInfoDao.listByGuids(db(), guids, 0L, ""), ItemType.EVENT);
    }

    /** Downloads the brand's collages changed since the last update; completes when stored. */
    public io.reactivex.Completable updateCollages(long timestamp, String brandId) {
        return io.reactivex.Completable.defer(() -> {
            final CompletableSubject subject = CompletableSubject.create();
            CollageTemplateRequest.downloadCollages(timestamp, "", brandId, (guid, title, status) -> {
                if (status.isSuccess()) {
                    subject.onComplete();
                } else {
                    subject.onError(status.getError() != null ? status.getError()
                            : new RuntimeException("download collage failed"));
                }
            });
            return subject;
        });
    }

    private static List<Template> toTemplates(Collection<TemplateFileInfo> infos, ItemType type) {
        List<Template> templates = new ArrayList<>();
        if (infos != null) {
            for (TemplateFileInfo info : infos) {
                if (info != null && !TextUtils.isEmpty(info.getGuid())) {
                    templates.add(new Template(info, type));
                }
            }
        }
        return templates;
    }

    /** The templates by photo count; the before/after count has a list, empty when there are none. */
    private static HashMap<Integer, List<Template>> byImageCount(List<Template> templates) {
        HashMap<Integer, List<Template>> map = new HashMap<>();
        map.put(Template.DEFAULT_IMAGE_COUNT, new ArrayList<>());
        for (Template template : templates) {
            List<Template> list = map.get(template.imageCount);
            if (list == null) {
                list = new ArrayList<>();
                map.put(template.imageCount, list);
            }
            list.add(template);
        }
        return map;
    }

    private static SQLiteDatabase db() {
        return DatabaseAccessor.getReadableDatabase3();
    }
}
