/*
 * Holds the item attributes of a template entry: identifier and thumbnail strings plus untyped
 * lists such as patterns, colors and textures. The public constructor sets every string to "" and
 * every list starts as an immutable empty list.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.a;

import com.pf.common.annotation.DataModel;

import java.util.Collections;
import java.util.List;

/**
 * Item attributes decoded from a template.
 *
 * <p>The String fields are assigned in the constructor so that reads of them are not folded into
 * compile-time constants.
 */
@DataModel
public class VendorLabel {
  public final String attr_sku_guid;

  public final String attr_guid;

  public final String attr_item_thumbnail;

  public final String attr_item_thumbnail_indexed;

  public final String attr_item_palette_thumbnail;

  public final String attr_color_number;

  public final String attr_color_intensities;

  public final String attr_shine_intensities;

  public final String attr_hair_dye_mode;

  /**
   * List<Object> leaves the element type open, so readers must cast each element. Like the other
   * lists, this starts as the shared immutable empty list.
   */
  public final List<Object> patterns = Collections.emptyList();

  public final List<Object> colors = Collections.emptyList();

  public final List<Object> shimmer_intensities = Collections.emptyList();

  public final List<Object> color_is_shimmers = Collections.emptyList();

  public final List<Object> styles = Collections.emptyList();

  public final List<Object> supported_patterns = Collections.emptyList();

  public final List<Object> textures = Collections.emptyList();

  /**
   * Created once during class initialization. The constructor is public, so other code can still
   * build separate instances with the same empty values.
   */
  public static final VendorLabel INSTANCE = new VendorLabel();

  public VendorLabel() {
    attr_sku_guid = "";
    attr_guid = "";
    attr_item_thumbnail = "";
    attr_item_thumbnail_indexed = "";
    attr_item_palette_thumbnail = "";
    attr_color_number = "";
    attr_color_intensities = "";
    attr_shine_intensities = "";
    attr_hair_dye_mode = "";
  }
}
