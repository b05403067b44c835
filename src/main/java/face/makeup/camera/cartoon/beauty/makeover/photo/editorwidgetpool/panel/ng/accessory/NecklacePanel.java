/*
 * Connects the necklace category of the accessory editor to the shared session data and to
 * accessoryEditHelper. createTemplate and prepareButtons push the session's necklace data into the
 * helper, applySkuMetadata swaps in a fresh entry, and updateCompareButton writes the helper's
 * edit data back into the session. The selection reads return null when no necklace data is
 * stored. applySku refreshes the draw info from the necklace model in VenusHelper and signals
 * AccessoryDrawingCtrl only on removal.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.accessory;

import android.content.Intent;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.NativeFeatureData;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExtraDownloadActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;

public class NecklacePanel extends AccessoryPanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.NECKLACE;
    }

    @Override
    protected void createTemplate() {
        accessoryEditHelper.applyNecklace(getSessionData(), getTemplateMode());
        accessoryEditHelper.prepareNecklace();
        // The point-light flag is restored without any sku guid, since
        // setNecklacePointLightEnabled takes only the flag. Settings are marked changed only when
        // necklace data exists.
        if (this.getSessionData().getNecklaceData() != null) {
            final boolean pointLightEnabled = this.getSessionData().getNecklaceData().isPointLightEnabled();
            accessoryEditHelper.setNecklacePointLightEnabled(pointLightEnabled);
            accessoryEditHelper.setSettingsChanged(true);
        }
    }

    @Override
    protected String getSelectedName() {
        return this.getSessionData().getNecklaceData() == null ?
                null :
                this.getSessionData().getNecklaceData().getSkuGuid();
    }

    @Override
    protected YMKPrimitiveData.Mask getSelectedMask() {
        return this.getSessionData().getNecklaceData() == null ?
                null :
                this.getSessionData().getNecklaceData().getMask();
    }

    @Override
    protected void configureDownloadIntent(final Intent intent) {
        // Without an attached activity the intent stays as it was, with no class or extras.
        if (this.getActivity() == null)
            return;
        intent.setClass(this.getActivity(), ExtraDownloadActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getId(CategoryType.NECKLACE));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.accessories_necklace));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.NECKLACE);
        // The category id, name and type all refer to NECKLACE, and the new-item tab is hidden.
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
    }

    @Override
    protected void applySku(final String id) {
        // Draw info is null when VenusHelper has no necklace model. Otherwise it comes from the
        // NECKLACE drawing controller.
        accessoryEditHelper.setNecklaceDrawInfo(
                VenusHelper.getInstance().getNecklaceModel() == null ?
                        null :
                        AccessoryDrawingCtrl.forBeautyMode(this.getBeautyMode())
                                .getDrawInfo()
        );
        // Null and "" both clear the necklace. A non-empty id calls nothing on
        // AccessoryDrawingCtrl.
        if (TextUtils.isEmpty(id)) {
            AccessoryDrawingCtrl.onAccessoryRemoved();
        }
    }

    @Override
    protected void updateCompareButton() {
        final DataEditCenter.NecklaceEditData data = accessoryEditHelper.getNecklaceEditData();
        // The session's necklace entry is replaced with the helper's current edit data.
        this.getSessionData().setNecklaceData(data);
    }

    @Override
    void applySkuMetadata(final SkuMetadata skuMetadata) {
        final NativeFeatureData alphaEditData = new NativeFeatureData();
        // Replaces necklace data with an entry holding an empty string, fresh alpha feature data
        // and a false flag.
        this.getSessionData().setNecklaceData(new DataEditCenter.NecklaceEditData(skuMetadata, "", alphaEditData, false));
    }

    @Override
    void setupNewColorPicker() {
        // Sends a page-view event tagged with the necklace feature.
        final FeatureRoomPageView fvPage = new FeatureRoomPageView(YMKFeatures.EventFeature.Necklace);
        fvPage.send();
    }

    @Override
    Stylist.StylistCategory getStylistCategory() {
        return Stylist.getInstance().necklaceCategory;
    }

    @Override
    DataEditCenter getPreviewEditCenter() {
        // Copy of the session data with the item guid cleared when necklace data is present
        final DataEditCenter dataEditCenter = new DataEditCenter(this.getSessionData());
        // The check reads the session's necklace slot, the source of the copy, so the guid is
        // cleared only when necklace data is set.
        if (this.getEditState() != null)
            dataEditCenter.getNecklaceData().setItemGuid("");
        return dataEditCenter;
    }

    @Override
    DataEditCenter.AccessoryEditData getEditState() {
        return this.getSessionData().getNecklaceData();
    }

    @Override
    protected void setAccessoryVisible(boolean visible) {
        accessoryEditHelper.setNecklaceVisible(visible);
    }

    @Override
    void prepareButtons() {
        // Reapplies the session data without prepareNecklace or the point-light restore done in
        // createTemplate.
        accessoryEditHelper.applyNecklace(this.getSessionData(), getTemplateMode());
    }
}
