/*
 * Connects the hat category of the accessory editor to the shared session data and to
 * accessoryEditHelper. createTemplate and prepareButtons push the session's hat data into the
 * helper, applySkuMetadata replaces it with a fresh entry, and updateCompareButton copies the
 * helper's edit data back into the session. getSelectedName, getSelectedMask and getEditState
 * return null when no hat data is stored. applySku refreshes the draw info from the hat model in
 * VenusHelper and reports only removal to AccessoryDrawingCtrl.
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

public class HatPanel extends AccessoryPanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAT;
    }

    @Override
    protected void createTemplate() {
        accessoryEditHelper.applyHat(getSessionData(), getTemplateMode());
        accessoryEditHelper.prepareHat();
        // When hat data is stored, its point-light flag is restored under the guid from
        // getSelectedName and settings are marked changed. Otherwise neither step runs.
        if (this.getSessionData().getHatData() != null) {
            final boolean pointLightEnabled = this.getSessionData().getHatData().isPointLightEnabled();
            accessoryEditHelper.setHatPointLightEnabled(this.getSelectedName(), pointLightEnabled);
            accessoryEditHelper.setSettingsChanged(true);
        }
    }

    @Override
    protected String getSelectedName() {
        return this.getSessionData().getHatData() == null ?
                null :
                this.getSessionData().getHatData().getSkuGuid();
    }

    @Override
    protected YMKPrimitiveData.Mask getSelectedMask() {
        return this.getSessionData().getHatData() == null ?
                null :
                this.getSessionData().getHatData().getMask();
    }

    @Override
    protected void configureDownloadIntent(final Intent intent) {
        // No activity means no context, so the intent is returned without a target class or
        // extras.
        if (this.getActivity() == null)
            return;
        intent.setClass(this.getActivity(), ExtraDownloadActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getId(CategoryType.HAT));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.accessories_hat));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.HAT);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
    }

    @Override
    protected void applySku(final String id) {
        // The draw info is null unless VenusHelper holds a hat model. Otherwise it comes from the
        // HAT drawing controller selected through getBeautyMode.
        accessoryEditHelper.setHatDrawInfo(
                VenusHelper.getInstance().getHatModel() == null ?
                        null :
                        AccessoryDrawingCtrl.forBeautyMode(this.getBeautyMode())
                                .getDrawInfo()
        );
        // An id that is null or "" clears the hat. Any other id leaves AccessoryDrawingCtrl
        // uncalled.
        if (TextUtils.isEmpty(id)) {
            AccessoryDrawingCtrl.onAccessoryRemoved();
        }
    }

    @Override
    protected void updateCompareButton() {
        final DataEditCenter.HatEditData data = accessoryEditHelper.getHatEditData();
        // The helper's hat edit data replaces the session's hat entry.
        this.getSessionData().setHatData(data);
    }

    @Override
    void applySkuMetadata(final SkuMetadata skuMetadata) {
        final NativeFeatureData alphaEditData = new NativeFeatureData();
        // Resets hat data to an entry with an empty string, new alpha feature data and a false
        // flag.
        this.getSessionData().setHatData(new DataEditCenter.HatEditData(skuMetadata, "", alphaEditData, false));
    }

    @Override
    void setupNewColorPicker() {
        // Builds a page-view event tagged with the hat feature and sends it.
        final FeatureRoomPageView fvPage = new FeatureRoomPageView(YMKFeatures.EventFeature.Hat);
        fvPage.send();
    }

    @Override
    Stylist.StylistCategory getStylistCategory() {
        return Stylist.getInstance().hatCategory;
    }

    @Override
    DataEditCenter getPreviewEditCenter() {
        // Copy of the session data with the item guid cleared when hat data is present
        final DataEditCenter dataEditCenter = new DataEditCenter(this.getSessionData());
        // getEditState reads the session's hat slot, the data the copy comes from, so the guid is
        // cleared only when hat data exists.
        if (this.getEditState() != null)
            dataEditCenter.getHatData().setItemGuid("");
        return dataEditCenter;
    }

    @Override
    DataEditCenter.AccessoryEditData getEditState() {
        return this.getSessionData().getHatData();
    }

    @Override
    protected void setAccessoryVisible(boolean visible) {
        accessoryEditHelper.setHatVisible(visible);
    }

    @Override
    void prepareButtons() {
        // Only reapplies session data. The hat is not prepared and the point-light flag is not
        // restored.
        accessoryEditHelper.applyHat(this.getSessionData(), getTemplateMode());
    }
}
