// Stand-in for the makeup engine's image codec result codes.
package com.cyberlink.youcammakeup.jniproxy;

public enum UIImageCodecErrorCode {
    UIIMGCODEC_NOERROR, UIIMGCODEC_DISK_FULL, UIIMGCODEC_FILE_NOT_FOUND
}
