package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.a;

import com.pf.common.annotation.DataModel;

@DataModel
public class MascaraController {
  /**
   * Both fields are "" for any instance from the public constructor.
   */
  public final String attr_guid;

  public final String attr_thumbnail;

  /**
   * Shared default instance.
   */
  public static final MascaraController INSTANCE = new MascaraController();

  // Assigned here rather than inline so that reads are not folded into compile-time constants.
  public MascaraController() {
    attr_guid = "";
    attr_thumbnail = "";
  }
}
