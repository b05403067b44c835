package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuDownloadTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.albumpage.AlbumView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photopage.PhotoItemView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photopage.PhotoView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.blush.BlushPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.lipstick.LipstickPanel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LibraryPickerActivityTest {
    /**
     * The album, then the photo: on a device with many photos the picker's top bar stays on the
     * screen above them; the photo opens in the editor and the picker closes.
     */
    @Test
    public void pickedPhotoOpensInEditor() throws Exception {
        PhotoFixture.install(RuntimeEnvironment.getApplication());
        PhotoFixture.listCopies(30);
        Start.splashOnce();
        LibraryPickerActivity activity = Robolectric.buildActivity(LibraryPickerActivity.class).setup().get();

        AlbumView albums = find(activity.getWindow().getDecorView(), AlbumView.class);
        clickFirstItem(albums, 0);
        PhotoView photos = find(activity.getWindow().getDecorView(), PhotoView.class);
        assertEquals(View.VISIBLE, photos.getVisibility());
        photos.requestLayout(); // the window lays the list out again after the click's own layout
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        View title = activity.findViewById(R.id.moduleTitle);
        assertTrue("top bar not seen", title.isShown() && title.getGlobalVisibleRect(new android.graphics.Rect()));
        clickFirstItem(photos, 0);
        long first = ((face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photopage.PhotoItemView) photos.findViewHolderForAdapterPosition(0).itemView).getItem().getId();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no editor started", next);
        assertEquals(EditViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(first, StatusManager.getInstance().getImageId());
    }

    /** With zoom on, a photo's zoom button opens that photo in the editor. */
    @Test
    public void zoomButtonOpensThePhoto() throws Exception {
        PhotoFixture.install(RuntimeEnvironment.getApplication());
        Start.splashOnce();
        LibraryPickerActivity activity = Robolectric.buildActivity(LibraryPickerActivity.class).setup().get();
        PhotoView photos = find(activity.getWindow().getDecorView(), PhotoView.class);
        photos.setIsZoomEnabled(true);
        clickFirstItem(find(activity.getWindow().getDecorView(), AlbumView.class), 0);
        PhotoItemView item = (PhotoItemView) holderAt(photos, 0).itemView;
        View zoom = item.findViewById(R.id.photoItemZoomBtn);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the screens the app's start opened
        }
        zoom.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no editor started", next);
        assertEquals(EditViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(item.getItem().getId(), StatusManager.getInstance().getImageId());
    }

    /**
     * From the app's start, a photo link for a SKU's shade (its pickphoto link) opens the picker;
     * the chosen photo opens in the editor with the link, which enters the link's feature and
     * applies that shade. A second link (the short form) in the same session does the same for its
     * own feature.
     */
    @Test
    public void pickphotoLinkAppliesItsShadeInTheEditor() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        SkuDownloadTest.startAppAndAwaitSkus();
        PhotoFixture.install(RuntimeEnvironment.getApplication());
        EditViewActivity editor = editLink("ymk://action/pickphoto/lipstick?SkuGuid=sku-lip-velvet&SkuItemGuid=sku-lip-velvet-03");
        PanelOpener.await(() -> isRed(editor));
        assertTrue(shown(editor), isRed(editor));

        EditViewActivity second = editLink("ymk://pickphoto/blush?SkuGuid=sku-blush-glow&SkuItemGuid=sku-blush-glow-02");
        PanelOpener.await(() -> "pal-blush-rose".equals(blushOf(second)));
        assertEquals("pal-blush-rose", blushOf(second));
    }

    /**
     * The same link in a new process (no splash has run in it): the picker goes through the
     * splash, which loads the SKUs and opens it again; the photo opens in the blush room with the
     * link's shade and its product in the product row.
     */
    @Test
    public void coldPickphotoLinkPassesTheSplash() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        PhotoFixture.install(RuntimeEnvironment.getApplication());
        // A new process: no splash has run in it.
        ReflectionHelpers.setStaticField(SplashActivity.class, "initialized", false);
        ReflectionHelpers.setStaticField(SplashActivity.class, "launchReady", false);
        // Not the short form of the test above, which the link filter drops as a repeat within 500 ms.
        String link = "ymk://action/pickphoto/blush?SkuGuid=sku-blush-glow&SkuItemGuid=sku-blush-glow-02";
        DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        ShadowLooper.idleMainLooper();
        LibraryPickerActivity cold = Robolectric.buildActivity(LibraryPickerActivity.class, shadowOf(deepLink).getNextStartedActivity()).setup().get();
        assertTrue(cold.isFinishing());
        Intent toSplash = shadowOf(cold).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());
        Intent back = shadowOf(SkuDownloadTest.awaitSkus(() -> Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get())).getNextStartedActivity();

        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class, back).setup().get();
        clickFirstItem(find(picker.getWindow().getDecorView(), AlbumView.class), 0);
        clickFirstItem(find(picker.getWindow().getDecorView(), PhotoView.class), 0);
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        PanelOpener.await(() -> "pal-blush-rose".equals(blushOf(editor)));
        assertEquals("pal-blush-rose", blushOf(editor));
        RecyclerView products = editor.getCurrentPanel().getView().findViewById(R.id.skuSeriesGridView);
        PanelOpener.await(() -> products.getChildCount() > 0);
        boolean listed = false;
        for (int i = 0; i < products.getChildCount(); i++) {
            listed |= "Glow Blush".contentEquals(((TextView) products.getChildAt(i).findViewById(R.id.skuItemVendorName)).getText());
        }
        assertTrue("no product row", listed && products.isShown());
    }

    /** The blush panel's palette, or null without a blush panel or shade. */
    private static String blushOf(EditViewActivity editor) {
        return editor.getCurrentPanel() instanceof BlushPanel && ((BlushPanel) editor.getCurrentPanel()).getSessionData().getBlush() != null
                ? ((BlushPanel) editor.getCurrentPanel()).getSessionData().getBlush().getPaletteGuid() : null;
    }

    /** Opens the link, picks the photo in the picker it opens and opens the editor the picker starts. */
    private static EditViewActivity editLink(String link) throws Exception {
        DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        ShadowLooper.idleMainLooper();
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class, shadowOf(deepLink).getNextStartedActivity()).setup().get();
        clickFirstItem(find(picker.getWindow().getDecorView(), AlbumView.class), 0);
        clickFirstItem(find(picker.getWindow().getDecorView(), PhotoView.class), 0);
        Intent toEditor = shadowOf(picker).getNextStartedActivity();
        assertEquals(link, toEditor.getDataString());
        return Robolectric.buildActivity(EditViewActivity.class, toEditor).setup().get();
    }

    /** What the editor shows: its panel, the feature, and the panel's lipstick palette. */
    private static String shown(EditViewActivity editor) {
        return editor.getCurrentPanel() + " " + StatusManager.getInstance().getBeautyMode() + (editor.getCurrentPanel() instanceof LipstickPanel
                && ((LipstickPanel) editor.getCurrentPanel()).getSessionData().getLipstick() != null
                ? " " + ((LipstickPanel) editor.getCurrentPanel()).getSessionData().getLipstick().getPaletteGuid() : "");
    }

    private static boolean isRed(EditViewActivity editor) {
        return editor.getCurrentPanel() instanceof LipstickPanel && ((LipstickPanel) editor.getCurrentPanel()).getSessionData().getLipstick() != null
                && "pal-lip-red".equals(((LipstickPanel) editor.getCurrentPanel()).getSessionData().getLipstick().getPaletteGuid());
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** Waits (bounded) for the list's item at the position, then clicks it. */
    public static void clickFirstItem(RecyclerView list, int position) throws InterruptedException {
        clickable(holderAt(list, position).itemView).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits (bounded) for the list's item at the position and returns its holder. */
    private static RecyclerView.ViewHolder holderAt(RecyclerView list, int position) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                return holder;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no item " + position + " in " + list.getClass().getSimpleName());
    }

    /** The view itself or the first of its children that has a click listener. */
    public static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = clickable(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
