package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.notice;

public class NoticeEntity {}
