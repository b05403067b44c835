/*
 * Holds one notice's id, feature texts, action name and link, and date in fixed fields that the
 * constructor sets once and the getters read back. Nothing is checked or defaulted here, so null
 * values pass straight through.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.notice;

import java.util.Date;

/** A notice as the notice page shows it: what changed, when, and where it leads. */
public class NoticeEntity {
    private final long id;
    private final String feature;
    private final String featureDescription;
    private final String actionName;
    private final String actionUrl;
    /**
     * The Date object passed in is kept and returned as is, not copied, so changing it later
     * changes this notice's date.
     */
    private final Date date;

    public NoticeEntity(long id, String feature, String featureDescription, String actionName, String actionUrl, Date date) {
        this.id = id;
        this.feature = feature;
        this.featureDescription = featureDescription;
        this.actionName = actionName;
        this.actionUrl = actionUrl;
        this.date = date;
    }

    public long getId() {
        return id;
    }

    public String getFeature() {
        return feature;
    }

    public String getFeatureDescription() {
        return featureDescription;
    }

    public String getActionName() {
        return actionName;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public Date getDate() {
        return date;
    }
}
