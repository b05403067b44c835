package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.model;

public class TemplateTexture {}
