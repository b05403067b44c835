/*
 * Describes a look selection as either a look guid or a list of per-feature makeup items, with
 * optional skin care. createReply reads the current state from MakeupSpecManager and
 * DataEditCenterProvider to describe what is applied. applySelection writes a received message
 * back into the same singletons. The two mirror each other: for template modes createReply sends
 * the pattern guid as skuItemGuid, and applySelection stores skuItemGuid back as the pattern guid.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action;

import android.text.TextUtils;

import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData.PrimitiveKind;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.MessageHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class LookMessage extends ActionMessage {
    public String type;
    public String skuGuid;
    public String lookGuid;

    /**
     * Optional brand and product pair; createReply sets it only when a skin care product id is
     * stored, and applySelection ignores it when it is null or its prodId is empty.
     */
    public SkinCareControlMessage.SkinCareInfo skinCare;
    /**
     * Per-feature items, used only when lookGuid is empty; createReply leaves this as an empty
     * list rather than null unless it builds items.
     */
    private List<LookInfoControlMessage.MakeupItem> makeups;

    @Override
    public ActionMessage createReply(int errorCode) {

        // The reply's action is the ack value of this message's own action; only ENTER fills in
        // the current state below.
        MessageHelper.Action action = MessageHelper.Action.fromValue(this.action);

        LookMessage lookMessage = new LookMessage();

        lookMessage.action = action.ack;
        lookMessage.type = type;
        lookMessage.skuGuid = skuGuid;
        // These are the defaults for every non-ENTER action: an empty look guid, an empty makeup
        // list and no skin care, with type and skuGuid echoed back.
        lookMessage.lookGuid = "";
        lookMessage.makeups = Collections.emptyList();

        if (action == MessageHelper.Action.ENTER) {
            Set<BeautyMode> beautyModes = MakeupSpecManager.getInstance().getBeautyModes();
            PrimitiveKind lookKind = MakeupSpecManager.getInstance().getLookKind();
            // A stored look wins: items are listed per beauty mode only when there is no look kind
            // or its guid is empty. Otherwise only the look guid is sent.
            if (lookKind == PrimitiveKind.NONE || TextUtils.isEmpty(lookKind.getGuid())) {
                if (!beautyModes.isEmpty()) {
                    List<LookInfoControlMessage.MakeupItem> makeupItems = new ArrayList<>();
                    for (BeautyMode beautyMode : beautyModes) {
                        String skuPaletteGuid = MakeupSpecManager.getInstance().getPatternGuid(beautyMode);
                        String skuItemGuid = MakeupSpecManager.getInstance().getSkuItemGuid(beautyMode);
                        // Template modes report the pattern guid in skuItemGuid; applySelection
                        // reverses this by storing skuItemGuid as the pattern guid.
                        if (SkuTemplateUtils.isTemplateMode(beautyMode)) {
                            skuItemGuid = skuPaletteGuid;
                        }
                        String makeupType = beautyMode.getFeatureType().toString();
                        SkuMetadata sku = DataEditCenterProvider.getSkuMetadata(beautyMode);

                        // Modes with no item guid or no SKU metadata are left out, so the list can
                        // be shorter than beautyModes, or empty.
                        if (TextUtils.isEmpty(skuItemGuid) || sku == null) {
                            continue;
                        }
                        LookInfoControlMessage.MakeupItem item = new LookInfoControlMessage.MakeupItem();
                        item.patternGuid = skuPaletteGuid;
                        item.type = makeupType;
                        item.skuItemGuid = skuItemGuid;
                        item.subtype = sku.getSubType();
                        item.skuGuid = sku.getSkuGuid();
                        makeupItems.add(item);
                    }
                    lookMessage.makeups = makeupItems;
                }
            } else {
                lookMessage.lookGuid = MakeupSpecManager.getInstance().getLookGuid();
            }

            // Skin care is reported for ENTER whichever branch ran above, but only when a product
            // id is stored; the brand id may still be empty.
            String skinCareProdId = MakeupSpecManager.getInstance().getSkinCareProdId();
            String skinCareBrandId = MakeupSpecManager.getInstance().getSkinCareBrandId();
            if (!TextUtils.isEmpty(skinCareProdId)) {
                SkinCareControlMessage.SkinCareInfo skinCare = new SkinCareControlMessage.SkinCareInfo();
                skinCare.brandId = skinCareBrandId;
                skinCare.prodId = skinCareProdId;
                lookMessage.skinCare = skinCare;
            }
        }

        return lookMessage;
    }

    /**
     * Writes a received selection into MakeupSpecManager. A non-empty lookGuid takes priority, and
     * makeups are then ignored; otherwise each usable item is added as a beauty mode. The edit
     * cache is cleared before either branch so stale SKU metadata is not reused. Skin care is
     * applied in both cases, and also when neither branch ran.
     */
    public void applySelection() {
        if (!TextUtils.isEmpty(lookGuid)) {
            DataEditCenterProvider.clearCache();
            MakeupSpecManager.getInstance().setLookGuid(lookGuid);
            MakeupSpecManager.getInstance().applyChanges(false);
        } else if (!CollectionUtils.isEmpty(makeups)) {
            DataEditCenterProvider.clearCache();
            for (LookInfoControlMessage.MakeupItem makeup : makeups) {
                // An item needs both skuGuid and skuItemGuid; items missing either are skipped, so
                // a partial list still applies its valid entries.
                if (TextUtils.isEmpty(makeup.skuGuid) || TextUtils.isEmpty(makeup.skuItemGuid)) {
                    continue;
                }
                BeautyMode beautyMode = BeautyMode.valueOfDeepLinkType(makeup.type);
                MakeupSpecManager.getInstance().addBeautyMode(beautyMode);
                DataEditCenterProvider.setSkuMetadata(beautyMode, SkuManager3.getInstance().getSku(makeup.skuGuid, true));
                // Template modes hold only a pattern guid, so skuItemGuid fills it; other modes
                // keep the pattern guid and the item guid separately.
                if (SkuTemplateUtils.isTemplateMode(beautyMode)) {
                    MakeupSpecManager.getInstance().setPatternGuid(beautyMode, makeup.skuItemGuid);
                } else {
                    MakeupSpecManager.getInstance().setPatternGuid(beautyMode, makeup.patternGuid);
                    MakeupSpecManager.getInstance().setSkuItemGuid(beautyMode, makeup.skuItemGuid);
                }
            }
        }

        SkinCareControlMessage.SkinCareInfo skinCareInfo = skinCare;
        if (skinCareInfo != null && !TextUtils.isEmpty(skinCareInfo.prodId)) {
            MakeupSpecManager.getInstance().setSkinCare(skinCare.brandId, skinCare.prodId);
        }
    }
}
