package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template;

/** The templates a lookup by ids found; TemplateLoader.TemplateResult reads them. */
public class TemplateResult {
}
