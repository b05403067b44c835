/*
 * Four navigation actions a SKU item can trigger, each given the current activity and the item.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

import android.app.Activity;

public interface ItemAction {
     void openShoppingCart(Activity activity, SkuUnit2.SkuItem<?> item);

     void openFreeSample(Activity activity,SkuUnit2.SkuItem<?> item);

     void openMoreInfo(Activity activity,SkuUnit2.SkuItem<?> item);

     void openInBeautyCircle(Activity activity,SkuUnit2.SkuItem<?> item);
}
