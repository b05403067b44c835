/*
 * Control message for a skin care product id; its reply uses the CONTROL ack with the same prodId
 * and the given error code. SkinCareInfo is the brand and product pair that LookMessage sends and
 * applies.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action;

import com.pf.common.annotation.Keep;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.MessageHelper;

public class SkinCareControlMessage extends ActionMessage {
    public String prodId;

    @Override
    public ActionMessage createReply(int errorCode) {
        SkinCareControlMessage message = new SkinCareControlMessage();
        message.action = MessageHelper.Action.CONTROL.ack;
        message.prodId = prodId;
        message.errorCode = errorCode;
        return message;
    }

    @Keep
    public static class SkinCareInfo {
        public String brandId;
        public String prodId;
    }
}
