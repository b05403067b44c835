package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.blush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.PanelOpener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BlushPanelTest {
    @Before
    public void startServer() throws Exception {
        Start.pointAtServer(ContentServer.start(0));
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** The menu's BLUSH item opens the panel over the photo; the feature is current and its shade list is bound. */
    @Test
    public void menuOpensPanelWithShadeList() throws Exception {
        BlushPanel panel = PanelOpener.open(BeautyMode.BLUSH, BlushPanel.class);
        assertEquals(BeautyMode.BLUSH, StatusManager.getInstance().getBeautyMode());
        assertNotNull(((RecyclerView) panel.getView().findViewById(R.id.colorGridView)).getAdapter());
    }

    /** From the app's start (its own SKU request), the panel opens on the server's blush SKU and lists its shades; a tap applies one. */
    @Test
    public void serverSkuShadesAreListed() throws Exception {
        BlushPanel panel = PanelOpener.openFromStart(BeautyMode.BLUSH, BlushPanel.class);
        assertEquals("sku-blush-glow", panel.skuUnit2.getSku().getGuid());
        RecyclerView shades = panel.getView().findViewById(R.id.colorGridView);
        PanelOpener.await(() -> shades.getAdapter().getItemCount() >= 3);
        // The "none" entry, then the SKU's two shades.
        assertEquals(3, shades.getAdapter().getItemCount());

        // Tapping "none", then the shade, puts the shade in the session's blush.
        shades.findViewHolderForAdapterPosition(0).itemView.performClick();
        PanelOpener.await(() -> panel.getSessionData().getBlush().getPaletteGuid().isEmpty());
        assertEquals("", panel.getSessionData().getBlush().getPaletteGuid());
        shades.findViewHolderForAdapterPosition(1).itemView.performClick();
        PanelOpener.await(() -> !panel.getSessionData().getBlush().getPaletteGuid().isEmpty());
        assertEquals("pal-blush-peach", panel.getSessionData().getBlush().getPaletteGuid());

        // The editor's details list the shade's product with its Buy action (the SKU's button action is shopping), not More info.
        PanelOpener.await(() -> StatusManager.getInstance().getCurrentImageState().getEditInfo().getDataEditCenter().getBlush() != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // past the click guard's interval
        panel.getActivity().findViewById(R.id.EditViewDetailBtn).performClick();
        RecyclerView details = ShadowDialog.getLatestDialog().findViewById(R.id.look_details);
        View screen = details.getRootView();
        PanelOpener.await(() -> details.getAdapter().getItemCount() > 1);
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        // The product rows follow the title; the lipstick the editor's first room applied on opening may come first.
        View product = details.findViewHolderForAdapterPosition(1).itemView;
        for (int row = 2; row < details.getAdapter().getItemCount() && product.findViewById(R.id.details_product_long_name) != null
                && !"Glow Powder Blush".equals(((TextView) product.findViewById(R.id.details_product_long_name)).getText().toString()); row++) {
            product = details.findViewHolderForAdapterPosition(row).itemView;
        }
        assertEquals("Glow Powder Blush", ((TextView) product.findViewById(R.id.details_product_long_name)).getText().toString());
        assertTrue(product.findViewById(R.id.details_purchase).isShown());
        assertFalse(product.findViewById(R.id.details_more_info).isShown());

        // The shade row offers what its SKU item does (shopping): its Buy button opens the shade's shopping link.
        View shade = shades.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.GONE, shade.findViewById(R.id.item_more_info_button).getVisibility());
        shade.findViewById(R.id.item_shopping_cart_button).performClick();
        Intent shop = shadowOf(panel.getActivity()).getNextStartedActivity();
        assertTrue(String.valueOf(shop), shop.getDataString().contains("p-9003"));
    }
}
