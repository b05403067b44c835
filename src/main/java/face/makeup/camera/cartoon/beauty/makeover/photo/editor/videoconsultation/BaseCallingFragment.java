package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation;

import android.support.v4.app.Fragment;

/**
 * Base of the brand walls on the consultation screen's first page. Showing the page marks its
 * items seen; a credit change reloads the credit. The two walls name these steps differently
 * (markSeen / markAsSeen, refreshCredit / loadUserCredit), so each name leads to the next and a
 * wall overrides the one it has.
 */
public abstract class BaseCallingFragment extends Fragment implements CallingPage {

    @Override
    public void onPageShown() {
        markSeen();
    }

    @Override
    public void onCreditUpdated() {
        refreshCredit();
    }

    public void markSeen() {
        markAsSeen();
    }

    public void refreshCredit() {
        loadUserCredit();
    }

    public void markAsSeen() {
    }

    public void loadUserCredit() {
    }
}
