/*
 * Holds look names as one string list per locale code and converts them into a JSON object keyed
 * by locale name. extractLookNamesToJson walks every LocaleEnum constant and maps each constant to
 * the list of the same name; any constant without its own case falls back to the def list. It
 * takes element 0 of that list and trims it. The result is put into a JSON object obtained from
 * PanelDataCenter.XmlTemplateWrapper, but only when the trimmed name is non-empty. A failure on
 * one locale is logged, and the loop goes on to the next.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.a;

import android.text.TextUtils;

import com.pf.common.annotation.DataModel;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.template.TemplateConsts;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Localized look names, one list per locale.
 */
@DataModel
public class MakeupRequests {
  /**
   * Marks "no name found" for a locale. A name that trims to nothing also ends up equal to this,
   * so both cases are filtered out by the same emptiness check.
   */
  private static final String EMPTY_TEXT = "";

  /**
   * Each list holds names for one locale. Only element 0 is read, so extra names are ignored.
   */
  public final List<String> def = Collections.emptyList();

  public final List<String> enu = Collections.emptyList();

  public final List<String> cht = Collections.emptyList();

  public final List<String> chs = Collections.emptyList();

  public final List<String> jpn = Collections.emptyList();

  public final List<String> kor = Collections.emptyList();

  public final List<String> deu = Collections.emptyList();

  public final List<String> esp = Collections.emptyList();

  public final List<String> fra = Collections.emptyList();

  public final List<String> ita = Collections.emptyList();

  public final List<String> plk = Collections.emptyList();

  public final List<String> ptb = Collections.emptyList();

  public final List<String> ptg = Collections.emptyList();

  public final List<String> prt = Collections.emptyList();

  public final List<String> rus = Collections.emptyList();

  public final List<String> nld = Collections.emptyList();

  public final List<String> idn = Collections.emptyList();

  public final List<String> mys = Collections.emptyList();

  public final List<String> tha = Collections.emptyList();

  public final List<String> tur = Collections.emptyList();

  public final List<String> fas = Collections.emptyList();

  /**
   * All fields are initialized inline with non-constant list values, so this constructor has
   * nothing to assign.
   */
  private MakeupRequests() {}

