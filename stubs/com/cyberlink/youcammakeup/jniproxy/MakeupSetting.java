// Stand-in for MakeupSetting.
package com.cyberlink.youcammakeup.jniproxy;

public class MakeupSetting {
}
