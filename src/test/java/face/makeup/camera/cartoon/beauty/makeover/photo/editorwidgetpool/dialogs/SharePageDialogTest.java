package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.VideoConsultationUserActivityTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivityTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.PhotoFixture;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.blush.BlushPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.lipstick.LipstickPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import contentserver.ContentServer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SharePageDialogTest {
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /**
     * Save in the editor after its first room (lipstick, on the server's SKU) applied a shade: the
     * edited photo is written as a new file, and the result page shares that file. The shade's
     * render went into the photo that the save writes, also on the first photo after the app's
     * start (none is filed under no photo, -1).
     */
    @Test
    public void saveWritesPhotoAndSharesIt() throws Exception {
        // Nothing here starts the beautifier before the app's start does.
        EditViewActivity activity = (EditViewActivity) PanelOpener.openFromStart(BeautyMode.LIP_STICK, LipstickPanel.class).getActivity();
        PanelOpener.await(() -> Stylist.getInstance().getPalette() != null && !BeautifierTaskManager.getInstance().isPending());
        assertEquals("pal-lip-rose", ((SkuUnit2.Palette) Stylist.getInstance().getPalette()).getId());
        assertFalse(BeautifierTaskManager.getInstance().isPending());
        assertFalse("the render is filed under no photo", ViewEngine.engine.isLoaded(-1L));
        activity.findViewById(R.id.editViewSaveBtn).performClick();
        ShadowLooper.idleMainLooper();
        SharePageDialog page = (SharePageDialog) activity.getSupportFragmentManager().findFragmentByTag("SharePageDialog");
        assertNotNull("no result page", page);

        Uri saved = null;
        for (int i = 0; i < 4000 && saved == null; i++) {
            ShadowLooper.idleMainLooper();
            if (page.getView().findViewById(R.id.sharePageMessageContainer).getVisibility() == android.view.View.VISIBLE) {
                saved = page.getSharedFileUri();
            }
            Thread.sleep(50);
        }
        assertNotNull("photo not saved", saved);
        File file = new File(saved.getPath());
        Bitmap written = BitmapFactory.decodeFile(file.getPath());
        assertEquals(64, written.getWidth());
        assertEquals(48, written.getHeight());

        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // past the click guard's interval
        page.getView().findViewById(R.id.sharePageContinueEditing).performClick();
        ShadowLooper.idleMainLooper();
        Fragment share = page.getChildFragmentManager().findFragmentByTag("ShareDialog");
        if (share == null) {
            share = activity.getSupportFragmentManager().findFragmentByTag("ShareDialog");
        }
        assertTrue(share instanceof ShareDialogFragment);
        assertEquals(saved, share.getArguments().getParcelable("BUNDLE_KEY_URI"));
    }

    /** A save on a device that holds more than 5 photos: the result page stays open and lists them in its gallery. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void resultPageListsTheDevicePhotos() throws Exception {
        EditViewActivity activity = (EditViewActivity) PanelOpener.openFromStart(BeautyMode.LIP_STICK, LipstickPanel.class).getActivity();
        PhotoFixture.listCopies(6);
        PanelOpener.await(() -> !BeautifierTaskManager.getInstance().isPending());
        activity.findViewById(R.id.editViewSaveBtn).performClick();
        ShadowLooper.idleMainLooper();
        SharePageDialog page = (SharePageDialog) activity.getSupportFragmentManager().findFragmentByTag("SharePageDialog");
        android.view.ViewGroup gallery = page.getView().findViewById(R.id.image_container);
        PanelOpener.await(() -> gallery.getChildCount() > 5);
        assertTrue(page.isAdded());
        assertTrue(gallery.getChildCount() > 5);
        assertNotNull(((android.widget.ImageView) gallery.getChildAt(0).findViewById(R.id.display_image)).getDrawable());
        PanelOpener.idle();
        assertTrue(gallery.isShown() && gallery.getHeight() > 0);
    }

    /**
     * On the result page of a photo saved from the app's start, the photo shows, details shows the
     * look's before and after images (the before image is the photo as it was), and before/after
     * opens the collage page, which shows it: the server's collage frames the before photo and the
     * after photo side by side, also when the editor's details were looked at before the save. So
     * it does for a second photo edited twice.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailsAndBeforeAfterOpenOnTheSavedPhoto() throws Exception {
        EditViewActivity activity = (EditViewActivity) PanelOpener.openFromStart(BeautyMode.LIP_STICK, LipstickPanel.class).getActivity();
        PanelOpener.await(() -> !BeautifierTaskManager.getInstance().isPending());
        openDetails(activity.findViewById(R.id.EditViewDetailBtn)).dismiss();
        activity.findViewById(R.id.editViewSaveBtn).performClick();
        ShadowLooper.idleMainLooper();
        SharePageDialog page = (SharePageDialog) activity.getSupportFragmentManager().findFragmentByTag("SharePageDialog");
        PanelOpener.await(() -> page.getSharedFileUri() != null);
        assertNotNull("photo not saved", page.getSharedFileUri());

        VideoConsultationUserActivityTest.assertOnScreen(page.getView().findViewById(R.id.sharePageTipImage));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // past the click guard's interval
        android.app.Dialog details = openDetails(page.getView().findViewById(R.id.sharePageTipImage));
        assertTrue(details.isShowing());
        VideoConsultationUserActivityTest.assertOnScreen(details.findViewById(R.id.details_before_image));
        VideoConsultationUserActivityTest.assertOnScreen(details.findViewById(R.id.details_after_image));
        Bitmap before = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) details.findViewById(R.id.details_before_image)).getDrawable()).getBitmap();
        assertColor(PHOTO, before.getPixel(before.getWidth() / 2, before.getHeight() / 2));
        details.dismiss();
        assertBeforeAfter(activity, page);

        BlushPanel blush = PanelOpener.openFromStart(BeautyMode.BLUSH, BlushPanel.class);
        android.support.v7.widget.RecyclerView shades = blush.getView().findViewById(R.id.colorGridView);
        PanelOpener.await(() -> shades.getAdapter().getItemCount() >= 3);
        shades.findViewHolderForAdapterPosition(1).itemView.performClick();
        PanelOpener.await(() -> !blush.getSessionData().getBlush().getPaletteGuid().isEmpty() && !BeautifierTaskManager.getInstance().isPending());
        EditViewActivity second = (EditViewActivity) blush.getActivity();
        second.findViewById(R.id.editViewSaveBtn).performClick();
        ShadowLooper.idleMainLooper();
        SharePageDialog secondPage = (SharePageDialog) second.getSupportFragmentManager().findFragmentByTag("SharePageDialog");
        PanelOpener.await(() -> secondPage.getSharedFileUri() != null);
        assertBeforeAfter(second, secondPage);
    }

    /**
     * Saved from the app's start at a phone's size and scrolled by a finger to its community cards,
     * the result page shows the server's trending posts: the first with its title, its picture and
     * its author's avatar and name, on a page as wide as the screen; a touch on it opens the
     * community's post screen for that post. The next result page leaves that post out and shows
     * the server's two other posts. (The pictures are given by address to PfImageView; that their
     * images load is its image loader's part.)
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void communityCardShowsTheServersPosts() throws Exception {
        EditViewActivity activity = (EditViewActivity) PanelOpener.openFromStart(BeautyMode.LIP_STICK, LipstickPanel.class).getActivity();
        PanelOpener.await(() -> !BeautifierTaskManager.getInstance().isPending());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // past the click guard's interval
        float[] save = PanelOpener.centre(activity.findViewById(R.id.editViewSaveBtn));
        PanelOpener.touch(activity, save[0], save[1], save[0], save[1]);
        ShadowLooper.idleMainLooper();
        SharePageDialog page = (SharePageDialog) activity.getSupportFragmentManager().findFragmentByTag("SharePageDialog");
        android.view.View card = page.getView().findViewById(R.id.bcCardTrending);
        PanelOpener.await(() -> card.getVisibility() == android.view.View.VISIBLE);
        assertEquals("the result page is as wide as the screen", activity.getWindow().getDecorView().getWidth(), page.getView().getWidth());
        android.view.View post = card.findViewById(R.id.post1);
        android.graphics.Rect shown = new android.graphics.Rect();
        for (int i = 0; i < 20 && !(post.getGlobalVisibleRect(shown) && shown.height() == post.getHeight()); i++) {
            float[] from = PanelOpener.centre(page.getView().findViewById(R.id.sharePageScrollView));
            long at = android.os.SystemClock.uptimeMillis();
            for (int step = 0; step <= 5; step++) { // a slow drag up by 200 px that stops before the finger lifts
                int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                MotionEvent event = MotionEvent.obtain(at, at + 200 * step, action, from[0], from[1] - 50 * Math.min(step, 4), 0);
                page.getDialog().dispatchTouchEvent(event);
                event.recycle();
            }
            PanelOpener.idle();
        }
        assertEquals("Rose office look", ((TextView) post.findViewById(R.id.bcrPostTitle)).getText().toString());
        assertEquals("Mia", ((TextView) post.findViewById(R.id.post_author)).getText().toString());
        VideoConsultationUserActivityTest.assertOnScreen(post.findViewById(R.id.bcrPostTitle));
        VideoConsultationUserActivityTest.assertOnScreen(post.findViewById(R.id.post_author));
        assertTrue(post.findViewById(R.id.bcrPostImage) instanceof w.PfImageView);
        VideoConsultationUserActivityTest.assertOnScreen(post.findViewById(R.id.bcrPostImage));
        assertTrue(post.findViewById(R.id.post_avatar) instanceof w.PfImageView);
        VideoConsultationUserActivityTest.assertOnScreen(post.findViewById(R.id.post_avatar));

        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // past the click guard's interval
        float[] at = PanelOpener.centre(post);
        PanelOpener.touch(page.getDialog(), at[0], at[1], at[0], at[1]);
        ShadowLooper.idleMainLooper();
        Intent link = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(com.cyberlink.beautycircle.controller.activity.DeepLinkActivity.class.getName(), link.getComponent().getClassName());
        android.app.Activity deepLink = org.robolectric.Robolectric.buildActivity(com.cyberlink.beautycircle.controller.activity.DeepLinkActivity.class, link).setup().get();
        Intent opened = org.robolectric.Shadows.shadowOf(deepLink).getNextStartedActivity();
        assertEquals(com.cyberlink.beautycircle.controller.activity.PostActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(101L, opened.getLongExtra(com.cyberlink.beautycircle.controller.activity.PostActivity.EXTRA_POST_ID, 0));

        page.dismiss();
        PanelOpener.idle();
        android.view.View next = saveByTouch(activity).getView().findViewById(R.id.bcCardTrending);
        PanelOpener.await(() -> next.getVisibility() == android.view.View.VISIBLE);
        assertEquals(android.view.View.VISIBLE, next.getVisibility());
        assertEquals("Smoky night eyes", ((TextView) next.findViewById(R.id.post1).findViewById(R.id.bcrPostTitle)).getText().toString());
        assertEquals(android.view.View.GONE, next.findViewById(R.id.post3).getVisibility());
    }

    /**
     * From the app's start at a phone's size, after Save a touch on Continue editing closes the
     * result page onto the editor with the photo as it was edited; a further shade and Save open
     * the result page again.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void continueEditingReturnsToTheEditor() throws Exception {
        LipstickPanel panel = PanelOpener.openFromStart(BeautyMode.LIP_STICK, LipstickPanel.class);
        EditViewActivity activity = (EditViewActivity) panel.getActivity();
        PanelOpener.await(() -> !BeautifierTaskManager.getInstance().isPending());
        String edited = panel.getSessionData().getLipstick().getPaletteGuid();
        SharePageDialog page = saveByTouch(activity);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // past the click guard's interval
        float[] at = PanelOpener.centre(page.getView().findViewById(R.id.continueEditing));
        PanelOpener.touch(page.getDialog(), at[0], at[1], at[0], at[1]);
        PanelOpener.idle();
        assertFalse("the result page stays open", page.isAdded());
        VideoConsultationUserActivityTest.assertOnScreen(activity.findViewById(R.id.editViewSaveBtn));
        assertEquals(edited, StatusManager.getInstance().getCurrentImageState().getEditInfo().getDataEditCenter().getLipstick().getPaletteGuid());

        android.support.v7.widget.RecyclerView shades = panel.getView().findViewById(R.id.colorGridView);
        float[] shade = PanelOpener.centre(shades.findViewHolderForAdapterPosition(2).itemView);
        PanelOpener.touch(activity, shade[0], shade[1], shade[0], shade[1]);
        PanelOpener.await(() -> !edited.equals(panel.getSessionData().getLipstick().getPaletteGuid()) && !BeautifierTaskManager.getInstance().isPending());
        assertTrue(saveByTouch(activity).getDialog().isShowing());
    }

    /** A touch on the editor's Save, past the click guard; returns the result page once the photo is saved. */
    private static SharePageDialog saveByTouch(EditViewActivity activity) throws Exception {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // past the click guard's interval
        float[] save = PanelOpener.centre(activity.findViewById(R.id.editViewSaveBtn));
        PanelOpener.touch(activity, save[0], save[1], save[0], save[1]);
        ShadowLooper.idleMainLooper();
        SharePageDialog page = (SharePageDialog) activity.getSupportFragmentManager().findFragmentByTag("SharePageDialog");
        assertNotNull("no result page", page);
        PanelOpener.await(() -> page.getSharedFileUri() != null);
        assertNotNull("photo not saved", page.getSharedFileUri());
        return page;
    }

    /** Share on the result page of a photo that has since left the library: the Share button stays usable. */
    @Test
    public void shareOfAPhotoGoneFromTheLibraryLeavesShareUsable() throws Exception {
        EditViewActivity activity = (EditViewActivity) PanelOpener.openFromStart(BeautyMode.LIP_STICK, LipstickPanel.class).getActivity();
        PanelOpener.await(() -> !BeautifierTaskManager.getInstance().isPending());
        activity.findViewById(R.id.editViewSaveBtn).performClick();
        ShadowLooper.idleMainLooper();
        SharePageDialog page = (SharePageDialog) activity.getSupportFragmentManager().findFragmentByTag("SharePageDialog");
        PanelOpener.await(() -> page.getSharedFileUri() != null);
        face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData.getWritableDatabase2().delete("Image", "Path = ?", new String[]{page.getSharedFileUri().getPath()});
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // past the click guard's interval
        android.view.View share = page.getView().findViewById(R.id.sharePageContinueEditing);
        share.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("Share stays disabled", share.isEnabled());
    }

    /** PhotoFixture's photo: its colour as it was, before any edit. */
    private static final int PHOTO = android.graphics.Color.rgb(200, 150, 120);

    /** The details page that the button opens, once its before and after images are loaded. */
    private static android.app.Dialog openDetails(android.view.View button) throws Exception {
        button.performClick();
        android.app.Dialog details = null;
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            details = dialog instanceof DetailDialog ? dialog : details;
        }
        assertNotNull("no details", details);
        android.view.View barrier = details.findViewById(R.id.event_barrier);
        PanelOpener.await(() -> barrier.getVisibility() == android.view.View.GONE);
        assertEquals(android.view.View.GONE, barrier.getVisibility());
        return details;
    }

    /**
     * The result page shows its before/after card with the saved (edited) photo, and its
     * before/after opens the collage page, which shows the photo as it was beside the saved photo.
     */
    private static void assertBeforeAfter(EditViewActivity activity, SharePageDialog page) throws Exception {
        android.view.View card = page.getView().findViewById(R.id.sharePageCardBeforeAfter);
        PanelOpener.await(() -> card.getVisibility() == android.view.View.VISIBLE);
        assertEquals("no before/after card", android.view.View.VISIBLE, card.getVisibility());
        Bitmap after = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) card.findViewById(R.id.sharePageAfterImage)).getDrawable()).getBitmap();
        Bitmap edited = BitmapFactory.decodeFile(page.getSharedFileUri().getPath());
        assertColor(edited.getPixel(edited.getWidth() / 2, edited.getHeight() / 2), after.getPixel(after.getWidth() / 2, after.getHeight() / 2));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        page.getView().findViewById(R.id.sharePageBeforeAfterBtn).performClick();
        ShadowLooper.idleMainLooper();
        SaveMyLookCollageShareDialog collage = (SaveMyLookCollageShareDialog) activity.getSupportFragmentManager().findFragmentByTag("SaveMyLookCollageShareDialog");
        assertNotNull(collage);
        android.view.ViewGroup pager = collage.getView().findViewById(R.id.collageViewPager);
        PanelOpener.await(() -> pager.getChildCount() > 0);
        assertTrue("no before/after page", pager.getChildCount() > 0);
        VideoConsultationUserActivityTest.assertOnScreen(pager);
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) pager.getChildAt(0)).getDrawable()).getBitmap();
        Bitmap saved = BitmapFactory.decodeFile(page.getSharedFileUri().getPath());
        int width = saved.getWidth();
        int height = saved.getHeight();
        assertEquals(2 * width, shown.getWidth());
        assertColor(PHOTO, shown.getPixel(width / 2, height / 2));
        assertColor(saved.getPixel(width / 2, height / 2), shown.getPixel(width + width / 2, height / 2));
        collage.dismiss();
    }

    /** The colours match within the saved page's JPEG loss. */
    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xff, (actual >> shift) & 0xff, 8);
        }
    }

    /**
     * The sister app's card on the result page: not installed, its store page opens; installed,
     * the app's own link is sent.
     */
    @Test
    public void sisterAppCardOpensStoreOrApp() throws Exception {
        EditViewActivity activity = EditViewActivityTest.openWithPhoto(EditViewActivity.class, new Intent());
        activity.findViewById(R.id.editViewSaveBtn).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        SharePageDialog page = (SharePageDialog) activity.getSupportFragmentManager().findFragmentByTag("SharePageDialog");
        android.view.View card = page.getView().findViewById(R.id.sharePageCardYCN);

        card.performClick();
        Intent store = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
        assertEquals("xxxxxxxxxxxxxx", store.getData().getQueryParameter("id"));

        android.content.pm.PackageInfo sister = new android.content.pm.PackageInfo();
        sister.packageName = "xxxxxxxxxxxxxx";
        org.robolectric.Shadows.shadowOf(activity.getPackageManager()).installPackage(sister);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // past the click guard's interval
        card.performClick();
        Intent app = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("ycn", app.getData().getScheme());
        assertEquals("launcher", app.getData().getHost());
        assertNotNull(app.getData().getQueryParameter("CrossType"));
    }

    /**
     * With the photo editor installed (the app that the card looks for, and its edit screen that
     * the card's share looks up by action and category), the photo editor card hands the saved
     * photo to that screen rather than opening the store.
     */
    @Test
    public void photoEditorCardOpensInstalledEditor() throws Exception {
        org.robolectric.shadows.ShadowPackageManager packages = org.robolectric.Shadows.shadowOf(
                org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        android.content.pm.PackageInfo editor = new android.content.pm.PackageInfo();
        editor.packageName = "xxxxxxxxxxxxxx";
        packages.installPackage(editor);
        android.content.ComponentName edit = new android.content.ComponentName("xxxxxxxxxxxxxxxxxx", "xxxxxxxxxxxxxxxxxx.EditActivity");
        packages.addActivityIfNotPresent(edit);
        android.content.IntentFilter filter = new android.content.IntentFilter("xxxxxxxxxxxxxxxxxx.action.EDIT");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(edit, filter);

        EditViewActivity activity = EditViewActivityTest.openWithPhoto(EditViewActivity.class, new Intent());
        activity.findViewById(R.id.editViewSaveBtn).performClick();
        ShadowLooper.idleMainLooper();
        SharePageDialog page = (SharePageDialog) activity.getSupportFragmentManager().findFragmentByTag("SharePageDialog");
        PanelOpener.await(() -> page.getSharedFileUri() != null);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // past the click guard's interval
        page.getView().findViewById(R.id.sharePageCardYCP).performClick();
        Intent opened = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(edit, opened.getComponent());
        assertNotNull(opened.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
