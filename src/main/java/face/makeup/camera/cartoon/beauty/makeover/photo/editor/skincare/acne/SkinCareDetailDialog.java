/*
 * Shows one saved skin-analysis record in a dialog. After the dialog is shown, it loads the
 * record's original photo with Glide, detects a face and checks it with the skin engine, then
 * draws the overlay for the preselected category beside the record's stored scores. The rendered
 * overlay goes to processedBitmap, and the photo, faces and report go to liveResult. Later score
 * taps re-render from liveResult, and a long press shows the untouched photo. Score click
 * listeners are bound only after that first render succeeds. The engine is set up in onCreate and
 * released in dismiss, and delete removes either the local files or the server copy.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.acne;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.pf.common.AppContext;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ConnectivityUtils;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.ymk.engine.FaceData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.SkincarePreview;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import w.dialogs.BaseDialog;

/**
 * Implements OnShowListener so that image loading waits until the dialog window is on screen; the
 * caller can read isDeleted after dismissal to learn whether the record was removed.
 */
public class SkinCareDetailDialog extends BaseDialog implements DialogInterface.OnShowListener {

    /**
     * The record being shown: its stored scores fill the report, its originalUrl is the photo
     * source, and the delete flow changes its uid, urls and isDeleted.
     */
    private final SkinCareDaily.SkinRecord record;
    /**
     * Category chosen when opening; it picks both the first overlay in loadImage and the
     * highlighted item in showReport.
     */
    private final SkinCareDaily.Score score;

    /**
     * Creates the busy sessions that wrap loading and rendering; each path that opens one must
     * close it, or the progress stays up.
     */
    private final EditorHost progressFactory;

    /**
     * Made visible by showBitmap once a render attempt finishes, successful or not.
     */
    private View scoreRegion;

    private ImageView detailImage;
    private View backButton;
    private View deleteButton;

    /**
     * Latest rendered overlay, shown again on touch-up after a long press; recycled and nulled in
     * dismiss so a second dismiss does not recycle it twice.
     */
    private Bitmap processedBitmap;
    /**
     * Hidden in initViews and shown only by showReport, so scores never appear before a report or
     * its fallback exists.
     */
    private View scorePanel;
    private TextView healthText;
    private TextView totalScoreText;

    /**
     * Shared wrapper applied to the delete listener and to every score click listener.
     */
    private final ClickGuard touchHelper = new ClickGuard();

    /**
     * Assigned on the background thread in generateImage just before its image is returned;
     * switchImage and the long-press listener read its bitmap as the unmodified original.
     */
    LiveMakeupCtrl.SkinAnalysisResult liveResult;
    /**
     * Set true only after a local delete or a successful remote delete.
     */
    private boolean deleted;

    /**
     * One holder per SkinCareDaily.Score value; initViews fills slot i from SCORE_VIEW_IDS[i], and
     * every access indexes by ordinal, so the two orders must match.
     */
    final ScoreItem[] scoreItems = new ScoreItem[5];
    /**
     * Marked selected together with the ALL item, and bound to the same score click listener.
     */
    View skinHealthView;

    /**
     * Re-renders the overlay for the tapped category. Any view that is not one of the four
     * category items, meaning the ALL item or skinHealthView, falls through to "all".
     * buildParameters is called with doAnimation true, so selection updates before the slower
     * render.
     */
    private final View.OnClickListener scoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A selected view already shows its overlay. After "all" is chosen, updateScoreItems
            // selects the ALL item, so tapping it again returns here.
            if (view.isSelected()) {
                return;
            }

            // Disabled until showBitmap re-enables them after the render, so no second render can
            // start while one runs.
            setActionsEnabled(false);

            SkinCare.SkinAnalysisParameters parameters;

            String mode;

