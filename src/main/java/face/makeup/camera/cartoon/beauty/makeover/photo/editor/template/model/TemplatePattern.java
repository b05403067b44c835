package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.model;

import com.pf.common.json.JsonModel;

/** The pattern part of a template payload; attr_guid names the pattern. */
@JsonModel
public class TemplatePattern {
    /** Stands for a payload without a pattern. */
    public static final TemplatePattern EMPTY = new TemplatePattern();

    public String attr_guid = "";
}
