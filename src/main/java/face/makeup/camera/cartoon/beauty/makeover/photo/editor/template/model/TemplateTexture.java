package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.model;

import com.pf.common.json.JsonModel;

/** The texture part of a template payload. */
@JsonModel
public class TemplateTexture {
    /** Stands for a payload without a texture. */
    public static final TemplateTexture EMPTY = new TemplateTexture();
}
