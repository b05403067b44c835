package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog;

public class CatalogResponse {}
