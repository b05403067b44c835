package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.view.View;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

/**
 * Root of the multi-brand consultation panels: the SKU event listener that reports the panel's
 * page view each time the panel comes back.
 */
public abstract class BaseMultiBrandPanel extends LiveBaseFragment {
    private boolean showing;

    @Override
    public void show() {
        showing = true;
        final View panel = getPanelView();
        if (panel != null) {
            panel.setVisibility(View.VISIBLE);
        }
        onPanelShown();
    }

    @Override
    public boolean isShowing() {
        return showing && isAdded() && !isHidden();
    }

    /** The SKU unit moved the colour selection: the panel follows it. */
    public void onColorIndexChanged(SkuUnit2 sender, int newIndex) {
        setPanelIndex(newIndex);
    }

    /** Logs the panel's tryouts; every resume sends the page view of its feature. */
    public class DefaultSkuEventListener extends SkuPanel.SkuEventLogger {
        public void onRetry() {
            sendPageViewEvent();
        }

        /** The page view event of the panel's feature room; nothing by default. */
        public void sendPageViewEvent() {
        }
    }
}
