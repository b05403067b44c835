/*
 * Builds a two-button dialog through LocationPromotionBuilder. The builder collects the activity,
 * both click listeners and the cancelable flag, and create hands the builder to the private
 * constructor, which copies them. onCreate binds the layout's negative and positive buttons to
 * those listeners, passing BUTTON_NEGATIVE or BUTTON_POSITIVE. Listeners default to a shared no-op
 * and a null argument is replaced by it, so the click handlers never call a null listener. The
 * handlers only invoke the listener; closing the dialog is up to it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import w.dialogs.BaseDialog;

public class LocationPromotionDialog extends BaseDialog {

    /**
     * Stateless, so one static instance serves as the default for both buttons of every dialog.
     */
    private static final DialogInterface.OnClickListener NO_OP_LISTENER = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
        }

    };

    private final DialogInterface.OnClickListener negativeListener;

    private final DialogInterface.OnClickListener positiveListener;

    private LocationPromotionDialog(final LocationPromotionBuilder builder) {

        super(builder.activity, R.layout.dialog_location_promotion);

        this.negativeListener = builder.negativeListener;
        this.positiveListener = builder.positiveListener;

        // Comes from the builder, which defaults to true.
        this.setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindButtons();
    }

    private void bindButtons() {
        findViewById(R.id.locationDialogNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the dialog and the button constant lets one listener serve both buttons
                // and dismiss the dialog itself.
                negativeListener.onClick(LocationPromotionDialog.this, DialogInterface.BUTTON_NEGATIVE);
            }
        });

        findViewById(R.id.locationDialogPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positiveListener.onClick(LocationPromotionDialog.this, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    public static class LocationPromotionBuilder {

        private final Activity activity;

        private DialogInterface.OnClickListener positiveListener = NO_OP_LISTENER;

        private DialogInterface.OnClickListener negativeListener = NO_OP_LISTENER;

        private boolean cancelable = true;

        public LocationPromotionBuilder(final Activity activity) {
            this.activity = activity;
        }

        public LocationPromotionBuilder setPositiveButton(final DialogInterface.OnClickListener listener) {

            // A null listener falls back to the no-op, so clearing a button leaves it clickable
            // but inert.
            this.positiveListener = listener == null ? NO_OP_LISTENER : listener;

            return this;
        }

        public LocationPromotionBuilder setNegativeButton(final DialogInterface.OnClickListener listener) {

            this.negativeListener = listener == null ? NO_OP_LISTENER : listener;

            return this;
        }

        public LocationPromotionBuilder setCancelable2(final boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Each call constructs a new dialog from the builder's current values, so one builder can
         * produce several dialogs.
         */
        public LocationPromotionDialog create() {
            return new LocationPromotionDialog(this);
        }
    }
}
