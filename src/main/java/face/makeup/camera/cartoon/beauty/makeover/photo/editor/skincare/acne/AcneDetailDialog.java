/*
 * Shows one saved acne record full-screen with left, front and right face result images, swipe or
 * arrow navigation between them, and per-face scores. The three images load asynchronously into
 * faceBitmaps, and nothing is displayed until all three have arrived. currentFace is the shared
 * cursor that the arrows, flings and refreshScores all read and clamp to 0..2. Deleting goes
 * through a confirmation, then either clears the record locally or asks the network to delete it
 * by uid. Afterwards callers read isDeleted and getRecord to learn the outcome.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.acne;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.pf.common.AppContext;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.ConnectivityUtils;
import com.pf.common.utility.DateTimeUtils;
import com.pf.common.utility.PromisedTask;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.AcneCameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.AcneDaily;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.Date;
import java.util.TreeMap;

import w.dialogs.AlertDialog;
import w.dialogs.BaseDialog;

public class AcneDetailDialog extends BaseDialog implements DialogInterface.OnShowListener {
    private final Activity activity;
    private final EditorHost listener;
    /**
     * Shared by the throttled delete button; the actual deletion only starts from the positive
     * button of the confirmation dialog.
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getActivity())
                    .setDefaults()
                    .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                        @SuppressLint("CheckResult")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reloads the stored records so the delete acts on the current saved
                            // copy rather than on a possibly stale record passed in.
                            AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).subscribe(new Consumer<TreeMap<Date, AcneDaily.AcneRecord>>() {
                                @Override
                                public void accept(TreeMap<Date, AcneDaily.AcneRecord> recordTreeMap) throws Exception {
                                    handleRecords(recordTreeMap);
                                }

                                public void handleRecords(TreeMap<Date, AcneDaily.AcneRecord> recordTreeMap) throws Exception {
                                    // If a stored record exists for the same date, its uid
                                    // replaces this one's, so a record that gained a uid after
                                    // this dialog opened is deleted remotely instead of locally.
                                    AcneDaily.AcneRecord existRecord = recordTreeMap.get(record.date);
                                    if (!recordTreeMap.isEmpty() && existRecord != null)
                                        record.uid = existRecord.uid;
                                    // Records with no uid are handled entirely on the device: the
                                    // image files are removed, the paths are blanked and the
                                    // record is marked deleted.
                                    if (TextUtils.isEmpty(record.uid)) {
                                        deleteRecordFiles(record);

                                        // Paths are blanked after deleteRecordFiles has used them,
                                        // so that order must be kept or the files would never be
                                        // found.
                                        record.frontFaceOriImg = "";
                                        record.frontFaceThumbnail = "";
                                        record.frontFaceResultImg = "";
                                        record.leftFaceOriImg = "";
                                        record.leftFaceThumbnail = "";
                                        record.leftFaceResultImg = "";
                                        record.rightFaceOriImg = "";
                                        record.rightFaceThumbnail = "";
                                        record.rightFaceResultImg = "";
                                        record.isDeleted = true;
                                        AcneDaily.deleteRecord(record);
                                        // The cache is cleared between deleting and re-saving so
                                        // the following save and later loads see the tombstoned
                                        // record rather than the cached one.
                                        AcneDaily.clearCache();
                                        AcneDaily.saveRecord(record);

                                        deleted = true;
                                        dismiss();
                                    } else {
                                        // Remote deletion needs a connection; offline, an alert is
                                        // shown and the record is left untouched.
                                        if (ConnectivityUtils.isConnected(AppContext.getContext())) {
                                            uploadRecord(record.uid);
                                            // deleted is set and the dialog closed only when
                                            // uploadRecord gets a successful reply; on error it
                                            // stays open.
                                        } else {
                                            new AlertDialog.Builder(getActivity())
                                                    .setDefaults()
                                                    .setPositiveButton(R.string.dialog_Ok, null)
                                                    .setMessage(R.string.network_not_available).show();
                                        }
                                    }
                                }
                            });

                        }
                    })
                    .setNegativeButton(R.string.common_Cancel, null)
                    .setMessage(R.string.delete_acne_photo)
                    .show();
        }
    };
    private final ClickGuard clickThrottle = new ClickGuard();
    /**
     * One view per AcneDaily.Score, indexed by the enum ordinal; only index 0 is built with the
     * true flag in onCreate.
     */
    private final AcneDaily.ScoreView scoreViews[] = new AcneDaily.ScoreView[4];
    /**
     * Indexed 0 = left, 1 = front, 2 = right, the same numbering as currentFace.
     */
    private final Bitmap[] faceBitmaps = new Bitmap[3];
    private final AcneDaily.AcneRecord record;

    // ui
    private View backButton;
    private View deleteButton;
    private ImageView detailImage;
    private View previousSwitch;
    private View nextSwitch;
    private TextView timeText;
    private TextView gradeTextSample;
    private View gradeTip;
    // end ui

    private boolean deleted;
    private GestureDetector gestureDetector;
    // index for indicate which face is shown
    private int currentFace = 1; // default is front face

    /**
     * currentFace picks the face shown first, using the 0/1/2 left/front/right numbering; it must
     * be in that range for the arrows and scores to match.
     */
    public AcneDetailDialog(Activity activity, EditorHost listener, AcneDaily.AcneRecord record, int currentFace) {
        super(activity, R.layout.dialog_acne_detail);
        this.activity = activity;
        this.record = record;
        this.listener = listener;
        this.currentFace = currentFace;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        backButton = findViewById(R.id.backBtn);
        deleteButton = findViewById(R.id.deleteBtn);
        detailImage = (ImageView) findViewById(R.id.detail_image);
        detailImage.setOnTouchListener((view, motionEvent) -> onTouch(view, motionEvent));
        previousSwitch = findViewById(R.id.switchPrevious);
        nextSwitch = findViewById(R.id.switchNext);

        for (int i = 0; i < scoreViews.length; i++)
            scoreViews[i] = new AcneDaily.ScoreView(findViewById(AcneCameraCtrl.skinCareIds[i]), (i == 0));
        gradeTextSample = (TextView) findViewById(R.id.gradeTextSample);

        AcneCameraCtrl.setGradeText(gradeTextSample);
        // Runs once after the sample grade text is laid out, then copies its text size to every
        // score view so all scores share the sample's size.
        gradeTextSample.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removed first so later layout passes do not reapply the size.
                gradeTextSample.removeOnLayoutChangeListener(this);
                float textSize = gradeTextSample.getTextSize();
                for (AcneDaily.ScoreView scoreView : scoreViews) {
                    scoreView.setTextSize(textSize);
                }
            }
        });

        backButton.setOnClickListener(view -> onCloseClick(view));
        // ClickGuard wraps the listener so rapid repeated taps do not open several confirmation
        // dialogs.
        deleteButton.setOnClickListener(clickThrottle.guard(deleteClickListener));
        previousSwitch.setOnClickListener(view -> onPreviousClick(view));
        nextSwitch.setOnClickListener(view -> onNextClick(view));

        timeText = (TextView) findViewById(R.id.acneDetailTime);
        String captureTime = DateTimeUtils.getDateString(record.date) + " " + DateTimeUtils.getTimeString(record.date);
        timeText.setText(captureTime);

        gradeTip = findViewById(R.id.gradeTip);
        gradeTip.setOnClickListener(touch -> onGradeTipClick(touch));

        // score view setting
        refreshScores();
        gestureDetector = new GestureDetector(activity, gestureListener);
        // All three loads start together; the image and arrows stay unset until the last one
        // finishes, whichever order they complete in.
        loadFace(0, record.leftFaceResultImg);
        loadFace(1, record.frontFaceResultImg);
        loadFace(2, record.rightFaceResultImg);
    }

    /**
     * Every event is handed to the gesture detector and consumed, so the image keeps receiving the
     * move and up events a fling needs.
     */
    private boolean onTouch(View view, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
        return true;
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onPreviousClick(View view) {
        showPrevious();
    }

    private void onNextClick(View view) {
        showNext();
    }

    /**
     * The bubble arrow points at the horizontal middle of the tip's top edge in window
     * coordinates; e.g. left 100, top 400, width 40 gives arrow (120, 400).
     */
    private void onGradeTipClick(View view) {
        int gradeTipLeftX = 0;
        int gradeTipLeftY = 0;
        final int[] location = new int[2];
        gradeTip.getLocationInWindow(location);
        gradeTipLeftX = location[0];
        gradeTipLeftY = location[1];
        int arrowX = gradeTipLeftX + gradeTip.getWidth() / 2;
        int arrowY = gradeTipLeftY;
        new TipBubbleDialog(activity, arrowX, arrowY).show();
    }

    /**
     * The overall grade is the same for every face; only the pimple, blackhead and pigmented-mark
     * scores change with currentFace.
     */
    private void refreshScores() {
        scoreViews[AcneDaily.Score.GEA.ordinal()].setScore(record.geaGrade);
        switch (currentFace) {
            case 0:
                scoreViews[AcneDaily.Score.PIMPLE.ordinal()].setScore(record.leftFacePimple);
                scoreViews[AcneDaily.Score.BLACKHEAD.ordinal()].setScore(record.leftFaceBlackhead);
                scoreViews[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setScore(record.leftFacePigmentedMark);
                break;
            case 1:
                scoreViews[AcneDaily.Score.PIMPLE.ordinal()].setScore(record.frontFacePimple);
                scoreViews[AcneDaily.Score.BLACKHEAD.ordinal()].setScore(record.frontFaceBlackhead);
                scoreViews[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setScore(record.frontFacePigmentedMark);
                break;
            case 2:
                scoreViews[AcneDaily.Score.PIMPLE.ordinal()].setScore(record.rightFacePimple);
                scoreViews[AcneDaily.Score.BLACKHEAD.ordinal()].setScore(record.rightFaceBlackhead);
                scoreViews[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setScore(record.rightFacePigmentedMark);
                break;
        }
    }

    @SuppressLint("CheckResult")
    private void loadFace(final int index, String url) {
        Glide.with(activity).asBitmap().load(url).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> glideAnimation) {
                // Stores the bitmap at its slot, then waits until all three slots are filled
                // before showing anything.
                faceBitmaps[index] = resource;
                // check all faces have been loaded
                if (faceBitmaps[0] == null || faceBitmaps[1] == null || faceBitmaps[2] == null)
                    return;
                // show current face
                detailImage.setImageBitmap(faceBitmaps[currentFace]);
                // Hides the arrow that would step past the first or last face.
                switch (currentFace) {
                    case 0:
                        previousSwitch.setVisibility(View.INVISIBLE);
                        nextSwitch.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        previousSwitch.setVisibility(View.VISIBLE);
                        nextSwitch.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        previousSwitch.setVisibility(View.VISIBLE);
                        nextSwitch.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        });
    }

    /**
     * Asks the network to delete the "Acne" record with this id for the signed-in account; only
     * onDone marks the dialog deleted and closes it.
     */
    private void uploadRecord(final String recordId) {
        NetworkUser.deleteSkinCareRecord(AccountManager.getAccountToken(), "Acne", recordId).whenDone(new PromisedTask.Callback<Void>() {
            @Override
            protected void onDone(Void aVoid) {
                dismissAfterUpload(aVoid);
            }

            protected void dismissAfterUpload(Void aVoid) {
                deleted = true;
                dismiss();
            }

            @Override
            protected void onError(int statusCode) {
                super.onError(statusCode);
            }
        });
    }

    /**
     * Removes the original, thumbnail and result image of each face; a null record is ignored.
     */
    private void deleteRecordFiles(AcneDaily.AcneRecord record) {
        if (record == null)
            return;
        deleteFile(record.frontFaceOriImg);
        deleteFile(record.leftFaceOriImg);
        deleteFile(record.rightFaceOriImg);
        deleteFile(record.frontFaceThumbnail);
        deleteFile(record.leftFaceThumbnail);
        deleteFile(record.rightFaceThumbnail);
        deleteFile(record.frontFaceResultImg);
        deleteFile(record.leftFaceResultImg);
        deleteFile(record.rightFaceResultImg);
    }

    /**
     * Only existing files are removed, so blank or already-deleted paths are skipped.
     */
    private void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Becomes true only after a local or remote deletion completes, so callers can tell a delete
     * from a plain close.
     */
    public boolean isDeleted() {
        return deleted;
    }

    public AcneDaily.AcneRecord getRecord() {
        return record;
    }

    /**
     * Steps one face left; from 0 the index becomes -1 and is reset to 0, so nothing changes
     * except hiding the previous arrow.
     */
    private void showPrevious() {
        --currentFace;
        if (currentFace >= 0) {
            refreshScores();
            nextSwitch.setVisibility(View.VISIBLE);
            detailImage.setImageBitmap(faceBitmaps[currentFace]);
        } else {
            currentFace = 0;
        }

        if (currentFace == 0) {
            previousSwitch.setVisibility(View.INVISIBLE);
        } else {
            previousSwitch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Steps one face right; from 2 the index becomes 3, is reset to 2 and the next arrow is
     * hidden, keeping the index within faceBitmaps.
     */
    private void showNext() {
        ++currentFace;
        refreshScores();
        if (currentFace < faceBitmaps.length) {
            previousSwitch.setVisibility(View.VISIBLE);
            detailImage.setImageBitmap(faceBitmaps[currentFace]);
        } else {
            currentFace = faceBitmaps.length - 1;
        }

        if (currentFace == faceBitmaps.length - 1) {
            nextSwitch.setVisibility(View.INVISIBLE);
        } else {
            nextSwitch.setVisibility(View.VISIBLE);
        }
    }

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        // A leftward fling (negative x velocity) moves to the next face, a rightward one to the
        // previous; zero x velocity changes nothing but the fling is still consumed.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (velocityX < 0) {
                showNext();
            } else if (velocityX > 0) {
                showPrevious();
            }
            return true;
        }
    };

    @Override
    public void onShow(DialogInterface dialog) {

    }
}