  /**
   * Puts the first trimmed look name of each locale into a JSON object keyed by the locale name.
   * Empty names are left out; errors on a locale are logged and skipped.
   *
   * @param makeupRequests look names per locale
   */
  public static JSONObject extractLookNamesToJson(final MakeupRequests makeupRequests) {
    // Drives the loop: each enum constant becomes a JSON key through name(), so the output keys
    // match the enum constant names.
    TemplateConsts.LocaleEnum[] fieldArray = TemplateConsts.LocaleEnum.values();
    // The result starts from this wrapper's JSON, and put replaces any value already stored under
    // a locale key.
    JSONObject json = new PanelDataCenter.XmlTemplateWrapper().toJsonObject();
    for (TemplateConsts.LocaleEnum field : fieldArray) {
      // The try wraps one locale at a time. For example, a null makeupRequests or a null first
      // element makes trim() throw a NullPointerException; that locale is then logged and skipped,
      // and the loop continues.
      try {
        String lookName = EMPTY_TEXT;
        switch (field) {
          // The default branch catches def and any LocaleEnum constant without its own case. Such
          // constants get the def name under their own key; for example, def = ["Classic"] gives
          // each of them "Classic".
          default:
            if (!CollectionUtils.isEmpty(makeupRequests.def)) {
              lookName = makeupRequests.def.get(0).trim();
            }
            break;
          // The remaining cases repeat one pattern. For example, enu = [" Rose Glow ", "Other"]
          // yields "Rose Glow", and enu = ["   "] trims to "", which is then dropped.
          case enu:
            if (!CollectionUtils.isEmpty(makeupRequests.enu)) {
              lookName = makeupRequests.enu.get(0).trim();
            }
            break;
          case cht:
            if (!CollectionUtils.isEmpty(makeupRequests.cht)) {
              lookName = makeupRequests.cht.get(0).trim();
            }
            break;
          case chs:
            if (!CollectionUtils.isEmpty(makeupRequests.chs)) {
              lookName = makeupRequests.chs.get(0).trim();
            }
            break;
          case jpn:
            if (!CollectionUtils.isEmpty(makeupRequests.jpn)) {
              lookName = makeupRequests.jpn.get(0).trim();
            }
            break;
          case kor:
            if (!CollectionUtils.isEmpty(makeupRequests.kor)) {
              lookName = makeupRequests.kor.get(0).trim();
            }
            break;
          case deu:
            if (!CollectionUtils.isEmpty(makeupRequests.deu)) {
              lookName = makeupRequests.deu.get(0).trim();
            }
            break;
          case esp:
            if (!CollectionUtils.isEmpty(makeupRequests.esp)) {
              lookName = makeupRequests.esp.get(0).trim();
            }
            break;
          case fra:
            if (!CollectionUtils.isEmpty(makeupRequests.fra)) {
              lookName = makeupRequests.fra.get(0).trim();
            }
            break;
          case ita:
            if (!CollectionUtils.isEmpty(makeupRequests.ita)) {
              lookName = makeupRequests.ita.get(0).trim();
            }
            break;
          case plk:
            if (!CollectionUtils.isEmpty(makeupRequests.plk)) {
              lookName = makeupRequests.plk.get(0).trim();
            }
            break;
          case ptb:
            if (!CollectionUtils.isEmpty(makeupRequests.ptb)) {
              lookName = makeupRequests.ptb.get(0).trim();
            }
            break;
          case ptg:
            if (!CollectionUtils.isEmpty(makeupRequests.ptg)) {
              lookName = makeupRequests.ptg.get(0).trim();
            }
            break;
          case prt:
            if (!CollectionUtils.isEmpty(makeupRequests.prt)) {
              lookName = makeupRequests.prt.get(0).trim();
            }
            break;
          case rus:
            if (!CollectionUtils.isEmpty(makeupRequests.rus)) {
              lookName = makeupRequests.rus.get(0).trim();
            }
            break;
          case nld:
            if (!CollectionUtils.isEmpty(makeupRequests.nld)) {
              lookName = makeupRequests.nld.get(0).trim();
            }
            break;
          case idn:
            if (!CollectionUtils.isEmpty(makeupRequests.idn)) {
              lookName = makeupRequests.idn.get(0).trim();
            }
            break;
          case mys:
            if (!CollectionUtils.isEmpty(makeupRequests.mys)) {
              lookName = makeupRequests.mys.get(0).trim();
            }
            break;
          case tha:
            if (!CollectionUtils.isEmpty(makeupRequests.tha)) {
              lookName = makeupRequests.tha.get(0).trim();
            }
            break;
          case tur:
            if (!CollectionUtils.isEmpty(makeupRequests.tur)) {
              lookName = makeupRequests.tur.get(0).trim();
            }
            break;
          case fas:
            if (!CollectionUtils.isEmpty(makeupRequests.fas)) {
              lookName = makeupRequests.fas.get(0).trim();
            }
            break;
        }
        // An empty or missing list leaves lookName as EMPTY_TEXT, so that locale's key is omitted
        // rather than written as "".
        if (!TextUtils.isEmpty(lookName)) {
          json.put(field.name(), lookName);
        }
      } catch (Throwable t) {
        // The message includes the locale name and the exception, and the throwable is passed on
        // so its stack trace reaches the log.
        Log.e("IDC-Name",
            "[extractLookNameToJSON] error occur on assign a name to JSON from a field: " + field.name()
                + ", exception: " + t.getMessage(), t);
      }
    }
    // The returned JSON is never null. If every locale fails or is empty, it is just the wrapper's
    // object unchanged.
    return json;
  }
}
