/*
 * Shows a small popup offering photo library or camera for a URL passed in the RedirectUrl extra,
 * and forwards the OldIntent extra to whichever screen follows. Both choices parse the URL, pick a
 * target by its first path segment, and then close this screen whatever happens. After the first
 * layout the popup is moved next to the on-screen rectangle given by the URL's _tryIt query
 * parameters, falling back to the screen centre. Tapping outside simply closes it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.pf.common.view.ViewHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ResourceUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;

import java.util.Collection;
import java.util.List;

public class ActionSelectActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_actionselect);

        final Intent intent = getIntent();
        final String redirectUrl = intent.getStringExtra("RedirectUrl");
        final Intent oldIntent = intent.getParcelableExtra("OldIntent");

        final View displayView = findViewById(R.id.itemPhotoLibrary);

        if (displayView != null) {
            displayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Uri uri = Uri.parse(redirectUrl);
                        List<String> segments = uri.getPathSegments();
                        // A first path segment equal to the tryMakeupCollection string routes to
                        // the makeup collection in "Edit" mode. Any other path, including one with
                        // no segments, opens the photo picker.
                        if (!CollectionUtils.isEmpty((Collection) segments) && getString(R.string.tryMakeupCollection).equals(segments.get(0))) {
                            ActionUrlHelper.openTryMakeupCollection(ActionSelectActivity.this, uri, "Edit", oldIntent);
                        } else {
                            ActionUrlHelper.openPhotoPicker(ActionSelectActivity.this, uri, oldIntent);
                        }
                    } catch (Throwable e) {
                        // Any throwable is only logged; the finally block still closes the screen
                        // after every choice.
                        Log.e("ActionSelectActivity", "", e);
                    } finally {
                        finishActivity();
                    }
                }
            });
        }

        final View cameraView = findViewById(R.id.itemTakePhoto);

        if (cameraView != null) {
            cameraView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Uri uri = Uri.parse(redirectUrl);
                        List<String> segments = uri.getPathSegments();
                        // Same routing as the library choice, but the collection opens in "Live"
                        // mode and the fallback is the camera.
                        if (!CollectionUtils.isEmpty((Collection) segments) && getString(R.string.tryMakeupCollection).equals(segments.get(0))) {
                            ActionUrlHelper.openTryMakeupCollection(ActionSelectActivity.this, uri, "Live", oldIntent);
                        } else {
                            ActionUrlHelper.openCamera(ActionSelectActivity.this, uri, oldIntent);
                        }
                    } catch (Throwable e) {
                        Log.e("ActionSelectActivity", "", e);
                    } finally {
                        finishActivity();
                    }
                }
            });
        }

        final View actionsView = findViewById(R.id.item_wrap_photo);
        if (actionsView != null) {
            actionsView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed before anything else so the positioning runs once,
                    // after the first layout has given the popup its real width and height.
                    actionsView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    try {
                        Uri uri = Uri.parse(redirectUrl);
                        int x = Integer.parseInt(ViewHelper.sanitize(uri.getQueryParameter("_tryItPositionX")));
                        int y = Integer.parseInt(ViewHelper.sanitize(uri.getQueryParameter("_tryItPositionY")));
                        int w = Integer.parseInt(ViewHelper.sanitize(uri.getQueryParameter("_tryItWidth")));
                        int h = Integer.parseInt(ViewHelper.sanitize(uri.getQueryParameter("_tryItHeight")));

                        // Centres the popup over the target and places it above the target with
                        // the t2dp gap. Example: x=100, w=200 and popup width 300 give dx=50;
                        // y=500, popup height 120 and a gap resolving to 4 px give dy=376.
                        int dx = x + w / 2 - actionsView.getWidth() / 2;
                        int dy = y - actionsView.getHeight() - ResourceUtils.getDimensionPixelSize(R.dimen.t2dp);

                        // When there is no room above (dy below zero), the popup uses the rotated
                        // background and sits below the target, at y + h plus the same gap.
                        if (dy >= 0) {
                            actionsView.setX(dx);
                            actionsView.setY(dy);
                        } else {
                            actionsView.setBackgroundResource(R.drawable.bg_actionselect_rotate);
                            actionsView.setX(dx);
                            actionsView.setY(y + h + ResourceUtils.getDimensionPixelSize(R.dimen.t2dp));
                        }
                    } catch (Exception ex) {
                        // A parse failure of any of the four parameters lands here, and the popup
                        // is centred on the display with the normal background.
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);

                        actionsView.setBackgroundResource(R.drawable.bg_actionselect);
                        actionsView.setX((dm.widthPixels - actionsView.getWidth()) / 2);
                        actionsView.setY((dm.heightPixels - actionsView.getHeight()) / 2);
                    }
                }
            });
        }

        final View outsideView = findViewById(R.id.itemOutside);
        if (outsideView != null) {
            outsideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishActivity();
                }
            });
        }
    }

    private void finishActivity() {
        // Closes with no enter animation for the revealed screen and a fast fade-out for this one.
        finish();
        overridePendingTransition(0, R.anim.fade_out_faster);
    }

}
