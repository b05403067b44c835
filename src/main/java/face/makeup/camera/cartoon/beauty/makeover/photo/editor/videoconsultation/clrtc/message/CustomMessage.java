package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc.message;

import ycl.socket.msg.model.SocketMessage;

/** A message of the call's own kind sent over the consultation socket: a type name and JSON data. */
public class CustomMessage extends SocketMessage {
    public CustomMessage(String type, String data) {
        this.type = type;
        this.data = data;
    }
}
