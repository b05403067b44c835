/*
 * Base for action messages: each subclass builds its own reply in createReply, and toString
 * renders any message as JSON through MessageJson.DEFAULT.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action;

import com.pf.common.annotation.Keep;

import ycl.socket.msg.MessageJson;

@Keep
public abstract class ActionMessage {
    public String action;
    public int errorCode;

    public abstract ActionMessage createReply(int errorCode);

    @Override
    public final String toString() {
        return MessageJson.DEFAULT.toJson(this);
    }
}
