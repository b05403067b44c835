/*
 * Control message that describes makeup as a current type plus a list of per-feature items with
 * pattern, SKU and SKU item guids. Its reply uses the CONTROL ack, sets the given error code and
 * points at the same info object instead of copying it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action;

import com.pf.common.annotation.Keep;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.MessageHelper;

import java.util.List;

public class LookInfoControlMessage extends ActionMessage {
    public MakeupInfo info;

    @Override
    public ActionMessage createReply(int errorCode) {
        LookInfoControlMessage message = new LookInfoControlMessage();
        message.action = MessageHelper.Action.CONTROL.ack;
        message.info = info;
        message.errorCode = errorCode;
        return message;
    }

    @Keep
    public static class MakeupInfo {
        public String currentType;
        public List<MakeupItem> makeups;
    }

    @Keep
    public static class MakeupItem {
        public String patternGuid;
        public String type;
        public String subPalette;
        public String skuItemGuid;
        public String subtype;
        public String skuGuid;
    }
}
