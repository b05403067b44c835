/*
 * Lists the patterns of one palette or look, chosen by itemId and an optional subId. With a subId,
 * the ids come from PanelDataCenter's intensity lookup; without one, collectNames gathers them by
 * source type. The PatternInfo entries are built the same way as in the base adapter.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.text.TextUtils;

import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.PatternData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;

import java.util.ArrayList;
import java.util.List;

public class TemplateColorAdapter extends LiveMakeupItemAdapter2 {
    private String itemId;
    private String subId;

    public TemplateColorAdapter(Context context, BeautyMode beautyMode, String itemId, String subId) {
        super(context, beautyMode);
        this.itemId = itemId;
        this.subId = subId;
        this.loadItems();
    }

    /**
     * Collects the palette's pattern ids by source, in the order custom, default, download, SKU,
     * keeping the first occurrence of each id. A palette of index 2 accepts a current pattern with
     * 2 masks but not one with 3.
     */
    public static List<String> collectNames(String paletteId, String currentPatternKey) {
        List<String> result = new ArrayList<>();
        addUnique(result, PanelDataCenter.getPatternIdsOfLookAndType(paletteId, YMKPrimitiveData.SourceType.CUSTOM));
        addUnique(result, PanelDataCenter.getPatternIdsOfLookAndType(paletteId, YMKPrimitiveData.SourceType.DEFAULT));
        addUnique(result, PanelDataCenter.getPatternIdsOfLookAndType(paletteId, YMKPrimitiveData.SourceType.DOWNLOAD));
        addUnique(result, PanelDataCenter.getPatternIdsOfLookAndType(paletteId, YMKPrimitiveData.SourceType.SKU));
        String currentPatternId = currentPatternKey;
        int currentPatternMaskCount = PanelDataCenter.getMasks(currentPatternId).size();
        int index = PanelDataCenter.getPaletteById(paletteId).getIndex();
        // The current pattern is only added when its mask count fits the palette.
        if (!result.contains(currentPatternId) &&
                PanelDataCenter.hasPattern(currentPatternId) &&
                currentPatternMaskCount == index) {

            result.add(currentPatternId);
        }
        return result;
    }

    /**
     * Appends ids in source order, skipping ones already present.
     */
    private static void addUnique(List<String> target, List<String> source) {
        for (String str : source) {
            if (!target.contains(str)) {
                target.add(str);
            }
        }
    }

    @Override
    protected void loadItems() {
        // During the base constructor, itemId is not yet set, so that first call adds nothing and
        // the call at the end of this constructor does the loading.
        if (itemId == null) {
            return;
        }
        List<String> nameList;
        if (!TextUtils.isEmpty(subId)) {
            nameList = PanelDataCenter.getPatternIdsByIntensityAsync(itemId, subId, null, null).get();
        } else {
            // Uses the eye-shadow default pattern whatever this adapter's beautyMode is.
            nameList = collectNames(itemId, MakeupSpecManager.getInstance().getDefaultPatternId(BeautyMode.EYE_SHADOW));
        }
        for (int i = 0; i < nameList.size(); i++) {
            PatternData pattern = PanelDataCenter.getPattern(nameList.get(i));
            if (pattern != null) {
                items.add(new PatternItemView.PatternInfo(pattern));
            }
        }
    }
}
