/*
 * Contract for the live camera page's view. Setters push the title, URIs, flash, progress, guid,
 * index, loading and visibility into the UI, and SKU results are applied to it. Queries report
 * live-cam mode, camera readiness, sponsorship, facing, the selected tab category, camera flags,
 * the analytics mode and the shopping cart widget.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.net.Uri;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.pf.makeupcam.camera.CameraFlags;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;

public interface CameraPageView
{
    void applySku(SkuUnit2 sku, int isSponsoredResId);

    void resetView();

    void refreshView();

    void setTitle(CharSequence title);

    void setUri(Uri uri);

    void setFlashOn(boolean isFlashOn);

    void setResultUri(Uri resultUri);

    void setProgress(int progress);

    void setGuid(String guid);

    void setIndex(int index);

    void setLoading(boolean status);

    void setVisible(boolean visible);

    boolean isLiveCamMode();

    boolean isCameraReady();

    boolean isSponsored();

    boolean isFrontFacing();

    LiveCategoryCtrl.TabCategory getTabCategory2();

    CameraFlags getCamera();

    YMKLiveCamEvent.Mode getMode();

    ShoppingCartWidget getShoppingCartWidget();
}
