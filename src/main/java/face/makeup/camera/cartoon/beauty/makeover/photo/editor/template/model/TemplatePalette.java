package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.model;

import com.pf.common.json.JsonModel;

/** The palette part of a template payload. */
@JsonModel
public class TemplatePalette {
    /** Stands for a payload without a palette. */
    public static final TemplatePalette EMPTY = new TemplatePalette();
}
