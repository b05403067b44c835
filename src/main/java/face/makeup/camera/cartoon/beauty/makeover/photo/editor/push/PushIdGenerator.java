/*
 * Hands out notification ids from a counter kept in the "PushIds" preferences, so ids keep rising
 * across restarts.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.push;

import com.pf.common.utility.PreferenceHelper;

public class PushIdGenerator {

  private static final PreferenceHelper preferences = new PreferenceHelper("PushIds");

  public static int nextId() {
    int id = 1 + preferences.getInt("KEY_LAST_ID", 0);
    // Wrap around to 1 on overflow
    if (id <= 0) {
      id = 1;
    }
    // Saving before returning makes the next call continue from here.
    preferences.putInt("KEY_LAST_ID", id);

    return id;
  }
}
