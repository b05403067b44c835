package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate;

public class TemplateFileInfo {}
