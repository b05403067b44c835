package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.dialogs;

/** The ringing panel of a consultation call, as the call screen drives it. */
public interface PhoneCallPanel {
    /** Shows a line of status under the other side's name. */
    void setStatus(String status);

    /** The other side answered: the panel stops offering to answer. */
    void stopRinging();

    void dismiss();
}
