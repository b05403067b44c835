/*
 * Parses a template-list JSON string into entries and pulls out their patterns. Each model field
 * starts at an EMPTY sentinel or an empty string. getTemplates keeps, in input order, only the
 * entries that have a non-empty id, a pattern other than EMPTY and a non-empty attr_guid.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template;

import android.text.TextUtils;

import com.pf.common.json.JsonHelper;
import com.pf.common.json.JsonModel;
import com.pf.common.utility.CollectionUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.model.TemplatePalette;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.model.TemplatePattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.model.TemplateTexture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TemplateLoader {

  @JsonModel
  static class TemplateData {
    final TemplatePattern pattern = TemplatePattern.EMPTY;
    final TemplatePalette palette = TemplatePalette.EMPTY;
    final TemplateTexture texture = TemplateTexture.EMPTY;

    // EMPTY marks a payload without a pattern
    boolean hasPattern() {
      return pattern != TemplatePattern.EMPTY;
    }
  }

  @JsonModel
  public static class TemplateEntry {
    /**
     * The payload starts as a TemplateData whose three parts are all EMPTY sentinels.
     */
    final TemplateData payload = new TemplateData();
    final String id = "";
  }

  public static TemplateResult fetchTemplates(final String templateList) {
    return JsonHelper.INSTANCE.fromJson(templateList, TemplateResult.class);
  }

  @JsonModel
  public static class TemplateResult extends face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateResult {
    List<TemplateEntry> result;

    private boolean isResultEmpty() {
      return CollectionUtils.isEmpty(result);
    }

    public List<TemplatePattern> getTemplates() {
      // A null or empty result gives an immutable empty list; any other result gives a new list,
      // which may itself be empty.
      if (isResultEmpty()) {
        return Collections.emptyList();
      }
      List<TemplatePattern> patterns = new ArrayList<>();
      for (TemplateEntry entry : result) {
        // Entries without an id are skipped before their payload is read.
        if (TextUtils.isEmpty(entry.id)) {
          continue;
        }
        TemplatePattern patternEntry = entry.payload.pattern;
        String attr_guid = patternEntry.attr_guid;
        // Both checks are needed: an entry can hold a real pattern whose attr_guid is empty, and
        // such an entry is dropped.
        if (entry.payload.hasPattern() && !TextUtils.isEmpty(attr_guid)) {
          patterns.add(patternEntry);
        }
      }
      return patterns;
    }
  }
}
