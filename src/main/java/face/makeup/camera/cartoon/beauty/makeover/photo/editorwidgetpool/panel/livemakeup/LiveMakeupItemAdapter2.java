/*
 * Lists a beauty mode's patterns as image items. The constructor attaches a BitmapLoader to the
 * hosting activity and then calls loadItems. loadItems turns the ids from getDefaultNames into
 * PatternInfo entries, skipping ids PanelDataCenter can't resolve. Positions map straight onto
 * items, with no leading none entry. setItemChecked updates an item's isNew flag and, for
 * downloaded patterns only, passes the value to PanelDataCenter.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData.PatternData;
import com.pf.ymk.model.YMKPrimitiveData.SourceType;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photozoompage.loader.ZoomSettings.ZoomOptions;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LiveMakeupItemAdapter2 extends SelectableAdapter {
    protected List<PatternItemView.PatternInfo> items;
    protected BeautyMode beautyMode;
    protected BitmapLoader controller;

    public LiveMakeupItemAdapter2(Context context, BeautyMode beautyMode) {
        super(context);
        this.beautyMode = beautyMode;
        items = new ArrayList<>();

        // The context must be a FragmentActivity, since it is cast to Activity and to
        // FragmentActivity to reach the fragment manager.
        controller = BitmapLoader.from((Activity)context);
        ZoomOptions options = new ZoomOptions(context, null);
        // Thumbnails load with scaling turned off and a minimum scale of 0.15.
        options.scaleEnabled = false;
        options.setMinScale(0.15f);
        controller.attach(((FragmentActivity)context).getSupportFragmentManager(), options);

        // A subclass's loadItems override runs here, before that subclass's constructor body sets
        // its own fields.
        loadItems();
    }

    /**
     * Orders ids as built-in defaults, then downloads in reverse of the order PanelDataCenter
     * returns, then the mode's default pattern when it is missing and known. For example, defaults
     * [a, b] and downloads [c, d] give [a, b, d, c].
     */
    public static List<String> getDefaultNames(BeautyMode beautyMode) {
        List<String> result = new ArrayList<>();
        result.addAll(PanelDataCenter.getPatternIdsForModeAndType(beautyMode, SourceType.DEFAULT));
        List<String> downloads = PanelDataCenter.getPatternIdsForModeAndType(beautyMode, SourceType.DOWNLOAD);
        Collections.reverse(downloads);
        result.addAll(downloads);
        String currentPatternId = MakeupSpecManager.getInstance().getDefaultPatternId(beautyMode);
        if (!result.contains(currentPatternId) &&
                PanelDataCenter.hasPattern(currentPatternId)) {
            result.add(currentPatternId);
        }
        return result;
    }

    protected void loadItems() {
        List<String> nameList = getDefaultNames(beautyMode);
        for (int i = 0; i < nameList.size(); i++) {
            PatternData pattern = PanelDataCenter.getPattern(nameList.get(i));
            if (pattern != null) {
                items.add(new PatternItemView.PatternInfo(pattern));
            }
        }
    }

    @Override
    public Object getItem(int position) {
        return getItemData(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public PatternItemView.PatternInfo getItemData(int position) {
        // Positions outside items give null.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PatternItemView result;
        if (convertView != null) {
            result = (PatternItemView) convertView;
        } else {
            result = new PatternItemView(context);
        }
        // The tag records which position this view now shows.
        result.setTag(Integer.valueOf(position));
        result.loadImage(controller, getItemData(position).name);
        result.setNewIconVisible(getItemData(position).isNew);
        return result;
    }

    public void setItemChecked(int position, boolean isChecked) {
        PatternItemView.PatternInfo item = getItemData(position);
        item.isNew = isChecked;

        // Only downloaded patterns store the flag.
        if (item.sourceType != SourceType.DOWNLOAD) {
            return;
        }

        final PatternData patternData = PanelDataCenter.getPattern(item.key);
        if (patternData != null) {
            PanelDataCenter.setPatternLiveSupported(patternData.getPatternId(), isChecked);
        }
    }
}
