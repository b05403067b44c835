/*
 * Build modes, each reporting whether the string resource names it, ignoring case.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting;

import android.support.annotation.Keep;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

@Keep
public enum BuildMode {
  NORMAL,
  SECRET,
  BRAND
  ;

  /**
   * A resource value of "secret" makes only SECRET current.
   */
  public boolean isCurrent() {
    return this.name().equalsIgnoreCase(
        Globals.getInstance().getString(R.string.FN_ENABLE_INPUT_SKU_SECRET_IDS));
  }
}
