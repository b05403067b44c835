/*
 * Models a look template as nested data holders: top-level strings and a flag, plus lists of
 * localized names (MakeupRequests), masks, type entries and palettes. PatternMask, TattooMask and
 * ColoredMask each wrap a list of MaskItem records, while Palette wraps a list of PaletteColor
 * entries. Every constructor here is private and sets strings to "" and the flag to false, and
 * every list starts as the shared immutable empty list. The one instance created in this file,
 * INSTANCE, is therefore an all-empty default whose fields are all final.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.a;

import com.pf.common.annotation.DataModel;

import java.util.Collections;
import java.util.List;

/**
 * Look template of an item: ids, thumbnail, localized names, masks, modes and palettes.
 *
 * <p>String and boolean fields are assigned in the constructors so that reads of them are not
 * folded into compile-time constants.
 */
@DataModel
public class LookTemplate {
  /**
   * Like every String field at this level, this is set to "" by the private constructor, so a
   * default instance holds empty text rather than null.
   */
  public final String attr_guid;

  public final String attr_thumbnail;

  public final String attr_sku_guid;

  public final String attr_supported_mode;

  public final String attr_texture_supported_mode;

  /**
   * Each MakeupRequests element holds per-locale name lists, which
   * MakeupRequests.extractLookNamesToJson turns into JSON. The initial value is the immutable
   * Collections.emptyList(), so calling add on it throws UnsupportedOperationException.
   */
  public final List<MakeupRequests> name = Collections.emptyList();

  /**
   * The three mask lists differ only in element type. Each element wraps a list of MaskItem, so
   * one layer is reached as pattern_mask.get(i).mask.get(j).
   */
  public final List<PatternMask> pattern_mask = Collections.emptyList();

  public final List<TattooMask> tattoo_mask = Collections.emptyList();

  public final List<ColoredMask> colored_mask = Collections.emptyList();

  /**
   * EyebrowMode, EyebrowMode3d and LipstickProfile entries each carry a single attr_type string.
   */
  public final List<EyebrowMode> eyebrow_mode = Collections.emptyList();

  public final List<EyebrowMode3d> eyebrow_mode_3d = Collections.emptyList();

  public final List<LipstickProfile> lipstick_profile = Collections.emptyList();

  public final String attr_wig_model_mode;

  public final String attr_wig_coloring_mode;

  public final String attr_hidden_in_room;

  public final String attr_face_art_layer2;

  /**
   * Each Palette keeps its colors in its palette_guid list as PaletteColor objects, not as plain
   * strings.
   */
  public final List<Palette> palettes = Collections.emptyList();

  /**
   * width_enlarge, upper_enlarge and lower_enlarge are held as text like the attr_ fields and
   * default to "".
   */
  public final String width_enlarge;

  public final String upper_enlarge;

  public final String lower_enlarge;

  /**
   * The private constructor sets this to false, so INSTANCE is never premium.
   */
  public final boolean is_premium;

  /**
   * Built during class initialization by the private constructor. Every field is final and the
   * default lists reject changes, so every reader of INSTANCE sees the same empty values.
   */
  public static final LookTemplate INSTANCE = new LookTemplate();

  /**
   * The list fields are initialized inline because Collections.emptyList() is a method call, not a
   * constant expression. Only the strings and the boolean need assigning here.
   */
  private LookTemplate() {
    attr_guid = "";
    attr_thumbnail = "";
    attr_sku_guid = "";
    attr_supported_mode = "";
    attr_texture_supported_mode = "";
    attr_wig_model_mode = "";
    attr_wig_coloring_mode = "";
    attr_hidden_in_room = "";
    attr_face_art_layer2 = "";
    width_enlarge = "";
    upper_enlarge = "";
    lower_enlarge = "";
    is_premium = false;
  }

  /**
   * The private constructor leaves mask as the shared immutable empty list; TattooMask and
   * ColoredMask below behave the same way.
   */
  @DataModel
  public static class PatternMask {
    public final List<MaskItem> mask = Collections.emptyList();

    private PatternMask() {}
  }

  @DataModel
  public static class TattooMask {
    public final List<MaskItem> mask = Collections.emptyList();

    private TattooMask() {}
  }

  @DataModel
  public static class ColoredMask {
    public final List<MaskItem> mask = Collections.emptyList();

    private ColoredMask() {}
  }

  /**
   * Same shape as EyebrowMode3d and LipstickProfile below; the private constructor sets attr_type
   * to "".
   */
  @DataModel
  public static class EyebrowMode {
    public final String attr_type;

    private EyebrowMode() {
      attr_type = "";
    }
  }

  @DataModel
  public static class EyebrowMode3d {
    public final String attr_type;

    private EyebrowMode3d() {
      attr_type = "";
    }
  }

  @DataModel
  public static class LipstickProfile {
    public final String attr_type;

    private LipstickProfile() {
      attr_type = "";
    }
  }

  /**
   * palette_guid is the only field and starts empty; the private constructor assigns nothing.
   */
  @DataModel
  public static class Palette {
    public final List<PaletteColor> palette_guid = Collections.emptyList();

    private Palette() {}
  }

  /**
   * Attributes of one mask layer, all held as strings except color. The private constructor sets
   * every string field to "", so none reads as null.
   */
  @DataModel
  public static class MaskItem {
    public final String attr_src;

    public final String attr_imagesrc;

    public final String attr_shapesrc;

    public final String attr_eyebottom;

