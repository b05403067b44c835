/*
 * Shows a dialog fragment with a "next time" button and a store button. Each button records the
 * choice in goToStore and dismisses the dialog; the store button then opens an external link
 * through ExternalLinkLauncher. A dismiss listener passes goToStore to the optional
 * PromotionDismissListener, and dismissHandled limits this to a single report. Any dismissal that
 * does not come from the store button reports false, goToStore's initial value.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseDialogFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ExternalLinkLauncher;

public class PerfectPromotionDialog extends BaseDialogFragment {

    private PromotionDismissListener listener;

    /**
     * Set on the first dismiss callback, so any later callback does not report the result again.
     */
    boolean dismissHandled = false;

    boolean goToStore = false;

    private View rootView;

    private View nextTimeButton, goToStoreButton;

    public void setListener(PromotionDismissListener l) {
        this.listener = l;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept so that onActivityCreated can look up the buttons after the view is created.
        rootView =  inflater.inflate(R.layout.promotion_youcam_perfect_dialog,container);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        nextTimeButton = rootView.findViewById(R.id.nextTimeButton);
        nextTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToStore = false;
                dismiss();
            }
        });
        goToStoreButton = rootView.findViewById(R.id.goToStoreButton);

        // Starts the store button in its selected state, which the layout can use to highlight it.
        goToStoreButton.setSelected(true);
        goToStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before dismiss so the dismiss listener reports true for this path.
                goToStore = true;
                dismiss();

                ExternalLinkLauncher.launch(getActivity(),
                        "xxxxxxxxxxxxxx",
                        "ymk",
                        "downloadycpdialog");
            }
        });


        // Registered in onActivityCreated, after both buttons are wired, so either button's
        // dismiss reaches this single reporting point.
        setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!dismissHandled) {
                    dismissHandled = true;

                    if (listener != null) {
                        listener.onResult(goToStore);
                    }
                }
            }
        });
    }

    public interface PromotionDismissListener {
        void onResult(boolean goToStore);
    }
}
