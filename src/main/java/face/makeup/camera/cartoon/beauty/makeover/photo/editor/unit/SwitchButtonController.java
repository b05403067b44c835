/*
 * Base for a view holding a toggle button with id switchBtn. A click reports the flipped activated
 * state to onSwitchChanged and then flips the button's activated flag; subclasses override
 * onSwitchChanged, and setSwitchActivated sets the state without calling it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.view.View;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

public abstract class SwitchButtonController {
    private View switchBtn;

    public SwitchButtonController(View parentView) {
        switchBtn = parentView.findViewById(R.id.switchBtn);
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean newState = !view.isActivated();
                onSwitchChanged(newState);
                switchBtn.setActivated(!view.isActivated());
            }
        });
    }

    public void setSwitchClickable(boolean clickable) {
        switchBtn.setClickable(clickable);
    }

    public void setSwitchActivated(boolean activated) {
        switchBtn.setActivated(activated);
    }

    protected void onSwitchChanged(boolean isOn) {
    }
}
