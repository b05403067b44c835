/*
 * Connects the hair band category of the accessory editor to the shared session data and to
 * accessoryEditHelper. createTemplate and prepareButtons push the session's hair band data into
 * the helper, applySkuMetadata resets it to a fresh entry, and updateCompareButton writes the
 * helper's edit data back into the session. The selection reads return null when no hair band data
 * is stored. applySku refreshes the draw info from the hair band model in VenusHelper and notifies
 * AccessoryDrawingCtrl only when an item is removed.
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

public class HairBandPanel extends AccessoryPanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_BAND;
    }

    @Override
    protected void createTemplate() {
        accessoryEditHelper.applyHairBand(getSessionData(), getTemplateMode());
        accessoryEditHelper.prepareHairBand();
        // The stored point-light flag is restored only when hair band data exists, keyed by the
        // guid from getSelectedName, and only then is the settings-changed mark set.
        if (this.getSessionData().getHairBandData() != null) {
            final boolean pointLightEnabled = this.getSessionData().getHairBandData().isPointLightEnabled();
            accessoryEditHelper.setHairBandPointLightEnabled(this.getSelectedName(), pointLightEnabled);
            accessoryEditHelper.setSettingsChanged(true);
        }
    }

    @Override
    protected String getSelectedName() {
        return this.getSessionData().getHairBandData() == null ?
                null :
                this.getSessionData().getHairBandData().getSkuGuid();
    }

    @Override
    protected YMKPrimitiveData.Mask getSelectedMask() {
        return this.getSessionData().getHairBandData() == null ?
                null :
                this.getSessionData().getHairBandData().getMask();
    }

    @Override
    protected void configureDownloadIntent(final Intent intent) {
        // Without an attached activity, setClass has no context, so the intent keeps none of the
        // download extras.
        if (this.getActivity() == null)
            return;
        intent.setClass(this.getActivity(), ExtraDownloadActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getId(CategoryType.HAIR_BAND));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.accessories_hair_band));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.HAIR_BAND);
        // The category id, localized name and type all refer to HAIR_BAND, and the new-item tab is
        // hidden.
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
    }

    @Override
    protected void applySku(final String id) {
        // Null draw info is passed when VenusHelper has no hair band model. Otherwise the
        // controller for HAIR_BAND supplies it.
        accessoryEditHelper.setHairBandDrawInfo(
                VenusHelper.getInstance().getHairBandModel() == null ?
                        null :
                        AccessoryDrawingCtrl.forBeautyMode(this.getBeautyMode())
                                .getDrawInfo()
        );
        // Both null and "" count as empty and clear the accessory. A non-empty id triggers no
        // drawing-controller callback here.
        if (TextUtils.isEmpty(id)) {
            AccessoryDrawingCtrl.onAccessoryRemoved();
        }
    }

    @Override
    protected void updateCompareButton() {
        final DataEditCenter.HairBandEditData data = accessoryEditHelper.getHairBandEditData();
        // The session's hair band entry is overwritten with the helper's current edit data.
        this.getSessionData().setHairBandData(data);
    }

    @Override
    void applySkuMetadata(final SkuMetadata skuMetadata) {
        final NativeFeatureData alphaEditData = new NativeFeatureData();
        // A new entry with an empty string, fresh alpha feature data and a false flag replaces any
        // earlier hair band state.
        this.getSessionData().setHairBandData(new DataEditCenter.HairBandEditData(skuMetadata, "", alphaEditData, false));
    }

    @Override
    void setupNewColorPicker() {
        // Sends a page-view event tagged with the hair band feature.
        final FeatureRoomPageView fvPage = new FeatureRoomPageView(YMKFeatures.EventFeature.HairBand);
        fvPage.send();
    }

    @Override
    Stylist.StylistCategory getStylistCategory() {
        return Stylist.getInstance().hairBandCategory;
    }

    @Override
    DataEditCenter getPreviewEditCenter() {
        // Copy of the session data with the item guid cleared when hair band data is present
        final DataEditCenter dataEditCenter = new DataEditCenter(this.getSessionData());
        // The check reads the session's hair band slot, the source of the copy, so the guid is
        // cleared only when that slot is set.
        if (this.getEditState() != null)
            dataEditCenter.getHairBandData().setItemGuid("");
        return dataEditCenter;
    }

    @Override
    DataEditCenter.AccessoryEditData getEditState() {
        return this.getSessionData().getHairBandData();
    }

    @Override
    protected void setAccessoryVisible(boolean visible) {
        accessoryEditHelper.setHairBandVisible(visible);
    }

    @Override
    void prepareButtons() {
        // Applies session data to the helper without prepareHairBand and without restoring the
        // point-light flag.
        accessoryEditHelper.applyHairBand(this.getSessionData(), getTemplateMode());
    }
}
