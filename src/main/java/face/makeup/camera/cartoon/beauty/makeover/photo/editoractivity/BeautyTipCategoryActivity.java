package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;

/**
 * The beauty-tip category page. The code only uses its key, under which the visits and new flags
 * of its categories are kept.
 */
public class BeautyTipCategoryActivity extends BaseFragmentActivity {
    public static final String CATEGORY_KEY = "BeautyTipCategoryActivity";
    public static final String CATEGORY_TYPE = CATEGORY_KEY;
}
