/*
 * Lets the user publish the current edited makeup look as a post, optionally as a contest entry.
 * Creation checks the editor session, reads the look and contest extras, then loads a thumbnail
 * and the category list and wires the title, tag and category controls. The share button validates
 * its input, requests an account token and runs a local LookShareTask subclass: load the template,
 * upload its data when needed, then open the share-in screen with a filled parameter object. The
 * submitted, shareStarted and pendingTask fields carry that flow across callbacks, back presses
 * and activity results.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;
import com.cyberlink.beautycircle.controller.adapter.TagAdapters;
import com.cyberlink.beautycircle.controller.clflurry.BC_CreatePost_From_UsageEvent;
import com.cyberlink.beautycircle.controller.clflurry.TutorialTracker;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.LookType;
import com.cyberlink.beautycircle.model.network.NetworkCommon;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.model.network.NetworkLookType;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.pf.common.android.ActivityTask;
import com.pf.common.async.FileDownloadCallback;
import com.pf.common.async.FutureHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupHelper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKShareLooksEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.editview.savemylook.DetailAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.LookTemplateExporter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ViewHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.ContestShareUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.ContestShareUnit.LookShareTask;

import java.util.ArrayList;
import java.util.List;

import w.dialogs.AlertDialog;
import w.dialogs.BackPressListener;

public class LookSharingActivity extends BaseFragmentActivity {
    private EditText titleInput;
    private View shareButton;
    private ViewHandler loadingDialog;
    /**
     * The single network request in flight, either the category list or a look upload;
     * hideLoadingDialog cancels it, so closing the busy dialog also abandons that request.
     */
    private PromisedTask<?, ?, ?> pendingTask;
    private String guid;
    /**
     * -1 when the intent has no "ContestID" extra; isContest compares against this value.
     */
    private long contestId;
    private String contestTitle;
    private String contestDescription;
    /**
     * Set once the share-in screen is launched; onStart then finishes this activity so the user
     * does not return to the filled-in form.
     */
    private boolean shareStarted;
    /**
     * Replaced as a whole by setTags, sent as post keywords and handed to the tag editor.
     */
    private ArrayList<String> tags = new ArrayList<>();
    private RecyclerView tagsMenu;
    /**
     * Stays NONE unless the intent carries a LOOK_TYPE extra.
     */
    private PanelDataCenter.LookType lookType = PanelDataCenter.LookType.NONE;

    private View arrowDown;
    private View clickMask;
    private TextView categoryName;
    private ListView categoryMenu;
    private LookCategoryAdapter categoryAdapter;

    /**
     * Lets shareLook launch the share-in screen only once per attempt; onActivityResult clears it
     * for one request code.
     */
    private boolean submitted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(face.makeup.camera.cartoon.beauty.makeover.photo.editor.R.layout.activity_look_sharing);
        // ensureSession returns true after it has redirected and finished, so view setup is
        // skipped for an editor with no ready image state.
        if (ensureSession()) {
            return;
        }
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs again on every start, so coming back to this screen after the editor state is lost
        // also redirects to the launcher.
        ensureSession();
        if (shareStarted) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A tag list returned in the smartTags extra replaces the current tags; a result without
        // that extra leaves them unchanged.
        if (requestCode == 48169 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> smartTags = data.getStringArrayListExtra("smartTags");
            if (smartTags != null) {
                setTags(smartTags);
            }

        } else if (requestCode == 48166) {
            // Reset submitted so that user can retry
            submitted = false;
        }
    }

    @Override
    public void handleBackPress() {
        // Back presses are ignored while paused; otherwise the dialog is closed afterwards, which
        // also re-enables the share button and cancels any pending request.
        if (isPaused()) {
            return;
        }
        super.handleBackPress();
        hideLoadingDialog();
    }

    /**
     * Backs the category drop-down with server look types and remembers the chosen row.
     * selectedIndex starts at 0, and getSelected reads the list directly, so callers first make
     * sure the list is not empty, as loadCategories and shareLook do.
     */
    private static final class LookCategoryAdapter extends BaseAdapter {
        private final List<LookType> categories;
        private int selectedIndex;

        public LookCategoryAdapter(List<LookType> categories) {
            this.categories = categories;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public LookType getSelected() {
            return getItemAt(selectedIndex);
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public LookType getItemAt(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when no recycled view is given, then writes the type's name into its
         * category_name text view.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.view_item_share_look_category, parent, false);
            }
            TextView tv = (TextView) view.findViewById(R.id.category_name);
            tv.setText(getItemAt(position).name);
            return view;
        }
    }

    private void initViews() {
        // Resets the title-edited analytics flag for this visit before the SHOW event is sent.
        YMKShareLooksEvent.setTitleEdited(false);
        new YMKShareLooksEvent(YMKShareLooksEvent.Operation.SHOW.getValue()).send();
        guid = getIntent().getStringExtra("Guid");
        if (getIntent().hasExtra("LOOK_TYPE")) {
            lookType = PanelDataCenter.LookType.parse(
                    getIntent().getStringExtra("LOOK_TYPE"));
        }
        contestId = getIntent().getLongExtra("ContestID", -1);
        contestTitle = getIntent().getStringExtra("ContestTitle");
        contestDescription = getIntent().getStringExtra("ContestDescription");

        // Setup view states for contest flow
        if (isContest()) {
            ((TextView) findViewById(R.id.share_your_look)).setText(R.string.contest_submission);
            ((TextView) findViewById(R.id.descriptionText)).setText(R.string.share_to_beauty_circle_look_contest);

            // Hide the category for simple contests
            if (ContestShareUnit.isSpecialEditData()) {
                findViewById(R.id.look_category).setVisibility(View.GONE);
            }
        }

        // The base busy indicator stays up until the thumbnail load succeeds or fails.
        loadThumbnail();

        View backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // Details are built from the current edit data with items disabled, so the panel in
        // details_layout is for display only.
        DetailAdapter tagsAdapter = new DetailAdapter(this, EditorFacade.getEditData());
        tagsAdapter.setItemEnabled(false);
        LookTemplateExporter.addAllItems(tagsAdapter, (ViewGroup) findViewById(face.makeup.camera.cartoon.beauty.makeover.photo.editor.R.id.details_layout));

        shareButton = findViewById(R.id.share_to);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // prevent double click
                showLoadingDialog();
                // Checks run in order: empty title, no network, no beauty modes. Each failure
                // shows a dialog and calls hideLoadingDialog, so the share button becomes
                // clickable again for a retry.
                if (titleInput.getText().toString().isEmpty()) {
                    new AlertDialog.Builder(LookSharingActivity.this)
                            .withoutTitle()
                            .setMessage(R.string.save_my_look_empty_name_warning)
                            .setPositiveButton(R.string.dialog_Ok, null)
                            .show();
                    hideLoadingDialog();
                    return;
                }
                if (!YMKNetworkAPI.isNetworkAvailable()) {
                    new AlertDialog.Builder(LookSharingActivity.this)
                            .withoutTitle()
                            .setMessage(R.string.network_not_available)
                            .setPositiveButton(R.string.dialog_Ok, null)
                            .show();
                    hideLoadingDialog();
                    return;
                }
                if (EditorFacade.getEditData().getBeautyModes().isEmpty()) {
                    new AlertDialog.Builder(LookSharingActivity.this)
                            .withoutTitle()
                            .setMessage(R.string.post_unsuccessdul_please_try_again)
                            .setPositiveButton(R.string.dialog_Ok, null)
                            .show();
                    hideLoadingDialog();
                    return;
                }

                // The event carries the category text shown on screen, which stays empty when the
                // category list did not load, and the current tag count.
                new YMKShareLooksEvent(YMKShareLooksEvent.Operation.SHARE.getValue(), categoryName.getText().toString(), tags.size()).send();

                // Overrides the steps of LookShareTask: loadTemplate stores templateInfo, then
                // either shares at once or goes through uploadAndShare before shareLook. Callbacks
                // are wrapped with the activity guard, and the upload steps go on only while
                // lock.pass() is true.
                class ShareLookTask extends LookShareTask {
                    private final ActivityUtils.Checker lock = ActivityGuard.create(activity);

                    ShareLookTask(Activity activity, String guid, PanelDataCenter.LookType lookType) {
                        super(activity, guid, lookType);
                    }

                    @Override
                    protected void loadTemplate() {
                        // The template is built from the look guid, look type and current edit
                        // data; its result reaches onTemplateLoaded through the guarded callback.
                        FutureHelper.addCallback(
                                LookTemplateExporter.loadTemplate(lookGuid, lookType, activity, EditorFacade.getEditData()),
                                ActivityGuard.wrap(lock, new FileDownloadCallback() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        onTemplateLoaded((LookTemplateExporter.TemplateInfo) result);
                                    }

                                    public void onTemplateLoaded(LookTemplateExporter.TemplateInfo info) {
                                        templateInfo = info;
                                        // Special contest edits skip the upload and share with no
                                        // look URL.
                                        if (isContest() && ContestShareUnit.isSpecialEditData()) {
                                            shareLook(null);
                                        } else {
                                            uploadAndShare();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable t) {
                                        // A failed template load logs and re-enables the share
                                        // button; submitted is not touched because shareLook never
                                        // ran.
                                        Log.e("LookSharingActivity", "getMyLookImage", t);
                                        hideLoadingDialog();
                                    }
                                }));
                    }

                    @Override
                    protected void uploadAndShare() {
                        // An eligible template needs no upload and shares with a null URL.
                        if (templateInfo.isEligible()) {
                            shareLook(null);
                            return;
                        }

                        FileMetadata metadata = new FileMetadata();
                        // If prepareUpload gives null or the guard fails, the flow stops here and
                        // the busy dialog is closed.
                        NetworkFile.UploadFileInfo uploadInfo = NetworkFile.prepareUpload(templateInfo.templateData, metadata);
                        if (uploadInfo != null && lock.pass()) {
                            // Stored in pendingTask so a back press or hideLoadingDialog cancels
                            // the upload; on success the uploaded file's originalUrl becomes the
                            // look URL passed to shareLook.
                            pendingTask = NetworkFile.uploadFile(accountToken, NetworkFile.FileType.LookEffect, uploadInfo)
                                    .then(new PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {
                                        @Override
                                        public NetworkFile.UploadFileResult run(NetworkFile.UploadFileResult uploadTaskResult) {
                                            if (uploadTaskResult != null && lock.pass()) {
                                                shareLook(uploadTaskResult.originalUrl);
                                            }
                                            return uploadTaskResult;
                                        }

                                        @Override
                                        public void onError(int errorCode) {
                                            super.onError(errorCode);
                                            hideLoadingDialog();
                                        }
                                    });
                        } else {
                            hideLoadingDialog();
                        }
                    }

                    @Override
                    protected void shareLook(Uri videoUrl) {
                        // Repeated callbacks or taps after a launch do nothing until
                        // onActivityResult clears the flag.
                        if (submitted) {
                            return;
                        }
                        submitted = true;

                        // Defaults describe a plain post: the sample image as main image, the
                        // current tags as keywords and no sub images yet.
                        ShareInActivity.ShareInParam param = new ShareInActivity.ShareInParam();
                        param.title = titleInput.getText().toString();
                        param.description = contestDescription;
                        param.imageUri = templateInfo.sampleImagePath;
                        param.subImageUriList = new ArrayList<>();
                        param.postType = "NORMAL";
                        param.keywords = tags;
                        param.showCreatedPost = true;

                        // A post becomes "YMK_LOOK" only when there is an uploaded look URL or an
                        // eligible template. That path reads the selected category only when the
                        // category list has loaded with at least one item.
                        if (videoUrl != null || templateInfo.isEligible()) {
                            // Sub images are added in order: look details, then product details.
                            addSubImage(param, templateInfo.lookDetailsPath);
                            addSubImage(param, templateInfo.productDetailsPath);
                            param.extLookUrl = buildLookUrl(videoUrl);
                            param.postType = "YMK_LOOK";
                            if (categoryAdapter != null && !CollectionUtils.isEmpty(categoryAdapter.categories)) {
                                param.lookTypeId = categoryAdapter.getSelected().id;
                            }
                        }

                        // Specify category type
                        param.categoryType = "SELFIE";

                        // Specify contest ID if available
                        if (isContest()) {
                            // Contest posts carry the contest id, and the usage source tells
                            // contest posts apart from result-page posts.
                            param.contestId = contestId;
                            BC_CreatePost_From_UsageEvent.source = "contest";
                        } else { // normal flow
                            BC_CreatePost_From_UsageEvent.source = "result_page";
                        }

                        // don't resize the sub post images
                        param.noResizeSubPost = true;

                        // flag if share premium look or not
                        param.premLook = templateInfo.available;
                        Intents.startShareIn(LookSharingActivity.this, null, param);
                        // Set only after the launch call, so onStart closes this screen when the
                        // user comes back from sharing.
                        shareStarted = true;
                    }

                    @Override
                    public void onTokenFailed() {
                        Log.d("LookSharingActivity", "Get AccountToken Fail");
                        hideLoadingDialog();
                    }

                    @Override
                    public void onTokenCancelled() {
                        Log.note("LookSharingActivity", "Get AccountToken Cancel");
                        hideLoadingDialog();
                    }
                }
                // When this task triggers, it disposes itself and closes the busy dialog,
                // re-enabling the share button.
                new ActivityTask(LookSharingActivity.this) {
                    @Override
                    protected void onTriggered() {
                        dispose();
                        hideLoadingDialog();
                    }
                };

                // The ShareLookTask instance is the token callback: its token failure and cancel
                // handlers are overridden above, and the register prompt text is passed for
                // sign-in.
                TutorialTracker.entryPoint = "create_post_ymk";
                AccountManager.getAccountToken(LookSharingActivity.this, ResourceUtils.getString(R.string.bc_promote_register_title_upload_look),
                        new ShareLookTask(LookSharingActivity.this, guid, lookType));
            }
        });
        titleInput = (EditText) findViewById(R.id.about);
        titleInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // True after the first focus change has cleared the field, so text is wiped only once;
            // a contest title set below is erased as soon as the field first gains focus.
            private boolean cleared;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Every focus change, gaining or losing, marks the title as edited and sends a
                // POST_TITLE event.
                YMKShareLooksEvent.setTitleEdited(true);
                new YMKShareLooksEvent(YMKShareLooksEvent.Operation.POST_TITLE.getValue()).send();

                if (!cleared) {
                    titleInput.getText().clear();
                    cleared = true;
                }

                // Losing focus hides the soft keyboard for the title field.
                if (v == titleInput && !hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        });
        // A contest title prefills the field only when it is non-empty.
        if (!TextUtils.isEmpty(contestTitle)) {
            titleInput.setText(contestTitle);
        }

        arrowDown = findViewById(R.id.arrow_down);
        arrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new YMKShareLooksEvent(YMKShareLooksEvent.Operation.CATEGORY.getValue()).send();
                showCategoryMenu();
            }
        });
        clickMask = findViewById(R.id.click_mask);
        // hide category menu if clicking off the menu
        clickMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCategoryMenu();
            }
        });
        categoryMenu = (ListView) findViewById(R.id.category_menu);
        categoryMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Adapter adapter = categoryMenu.getAdapter();
                // The tapped row's name is shown and its index stored, so shareLook later sends
                // that category's id.
                categoryName.setText(((LookType) adapter.getItem(position)).name);
                categoryAdapter.setSelectedIndex(position);
                hideCategoryMenu();
            }
        });

        tagsMenu = (RecyclerView) findViewById(R.id.post_tags_menu);
        // Any single tap on the tag list opens the tag editor; the detector only watches events,
        // and the default intercept result keeps normal scrolling.
        tagsMenu.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            private final GestureDetector gestureDetector = new GestureDetector(tagsMenu.getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            openTagEditor();
                            return true;
                        }
                    });

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                gestureDetector.onTouchEvent(e);
                return super.onInterceptTouchEvent(rv, e);
            }

        });
        findViewById(R.id.add_tag_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTagEditor();
            }
        });
        // The menu starts hidden; loadCategories then shows the busy dialog until the list
        // arrives.
        hideCategoryMenu();
        loadCategories();
    }

    /**
     * Disables the share button first, which guards against double taps while busy. A back press
     * on the dialog is forwarded to the activity's own back handling.
     */
    void showLoadingDialog() {
        shareButton.setClickable(false);

        loadingDialog = (ViewHandler) showBusyIndicator();
        loadingDialog.setHiddenViews(ViewGroupHelper.fromActivity(this, Integer.valueOf(R.id.back)));
        loadingDialog.setEnabled(true);
        loadingDialog.showDialog(new BackPressListener() {
            @Override
            public boolean onBackPressed() {
                LookSharingActivity.this.onBackPressed();
                return false;
            }
        });
    }

    /**
     * Re-enables the share button, closes the dialog and cancels whichever request pendingTask
     * holds.
     */
    void hideLoadingDialog() {
        shareButton.setClickable(true);
        if (loadingDialog != null) {
            loadingDialog.close();
        }
        if (pendingTask != null) {
            pendingTask.cancel(false);
        }
    }

    /**
     * A new adapter is built on each tag change, so the list always shows the current tags list.
     */
    private void updateTagsAdapter() {
        TagAdapters.TagListAdapter adapter = new TagAdapters.TagListAdapter(this, tags);
        tagsMenu.setAdapter(adapter);
    }

    private boolean isContest() {
        return contestId != -1;
    }

    /**
     * Uses the base busy indicator rather than showLoadingDialog, so the share button stays
     * clickable during the thumbnail load.
     */
    private void loadThumbnail() {
        showBusyIndicator();
        FutureHelper.addCallback(Stylist.getInstance().getMyLookThumbnail(ActivityGuard.create(this)), new FileDownloadCallback() {
            @Override
            public void onSuccess(Object result) {
                showThumbnail((Bitmap) result);
            }

            public void showThumbnail(Bitmap thumbnail) {
                ImageView image = (ImageView) findViewById(R.id.image);
                image.setImageBitmap(thumbnail);
                hideBusyIndicator();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("LookSharingActivity", "getMyLookThumbnail", t);
                hideBusyIndicator();
            }
        });
    }

    /**
     * The name is blanked first, so a failed load leaves no category shown. onDone keeps the
     * adapter even for an empty result but attaches it only when there is at least one type; then
     * the first type is selected and shown.
     */
    private void loadCategories() {
        categoryName = (TextView) findViewById(R.id.category_name);
        categoryName.setText(null);
        showLoadingDialog();
        pendingTask = NetworkLookType.listLookTypes().then(new PromisedTask<NetworkCommon.ListResult<LookType>, Void, NetworkCommon.ListResult<LookType>>() {
            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
                Log.d("LookSharingActivity", "initializeCategory::errorCode=" + errorCode);
                hideLoadingDialog();
            }

            @Override
            protected synchronized void onDone(NetworkCommon.ListResult<LookType> result) {
                hideLoadingDialog();
                categoryAdapter = new LookCategoryAdapter(result.results);
                if (CollectionUtils.isEmpty(result.results)) {
                    return;
                }

                categoryAdapter.setSelectedIndex(0);
                categoryMenu.setAdapter(categoryAdapter);
                categoryName.setText(categoryAdapter.getSelected().name);
            }

            @Override
            public NetworkCommon.ListResult<LookType> run(NetworkCommon.ListResult<LookType> params) {
                return params;
            }
        });
    }

    /**
     * Shows the mask that catches outside taps and the menu, and marks the arrow active.
     */
    private void showCategoryMenu() {
        clickMask.setVisibility(View.VISIBLE);
        categoryMenu.setVisibility(View.VISIBLE);
        arrowDown.setActivated(true);

        // place the category menu at the position of the look details panel
        View v = findViewById(R.id.look_details);
        // The menu's top margin is set to the look details panel's window y position; for a panel
        // at y=640, the margin becomes 640.
        int[] location = new int[2];
        v.getLocationInWindow(location);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) categoryMenu.getLayoutParams();
        params.setMargins(0, location[1], 0, 0);
        categoryMenu.setLayoutParams(params);
    }

    private void hideCategoryMenu() {
        clickMask.setVisibility(View.GONE);
        categoryMenu.setVisibility(View.GONE);
        arrowDown.setActivated(false);
    }

    /**
     * Returns true when the editor image state is not ready, after logging a stack trace, opening
     * the launcher and finishing; callers stop their setup on true.
     */
    private boolean ensureSession() {
        boolean sessionInitialized = EditorFacade.isImageStateReady();
        if (!sessionInitialized) {
            Log.e("LookSharingActivity", "Cake.isSessionInitialized() is false", new Throwable());
            //abort any further processing
            startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
            this.finish();
        }
        return !sessionInitialized;
    }

    /**
     * Keeps the list it is given as the new tags; the add-tag hint is visible only while that list
     * is empty.
     */
    private void setTags(ArrayList<String> tags) {
        this.tags = tags;
        updateTagsAdapter();

        findViewById(R.id.add_tag_hint).setVisibility(this.tags.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends the ADD_TAGS event, then opens the tag editor with the current tags; its answer
     * arrives in onActivityResult.
     */
    private void openTagEditor() {
        new YMKShareLooksEvent(YMKShareLooksEvent.Operation.ADD_TAGS.getValue()).send();
        Intents.startSmartTag(this, tags);
    }
}
