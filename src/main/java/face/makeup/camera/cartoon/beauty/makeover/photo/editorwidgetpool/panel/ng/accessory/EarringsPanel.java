/*
 * Connects the earrings category of the accessory editor to the shared session data and to
 * accessoryEditHelper. createTemplate and prepareButtons push the session's earrings data into the
 * helper, applySkuMetadata replaces that data with a fresh entry, and updateCompareButton copies
 * the helper's current edit data back into the session. getSelectedName, getSelectedMask and
 * getEditState all return null when the session holds no earrings data. applySku refreshes the
 * left and right draw info from whichever earring models VenusHelper has loaded, then tells
 * AccessoryDrawingCtrl whether an item was selected or removed.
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

public class EarringsPanel extends AccessoryPanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EARRINGS;
    }

    @Override
    protected void createTemplate() {
        accessoryEditHelper.applyEarrings(getSessionData(), getTemplateMode());
        accessoryEditHelper.prepareLeftEarring();
        accessoryEditHelper.prepareRightEarring();
        // Without stored earrings data, the four flags are not restored and the settings-changed
        // mark is not set.
        if (this.getSessionData().getEarringsData() != null) {
            final boolean stoneColorEnabled = this.getSessionData().getEarringsData().isStoneColorEnabled();
            final boolean lightColorEnabled = this.getSessionData().getEarringsData().isLightColorEnabled();
            final boolean lightEnabled = this.getSessionData().getEarringsData().isLightEnabled();
            final boolean pointLightEnabled = this.getSessionData().getEarringsData().isPointLightEnabled();
            // The flags are keyed by the id from Stylist.toFullId, the same conversion applySku
            // uses, so both methods address the same entry for a given selection.
            final String skuGuid = Stylist.toFullId(this.getSelectedName());
            accessoryEditHelper.setEarringsStoneColorEnabled(skuGuid, stoneColorEnabled);
            accessoryEditHelper.setEarringsLightColorEnabled(skuGuid, lightColorEnabled);
            accessoryEditHelper.setEarringsLightEnabled(skuGuid, lightEnabled);
            accessoryEditHelper.setEarringsPointLightEnabled(skuGuid, pointLightEnabled);
            accessoryEditHelper.setSettingsChanged(true);
        }
    }

    @Override
    protected String getSelectedName() {
        return this.getSessionData().getEarringsData() == null ?
                null :
                this.getSessionData().getEarringsData().getSkuGuid();
    }

    @Override
    protected YMKPrimitiveData.Mask getSelectedMask() {
        return this.getSessionData().getEarringsData() == null ?
                null :
                this.getSessionData().getEarringsData().getMask();
    }

    @Override
    protected void configureDownloadIntent(final Intent intent) {
        // With no attached activity there is no context for setClass, so the intent is left
        // unchanged and gets no download extras.
        if (this.getActivity() == null)
            return;
        intent.setClass(this.getActivity(), ExtraDownloadActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getId(CategoryType.EARRINGS));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.accessories_earrings));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.EARRINGS);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
    }

    @Override
    protected void applySku(final String id) {
        final String fullId = Stylist.toFullId(id);
        // Selecting a SKU always turns light and point light on, whatever the previous selection
        // had. Stored flags are restored in createTemplate instead.
        accessoryEditHelper.setEarringsLightEnabled(fullId, true);
        accessoryEditHelper.setEarringsPointLightEnabled(fullId, true);
        // Each side's draw info is null when VenusHelper has no model loaded for that side, so one
        // earring can have draw info while the other has none.
        accessoryEditHelper.setLeftEarringDrawInfo(
                VenusHelper.getInstance().getLeftEarringModel() == null ?
                        null :
                        AccessoryDrawingCtrl.forAccessoryType(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING)
                                .getDrawInfo()
        );
        accessoryEditHelper.setRightEarringDrawInfo(
                VenusHelper.getInstance().getRightEarringModel() == null ?
                        null :
                        AccessoryDrawingCtrl.forAccessoryType(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING)
                                .getDrawInfo()
        );
        // TextUtils.isEmpty is true for both null and "", so either one clears the accessory. Any
        // other id, for example "abc", counts as a selection.
        if (TextUtils.isEmpty(id)) {
            AccessoryDrawingCtrl.onAccessoryRemoved();
        } else {
            AccessoryDrawingCtrl.onAccessorySelected();
        }
    }

    @Override
    protected void updateCompareButton() {
        // The helper's current earrings edit data replaces the session's earrings entry.
        final DataEditCenter.EarringsEditData data = accessoryEditHelper.getEarringsEditData();
        this.getSessionData().setEarringsData(data);
    }

    @Override
    void applySkuMetadata(final SkuMetadata skuMetadata) {
        final NativeFeatureData styleEditData = new NativeFeatureData();
        final NativeFeatureData alphaEditData = new NativeFeatureData();
        // The new entry has an empty string, fresh native feature data for style and alpha, and
        // all four boolean flags false, so any earrings state the session held is discarded.
        this.getSessionData().setEarringsData(new DataEditCenter.EarringsEditData(skuMetadata, "", styleEditData, alphaEditData, false, false, false, false));
    }

    @Override
    void setupNewColorPicker() {
        // Builds a page-view event tagged with the earrings feature and sends it.
        final FeatureRoomPageView fvPage = new FeatureRoomPageView(YMKFeatures.EventFeature.Earrings);
        fvPage.send();
    }

    @Override
    Stylist.StylistCategory getStylistCategory() {
        return Stylist.getInstance().earringsCategory;
    }

    @Override
    DataEditCenter getPreviewEditCenter() {
        // Copy of the session data with the item guid cleared when earrings data is present
        final DataEditCenter dataEditCenter = new DataEditCenter(this.getSessionData());
        // getEditState reads the session's earrings slot, the same data the copy is built from, so
        // the guid is cleared only when that slot is set.
        if (this.getEditState() != null)
            dataEditCenter.getEarringsData().setItemGuid("");
        return dataEditCenter;
    }

    @Override
    DataEditCenter.AccessoryEditData getEditState() {
        return this.getSessionData().getEarringsData();
    }

    @Override
    protected void setAccessoryVisible(boolean visible) {
        accessoryEditHelper.setEarringsVisible(visible);
    }

    @Override
    void prepareButtons() {
        // Unlike createTemplate, this only reapplies the session data. It does not prepare either
        // earring or restore any flags.
        accessoryEditHelper.applyEarrings(this.getSessionData(), getTemplateMode());
    }
}
