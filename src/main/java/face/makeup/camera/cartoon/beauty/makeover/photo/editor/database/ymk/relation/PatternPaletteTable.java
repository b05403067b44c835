package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.relation;

public class PatternPaletteTable {}