    public final String attr_eyeleft;

    public final String attr_eyeright;

    public final String attr_eyetop;

    public final String attr_eyeshadowside;

    public final String attr_blend_mode;

    public final String attr_intensity;

    public final String attr_side;

    public final String attr_position;

    public final String attr_defaultcolorguid;

    public final String attr_modelanchorlefteye;

    public final String attr_modelanchorleftface;

    public final String attr_modelanchorrighteye;

    public final String attr_modelanchorrightface;

    public final String attr_wigshadowstrength;

    public final String attr_basicbrowhead;

    public final String attr_basicbrowtail;

    public final String attr_basicbrowtop;

    public final String attr_basiceyehead;

    public final String attr_basiceyetail;

    public final String attr_basiceyetop;

    public final String attr_browhead;

    public final String attr_browtail;

    public final String attr_browtop;

    public final String attr_modelanchorleft;

    public final String attr_modelanchorright;

    public final String attr_eyewearwidth;

    public final String attr_modelanchorlefttop;

    public final String attr_modelanchorleftbottom;

    public final String attr_modelanchorrighttop;

    public final String attr_modelanchorrightbottom;

    public final String attr_defaultcolor;

    public final String attr_secondsrc;

    public final String attr_thumbnail;

    /**
     * color is the only list in MaskItem, so it is initialized inline rather than in the
     * constructor.
     */
    public final List<String> color = Collections.emptyList();

    public final String attr_hair_warping_strength;

    public final String attr_obb_path;

    public final String attr_occluder_path;

    public final String attr_browpositionx;

    public final String attr_browpositiony;

    public final String attr_browthickness;

    public final String attr_browcurvature;

    public final String attr_browdefinition;

    public final String attr_shapesrc3d;

    public final String attr_browhead3d;

    public final String attr_browtop3d;

    public final String attr_browtail3d;

    public final String attr_basicbrowhead3d;

    public final String attr_basicbrowtop3d;

    public final String attr_basicbrowtail3d;

    public final String attr_basiceyehead3d;

    public final String attr_basiceyetop3d;

    public final String attr_basiceyetail3d;

    public final String attr_oversizedratio;

    public final String attr_upperhead3d;

    public final String attr_uppermiddle3d;

    public final String attr_uppertail3d;

    public final String attr_lowerhead3d;

    public final String attr_lowermiddle3d;

    public final String attr_lowertail3d;

    public final String attr_feathersrc3d;

    public final String attr_browgoldenratio;

    public final String attr_browmatchthickness;

    public final String attr_browheadlocation;

    public final String attr_browtaillocation;

    /**
     * Each final String field must be definitely assigned here, so a new one added to MaskItem
     * without an assignment below stops the class from compiling.
     */
    private MaskItem() {
      attr_src = "";
      attr_imagesrc = "";
      attr_shapesrc = "";
      attr_eyebottom = "";
      attr_eyeleft = "";
      attr_eyeright = "";
      attr_eyetop = "";
      attr_eyeshadowside = "";
      attr_blend_mode = "";
      attr_intensity = "";
      attr_side = "";
      attr_position = "";
      attr_defaultcolorguid = "";
      attr_modelanchorlefteye = "";
      attr_modelanchorleftface = "";
      attr_modelanchorrighteye = "";
      attr_modelanchorrightface = "";
      attr_wigshadowstrength = "";
      attr_basicbrowhead = "";
      attr_basicbrowtail = "";
      attr_basicbrowtop = "";
      attr_basiceyehead = "";
      attr_basiceyetail = "";
      attr_basiceyetop = "";
      attr_browhead = "";
      attr_browtail = "";
      attr_browtop = "";
      attr_modelanchorleft = "";
      attr_modelanchorright = "";
      attr_eyewearwidth = "";
      attr_modelanchorlefttop = "";
      attr_modelanchorleftbottom = "";
      attr_modelanchorrighttop = "";
      attr_modelanchorrightbottom = "";
      attr_defaultcolor = "";
      attr_secondsrc = "";
      attr_thumbnail = "";
      attr_hair_warping_strength = "";
      attr_obb_path = "";
      attr_occluder_path = "";
      attr_browpositionx = "";
      attr_browpositiony = "";
      attr_browthickness = "";
      attr_browcurvature = "";
      attr_browdefinition = "";
      attr_shapesrc3d = "";
      attr_browhead3d = "";
      attr_browtop3d = "";
      attr_browtail3d = "";
      attr_basicbrowhead3d = "";
      attr_basicbrowtop3d = "";
      attr_basicbrowtail3d = "";
      attr_basiceyehead3d = "";
      attr_basiceyetop3d = "";
      attr_basiceyetail3d = "";
      attr_oversizedratio = "";
      attr_upperhead3d = "";
      attr_uppermiddle3d = "";
      attr_uppertail3d = "";
      attr_lowerhead3d = "";
      attr_lowermiddle3d = "";
      attr_lowertail3d = "";
      attr_feathersrc3d = "";
      attr_browgoldenratio = "";
      attr_browmatchthickness = "";
      attr_browheadlocation = "";
      attr_browtaillocation = "";
    }
  }

  @DataModel
  public static class PaletteColor {
    public final String attr_color_intensities;

    public final String attr_radius;

    public final String inner_text;

    /**
     * All three strings, including inner_text, start as "" here.
     */
    private PaletteColor() {
      attr_color_intensities = "";
      attr_radius = "";
      inner_text = "";
    }
  }
}
