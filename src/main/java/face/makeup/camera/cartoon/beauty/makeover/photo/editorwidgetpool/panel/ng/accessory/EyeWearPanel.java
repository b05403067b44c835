/*
 * Connects the eyewear category of the accessory editor to the shared session data and to
 * accessoryEditHelper. createTemplate and prepareButtons push the session's eyewear data into the
 * helper, applySkuMetadata replaces it with a fresh entry, and updateCompareButton copies the
 * helper's edit data back into the session. getSelectedName, getSelectedMask and getEditState
 * return null when no eyewear data is stored. applySku refreshes the draw info from the eyewear
 * model in VenusHelper and signals AccessoryDrawingCtrl only when the id is empty.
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
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExtraDownloadCategoryActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;

public class EyeWearPanel extends AccessoryPanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_WEAR;
    }

    @Override
    protected void createTemplate() {
        accessoryEditHelper.applyEyeWear(getSessionData(), getTemplateMode());
        accessoryEditHelper.prepareEyeWear();
        // Only the light flag is restored here, keyed by the guid exactly as getSelectedName
        // returns it. Without stored data, settings are not marked changed.
        if (this.getSessionData().getEyeWearData() != null) {
            final boolean pointLightEnabled = this.getSessionData().getEyeWearData().isLightEnabled();
            accessoryEditHelper.setEyeWearLightEnabled(this.getSelectedName(), pointLightEnabled);
            accessoryEditHelper.setSettingsChanged(true);
        }
    }

    @Override
    protected String getSelectedName() {
        return this.getSessionData().getEyeWearData() == null ?
                null :
                this.getSessionData().getEyeWearData().getSkuGuid();
    }

    @Override
    protected YMKPrimitiveData.Mask getSelectedMask() {
        return this.getSessionData().getEyeWearData() == null ?
                null :
                this.getSessionData().getEyeWearData().getMask();
    }

    @Override
    protected void configureDownloadIntent(final Intent intent) {
        // With no attached activity the intent is left untouched.
        if (this.getActivity() == null)
            return;
        // This category opens ExtraDownloadCategoryActivity and sets no hide-new-tab extra.
        intent.setClass(this.getActivity(), ExtraDownloadCategoryActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getId(CategoryType.EYE_WEAR));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.accessories_eyewear));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.EYE_WEAR);
    }

    @Override
    protected void applySku(final String id) {
        // Draw info is null when VenusHelper has no eyewear model. Otherwise it comes from the
        // drawing controller for EYE_WEAR, the mode getBeautyMode returns.
        accessoryEditHelper.setEyeWearDrawInfo(
                VenusHelper.getInstance().getEyeWearModel() == null ?
                        null :
                        AccessoryDrawingCtrl.forBeautyMode(this.getBeautyMode())
                                .getDrawInfo()
        );
        // Only removal is reported. A null or "" id clears the accessory, and a non-empty id makes
        // no AccessoryDrawingCtrl call.
        if (TextUtils.isEmpty(id)) {
            AccessoryDrawingCtrl.onAccessoryRemoved();
        }
    }

    @Override
    protected void updateCompareButton() {
        final DataEditCenter.EyeWearEditData data = accessoryEditHelper.getEyeWearEditData();
        // The helper's current eyewear edit data becomes the session's eyewear entry.
        this.getSessionData().setEyeWearData(data);
    }

    @Override
    void applySkuMetadata(final SkuMetadata skuMetadata) {
        final NativeFeatureData alphaEditData = new NativeFeatureData();
        // The fresh entry has an empty string, new alpha feature data and a false flag, which
        // drops any previous eyewear state.
        this.getSessionData().setEyeWearData(new DataEditCenter.EyeWearEditData(skuMetadata, "", alphaEditData, false));
    }

    @Override
    void setupNewColorPicker() {
        // Sends a page-view event tagged with the eyewear feature.
        final FeatureRoomPageView fvPage = new FeatureRoomPageView(YMKFeatures.EventFeature.EyeWear);
        fvPage.send();
    }

    @Override
    Stylist.StylistCategory getStylistCategory() {
        return Stylist.getInstance().eyeWearCategory;
    }

    @Override
    protected void setAccessoryVisible(boolean visible) {
        accessoryEditHelper.setEyeWearVisible(visible);
    }

    @Override
    DataEditCenter getPreviewEditCenter() {
        // Copy of the session data with the item guid cleared when eyewear data is present
        final DataEditCenter dataEditCenter = new DataEditCenter(this.getSessionData());
        // getEditState reads the session's eyewear slot, so the guid is cleared only when eyewear
        // data is stored.
        if (this.getEditState() != null)
            dataEditCenter.getEyeWearData().setItemGuid("");
        return dataEditCenter;
    }

    @Override
    DataEditCenter.AccessoryEditData getEditState() {
        return this.getSessionData().getEyeWearData();
    }

    @Override
    void prepareButtons() {
        // Reapplies session data only, without calling prepareEyeWear or restoring the light flag.
        accessoryEditHelper.applyEyeWear(this.getSessionData(), getTemplateMode());
    }
}
