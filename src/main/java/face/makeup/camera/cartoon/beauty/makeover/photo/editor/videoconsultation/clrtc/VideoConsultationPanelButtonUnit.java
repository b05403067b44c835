/*
 * Drives the strip of buttons on a live makeup panel during a video consultation: a look-details
 * button, an add-to-cart button and a teaching-mode switch. create returns the shared NO_OP
 * instance, whose methods do nothing and report false or null, unless the type is not NONE and the
 * session is a consultation; in that case it builds a ConsultButtonUnit bound to the panel's view
 * and a message channel. Callers pick a button with setButton, narrow its visibility with the
 * set...Visible methods, and show or hide the whole strip. The teaching-mode flag lives in the
 * activity intent and changes only when the channel delivers an enter or leave ack. The unit must
 * be released to detach its channel listener.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.pf.common.async.FileDownloadCallback;
import com.pf.common.async.FutureHelper;
import com.pf.common.base.ViewHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupHelper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.MessageChannel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.MessageHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action.LookMessage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.model.MeetingInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

import w.dialogs.AlertDialog;

public abstract class VideoConsultationPanelButtonUnit {
    /**
     * Shared instance returned by create when no buttons apply; it holds no views or listeners, so
     * callers can use it without a null check and release has nothing to undo.
     */
    public static final VideoConsultationPanelButtonUnit NO_OP = new VideoConsultationPanelButtonUnit() {
        @Override
        public void show() {
        }

        @Override
        public void setButton(Type type, View.OnClickListener listener) {
        }

        @Override
        public void setLookVisible(String lookGuid) {
        }

        @Override
        public void hide() {
        }

        @Override
        public void setAddToCartVisible(String skuGuid) {
        }

        @Override
        public void setSkuVisible(String lookGuid) {
        }

        @Override
        public boolean isTeachingActive() {
            return false;
        }

        @Override
        public boolean isTeachingInactive() {
            return false;
        }

        @Override
        public boolean isTeachingMode() {
            return false;
        }

        @Override
        public void showTeachModeIndicator() {
        }

        @Override
        public boolean isConsultation() {
            return false;
        }

        @Override
        public void release() {
        }

        @Override
        public MeetingInfo getMeetingInfo() {
            return null;
        }
    };

    public abstract void show();

    public abstract void setButton(Type type, View.OnClickListener listener);

    public abstract void setLookVisible(String lookGuid);

    public abstract void hide();

    public abstract void setAddToCartVisible(String skuGuid);

    public abstract void setSkuVisible(String lookGuid);

    public abstract boolean isTeachingActive();

    public abstract boolean isTeachingInactive();

    public abstract boolean isTeachingMode();

    public abstract void showTeachModeIndicator();

    public abstract boolean isConsultation();

    public abstract void release();

    public abstract MeetingInfo getMeetingInfo();


    /** Whether the button strip is showing; NO_OP never shows. */
    public boolean isVisible() {
        return false;
    }

    /** Whether the chosen button takes clicks; NO_OP has none. */
    public boolean isEnabled() {
        return false;
    }

    /** The strip has no badge view, so the text is not shown. */
    public void setBadge(String text) {
    }

    public void setDescription(String text) {
    }

    public void setTag(String tag) {
    }

    /** Whether the panel may be closed while the strip shows: only during an active meeting. */
    public boolean isCloseable() {
        return false;
    }

    /**
     * Example: ADD_TO_CART with isConsultation false gives NO_OP. LOOK_DETAILS with isConsultation
     * true builds a unit that registers a listener on messageChannel, so release must be called
     * when the unit is dropped.
     */
    public static VideoConsultationPanelButtonUnit create(Type type, boolean isConsultation, LiveBaseFragment panel, MessageChannel messageChannel) {
        if (type == Type.NONE || !isConsultation) {
            return VideoConsultationPanelButtonUnit.NO_OP;
        }
        return new ConsultButtonUnit(panel, messageChannel);
    }

    /**
     * NO_BUTTON and NONE differ only in create: NONE yields NO_OP, while NO_BUTTON still builds a
     * unit whose setButton selects no button through the default branch but may still show the
     * teaching-mode area.
     */
    public enum Type {
        LOOK_DETAILS, ADD_TO_CART, NO_BUTTON, NONE
    }

    /**
     * Holds the views found under the panel's button container at construction; the set...Visible
     * methods act only on selectedButton, the single button that setButton chose.
     */
    private static class ConsultButtonUnit extends VideoConsultationPanelButtonUnit {
        private final View buttonContainer;
        private final View lookDetailsButton;
        private final View addToCartButton;
        private final View teachingModeArea;
        private final View teachingModeSwitch;
        private final View teachingModeIndicator;
        private final ViewGroupHelper buttonGroup;

        /**
         * Null until setButton picks a button, and reset to null at the start of every setButton
         * call.
         */
        private View selectedButton;

        private final LiveBaseFragment panel;
        private final Activity activity;
        private final ClickGuard clickGuard;
        private final ActivityUtils.Guard guard;
        private final MessageChannel messageChannel;
        /**
         * Read once at construction, so later changes to the intent extra are not seen here,
         * unlike the teaching flag, which is read from the intent on each call.
         */
        private final MeetingInfo meetingInfo;
        /**
         * Assigned by startIndicatorAnimation and kept so that cancelAnimator can stop it and
         * detach its listeners.
         */
        private ObjectAnimator animator;

        /**
         * Runs for each LookMessage delivered through the channel. An ENTER ack sets the teaching
         * flag and activates the area, and a LEAVE ack clears both. Every message re-enables the
         * switch that sendTeachAction disabled while it waited for a reply.
         */
        private final MessageHelper.MessageListener<LookMessage> messageListener = new MessageHelper.MessageListener<LookMessage>() {
            @Override
            public void onMessage(LookMessage message) {
                // The constant is the receiver of equals, so a null action matches neither branch
                // and only re-enables the switch.
                if (MessageHelper.Action.ENTER.ack.equals(message.action)) {
                    enableTeachingMode();
                } else if (MessageHelper.Action.LEAVE.ack.equals(message.action)) {
                    disableTeachingMode();
                }
                teachingModeSwitch.setEnabled(true);
            }

            /** The helper hands acks (enter_ack, leave_ack) here, not to onMessage. */
            @Override
            public void onAck(LookMessage message) {
                onMessage(message);
            }
        };

        private ConsultButtonUnit(LiveBaseFragment panel, MessageChannel messageChannel) {
            this.panel = panel;
            this.activity = ViewHelper.checkNotNull(this.panel.getActivity());

            // reuse the activity's click guard when it provides one
            clickGuard = this.activity instanceof BaseFragmentActivity
                    ? ((BaseFragmentActivity) this.activity).getClickGuard()
                    : new ClickGuard();
            guard = ActivityGuard.of(activity);

            this.messageChannel = messageChannel;
            // The listener is an inner class that holds this unit, so release must remove it when
            // the unit is discarded.
            this.messageChannel.addListener(LookMessage.class, messageListener);

            // Null when the intent lacks MEETING_INFO; isConsultation, isSpecialType and
            // isCloseable then all return false.
            meetingInfo = this.activity.getIntent().getParcelableExtra("MEETING_INFO");
            buttonContainer = ViewHelper.checkNotNull(this.panel.getView()).findViewById(R.id.unit_video_consultation_panel_button);
            lookDetailsButton = buttonContainer.findViewById(R.id.look_details_button);
            addToCartButton = buttonContainer.findViewById(R.id.add_to_cart_button);
            teachingModeArea = buttonContainer.findViewById(R.id.teaching_mode_area);
            teachingModeSwitch = buttonContainer.findViewById(R.id.teaching_mode_switch_button);
            teachingModeIndicator = buttonContainer.findViewById(R.id.indicator_teach_mode);
            // setButton calls hideAll on this group before choosing which of the three views to
            // show.
            buttonGroup = ViewGroupHelper.of(new View[]{lookDetailsButton, addToCartButton, teachingModeArea});
        }

        @Override
        public void showTeachModeIndicator() {
            // isShown also requires every ancestor to be visible, so a call made while the strip
            // is hidden leaves the flag in the intent for a later call.
            if (this.isConsultation() && buttonContainer.isShown()) {
                if (activity.getIntent().getBooleanExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR", false)) {
                    // show teaching mode indicator only once in activity intent life cycle
                    activity.getIntent().removeExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR");
                    teachingModeIndicator.setVisibility(View.VISIBLE);
                    startIndicatorAnimation();
                }
            }
        }

        @Override
        public void setLookVisible(String lookGuid) {
            final boolean visible = VideoConsultationUtility.getInstance().getLookProducts(lookGuid) != null;
            setSelectedVisibility(visible);
        }

        @Override
        public void setAddToCartVisible(String skuGuid) {
            final boolean visible = VideoConsultationUtility.getInstance().getProduct(skuGuid) != null;
            setSelectedVisibility(visible);
        }

        @Override
        public void setSkuVisible(String lookGuid) {
            final boolean visible = VideoConsultationUtility.getInstance().getProduct(lookGuid) != null;
            setSelectedVisibility(visible);
        }

        /**
         * Uses GONE so a hidden button gives up its layout space. Does nothing when setButton
         * selected no button, for example ADD_TO_CART during a consultation where isSpecialType is
         * false.
         */
        private void setSelectedVisibility(boolean visible) {
            if (selectedButton != null) {
                selectedButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void setButton(Type type, View.OnClickListener listener) {
            // Each call starts from scratch; a button chosen by an earlier call stays hidden but
            // keeps its old click listener.
            buttonGroup.hideAll();
            selectedButton = null;
            switch (type) {
                case LOOK_DETAILS:
                    selectedButton = lookDetailsButton;
                    break;
                case ADD_TO_CART:
                    // During a consultation the cart button is picked only when isSpecialType is
                    // true; outside a consultation it is always picked.
                    if (!this.isConsultation() || isSpecialType()) {
                        selectedButton = addToCartButton;
                    }
                    break;
                default:
                    break;
            }

            // The teaching area is shown in the opposite case, a consultation with any meeting
            // type other than 2. Its activated look is synced from the intent flag, so a rebuilt
            // strip keeps the current mode. Example: a type-2 consultation with ADD_TO_CART shows
            // the cart button and no teaching area.
            if (isConsultation() && !isSpecialType()) {
                teachingModeArea.setVisibility(View.VISIBLE);
                // A fresh TeachModeClickListener replaces the previous one on each call.
                teachingModeSwitch.setOnClickListener(clickGuard.wrap(new TeachModeClickListener()));
                // maintain or set activated state
                setTeachingActivated(this.isTeachingMode());
            }

            // A null listener leaves the selected button with whatever listener it had before.
            if (selectedButton != null && listener != null) {
                selectedButton.setOnClickListener(clickGuard.wrap(listener));
            }
        }

        @Override
        public void show() {
            buttonContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void hide() {
            // INVISIBLE keeps the strip's layout space, unlike the GONE used for single buttons;
            // isVisible then reports false.
            buttonContainer.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean isVisible() {
            return buttonContainer.getVisibility() == View.VISIBLE;
        }

        @Override
        public boolean isEnabled() {
            return selectedButton != null && selectedButton.isEnabled();
        }

        @Override
        public void setDescription(String text) {
            buttonContainer.setContentDescription(text);
        }

        @Override
        public void setTag(String tag) {
            buttonContainer.setTag(tag);
        }

        @Override
        public boolean isCloseable() {
            // Unlike isConsultation, this checks isActive, so a meeting that is not active reports
            // false whatever its type.
            return meetingInfo != null && meetingInfo.isActive;
        }

        @Override
        public boolean isConsultation() {
            final MeetingInfo meetingInfo = getMeetingInfo();
            return (meetingInfo != null && meetingInfo.isConsultation);
        }

        @Override
        public void release() {
            messageChannel.removeListener(LookMessage.class, messageListener);
        }

        @Override
        public MeetingInfo getMeetingInfo() {
            return meetingInfo;
        }

        /**
         * setButton uses this to swap the teaching area for the cart button when the meeting type
         * is 2.
         */
        public boolean isSpecialType() {
            return meetingInfo != null && meetingInfo.type == 2;
        }

        /**
         * Both methods read the same intent flag and split it by consultation status. With the
         * flag set, exactly one of them is true; with it clear, both are false.
         */
        @Override
        public boolean isTeachingActive() {
            return this.isTeachingMode() && this.isConsultation();
        }

        @Override
        public boolean isTeachingInactive() {
            return this.isTeachingMode() && !this.isConsultation();
        }

        @Override
        public boolean isTeachingMode() {
            // The flag is read fresh from the intent on each call and defaults to false when
            // absent.
            return activity.getIntent().getBooleanExtra("BUNDLE_KEY_IS_TEACHING_MODE", false);
        }

        private void setTeachingActivated(boolean isTeachingMode) {
            teachingModeArea.setActivated(isTeachingMode);
        }

        /**
         * Only the message listener calls this, after an ENTER ack, so tapping the switch alone
         * never changes the mode.
         */
        private void enableTeachingMode() {
            activity.getIntent().putExtra("BUNDLE_KEY_IS_TEACHING_MODE", true);
            setTeachingActivated(true);
        }

        private void disableTeachingMode() {
            // Removing the extra, rather than storing false, lets getBooleanExtra fall back to its
            // default of false.
            activity.getIntent().removeExtra("BUNDLE_KEY_IS_TEACHING_MODE");
            setTeachingActivated(false);
        }

        /**
         * Ignores taps when guard.pass() is false or the video UI reports busy. Otherwise it asks
         * for confirmation, picking the enter or exit dialog from the tapped view's activated
         * state. On confirm it only sends a request; the mode itself changes when the ack arrives.
         */
        private class TeachModeClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                if (!guard.pass()) {
                    return;
                }
                if (hasActiveMeeting()) {
                    return;
                }
                // Example: an activated view means teaching mode is already on, so enter is false
                // and the exit dialog appears.
                final boolean enter = !v.isActivated();

                AlertDialog.Builder builder = new AlertDialog.Builder(activity).withDefaults();
                if (enter) {
                    builder.setNegativeButton(R.string.common_Cancel, this::onEnterCancel)
                            .setPositiveButton(R.string.teaching_mode_enter, this::onEnterConfirmed)
                            .setMessage(R.string.teaching_mode_dialog_enter);
                } else {
                    builder.setNegativeButton(R.string.common_Cancel, this::onExitCancel)
                            .setPositiveButton(R.string.leave_app_hint, this::onExitConfirmed)
                            .setMessage(R.string.teaching_mode_dialog_exit);
                }
                builder.create().show();
            }

            /**
             * Cancelling only dismisses the dialog: no message is sent and the switch stays
             * enabled.
             */
            private void onEnterCancel(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

            private void onEnterConfirmed(DialogInterface dialog, int which) {
                sendTeachAction(MessageHelper.Action.ENTER);
            }

            private void onExitCancel(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

            private void onExitConfirmed(DialogInterface dialog, int which) {
                sendTeachAction(MessageHelper.Action.LEAVE);
            }

            private boolean hasActiveMeeting() {
                VideoConsultBaseUI ui = messageChannel.getVideoUi();
                // A null UI counts as not busy, so taps proceed when no video UI is attached.
                return ui != null && ui.isBusy();
            }

            private void sendTeachAction(MessageHelper.Action action) {
                // The switch stays disabled until a reply arrives. The message listener re-enables
                // it on any LookMessage, and onFailure re-enables it if sending fails; onSuccess
                // leaves it off while waiting for the ack.
                teachingModeSwitch.setEnabled(false);
                String source = panel.getSource();
                // Panels that are not CameraBasePanel send an empty SKU GUID.
                String skuGuid = panel instanceof CameraBasePanel ? ((CameraBasePanel) panel).getSkuGuid() : "";
                FutureHelper.addCallback(messageChannel.sendMessage(MessageHelper.createTeachModeMessage(action, source, skuGuid)), new FileDownloadCallback<Void>() {
                    @Override
                    public void onSuccess(Void ack) {
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        teachingModeSwitch.setEnabled(true);
                    }
                });
            }
        }

        /**
         * Stops the indicator animation if one was started and detaches its listeners; the field
         * is not cleared, so a later call acts on the same animator object.
         */
        private void cancelAnimator() {
            if (animator != null) {
                animator.cancel();
                animator.removeAllListeners();
            }
        }

        private void startIndicatorAnimation() {
            float currentY = teachingModeIndicator.getTranslationY();
            float toY = ResourceUtils.getDimension(R.dimen.t2dp);
            animator = ObjectAnimator.ofFloat(teachingModeIndicator, View.TRANSLATION_Y, currentY, (currentY + toY));
            // The first run plus six repeats in REVERSE mode gives seven 500 ms passes, about 3.5
            // s of bobbing by t2dp. It ends at the offset position, where the end listener hides
            // the indicator.
            animator.setRepeatCount(6);
            animator.setRepeatMode(ObjectAnimator.REVERSE);
            animator.setDuration(500L);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    teachingModeIndicator.setVisibility(View.GONE);
                    cancelAnimator();
                }
            });
            animator.start();
        }
    }

}
