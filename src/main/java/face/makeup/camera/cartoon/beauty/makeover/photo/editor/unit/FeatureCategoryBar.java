/*
 * Fills a TextLoopView with category labels that a subclass supplies, and reports index changes
 * back to it. The constructor shows the bar and fetches the categories once. bind then loads their
 * uppercased labels, colors, typeface, visible count and default index, and installs a listener.
 * Each change calls onCategorySelected, and a change made by the user also sends a tab-change
 * event whose tab is chosen from the category's string resource.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import com.pf.common.utility.AppLocale;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKFeatureRoomOperationEvent;

import java.util.ArrayList;
import java.util.List;

import w.TextLoopView;

/**
 * Category bar that shows its categories in a TextLoopView.
 */
public abstract class FeatureCategoryBar {

    public static class CategoryItem {
        public final int stringResId;

        public CategoryItem(int stringResId) {
            this.stringResId = stringResId;
        }
    }

    /**
     * Read by the listener on every change; later changes to what getCategories would return are
     * not seen.
     */
    private final List<CategoryItem> categories;
    private final View categoryBar;
    private final TextLoopView loopView;

    public FeatureCategoryBar(View root) {
        categoryBar = root.findViewById(R.id.editingCategoryBar);
        categoryBar.setVisibility(View.VISIBLE);

        loopView = (TextLoopView)root.findViewById(R.id.categoryLoopView);

        // getCategories runs inside this constructor, before any subclass field initializers, so
        // it must not rely on subclass instance state.
        categories = getCategories();
    }

    protected abstract List<CategoryItem> getCategories();

    protected void onCategorySelected(CategoryItem item, boolean clicked) {

    }

    protected abstract int getDefaultIndex();

    protected abstract float getVisibleCount();

    public FeatureCategoryBar bind() {
        // Labels keep the order of categories, so a loop view index maps straight back to
        // categories.get(index).
        List<String> list = new ArrayList<>();
        Resources resources = Globals.getInstance().getResources();

        for (CategoryItem item : categories) {
            list.add(resources.getString(item.stringResId).toUpperCase(AppLocale.getLocale()));
        }

        loopView.setCategoryList(list);
        loopView.setDisplayCount(getVisibleCount());
        loopView.setSelectedIndex(getDefaultIndex());
        loopView.setNormalColor(Color.BLACK);
        loopView.setHighlightColor(Color.parseColor("#F23B77"));
        loopView.setTypeface(Typeface.SANS_SERIF);
        loopView.setOnIndexChangeListener(new TextLoopView.OnIndexChangeListener() {
            @Override
            public void onIndexChanged(int index, boolean byUser, boolean left) {
                CategoryItem item = categories.get(index);

                // Also called for changes not made by the user, with clicked false; the left flag
                // is not passed on.
                onCategorySelected(item, byUser);
                // The tab-change event is sent only when the user changed the index.
                if(byUser) {
                    new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.CHANGE_TAB).
                            featureTab(getFeatureTab(item.stringResId)).
                            send();
                }
            }
        });

        loopView.invalidate();

        return this;
    }

    /**
     * Any resource id not listed maps to the PATTERN tab. For example, lipstick_category_texture
     * gives TEXTURE, blush_category_color gives COLOR, and an unlisted id gives PATTERN.
     */
    private final String getFeatureTab(final int category){
        String tab = FeatureTabUnit.FeatureTab.PATTERN.getValue();
        switch(category) {
            case R.string.general_category_color:
            case R.string.eyeliner_category_color:
            case R.string.eye_color_category_color:
            case R.string.lipstick_category_color:
            case R.string.blush_category_color:
                tab = FeatureTabUnit.FeatureTab.COLOR.getValue();
                break;
            case R.string.lipstick_category_texture:
                tab = FeatureTabUnit.FeatureTab.TEXTURE.getValue();
                break;
            case R.string.general_category_palette:
            case R.string.eye_shadow_category_palette:
                tab = FeatureTabUnit.FeatureTab.PALETTE.getValue();
                break;
            case R.string.eyelashes_category_eyelashes:
                tab = FeatureTabUnit.FeatureTab.EYELASHES.getValue();
                break;
            case R.string.eyelashes_category_mascara:
                tab = FeatureTabUnit.FeatureTab.MASCARA.getValue();
                break;
        }
        return tab;
    }
}
