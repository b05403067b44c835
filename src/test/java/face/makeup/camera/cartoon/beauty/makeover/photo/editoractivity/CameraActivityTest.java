package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.pf.cameraview.StillImageDevice;
import com.pf.makeupcam.camera.MakeupSpec;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;

import contentserver.ContentServer;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuDownloadTest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SlideItemAnimator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.LiveMakeupMenuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraHairCategoryPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraLipstickPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.ColorEffectAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.EffectsPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.LookPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging.LookEffectAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging.PremiumLookEffectPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BaseItemAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.util.ReflectionHelpers;

import w.dialogs.BusyIndicatorDialog;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** After the splash, the SkuType extra opens the live panel of that category over the category strip. */
    @Test
    public void lipstickExtraOpensLiveLipstickPanel() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("SkuType", "lipstick");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue(String.valueOf(panel), panel instanceof CameraLipstickPanel);
        RecyclerView categories = activity.findViewById(R.id.categoryRecyclerView);
        assertTrue(categories.getAdapter().getItemCount() > 0);
    }

    /** From the app's start (its own SKU request), the live lipstick panel lists the server SKU's shades; a tap applies one. */
    @Test
    public void lipstickPanelListsServerSkuShades() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        SkuDownloadTest.startAppAndAwaitSkus();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("SkuType", "lipstick");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        RecyclerView shades = panel.getView().findViewById(R.id.livePanelMainMenuRecyclerView);
        // The "none" entry, then the SKU's three shades.
        waitFor(() -> shades.getAdapter() != null && shades.getAdapter().getItemCount() == 4);

        // Tapping the third shade makes the camera draw it with the SKU's matte pattern, listed in the pattern row.
        waitFor(() -> shades.getChildCount() == 4);
        shades.getChildAt(3).performClick();
        waitFor(() -> "pal-lip-red".equals(MakeupSpecManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK)));
        RecyclerView patterns = panel.getView().findViewById(R.id.livePanelSubMenuRecyclerView);
        waitFor(() -> patterns.getChildCount() == 1);
        assertEquals("Matte", ((TextView) patterns.getChildAt(0).findViewById(R.id.camera_lipstick_pattern_text)).getText().toString());

        // The panel's SKU list shows both server lipsticks; tapping the other one lists its two
        // shades and draws its first.
        RecyclerView products = panel.getView().findViewById(R.id.skuSeriesGridView);
        waitFor(() -> products.getChildCount() >= 2);
        View gloss = null;
        for (int i = 0; i < products.getChildCount(); i++) {
            if ("Gloss Lip Colour".contentEquals(((TextView) products.getChildAt(i).findViewById(R.id.sku_vendor_text)).getText())) {
                gloss = products.getChildAt(i);
            }
        }
        gloss.performClick();
        waitFor(() -> "pal-lip-coral".equals(MakeupSpecManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK)));
        waitFor(() -> shades.getAdapter().getItemCount() == 3);
    }

    /** A look downloaded in the look store is listed in the camera's Looks panel; tapping it makes it the camera's look. */
    @Test
    public void downloadedLookIsListedAndTapApplies() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        MakeupSpecManager.getInstance().clearLook();
        Intent storeIntent = new Intent(RuntimeEnvironment.getApplication(), ExtraDownloadActivity.class)
                .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", 101L);
        ExtraDownloadActivity store = Robolectric.buildActivity(ExtraDownloadActivity.class, storeIntent).setup().get();
        RecyclerView storeList = store.findViewById(R.id.extraDownloadList);
        waitFor(() -> storeList.getChildCount() > 0);
        childWithText(storeList, "Fresh Day").performClick();
        waitFor(store::isFinishing);

        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)).setup().get();
        RecyclerView looks = activity.findViewById(R.id.cameraLookGridArea);
        waitFor(() -> childWithText(looks, "Fresh Day") != null);
        childWithText(looks, "Fresh Day").performClick();
        waitFor(() -> "look-fresh-day".equals(MakeupSpecManager.getInstance().getLookGuid()));
    }

    /** The store opened for the camera sends the downloaded look back to the camera, which applies it, whether it starts anew or is still running. */
    @Test
    public void lookDownloadedForTheCameraIsApplied() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        MakeupSpecManager.getInstance().clearLook();
        Intent storeIntent = new Intent(RuntimeEnvironment.getApplication(), ExtraDownloadCategoryActivity.class)
                .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", 101L)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.BACK_TARGET_CLASS), CameraActivity.class);
        ExtraDownloadActivity store = Robolectric.buildActivity(ExtraDownloadCategoryActivity.class, storeIntent).setup().get();
        RecyclerView storeList = store.findViewById(R.id.extraDownloadList);
        waitFor(() -> storeList.getChildCount() > 0);
        childWithText(storeList, "Rose Office").performClick();
        waitFor(store::isFinishing);

        Intent next = shadowOf(store).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(CameraActivity.class, new Intent(next)).setup();
        waitFor(() -> "look-rose-office".equals(MakeupSpecManager.getInstance().getLookGuid()));

        // A camera still running (here on its blush panel) gets the look as a new intent: it opens the Looks panel and applies it.
        MakeupSpecManager.getInstance().clearLook();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("SkuType", "blush")).setup();
        ShadowLooper.idleMainLooper();
        camera.newIntent(next);
        waitFor(() -> "look-rose-office".equals(MakeupSpecManager.getInstance().getLookGuid()));
    }

    /** Work the look grid puts off until its animations end waits for a row still sliding in, and runs once it is in. */
    @Test
    public void lookGridWorkWaitsForTheSlideIn() {
        RecyclerView grid = lookGrid();
        RecyclerView.ViewHolder row = addRow(grid);
        boolean[] ran = {false};
        ((SlideItemAnimator) grid.getItemAnimator()).runAfterAnimation(() -> ran[0] = true);
        assertFalse(ran[0]);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ran[0] && row.isRecyclable());
    }

    /** A slide-in that the grid ends early (as a quick data change does) lets its row be recycled again. */
    @Test
    public void lookGridSlideInEndedEarlyFreesTheRow() {
        RecyclerView grid = lookGrid();
        RecyclerView.ViewHolder row = addRow(grid);
        assertFalse(row.isRecyclable());
        grid.getItemAnimator().endAnimation(row);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(row.isRecyclable());
    }

    /** A laid-out list of one row with the look grid's item animator. */
    private static RecyclerView lookGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new LinearLayoutManager(activity));
        grid.setItemAnimator(new SlideItemAnimator(new LinearInterpolator()));
        grid.setAdapter(new Rows());
        activity.setContentView(grid);
        layOut(grid);
        return grid;
    }

    /** Adds a row at the end and lays the grid out, which starts the row's slide-in. */
    private static RecyclerView.ViewHolder addRow(RecyclerView grid) {
        Rows rows = (Rows) grid.getAdapter();
        rows.notifyItemInserted(rows.count++);
        layOut(grid);
        return grid.findViewHolderForAdapterPosition(rows.count - 1);
    }

    private static void layOut(RecyclerView grid) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 600);
    }

    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int count = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("Look " + position);
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    /**
     * From the launcher's Makeup cam entry, the HAIR and PREMIUM tabs of the category strip open
     * their panels; the looks and effects panels show no word that does nothing. A premium look's row in
     * consultation mode's layout, bound by its panel's adapter, shows its 48 dp photo and no label at rest.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void hairAndPremiumTabsOpenTheirPanels() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        CameraActivity activity = openCameraFromLauncher();
        RecyclerView categories = activity.findViewById(R.id.categoryRecyclerView);
        tapCategory(categories, "HAIR");
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue(String.valueOf(panel), panel instanceof CameraHairCategoryPanel);
        tapCategory(categories, "PREMIUM");
        panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue(String.valueOf(panel), panel instanceof PremiumLookEffectPanel);
        for (String tab : new String[]{"PREMIUM", "LOOKS", "EFFECTS"}) {
            tapCategory(categories, tab);
            assertNoIdleWord(tab, currentPanel(activity).getView());
        }
        tapCategory(categories, "PREMIUM");
        RecyclerView looks = currentPanel(activity).getView().findViewById(R.id.cameraLookGridArea);
        waitFor(() -> looks.getChildCount() > 0);
        LookEffectAdapter<?> adapter = (LookEffectAdapter<?>) looks.getAdapter();
        View row = LayoutInflater.from(activity).inflate(R.layout.camera_effect_grid_item_consultation, looks, false);
        adapter.onBindViewHolder(adapter.getItem(0).createViewHolder(row, (FlexibleAdapter) adapter), 0);
        row.measure(0, 0);
        assertEquals(48 * activity.getResources().getDisplayMetrics().density, row.findViewById(R.id.effectGridPhoto).getMeasuredHeight(), 0.5);
        assertEquals(View.GONE, row.findViewById(R.id.item_free_sample_button).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.item_shopping_cart_button).getVisibility());
    }

    /**
     * From the launcher's Makeup cam entry, the preview fills the screen with the picture the
     * camera serves (its still), and the panel and the category bar show over it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewShowsTheCameraPictureUnderThePanel() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        Bitmap still = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        still.eraseColor(Color.rgb(40, 160, 90));
        try (FileOutputStream out = new FileOutputStream(StillImageDevice.defaultFile(RuntimeEnvironment.getApplication()))) {
            still.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        CameraActivity activity = openCameraFromLauncher();
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        View preview = activity.findViewById(R.id.cameraGLSurfaceView);
        View panel = activity.findViewById(R.id.cameraPanelContainer);
        View categories = activity.findViewById(R.id.categoryRecyclerView);
        assertEquals(screen.getHeight(), preview.getHeight());
        assertTrue(panel.getHeight() > 0 && categories.getHeight() > 0);
        int[] bar = new int[2];
        categories.getLocationInWindow(bar);
        assertTrue(bar[1] + categories.getHeight() <= screen.getHeight());

        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        int pixel = shot.getPixel(screen.getWidth() - 1, screen.getHeight() / 8);
        assertEquals(40, Color.red(pixel), 8);
        assertEquals(160, Color.green(pixel), 8);
        assertEquals(90, Color.blue(pixel), 8);
    }

    /** The EFFECTS tab lists the colour effects, each with a thumbnail and the name of its own. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void effectsTabShowsEachEffectsThumbnail() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        CameraActivity activity = openCameraFromLauncher();
        activity.findViewById(R.id.liveCameraMenuBottomTabEffects).performClick();
        waitFor(() -> currentPanel(activity) instanceof EffectsPanel);
        RecyclerView effects = currentPanel(activity).getView().findViewById(R.id.cameraLookGridArea);
        waitFor(() -> effects.getAdapter() instanceof ColorEffectAdapter && effects.getChildCount() > 1);
        assertTrue(photoColor(effects.getChildAt(0)) != photoColor(effects.getChildAt(1)));
        // A row is named by its effect file's name, not its path (row 13 is Candy.pdadj).
        effects.scrollToPosition(13);
        waitFor(() -> effects.findViewHolderForAdapterPosition(13) != null);
        assertEquals("Candy", ((TextView) effects.findViewHolderForAdapterPosition(13).itemView.findViewById(R.id.effectThumbName)).getText().toString());
    }

    /** The colour at the centre of an effect row's thumbnail. */
    private static int photoColor(View row) {
        ImageView photo = row.findViewById(R.id.effectGridPhoto);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.getDrawable().setBounds(0, 0, 8, 8);
        photo.getDrawable().draw(new Canvas(bitmap));
        return bitmap.getPixel(4, 4);
    }

    /**
     * From the launcher's Makeup cam entry, the MAKEUP tab opens the menu of its 10 categories.
     * Each category closes harmlessly with nothing chosen; those with server SKUs list their
     * shades (the category bar still shown, no word that does nothing), show their first one applied, and a tap applies
     * the other; the close button, which shows, goes back to the menu. In the lipstick, eyeliner, eyelashes, eye shadow and blush panels, "none" takes the shade off.
     */
    @Test
    public void makeupMenuCategoriesListAndApplyServerShades() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        CameraActivity activity = openCameraFromLauncher();
        tapCategory(activity.findViewById(R.id.categoryRecyclerView), "MAKEUP");
        assertEquals(10, ((RecyclerView) ((LiveMakeupMenuPanel) currentPanel(activity)).getPanelView()).getChildCount());
        assertNoIdleWord("MAKEUP", currentPanel(activity).getView());

        String[][] shades = {
                {"Skin whiten", "SKIN_TONER", "pal-found-ivory", "pal-found-beige"},
                {"Lipstick", "LIP_STICK", "pal-lip-rose", "pal-lip-red"},
                {"Eyeliner", "EYE_LINES", "pal-liner-black", "pal-liner-navy"},
                {"Eye shadow", "EYE_SHADOW", "pal-eye-smoky", "pal-eye-gold"},
                {"Face contour", "FACE_CONTOUR", "pal-contour-bronze", "pal-contour-taupe"},
                {"Complexion", "BLUSH", "pal-blush-peach", "pal-blush-rose"},
                {"Eyebrows", "EYE_BROW", "pal-brow-brown", "pal-brow-dark"},
                {"Eye contact", "EYE_CONTACT", "pat-lens-hazel", "pat-lens-grey"},
        };
        for (String[] shade : shades) {
            BeautyMode mode = BeautyMode.valueOf(shade[1]);
            MakeupSpecManager.getInstance().reset(mode);
            openMenuCategory(activity, shade[0]);
            closePanel(activity);
            assertTrue(currentPanel(activity) instanceof LiveMakeupMenuPanel);

            openMenuCategory(activity, shade[0]);
            waitFor(() -> shade[2].equals(appliedShade(mode)));
            assertTrue(shade[0] + " leaves the category bar no room", activity.findViewById(R.id.categoryRecyclerView).getHeight() > 0);
            assertNoIdleWord(shade[0], currentPanel(activity).getView());
            tapItem(activity, shade[3]);
            waitFor(() -> shade[3].equals(appliedShade(mode)));
            closePanel(activity);
            assertTrue(currentPanel(activity) instanceof LiveMakeupMenuPanel);
        }

        // The "none" entry takes the shade off and shows as picked (eyelashes start on one of their server SKUs, picked at random).
        for (String[] none : new String[][]{{"Lipstick", "LIP_STICK"}, {"Eyeliner", "EYE_LINES"}, {"Eyelashes", "EYE_LASHES"},
                {"Eye shadow", "EYE_SHADOW"}, {"Complexion", "BLUSH"}}) {
            BeautyMode mode = BeautyMode.valueOf(none[1]);
            openMenuCategory(activity, none[0]);
            waitFor(() -> !Strings.isNullOrEmpty(appliedShade(mode)));
            tapItem(activity, "");
            waitFor(() -> appliedShade(mode) == null && !MakeupSpecManager.getInstance().isApplied(mode));
            BaseItemAdapter<?, ?> entries = (BaseItemAdapter<?, ?>) ((RecyclerView) currentPanel(activity).getView()
                    .findViewById(R.id.livePanelMainMenuRecyclerView)).getAdapter();
            assertEquals(none[0], entries.indexOf(""), entries.getSelectedPosition());
            closePanel(activity);
        }
    }

    /**
     * From the launcher's Makeup cam entry, the MAKEUP menu's Face highlight lists the products
     * marked for the highlight effect (the face contour panel leaves them out), and a tap on one
     * puts its shade on as the highlight.
     */
    @Test
    public void highlightListsHighlightProducts() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        CameraActivity activity = openCameraFromLauncher();
        tapCategory(activity.findViewById(R.id.categoryRecyclerView), "MAKEUP");
        MakeupSpecManager.getInstance().reset(BeautyMode.FACE_CONTOUR);
        openMenuCategory(activity, "Face highlight");
        RecyclerView products = currentPanel(activity).getView().findViewById(R.id.skuSeriesGridView);
        waitFor(() -> products.getAdapter() != null && products.getAdapter().getItemCount() > 1);
        products.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        products.layout(0, 0, 1080, 200);
        for (int i = 0; i < products.getChildCount(); i++) {
            if ("Glow Highlighter".contentEquals(((TextView) products.getChildAt(i).findViewById(R.id.sku_vendor_text)).getText())) {
                products.getChildAt(i).performClick();
            }
        }
        waitFor(() -> {
            MakeupSpec spec = (MakeupSpec) MakeupSpecManager.getInstance().getSpec(BeautyMode.FACE_CONTOUR);
            return spec != null && spec.getHighlight() != null && "pal-highlight-pearl".equals(spec.getHighlight().getPaletteId());
        });
    }

    /**
     * Both kinds of camera link open the camera on their type's panel and apply what they name: a
     * SKU link its item's shade, a palette link (as the lipstick notification sends) its palette
     * and pattern.
     */
    @Test
    public void cameraLinksApplyWhatTheyName() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        SkuDownloadTest.startAppAndAwaitSkus();
        MakeupSpecManager.getInstance().reset(BeautyMode.SKIN_TONER);
        openLink("ymk://action_makeupcam/skin_tone?SkuGuid=sku-found-silk&SkuItemGuid=sku-found-silk-02");
        waitFor(() -> "pal-found-beige".equals(MakeupSpecManager.getInstance().getPaletteGuid(BeautyMode.SKIN_TONER)));

        MakeupSpecManager.getInstance().reset(BeautyMode.EYE_SHADOW);
        CameraActivity camera = openLink("ymk://action_makeupcam/eye_shadow?PaletteGuid=pal-eye-gold&PatternGuid=pat-eye-quad-lid");
        waitFor(() -> "pal-eye-gold".equals(MakeupSpecManager.getInstance().getPaletteGuid(BeautyMode.EYE_SHADOW)));
        RecyclerView patterns = currentPanel(camera).getView().findViewById(R.id.livePanelSubMenuRecyclerView);
        assertEquals(((BaseItemAdapter<?, ?>) patterns.getAdapter()).indexOf("pat-eye-quad-lid"),
                ((BaseItemAdapter<?, ?>) patterns.getAdapter()).getSelectedPosition());
    }

    /** A look link with an id the server hasn't got opens the camera's looks, which say there is no such look. */
    @Test
    public void lookLinkWithUnknownIdSaysNoSuchLook() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        SkuDownloadTest.startAppAndAwaitSkus();
        CameraActivity camera = openLink("ymk://action/trymakeupcamlooks/?Guid=no_such_look");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(currentPanel(camera) instanceof LookPanel);
        assertEquals("no such look: guid=no_such_look", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A camera link (a look's) opens the camera under the busy indicator; after the GPU benchmark
     * that a first camera start runs, the indicator goes once the camera serves frames (of the
     * preview size the camera chose), and a tap on the camera's MAKEUP tab reaches the camera.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void linkedCameraTakesTapsOnceItsFramesShow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Start.pointAtServer(ContentServer.start(0));
        Start.splashOnce();
        Start.addFrontCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DeepLinkActivity link = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://action/trymakeupcamlooks/?Guid=thumb_live_1"))).setup().get();
        ShadowLooper.idleMainLooper();
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class, shadowOf(link).getNextStartedActivity()).setup();
        CameraActivity activity = screen.get();
        ShadowActivity.IntentForResult benchmark = shadowOf(activity).getNextStartedActivityForResult();
        screen.pause();
        ActivityController<GpuBenchmarkActivity> gpu = Robolectric.buildActivity(GpuBenchmarkActivity.class, benchmark.intent).setup();
        waitFor(gpu.get()::isFinishing);
        gpu.pause();
        shadowOf(activity).receiveResult(benchmark.intent, Activity.RESULT_OK, null);
        screen.resume();
        gpu.stop().destroy();
        for (long end = System.currentTimeMillis() + 120_000; busy() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraCtrl"), "camera");
            if (camera != null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            }
            ShadowLooper.idleMainLooper();
        }
        assertFalse("the busy indicator goes", busy());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView categories = activity.findViewById(R.id.categoryRecyclerView);
        View tab = null;
        for (int i = 0; tab == null; i++) {
            TextView name = categories.getChildAt(i).findViewById(R.id.category);
            tab = "MAKEUP".contentEquals(name.getText()) ? name : null;
        }
        int[] at = new int[2];
        tab.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(now, now, action, at[0] + tab.getWidth() / 2f, at[1] + tab.getHeight() / 2f, 0));
        }
        waitFor(() -> currentPanel(activity) instanceof LiveMakeupMenuPanel);
    }

    private static boolean busy() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof BusyIndicatorDialog && dialog.isShowing());
    }

    /** With a makeup panel open (no brush active), the system back leaves the camera. */
    @Test
    public void backWithMakeupPanelOpenLeavesCamera() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
        CameraActivity activity = openCameraFromLauncher();
        tapCategory(activity.findViewById(R.id.categoryRecyclerView), "MAKEUP");
        openMenuCategory(activity, "Lipstick");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Starts the app as a person does (the splash, its SKU download, the home screen) and taps its Makeup cam entry. */
    private static CameraActivity openCameraFromLauncher() throws Exception {
        return openCamera((LauncherActivity) SkuDownloadTest.startAppAndAwaitSkus());
    }

    static CameraActivity openCamera(LauncherActivity launcher) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowLooper.idleMainLooper();
        launcher.findViewById(R.id.launcherMakeupCamBtn).performClick();
        ShadowLooper.idleMainLooper();
        return Robolectric.buildActivity(CameraActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    static CameraActivity openLink(String link) {
        DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        ShadowLooper.idleMainLooper();
        return Robolectric.buildActivity(CameraActivity.class, shadowOf(deepLink).getNextStartedActivity()).setup().get();
    }

    static Fragment currentPanel(CameraActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
    }

    static void openMenuCategory(CameraActivity activity, String label) throws InterruptedException {
        RecyclerView menu = (RecyclerView) ((LiveMakeupMenuPanel) currentPanel(activity)).getPanelView();
        // The menu shown again may wait for a layout pass that Robolectric's window does not run.
        menu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 1080, 200);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (label.contentEquals(((TextView) menu.getChildAt(i).findViewById(R.id.liveMakeupName)).getText())) {
                menu.getChildAt(i).performClick();
            }
        }
        waitFor(() -> currentPanel(activity) instanceof CameraBasePanel);
    }

    /** Taps the entry of the current panel's main list that has this GUID ("" is the "none" entry). */
    private static void tapItem(CameraActivity activity, String guid) throws InterruptedException {
        RecyclerView list = currentPanel(activity).getView().findViewById(R.id.livePanelMainMenuRecyclerView);
        BaseItemAdapter<?, ?> adapter = (BaseItemAdapter<?, ?>) list.getAdapter();
        waitFor(() -> adapter.indexOf(guid) >= 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 200);
        list.findViewHolderForAdapterPosition(adapter.indexOf(guid)).itemView.performClick();
    }

    private static void closePanel(CameraActivity activity) throws InterruptedException {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View close = currentPanel(activity).getView().findViewById(R.id.livePanelCloseBtnContainer);
        assertTrue("the close button shows", close.isShown() && close.getWidth() > 0 && close.getHeight() > 0);
        close.performClick();
        waitFor(() -> currentPanel(activity) instanceof LiveMakeupMenuPanel);
    }

    /** The shade the camera draws for the mode: its palette (face contour keeps it in its spec), or its lens (a pattern). */
    private static String appliedShade(BeautyMode mode) {
        if (mode == BeautyMode.EYE_CONTACT) {
            return MakeupSpecManager.getInstance().getPatternGuid(mode);
        }
        if (mode == BeautyMode.FACE_CONTOUR) {
            MakeupSpec spec = (MakeupSpec) MakeupSpecManager.getInstance().getSpec(mode);
            return spec == null || spec.getContour() == null ? null : spec.getContour().getPaletteId();
        }
        return MakeupSpecManager.getInstance().getPaletteGuid(mode);
    }

    static void tapCategory(RecyclerView categories, String label) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int i = 0; i < categories.getChildCount(); i++) {
            View item = categories.getChildAt(i);
            if (label.contentEquals(((TextView) item.findViewById(R.id.category)).getText())) {
                item.performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** No word shows in the panel that a tap does nothing on, but the sliders' labels. */
    private static void assertNoIdleWord(String panel, View view) {
        if (view.getVisibility() != View.VISIBLE || view.hasOnClickListeners()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0 && view.getWidth() > 0 && view.getHeight() > 0
                && view.getId() != R.id.seekbarTitleText && view.getId() != R.id.seekbarProgressText) {
            throw new AssertionError(panel + " shows \"" + ((TextView) view).getText() + "\", which does nothing");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                assertNoIdleWord(panel, ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static View childWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return child;
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }
}
