/*
 * Top toolbar for the library picker. It shows the current album's name as its title, asks the
 * library view fragment to handle back, and relaunches the launcher when the camera button is
 * pressed. It also passes the current right-button action to a listener. The title follows
 * session-ID changes from StatusManager between onCreateView and onDestroyView. setViewType,
 * setRightButtonAction and setCameraVisible change the inflated views, so they need onCreateView
 * to have run. setCameraAllowed should come before them, because the camera button shows only when
 * it is both allowed and requested.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLivePhotoEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKSelectPhotoEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.AlbumEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;

import java.util.Objects;
import java.util.UUID;

public class TopBarFragment extends Fragment implements StatusManager.SessionIdListener {
    /**
     * Static, so it is created once per class load and is the same for every instance of this
     * fragment.
     */
    public static final UUID instanceId = UUID.randomUUID();

    @Override
    public void onResume() {
        super.onResume();
        // cameraAllowed starts false, so the camera button is hidden on each resume unless
        // setCameraAllowed(true) was called first.
        if (!cameraAllowed) {
            setCameraButtonVisible(false);
        }
    }

    private TextView titleView;
    private View backButtonContainer;
    private View cameraButton;
    private View deleteButton;
    private View backTextButton;
    private TextView cancelText;
    private ViewType viewType;
    private RightButtonAction rightButtonAction = RightButtonAction.NONE;
    private RightButtonListener rightButtonListener;
    /**
     * Remembered so that PHOTO_ZOOM_VIEW can restore the last value passed to setCameraVisible.
     */
    private boolean cameraVisible;
    private boolean cameraAllowed;
    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            onBackClicked();
        }
    };
    private final View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Switching on an enum needs viewType to be set, so setViewType must run before the
            // camera button is clicked. The analytics event differs by page, but every branch then
            // leaves to the launcher.
            switch (viewType) {
                case PHOTO_ZOOM_VIEW:
                    new YMKLivePhotoEvent(YMKLivePhotoEvent.Operation.LiveCam).send();
                    break;
                case ALBUM_VIEW:
                    new YMKSelectPhotoEvent.SelectPhotoEventBuilder(YMKSelectPhotoEvent.Operation.LIVE_CAM, YMKSelectPhotoEvent.Page.ALBUM).send();
                    break;
                case PHOTO_VIEW:
                    new YMKSelectPhotoEvent.SelectPhotoEventBuilder(YMKSelectPhotoEvent.Operation.LIVE_CAM, YMKSelectPhotoEvent.Page.SELECT_PHOTO).send();
                    break;
            }

            exitToLauncher();
        }
    };
    private final View.OnClickListener rightButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // With no listener set, clicks on the delete button or the cancel text do nothing.
            if (rightButtonListener != null) {
                rightButtonListener.onRightButtonAction(rightButtonAction);
            }
        }
    };

    public void onBackClicked() {
        try {
            // Any failure here is logged and ignored, so back then does nothing: no activity, no
            // fragment in R.id.fragment_library_view, or a fragment of another type.
            LibraryViewFragment fragment = ((LibraryViewFragment) Objects.requireNonNull(getActivity()).getSupportFragmentManager().findFragmentById(R.id.fragment_library_view));
            fragment.handleBackButton();
        } catch (Exception e) {
            Log.e("TopBarFragment", "handleButtonBackClicked " + e);
        }
    }

    public void exitToLauncher() {
        Activity activity = getActivity();
        if (activity != null) {
            final String extraKeyForTargetClass = Globals.getInstance().getString(R.string.BACK_TARGET_CLASS);
            // All extras of the current intent are carried over, plus the back-target class and a
            // flag to keep the current settings.
            Intent launchIntent = new Intent().putExtras(activity.getIntent()).putExtra(extraKeyForTargetClass, LauncherActivity.class).putExtra("KEEP_CURRENT_SETTING", true);
            // An existing "Source" extra is kept. Only when it is absent is the source marked as
            // the album camera.
            if (launchIntent.getExtras() != null && launchIntent.getExtras().get("Source") == null) {
                YMKLiveCamEvent.Source.ALBUM_CAM.writeTo(launchIntent);
            }
            if (launchIntent.hasExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE")) {
                launchIntent.removeExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");
            }
            // The picker activity is finished after starting the launcher, so back from the
            // launcher does not return here.
            ActivityNavigator.startActivity(activity, launchIntent);
            activity.finish();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_top_bar, container, false);
        titleView = (TextView) rootView.findViewById(R.id.moduleTitle);
        // The title is shown at once, then updates come through onSessionId. The listener
        // registered here is removed again in onDestroyView.
        updateTitle(StatusManager.getInstance().getCurrentSessionId());
        StatusManager.getInstance().addSessionIdListener(this);
        backButtonContainer = rootView.findViewById(R.id.topToolBarBackBtnContainer);
        backButtonContainer.setOnClickListener(backClickListener);
        backTextButton = rootView.findViewById(R.id.topToolBarBackTextBtn);
        backTextButton.setOnClickListener(backClickListener);
        cameraButton = rootView.findViewById(R.id.topToolBarCameraBtn);
        cameraButton.setOnClickListener(cameraClickListener);
        deleteButton = rootView.findViewById(R.id.topToolBarDeleteBtn);
        deleteButton.setOnClickListener(rightButtonClickListener);
        cancelText = (TextView) rootView.findViewById(R.id.topToolBarRightCancelText);
        cancelText.setOnClickListener(rightButtonClickListener);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        StatusManager.getInstance().removeSessionIdListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Globals.getLeakWatcher().watch(this);
    }

    @Override
    public void onSessionId(final long sessionId) {
        // Notifications for a session other than the current one are ignored.
        if (StatusManager.getInstance().getCurrentSessionId() != sessionId) {
            return;
        }
        updateTitle(sessionId);
    }

    private void updateTitle(final long sessionId) {
        // Session updates can come before onCreateView has set the title view. In that case they
        // are dropped.
        if (titleView == null) {
            return;
        }
        // A session ID of -1 means no album, so the generic title is shown. Otherwise the album's
        // name is used, falling back to the generic title when the entity is missing or its name
        // is null or empty.
        if (sessionId == -1L) {
            titleView.setText(AppContext.getContext().getString(R.string.LibraryView_Makeup_title));
        } else {
            final AlbumEntity entity = MediaData.getBookmarkStore().queryById(sessionId);
            String galleryTitle = null;
            if (null != entity) {
                galleryTitle = entity.getName();
            }
            if (galleryTitle != null && !galleryTitle.isEmpty()) {
                titleView.setText(galleryTitle);
            } else {
                titleView.setText(AppContext.getContext().getString(R.string.LibraryView_Makeup_title));
            }
        }
    }

    public void setViewType(final ViewType viewType) {
        this.viewType = viewType;
        // For ALBUM_VIEW, cancelText is set to INVISIBLE first, but setRightButtonAction(NONE)
        // then calls updateToolbarLayout, which ends it as GONE.
        switch (viewType) {
            case PHOTO_VIEW:
                backButtonContainer.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                setCameraButtonVisible(true);
                backTextButton.setVisibility(View.GONE);
                setRightButtonAction(RightButtonAction.SELECT);
                break;
            case ALBUM_VIEW:
                backButtonContainer.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                setCameraButtonVisible(true);
                backTextButton.setVisibility(View.GONE);
                cancelText.setVisibility(View.INVISIBLE);
                setRightButtonAction(RightButtonAction.NONE);
                break;
            case PHOTO_ZOOM_VIEW:
                backButtonContainer.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.INVISIBLE);
                // The zoom view uses the stored cameraVisible rather than forcing the button on.
                setCameraButtonVisible(cameraVisible);
                backTextButton.setVisibility(View.VISIBLE);
                setRightButtonAction(RightButtonAction.NONE);
                break;
        }
    }

    private void setCameraButtonVisible(final boolean visible) {
        // Both flags are needed. For example, allowed=false with visible=true gives GONE.
        cameraButton.setVisibility(cameraAllowed && visible ? View.VISIBLE : View.GONE);
    }

    public void performCameraClick() {
        // This runs the same listener as a tap, including the analytics event and the exit to the
        // launcher.
        cameraButton.performClick();
    }

    public void setRightButtonAction(final RightButtonAction action) {
        this.rightButtonAction = action;
        updateToolbarLayout();
    }

    public void setRightButtonListener(final RightButtonListener listener) {
        this.rightButtonListener = listener;
    }

    /**
     * Outside PHOTO_VIEW the right-button action is ignored and the layout is the same as for
     * NONE. Inside PHOTO_VIEW, SELECT shows the delete button and CANCEL shows the cancel text.
     */
    private void updateToolbarLayout() {
        if (viewType != ViewType.PHOTO_VIEW) {
            // Align title view to the left of the apply button
            final RelativeLayout.LayoutParams titleLayout = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            // addRule with LEFT_OF replaces any earlier anchor for that rule, so repeated calls do
            // not stack.
            titleLayout.addRule(RelativeLayout.LEFT_OF, R.id.topToolBarApplyBtnContainer);

            deleteButton.setVisibility(View.GONE);
            cancelText.setVisibility(View.GONE);
            backButtonContainer.setVisibility(View.VISIBLE);
        } else {
            // Align title view to the left of the cancel text
            final RelativeLayout.LayoutParams titleLayout = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            titleLayout.addRule(RelativeLayout.LEFT_OF, R.id.topToolBarRightCancelText);

            switch (rightButtonAction) {
                case SELECT:
                    backButtonContainer.setVisibility(View.VISIBLE);
                    setCameraButtonVisible(true);
                    deleteButton.setVisibility(View.VISIBLE);
                    cancelText.setVisibility(View.GONE);
                    break;
                case CANCEL:
                    // INVISIBLE keeps the back container's layout space, unlike GONE, while the
                    // cancel text is shown.
                    backButtonContainer.setVisibility(View.INVISIBLE);
                    setCameraButtonVisible(false);
                    deleteButton.setVisibility(View.GONE);
                    cancelText.setVisibility(View.VISIBLE);
                    break;
                case NONE:
                default:
                    // This overrides the cancel-text anchor set just above, so NONE aligns the
                    // title to the apply button.
                    titleLayout.addRule(RelativeLayout.LEFT_OF, R.id.topToolBarApplyBtnContainer);
                    deleteButton.setVisibility(View.GONE);
                    cancelText.setVisibility(View.GONE);
                    backButtonContainer.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    public void setCameraVisible(final boolean visible) {
        // The value is stored for later zoom-view setup and applied now, still gated by
        // cameraAllowed.
        this.cameraVisible = visible;
        setCameraButtonVisible(visible);
    }

    public void setCameraAllowed(final boolean allowed) {
        // This only stores the flag. It takes effect at the next visibility update, such as
        // onResume, setViewType or setCameraVisible.
        this.cameraAllowed = allowed;
    }

    public enum ViewType {
        PHOTO_VIEW,
        ALBUM_VIEW,
        PHOTO_ZOOM_VIEW
    }

    public enum RightButtonAction {
        NONE,
        SELECT,
        CANCEL
    }

    public interface RightButtonListener {
        /**
         * The delete button and the cancel text both call this, so the action passed, as it stands
         * at click time, is how the listener tells them apart.
         */
        void onRightButtonAction(final RightButtonAction action);
    }
}
