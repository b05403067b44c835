package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template;

public class TemplateUtils {}
