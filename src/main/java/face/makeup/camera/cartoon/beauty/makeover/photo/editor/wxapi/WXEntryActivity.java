/*
 * Reuses the parent library's entry activity unchanged, only placing a subclass in this package.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.wxapi;

public class WXEntryActivity extends com.perfectcorp.beautycircle.wxapi.WXEntryActivity {
}
