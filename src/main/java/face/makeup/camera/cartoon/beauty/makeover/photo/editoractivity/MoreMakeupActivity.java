package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;

/**
 * The more-makeup store page. The code only uses its keys: the page's new-item and badge state
 * are stored under one key, and its category list is requested at the template content version.
 */
public class MoreMakeupActivity extends BaseFragmentActivity {
    /** The key under which the page's visit, new-item and badge state is kept. */
    public static final String STATE_KEY = "MoreMakeupActivity";
    public static final String newItemKey = STATE_KEY;
    public static final String CATEGORY_TYPE = STATE_KEY;
    public static final String BADGE_KEY = STATE_KEY;
    public static final String TYPE_LIVE_LOOKS = STATE_KEY;

    /** The content version sent with the category list request. */
    public static final float categoryContentVersion = TemplateUtils.contentVersion;
}
