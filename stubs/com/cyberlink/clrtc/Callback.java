// Stand-in for the video call library's result callback.
package com.cyberlink.clrtc;

public interface Callback {
    void onSuccess(Object result);

    void onFailure(Object result);
}
