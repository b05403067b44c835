/*
 * Control message naming a guid; its reply always uses the CONTROL ack action, echoes the same
 * guid and carries the given error code.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.MessageHelper;

public class GuidControlMessage extends ActionMessage {
    public String guid;

    @Override
    public ActionMessage createReply(int errorCode) {
        GuidControlMessage message = new GuidControlMessage();
        message.action = MessageHelper.Action.CONTROL.ack;
        message.guid = guid;
        message.errorCode = errorCode;
        return message;
    }
}
