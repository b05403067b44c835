/*
 * Declares what a video consultation screen needs from its messaging layer: sending action
 * messages, answering a received message with an ack, subscribing listeners per message class,
 * querying connection, teach-mode and session state, and reaching the item action, the video UI
 * and the current effect job.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.makeupcam.camera.ApplyEffectCtrl;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.ItemAction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc.VideoConsultBaseUI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action.ActionMessage;

public interface MessageChannel {
    /**
     * The returned future reports whether the message was delivered and answered, so callers
     * should attach failure handling rather than assume success.
     */
    ListenableFuture<Void> sendMessage(ActionMessage message);

    /**
     * Sends the reply for the message currently being handled, carrying the given error result
     * back to the sender.
     */
    ListenableFuture<Void> onSendAck(MessageHelper.Error result);

    /**
     * Listeners are keyed by the concrete message class, so a listener registered for one subclass
     * does not receive the others.
     */
    void addListener(Class<? extends ActionMessage> clazz,
                     MessageHelper.MessageListener<? extends ActionMessage> listener);

    void removeListener(Class<? extends ActionMessage> clazz,
                        MessageHelper.MessageListener<? extends ActionMessage> listener);

    boolean isConnected();

    boolean isInTeachMode();

    boolean isSessionActive();

    ItemAction getItemAction();

    VideoConsultBaseUI getVideoUi();

    void setEffectJob(ListenableFuture<ApplyEffectCtrl.EffectJob> effectJob);

    /**
     * A do-nothing implementation for when no session exists: both future-returning methods fail
     * at once with IllegalStateException, every state query answers false, both getters return
     * null and the listener and effect-job methods ignore their arguments, so holders must
     * tolerate failed futures and null results.
     */
    MessageChannel NOP = new MessageChannel() {

        @Override
        public ListenableFuture<Void> sendMessage(ActionMessage message) {
            return Futures.immediateFailedFuture(new IllegalStateException("Using NOP object"));
        }

        @Override
        public ListenableFuture<Void> onSendAck(MessageHelper.Error result) {
            return Futures.immediateFailedFuture(new IllegalStateException("Using NOP object"));
        }

        @Override
        public void addListener(Class<? extends ActionMessage> type, MessageHelper.MessageListener<? extends ActionMessage> listener) {
            // DO NOTHING
        }

        @Override
        public void removeListener(Class<? extends ActionMessage> type, MessageHelper.MessageListener<? extends ActionMessage> listener) {
            // DO NOTHING
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public boolean isInTeachMode() {
            return false;
        }

        @Override
        public boolean isSessionActive() {
            return false;
        }

        @Override
        public ItemAction getItemAction() {
            return null;
        }

        @Override
        public VideoConsultBaseUI getVideoUi() {
            return null;
        }

        @Override
        public void setEffectJob(ListenableFuture<ApplyEffectCtrl.EffectJob> effectJob) {
            // DO NOTHING
        }
    };
}
