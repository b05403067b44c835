package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.download;

import java.net.URI;

/**
 * 下载工作项
 */
public interface DownloadItem {
    /** 名称 */
    String getName();

    /** 下载URI */
    URI getUri();

    /** 项目占用空间(B) */
    long getSizeBytes();

    /** 保存的文件路径 */
    String getPath();
}
