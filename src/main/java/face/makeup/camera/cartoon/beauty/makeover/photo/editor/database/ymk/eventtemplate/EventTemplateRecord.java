/*
 * Immutable pair of an event id and a template GUID. toContentValues maps the two fields to the
 * EventId and TemplateGUID columns for the DAO insert, with null values kept as given.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate;

import android.content.ContentValues;

public class EventTemplateRecord {

    private final String eventId;

    private final String templateGuid;

    public EventTemplateRecord(String eventId, String templateGuid) {
        this.eventId = eventId;
        this.templateGuid = templateGuid;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("EventId", eventId);
        cv.put("TemplateGUID", templateGuid);
        return cv;
    }

}