            if (view == scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].getView()) {
                parameters = buildParameters(true, false, false, false, true);
                mode = "wrinkle";
            } else if (view == scoreItems[SkinCareDaily.Score.SPOT.ordinal()].getView()) {
                parameters = buildParameters(false, true, false, false, true);
                mode = "spot";
            } else if (view == scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].getView()) {
                parameters = buildParameters(false, false, true, false, true);
                mode = "texture";
            } else if (view == scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView()) {
                parameters = buildParameters(false, false, false, true, true);
                mode = "dark_circle";
            } else {
                parameters = buildParameters(true, true, true, true, true);
                mode = "all";
            }

            // Passes liveResult, whose bitmap holds the original photo, so each overlay starts
            // from clean pixels rather than being drawn over the previous one.
            switchImage(parameters, liveResult);

            // Records which mode was picked, on the diary_preview page.
            SkincarePreview.setInitialSource(mode)
                    .setPage("diary_preview")
                    .send();
        }
    };
    /**
     * Attached by showBitmap only when a rendered bitmap exists. It returns false, so the long
     * click is not marked consumed.
     */
    private View.OnLongClickListener originalPressListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            detailImage.setImageBitmap(liveResult.bitmap);
            SkincarePreview.setInitialSource("view_original")
                    .setPage("diary_preview")
                    .send();
            return false;
        }
    };

    /**
     * Pairs with the long-press listener: lifting the finger puts processedBitmap back. Returning
     * false lets the view keep its own touch handling, which long-press detection depends on.
     */
    private View.OnTouchListener restoreTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
                detailImage.setImageBitmap(processedBitmap);
            }
            return false;
        }
    };
    /**
     * Asks for confirmation, then reloads the one-day records to find a uid. With no uid the
     * record is only local; with one, it is deleted on the server.
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SkincarePreview.setInitialSource("delete")
                    .setPage("diary_preview")
                    .send();
            new w.dialogs.AlertDialog.Builder(SkinCareDetailDialog.this.getActivity())
                    .useDefaultStyle().setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() { // 删除record
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The lookup is by record.date. uid is copied only when a match exists, so an
                    // unmatched record keeps whatever uid it already had.
                    SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).subscribe(new Consumer<TreeMap<Date, SkinCareDaily.SkinRecord>>() {
                        @Override
                        public void accept(TreeMap<Date, SkinCareDaily.SkinRecord> result) throws Exception {
                            //从SkinCareDaily取相应的Record, 里面可能有uid
                            SkinCareDaily.SkinRecord skinRecord = result.get(record.date);
                            if (!result.isEmpty() && skinRecord != null) {
                                record.uid = skinRecord.uid;
                            }
                            // With no uid, deletion is local only. deleteLocalFiles must run
                            // before the urls are blanked, because it reads the file paths from
                            // them. updateRecord precedes save so that the saved data includes
                            // isDeleted.
                            if (record.uid == null) {
                                deleteLocalFiles(record);
                                record.avatarUrl = Uri.parse("");
                                record.originalUrl = Uri.parse("");
                                record.isDeleted = true;
                                SkinCareDaily.updateRecord(record);
                                SkinCareDaily.save();
                                deleted = true;
                                SkinCareDetailDialog.this.dismiss();
                            } else if (!ConnectivityUtils.isNetworkAvailable(AppContext.getContext())) {
                                new w.dialogs.AlertDialog.Builder(SkinCareDetailDialog.this.getActivity())
                                        .useDefaultStyle()
                                        .setPositiveButton(R.string.dialog_Ok, null)
                                        .setMessage(R.string.network_not_available)
                                        .show();
                            } else {
                                // deleteRemote sets deleted and dismisses only when the server
                                // call succeeds.
                                deleteRemote(record.uid);
                            }
                        }
                    });
                }
            }).setNegativeButton(R.string.common_Cancel, null)
                    .setMessage(R.string.skin_care_delete_photo_dialog_title).show();
        }
    };

    /**
     * Only stores arguments; views are looked up later, in onCreate.
     */
    public SkinCareDetailDialog(Activity activity, SkinCareDaily.SkinRecord record, EditorHost factory, SkinCareDaily.Score score) {
        super(activity, R.layout.dialog_new_skin_care_detail);
        this.record = record;
        this.progressFactory = factory;
        this.score = score;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with release() in dismiss; every created dialog must be dismissed, or the engine
        // is never released.
        VenusHelper.getInstance().init(true);

        initViews();
        // Registers this dialog as its own show listener, so onShow starts loadImage only after
        // the window appears.
        this.setOnShowListener(this);

        SkincarePreview.setInitialSource("show")
                .setPage("diary_preview")
                .send();
    }

    /**
     * Looks up the views and builds the score holders. Score click listeners are not attached
     * here; generateImage binds them after a successful render.
     */
    private void initViews() {
        scoreRegion = this.findViewById(R.id.skinScoreRegion);
        backButton = this.findViewById(R.id.skinCareDetailBackButton);
        detailImage = findViewById(R.id.detail_image);
        scorePanel = this.findViewById(R.id.scorePanel);
        deleteButton = findViewById(R.id.skinCareDetailDeleteButton);
        totalScoreText = findViewById(R.id.totalScore);
        healthText = findViewById(R.id.skinHealthText);

        skinHealthView = findViewById(R.id.skinHealth);
        scorePanel.setVisibility(View.INVISIBLE);

        for (int i = 0; i < scoreItems.length; ++i) {
            scoreItems[i] = new ScoreItem(findViewById(SkinCareDaily.SCORE_VIEW_IDS[i]));
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkinCareDetailDialog.this.dismiss();
            }
        });

        // Only the delete button is wired here besides back, and it goes through the shared click
        // wrapper.
        deleteButton.setOnClickListener(touchHelper.wrap(deleteClickListener));
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        loadImage();
    }

    /**
     * Only processedBitmap is recycled here. The engine is released after the window is dismissed,
     * so no further renders should start after this.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        if (processedBitmap != null) {
            processedBitmap.recycle();
            processedBitmap = null;
        }

        VenusHelper.getInstance().release();
    }

    private void loadImage() {
        // With no photo url there is nothing to analyse. No busy session has been opened yet, so
        // the OK button just dismisses.
        if (record.originalUrl == null) {
            new w.dialogs.AlertDialog.Builder(getActivity())
                    .useDefaultStyle()
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SkinCareDetailDialog.this.dismiss();
                        }
                    })
                    .setMessage(R.string.network_not_available)
                    .show();
            return;
        }

        // Opened before the request starts; it is closed in onLoadFailed, in generateImage's
        // no-face branch, or in notifyResult.
        final BusySession session = progressFactory.createSession(500, 0);

        // submit() runs the request without a view target; all work happens in this listener, and
        // the UI steps move onto the main thread.
        Glide.with(getActivity()).asBitmap().load(record.originalUrl).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                AppContext.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        session.close();

                        // With network available, the user may retry, which calls loadImage again
                        // with a fresh session, or cancel and dismiss. Offline, only OK is
                        // offered, and it dismisses.
                        if (ConnectivityUtils.isNetworkAvailable(AppContext.getContext())) {
                            new w.dialogs.AlertDialog.Builder(SkinCareDetailDialog.this.getActivity())
                                    .useDefaultStyle()
                                    .setPositiveButton(R.string.more_retry, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            loadImage();
                                        }
                                    })
                                    .setNegativeButton(R.string.dialog_Cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SkinCareDetailDialog.this.dismiss();
                                        }
                                    })
                                    .setMessage(R.string.network_not_available)
                                    .show();
                        } else {
                            new w.dialogs.AlertDialog.Builder(SkinCareDetailDialog.this.getActivity())
                                    .useDefaultStyle()
                                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SkinCareDetailDialog.this.dismiss();
                                        }
                                    })
                                    .setMessage(R.string.network_not_available)
                                    .show();
                        }
                    }
                });
                // Returning false leaves Glide's normal failure handling in place.
                return false;
            }

            @Override
            public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                AppContext.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the plain photo at once, while face detection and rendering still
                        // run. A recycled resource is only reported; it is still set.
                        if (detailImage != null) {
                            if (resource.isRecycled()) {
                                Log.reportIssue("FABRIC_CANT_DRAW_TAG", "SkinCareDetailDialog Glide load onResourceReady - resource isRecycled");
                            }
                            detailImage.setImageBitmap(resource);
                        }
                    }
                });

                // doAnimation is false here because showReport later applies the same
                // category-to-selection mapping after the render.
                SkinCare.SkinAnalysisParameters parameters = null;

                switch (score) {
                    case SPOT:
                        parameters = buildParameters(false, true, false, false, false);
                        break;
                    case WRINKLE:
                        parameters = buildParameters(true, false, false, false, false);
                        break;
                    case TEXTURE:
                        parameters = buildParameters(false, false, true, false, false);
                        break;
                    case DARK_CIRCLE:
                        parameters = buildParameters(false, false, false, true, false);
                        break;
                    default:
                        parameters = buildParameters(true, true, true, true, false);
                        break;
                }

                // The displayed scores come from the stored record, not from a new analysis;
                // analyzeSkin contributes only its success flag.
                SkinCare.SkinAnalysisReport report = new SkinCare.SkinAnalysisReport();
                report.spot_report = record.spot;
                report.texture_report = record.texture;
                report.wrinkle_report = record.wrinkle;
                report.dark_circle_report = record.darkCircle;
                report.total_score = record.totalScore;
                report.skin_age = record.skinAge;

                // From here generateImage owns the session and closes it on every outcome except
                // when no activity is available.
                generateImage(session, resource, parameters, report, score);

                // Returning false lets Glide also deliver the resource to its target.
                return false;
            }
        }).submit();
    }

    /**
     * A null report shows "- -" for total and age and zero for every score, for example after a
     * render error other than -1000.
     */
    private void showReport(SkinCare.SkinAnalysisReport report, SkinCareDaily.Score score) {
        totalScoreText.setText(report != null ?
                String.valueOf(report.total_score) : "- -");
        ((TextView) findViewById(R.id.skinAge)).
                setText(report != null ?
                        String.valueOf(report.skin_age) : "- -");

        ((TextView) findViewById(R.id.skinDetailTime)).setText(record != null ? DateUtils.formatDate(record.date) + " " + DateUtils.formatTime(record.date) : "");

        if (this.scorePanel != null) {
            this.scorePanel.setVisibility(View.VISIBLE);
        }

        if (report != null) {
            setScores(true, report.total_score, report.spot_report, report.wrinkle_report, report.texture_report, report.dark_circle_report);
        } else {
            setScores(true, 0, 0, 0, 0, 0);
        }

        // Uses the same score-to-flags mapping as loadImage, so the highlighted item matches the
        // drawn overlay.
        switch (score) {
            case SPOT:
                updateScoreItems(false, true, false, false);
                break;
            case WRINKLE:
                updateScoreItems(true, false, false, false);
                break;
            case TEXTURE:
                updateScoreItems(false, false, true, false);
                break;
            case DARK_CIRCLE:
                updateScoreItems(false, false, false, true);
                break;
            default:
                updateScoreItems(true, true, true, true);
                break;
        }
    }

    /**
     * The ALL item is always marked available. A category counts as available only when its score
     * is non-zero; for example, spotScore 0 greys out SPOT while 0 for the total still leaves ALL
     * available.
     */
    private void setScores(boolean animate, int totalScore, int spotScore, int wrinkleScore, int textureScore, int darkScore) {
        scoreItems[SkinCareDaily.Score.ALL.ordinal()].setScore(totalScore, animate);
        scoreItems[SkinCareDaily.Score.ALL.ordinal()].setScoreAvailable(true);

        scoreItems[SkinCareDaily.Score.SPOT.ordinal()].setScore(spotScore, animate);
        scoreItems[SkinCareDaily.Score.SPOT.ordinal()].setScoreAvailable(spotScore != 0);

        scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].setScore(wrinkleScore, animate);
        scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].setScoreAvailable(wrinkleScore != 0);

        scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].setScore(textureScore, animate);
        scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].setScoreAvailable(textureScore != 0);

        scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScore(darkScore, animate);
        scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScoreAvailable(darkScore != 0);
    }

    /**
     * Null views are skipped. Every view gets the same wrapped listener, which works out the mode
     * from the view identity.
     */
    private void bindClickListeners(View... views) {
        for (final View view : views) {
            if (view != null) {
                view.setOnClickListener(touchHelper.wrap(scoreClickListener));
            }
        }
    }

    /**
     * Toggles back and the four category items only; delete, the ALL item and skinHealthView stay
     * enabled. Pressed state is cleared before disabling so that no item stays drawn as pressed.
     */
    private void setActionsEnabled(boolean enabled) {
        final ViewGroupHelper helper = ViewGroupHelper.of(new View[]{
                backButton,
                scoreItems[SkinCareDaily.Score.SPOT.ordinal()].getView(),
                scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].getView(),
                scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].getView(),
                scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView()
        });

        if (!enabled) {
            helper.setPressed(false);
        }

        helper.setEnabled(enabled);
    }

    /**
     * Each flag maps one-to-one onto an effect, and the original is never shown. With doAnimation
     * true, the selection is updated right away, before the render.
     */
    private SkinCare.SkinAnalysisParameters buildParameters(
            boolean wrinkle, boolean spot,
            boolean texture, boolean darkCircle, boolean doAnimation) {
        if (doAnimation) {
            updateScoreItems(wrinkle, spot, texture, darkCircle);
        }

        return SkinCare.SkinAnalysisParameters.create()
                .setShowOriginal(false)
                .setWrinkle(wrinkle)
                .setSpot(spot)
                .setTexture(texture)
                .setDarkCircle(darkCircle);
    }

    /**
     * When all four flags are true, only the ALL item and skinHealthView are selected and the text
     * shadows are removed. Otherwise each set flag selects its item; for example,
     * (true,false,false,false) selects WRINKLE, clears ALL and adds a black shadow with radius 2
     * and offset 1,1.
     */
    private void updateScoreItems(boolean wrinkle, boolean spot, boolean texture, boolean darkCircle) {
        boolean isAllSelected = wrinkle && spot && texture && darkCircle;

        this.scoreItems[SkinCareDaily.Score.SPOT.ordinal()].updateSelected(spot && !isAllSelected, true);
        this.scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].updateSelected(wrinkle && !isAllSelected, true);
        this.scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].updateSelected(texture && !isAllSelected, true);
        this.scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].updateSelected(darkCircle && !isAllSelected, true);
        this.scoreItems[SkinCareDaily.Score.ALL.ordinal()].updateSelected(isAllSelected, true);
        this.skinHealthView.setSelected(isAllSelected);

        if (isAllSelected) {
            healthText.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
            totalScoreText.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
        } else {
            healthText.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
            totalScoreText.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
        }
    }

    /**
     * Renders off the main thread from a fresh copy of result.bitmap's pixels. processedBitmap is
     * replaced with whatever comes back, even null, and a null result shows the original photo
     * instead.
     */
    private void switchImage(final SkinCare.SkinAnalysisParameters parameters, final LiveMakeupCtrl.SkinAnalysisResult result) {
        final BusySession session = progressFactory.createSession(500, 0);

        new PromisedTask<Void, Bitmap, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void input) throws TaskError {
                // Missing input is treated as "no overlay" rather than as an error: null goes to
                // onDone, which falls back to liveResult.bitmap.
                if (parameters == null || result == null
                        || CollectionUtils.isEmpty((Collection) result.faces) || result.bitmap == null) {
                    return null;
                }
                final int width = result.bitmap.getWidth();
                final int height = result.bitmap.getHeight();
                // One ARGB int per pixel; for example, 1080x1440 gives 1,555,200 ints, and
                // renderImage passes a row stride of width*4 bytes.
                final int[] pixels = new int[width * height];

                result.bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                return renderImage(width, height, parameters, pixels);
            }

            @Override
            protected void onDone(Bitmap bitmap) {
                processedBitmap = bitmap;
                showResult(bitmap == null ? liveResult.bitmap : bitmap);
            }

            @Override
            protected void onError(int code) {
                super.onError(code);
                Log.e("SkinCareDetailDialog", "Switch image fail : " + String.valueOf(code));
                showResult(liveResult.bitmap);
            }

            @Override
            protected void onTaskError(TaskError taskError) {
                super.onTaskError(taskError);
                showResult(liveResult.bitmap);
            }

            // Closes the session and calls showBitmap on the UI thread, which re-enables the
            // actions; with no activity, neither happens.
            private void showResult(final Bitmap bitmap) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            session.close();
                            showBitmap(bitmap);
                        }
                    });
                }
            }
        }.execute(null);
    }

    /**
     * A null bitmap keeps the current image and attaches no long-press or restore listeners, but
     * still reveals the score region and re-enables the actions.
     */
    private void showBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            detailImage.setImageBitmap(bitmap);
            detailImage.setOnLongClickListener(originalPressListener);
            detailImage.setOnTouchListener(restoreTouchListener);
        }
        scoreRegion.setVisibility(View.VISIBLE);
        setActionsEnabled(true);
    }

    /**
     * Background steps: validate, detect faces, copy pixels, analyse the first face, render, then
     * publish liveResult. On success, onDone binds the score listeners and shows the report. Error
     * -1000 asks the user to dismiss; other codes show a toast and still show the report without
     * an overlay.
     */
    private void generateImage(final BusySession session,
                               final Bitmap bitmap,
                               final SkinCare.SkinAnalysisParameters parameters,
                               final SkinCare.SkinAnalysisReport report,
                               final SkinCareDaily.Score score) {
        new PromisedTask<Void, Bitmap, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void input) throws TaskError {
                if (bitmap == null) {
                    // This code is not -1000, so onError takes the toast-and-report branch.
                    throw new TaskError().setErrorCode(NetTask.ResponseCode.INVALID_PARAMETER.getCode());
                }

                final EngineImage engineImage = new EngineImage(bitmap);
                final List<FaceData> ftlist = VenusHelper.getFaceDetector()
                        .detectFaces(engineImage, UIImageOrientation.ImageRotate0);

                // -1000: no face detected or skin analysis failed
                if (CollectionUtils.isEmpty((Collection<?>) ftlist)) {
                    throw new TaskError().setErrorCode(-1000);
                }
                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();
                final int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

                // Only the first detected face is analysed and rendered.
                FaceRect faceRect = ftlist.get(0).rect;
                FaceAlignData alignData = ftlist.get(0).alignData;
                final Rect rect = new Rect(faceRect.getLeft(), faceRect.getTop(), faceRect.getRight(), faceRect.getBottom());

                // the result is not checked here
                isEngineReady();
                if (!analyzeSkin(width, height, pixels, rect, alignData)) {
                    throw new TaskError().setErrorCode(-1000);
                }

                // Analysis runs first because renderImage writes the effect into this same pixels
                // array.
                final Bitmap image = renderImage(width, height, parameters, pixels);

                // Its bitmap is the Glide photo itself, untouched, since only its copied pixels
                // were rendered; report is the one built from the record.
                liveResult = new LiveMakeupCtrl.SkinAnalysisResult(bitmap, null, null, ftlist, report, true);
                return image;
            }

            @Override
            protected synchronized void onDone(final Bitmap image) {
                super.onDone(image);
                processedBitmap = image;

                if (processedBitmap != null) {
                    bindClickListeners(new View[]{
                            skinHealthView,
                            scoreItems[SkinCareDaily.Score.ALL.ordinal()].getView(),
                            scoreItems[SkinCareDaily.Score.SPOT.ordinal()].getView(),
                            scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].getView(),
                            scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].getView(),
                            scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView()
                    });
                }

                notifyResult(image, liveResult.report);
            }

            @Override
            protected void onError(final int errorCode) {
                super.onError(errorCode);
                Log.e("SkinCareDetailDialog", "Generate image fail : " + String.valueOf(errorCode));

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For -1000 the session closes and OK dismisses without showing
                            // scores. Other codes keep the dialog open with the report and no
                            // processed image.
                            if (-1000 == errorCode) {
                                session.close();
                                new w.dialogs.AlertDialog.Builder(getActivity()).useDefaultStyle().setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SkinCareDetailDialog.this.dismiss();
                                    }
                                }).setMessage(R.string.selfie_no_face_detected).show();
                            } else {
                                ToastUtils.show(R.string.more_error);
                                notifyResult(null, report);
                            }
                        }
                    });
                }
            }

            // Shows the report, then the bitmap, then closes the session, all on the UI thread;
            // with no activity, the session is left open.
            private void notifyResult(final Bitmap bitmap, final SkinCare.SkinAnalysisReport report) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showReport(report, score);
                            showBitmap(bitmap);
                            session.close();
                        }
                    });
                }
            }
        }.execute(null);
    }

    /**
     * Rejects zero size or missing data with false, which the caller turns into the -1000 no-face
     * path. The output report is local, so only the boolean result matters.
     */
    private boolean analyzeSkin(int width, int height, int[] pixels, Rect rect, FaceAlignData alignData) {
        if (width == 0 || height == 0
                || pixels == null
                || pixels.length == 0
                || rect == null
                || alignData == null) {
            Log.e("SkinCareDetailDialog", "[getSkinAnalysisReport] The input parameter is wrong");
            return false;
        }

        SkinCare.SkinAnalysisReport output = new SkinCare.SkinAnalysisReport();
        return VenusHelper.getInstance().analyzeSkin(pixels, width, height, width * 4, rect,
                false, output, alignData);
    }

    final boolean isEngineReady() {
        return VenusHelper.getInstance().isEngineReady(50);
    }

    /**
     * Writes the effect into the caller's pixelArray in place, then copies it into a new ARGB_8888
     * bitmap. A zero size returns null without calling the engine.
     */
    private Bitmap renderImage(int width, int height, SkinCare.SkinAnalysisParameters parameters, int[] pixelArray) {
        if (width == 0 || height == 0) {
            Log.e("SkinCareDetailDialog", "[getSkinCareDetailImage] The input parameter is wrong");
            return null;
        }


        VenusHelper.getInstance().applySkinCareEffect(pixelArray, width, height, width * 4, parameters);

        Bitmap detailBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        detailBitmap.setPixels(pixelArray, 0, width, 0, 0, width, height);

        return detailBitmap;
    }

    /**
     * Only success marks the record deleted and closes the dialog. An error shows a toast and
     * leaves the dialog open, so the user can try again.
     */
    private void deleteRemote(String uid) {
        NetworkUser.deleteRecord(AccountManager.getAccountToken(), "SkinCare", uid)
                .addCallback(new PromisedTask.Callback<Void>() {
                    @Override
                    protected void onSuccess(Void result) {
                        SkinCareDetailDialog.this.deleted = true;
                        SkinCareDetailDialog.this.dismiss();
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        super.onError(error);
                        AppContext.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(R.string.more_error);
                            }
                        });
                    }
                });
    }

    /**
     * Treats each url's string form as a file path; missing files are skipped, and a null record
     * does nothing.
     */
    private void deleteLocalFiles(SkinCareDaily.SkinRecord record) {
        if (record == null) return;

        File delete = new File(record.originalUrl.toString());
        if (delete.exists()) {
            delete.delete();
        }

        delete = new File(record.avatarUrl.toString());
        if (delete.exists()) {
            delete.delete();
        }
    }

    /**
     * Adapts the shared score holder to this dialog: a fixed-length bar and plain selection
     * toggling.
     */
    class ScoreItem extends SkinCareDaily.ScoreViewHolder {
        ScoreItem(View view) {
            super(view);
        }

        @Override
        public void updateBar(int value, boolean animation) {
            // Any positive score sets the bar to 102 and anything else to 0; for example, 37 gives
            // 102 and 0 gives 0. The animation flag is not used.
            if (value > 0) {
                progressBar.setProgress(102);
            } else {
                progressBar.setProgress(0);
            }
        }

        @Override
        public void updateSelected(boolean selected, boolean allAtFront) {
            // Changes selection only when it differs from the current state; allAtFront is not
            // used here.
            if (scoreView != null && selected != scoreView.isSelected()) {
                scoreView.setSelected(selected);
            }
        }
    }

    /**
     * True only after local removal or a successful remote delete; callers check it after the
     * dialog closes.
     */
    public boolean isDeleted() {
        return deleted;
    }
}
