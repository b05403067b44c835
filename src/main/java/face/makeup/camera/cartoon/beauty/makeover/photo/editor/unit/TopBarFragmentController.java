/*
 * Drives the shared top bar fragment found by id in the activity. The constructor hides it and
 * registers this controller as its callback, and resetTopBar sets the shopping cart title string
 * and shows the bar. showEditTitle turns the bar into a read-only text field. Among the callbacks
 * only the back button does anything, posting the close action to the main thread, and
 * removeListener undoes the registration.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;
import com.pf.common.AppContext;
import com.pf.common.utility.ResourceUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

public final class TopBarFragmentController implements TopBarFragment.Callback {

    private final FragmentActivity activity;
    private final TopBarFragment topBarFragment;

    private Runnable closeCallback;

    public TopBarFragmentController(FragmentActivity activity) {
        this.activity = activity;
        topBarFragment = (TopBarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_topbar_panel);
        setFragmentHidden(true);
        topBarFragment.addListener(this);
    }

    /**
     * Returns without effect when the fragment is missing. commitAllowingStateLoss lets the
     * transaction go through even after the activity has saved its state, at the cost that the
     * change may be lost if that state is restored.
     */
    public void setFragmentHidden(boolean hide) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm == null || topBarFragment == null)
            return;

        if (hide) {
            fm.beginTransaction().hide(topBarFragment).commitAllowingStateLoss();
        } else {
            fm.beginTransaction().show(topBarFragment).commitAllowingStateLoss();
        }
    }

    public void resetTopBar() {
        topBarFragment.setTitle(activity.getString(R.string.ycs_shopping_cart_title));
        topBarFragment.setStyle(2);

        topBarFragment.refresh();
        topBarFragment.showEditText(false);

        setFragmentHidden(false);
    }

    /**
     * Clears the title and puts the text in the edit field instead, then disables the field so the
     * title is shown but cannot be typed into.
     */
    public void showEditTitle(String title) {
        topBarFragment.setTitle("");
        topBarFragment.setButtons(Integer.MIN_VALUE, TopBarFragment.ButtonType.DEFAULT, 0, 0);
        EditText editText = topBarFragment.showEditText(true);
        topBarFragment.setEditText(title);
        disableEditText(editText);
    }

    public void showAppTitle(boolean isShopping) {
        if (isShopping) {
            topBarFragment.setTitle(ResourceUtils.getString(R.string.app_name));
        }
    }

    private void disableEditText(EditText editText) {
        editText.setEnabled(false);
    }

    public void setCloseCallback(Runnable closeCallback) {
        this.closeCallback = closeCallback;
    }

    public void removeListener() {
        topBarFragment.removeListener(this);
    }

    // TopBarFragment.Callback
    @Override
    public void onEditModeChanged(View view, boolean editable) {
    }

    @Override
    public void onRightSubBtnClick(View v) {
    }

    @Override
    public void onTextChanged(String text) {
    }

    @Override
    public String onTextConfirm(String oldText) {
        return null;
    }

    /**
     * Nothing happens until setCloseCallback has supplied a runnable; the callback is run on the
     * main thread.
     */
    @Override
    public void onBackBtnClick() {
        if (closeCallback != null) {
            AppContext.runOnMainThread(closeCallback);
        }
    }

    @Override
    public void onLeftBtnClick() {
    }

    @Override
    public void onLeftSubBtnClick() {
    }

    @Override
    public void onRightBtnClick(View v) {
    }
}
