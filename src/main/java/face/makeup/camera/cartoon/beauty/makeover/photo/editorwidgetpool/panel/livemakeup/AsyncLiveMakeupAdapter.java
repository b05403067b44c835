/*
 * Shows palettes as color swatches whose colors load in the background with RxJava. Position 0 is
 * the no-color item, and position p shows data[p - 1], as getItemAt maps it. getView keeps one
 * swatch view per palette id in viewCache and one load per palette id in colorLoads. Each time a
 * palette is redrawn, its earlier load is replaced. dispose() stops every pending load.
 * addTemplates adds a color-count check to the base rule for appending the default palette.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorEntry;
import com.pf.ymk.model.YMKPrimitiveData.PaletteData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class AsyncLiveMakeupAdapter extends LiveMakeupItemAdapter {
    private final Context context3;
    /**
     * Number of colors per palette, passed to the base constructor for the PanelDataCenter query
     * and also checked in addTemplates.
     */
    private final int colorCount;
    /**
     * The color load of each palette id started in getView; dispose() acts on all of them.
     */
    private final Map<String, io.reactivex.disposables.CompositeDisposable> colorLoads = new HashMap<>();
    /**
     * Swatch views by palette id, so a palette keeps its view and the colors that view holds
     * across getView calls; convertView is not used.
     */
    private Map<String, ColorSwatchView> viewCache = new HashMap<>();

    @SuppressLint("CheckResult")
    AsyncLiveMakeupAdapter(Context context, BeautyMode beautyMode, int colorCount) {
        super(context, beautyMode, colorCount);
        this.context3 = context;
        this.colorCount = colorCount;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PaletteData palette = getItemAt(position);
        final String paletteId = palette.getPaletteId();
        final ColorSwatchView result = getOrCreateView(paletteId);

        // Position 0 gets the none texture and no white border, and starts no color load.
        if (position == 0) {
            View zero = result.findViewById(R.id.nullItemBackground);
            zero.setBackgroundResource(R.drawable.texture_contact_none);
            result.findViewById(R.id.whiteBorder).setVisibility(View.GONE);
        } else {
            // Reuse colors already held by the view, otherwise load them from the database.
            io.reactivex.disposables.CompositeDisposable previous = colorLoads.get(paletteId);
            // An older load for the same palette would write into the same view, so it is disposed
            // before the new one starts.
            if (previous != null) {
                previous.dispose();
            }
            final io.reactivex.disposables.CompositeDisposable load = new io.reactivex.disposables.CompositeDisposable();
            colorLoads.put(paletteId, load);
            // With no subscribeOn, the callable runs on the calling thread, so when the view
            // already holds colors the whole chain finishes inside getView. Only loadColors moves
            // work to the query scheduler and back to the main thread.
            load.add(io.reactivex.Single.fromCallable(new Callable<List<ColorEntry>>() {
                @Override
                public List<ColorEntry> call() throws Exception {
                    return result.getMakeupColors();
                }
            }).flatMap(list -> {
                result.cancelTask();
                return !CollectionUtils.isEmpty(list) ? io.reactivex.Single.just(list) :
                        loadColors(position);
            }).subscribe(
                    lipColors -> {
                        List<ColorEntry> displayList = new ArrayList<>();
                        if (!CollectionUtils.isEmpty(lipColors)) {
                            displayList.addAll(lipColors);
                        }
                        result.setMakeupColors(displayList);
                        // Exactly two colors are drawn with loadDrawableAsync. Any other count,
                        // including none, falls back to a texture of the palette's first color,
                        // which getColor(position) returns.
                        if (!CollectionUtils.isEmpty(displayList) && displayList.size() == 2) {
                            result.loadDrawableAsync(displayList);
                        } else {
                            result.loadTexture(context3, getColor(position));
                        }
                    }, throwable -> {
                        // A failed load also falls back to the single-color texture, so the swatch
                        // still shows the palette's first color.
                        result.loadTexture(context3, getColor(position));
                    }));
        }

        // Stores the view so the next getView for this palette id reuses it.
        viewCache.put(paletteId, result);
        return result;

    }

    /**
     * Like the base version, appends the mode's default palette when PanelDataCenter knows it and
     * no entry in data has the same color set. It also gives up when that palette's color list is
     * empty or its size is not colorCount.
     */
    @Override
    protected void addTemplates(List<YMKPrimitiveData.PaletteData> data, BeautyMode beautyMode) {
        String paletteId = MakeupSpecManager.getInstance().getDefaultPaletteId(beautyMode);
        if (!itemNames.contains(paletteId)) {
            if (PanelDataCenter.hasPalette(paletteId)) {
                PaletteData template = PanelDataCenter.getPaletteById(paletteId);
                final List<ColorEntry> lipColors = PanelDataCenter.getColorsOfPalette(template);
                if (CollectionUtils.isEmpty(lipColors) || lipColors.size() != colorCount) {
                    return;
                }
                for (PaletteData curr : data) {
                    if (SkuUnit2.isSameColorSet(PanelDataCenter.getColorsOfPalette(curr), curr.getIndex(), lipColors, template.getIndex())) {
                        return;
                    }
                }
                data.add(template);
            }
        }
    }

    /**
     * Returns the cached view for the id, or a new swatch built on the hair-dye item layout; an
     * empty id always gets a fresh view without a cache lookup.
     */
    private ColorSwatchView getOrCreateView(String id) {
        if (TextUtils.isEmpty(id)) {
            return new ColorSwatchView(context, R.layout.hair_dye_color_select_items);
        }

        ColorSwatchView result = viewCache.get(id);

        if (result == null) {
            result = new ColorSwatchView(context, R.layout.hair_dye_color_select_items);
        }

        return result;
    }

    int getColorCount() {
        return colorCount;
    }

    void dispose() {
        for (io.reactivex.disposables.CompositeDisposable load : colorLoads.values()) {
            load.dispose();
        }
        colorLoads.clear();
    }

    /**
     * Goes through getItemAt, so a selected position of 0 yields PaletteData.EMPTY.
     */
    PaletteData getSelectedItem() {
        return getItemAt(getSelectedPosition());
    }

    /**
     * blockingGet holds the calling thread until PanelDataCenter returns the palette's colors. The
     * colors come back in a new list, which is empty when there are none.
     */
    List<ColorEntry> collectColors(PaletteData paletteData) {

        final List<ColorEntry> result = new ArrayList<>();
        final List<ColorEntry> lipColors = PanelDataCenter.getColorsAsync(paletteData).blockingGet();
        if (!CollectionUtils.isEmpty(lipColors)) {
            result.addAll(lipColors);
        }
        return result;
    }

    /**
     * Returns the adapter position of the palette with this id, compared ignoring case: data index
     * i maps to position i + 1, so a match at index 2 gives 3. Returns 0 when the id or data is
     * empty, and -1 when no palette matches.
     */
    int getIndexByName(String paletteId) {
        if (!TextUtils.isEmpty(paletteId) && !CollectionUtils.isEmpty(data)) {
            for (int i = 0; i < data.size(); i++) {
                PaletteData paletteData = data.get(i);
                if (paletteData.getPaletteId().equalsIgnoreCase(paletteId)) {
                    return i + 1;
                }
            }
        } else {
            return 0;
        }
        return -1;
    }

    /**
     * Runs the color query on DatabaseAccessor.queryScheduler and delivers the result on the
     * Android main thread, where getView's subscriber updates the view.
     */
    private io.reactivex.Single<List<ColorEntry>> loadColors(final int position) {
        return PanelDataCenter.getColorsAsync(getItemAt(position))
                .subscribeOn(DatabaseAccessor.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Position 0, a negative position or one past the end gives PaletteData.EMPTY; otherwise
     * position 3, for example, reads data index 2.
     */
    private PaletteData getItemAt(int position) {
        return CollectionUtils.isEmpty(data) || position <= 0 || position > data.size() ? PaletteData.EMPTY :
                data.get(position - 1);
    }
}
