/*
 * Grid adapter listing eye-shadow palettes for one category at a time, where title rows span two
 * columns and palette rows one. selectCategory starts a background PaletteLoadTask that reads
 * either the user's own palettes or SKU palettes with a given color count from skuUnit, then
 * replaces the items on the UI thread and completes a future the caller can wait on. Each item
 * picks its own view type (title, single-color or multi-color previewer), and onBindViewHolder
 * passes drawables, title, colors and name to holders that override only the setters they use.
 * removeItem re-inserts the "my palette" title row around deletions so the heading stays in front
 * of the palettes.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.PanelItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.ColorChooser;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class PaletteBrowserAdapter extends PanelItemAdapter<PaletteBrowserAdapter.BrowserItem, PaletteBrowserAdapter.PaletteViewHolder>
{
    /**
     * Both drawables are shared by every palette row and become the first and second drawables of
     * each row's ColorChooser.
     */
    private final Drawable firstDrawable;
    private final Drawable secondDrawable;
    private final SkuUnit2 skuUnit;

    /**
     * One lookup instance is reused; the caller attaches it to its GridLayoutManager through
     * getSpanSizeLookup.
     */
    private final BrowserSpanSizeLookup spanSizeLookup = new BrowserSpanSizeLookup();

    /**
     * Starting at UNDEFINED means the first selectCategory with any real category triggers a load.
     */
    private EyeShadowPanel.PaletteCategory category = EyeShadowPanel.PaletteCategory.UNDEFINED;
    /**
     * Null until the first load starts; repeated selection of the same category hands back this
     * same future.
     */
    private ListenableFuture<Boolean> pendingLoad;

    PaletteBrowserAdapter(Activity activity, Drawable firstDrawable, Drawable secondDrawable, SkuUnit2 skuUnit)
    {
        super(activity, Arrays.asList(ViewType.values()));

        this.firstDrawable = firstDrawable;
        this.secondDrawable = secondDrawable;
        this.skuUnit = skuUnit;
    }

    ListenableFuture<Boolean> selectCategory(EyeShadowPanel.PaletteCategory category)
    {
        // Selecting the current category returns the existing future without reloading; selecting
        // UNDEFINED before any load returns null, because pendingLoad is still unset.
        if (category == this.category) {
            return pendingLoad;
        }

        this.category = category;
        // The category is recorded before loading finishes, so getCategory reports the new one at
        // once.
        pendingLoad = loadPalettes(category);

        return pendingLoad;
    }

    EyeShadowPanel.PaletteCategory getCategory()
    {
        return category;
    }

    @Override
    public void onBindViewHolder(PaletteViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        BrowserItem item = getItem(position);
        // bindDrawables must come before bindColors, because color holders create their
        // ColorChooser there and bindColors then uses it; title rows treat the palette calls as
        // no-ops.
        holder.bindDrawables(firstDrawable, secondDrawable);
        holder.setTitle(item.getRowTitle());
        holder.setTitleColor(item.getTitleColor());
        holder.bindColors(item.getPalette().getColorEntries());
        holder.setPaletteName(item.getPaletteName());
    }

    @Override
    public final void removeItem(int position)
    {
        String prevTitle = "";

        // found is true only when the removed row is the first title row. The name of the palette
        // after it is saved (or the one after that, if the next row is a title or past the end).
        // For [Title, a, b], removeItem(0) saves "a", removes the title to leave [a, b], finds "a"
        // at 0 and re-inserts the title there, giving [Title, a, b] again. Removing a palette row
        // saves no name, so only the removal and removeEmptyTitle apply.
        final boolean found = getTitleIndex() == position;
        if (found) {
            prevTitle = getPaletteNameAt(position + 1);
            if (TextUtils.isEmpty(prevTitle)) {
                prevTitle = getPaletteNameAt(position + 2);
            }
        }

        // The position must be valid; List.remove throws for an index outside the list.
        items.remove(position);

        removeEmptyTitle();

        if (!TextUtils.isEmpty(prevTitle)) {
            int index = findTitlePosition(prevTitle);
            insertTitleAt(index);
        }

        // One refresh after all the list edits, so the view sees the removal and any title move
        // together.
        notifyItemsChanged();
    }

    private String getPaletteNameAt(int position)
    {
        // Title rows and positions at or past the end give "", which is how removeItem skips over
        // them.
        if (position < getItemCount() && (getItem(position).getViewType() != ViewType.TITLE.ordinal())) {
            // This reads the raw palette name whatever its source, unlike
            // PaletteItem.getPaletteName, which shows names only for downloaded palettes.
            return ((YMKPrimitiveData.PaletteData) getItem(position).getPalette().getData()).getName();
        }

        return "";
    }

    private boolean isMyPaletteEmpty()
    {
        // Wraps all of skuUnit's own palettes just to test whether there are none.
        return getMyPalettes().isEmpty();
    }

    private void removeEmptyTitle()
    {
        if (isMyPaletteEmpty()) {
            if (!items.isEmpty()) {
                // Only position 0 is checked, and the title must match the built "my palette" text
                // case-insensitively before it is dropped.
                if (getItem(0).getViewType() == ViewType.TITLE.ordinal() && getItem(0).getRowTitle().equalsIgnoreCase(getMyPaletteTitle())) {
                    items.remove(0);
                }
            }
        }
    }

    /**
     * The position of the first title row, or -1 when the list has none.
     */
    private int getTitleIndex()
    {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).getViewType() == ViewType.TITLE.ordinal()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The position of the palette row with the given name, or -1 when no row has it.
     */
    private int findTitlePosition(String paletteName)
    {
        for (int i = 0; i < getItemCount(); i++) {
            // TextUtils.equals also accepts null; with duplicate names the first matching palette
            // wins, so the title goes in front of it.
            if (TextUtils.equals(getPaletteNameAt(i), paletteName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the "my palette" title row in front of the given position; a negative position adds
     * nothing.
     */
    private void insertTitleAt(int position)
    {
        // A position equal to the size appends the title at the end.
        if (position >= 0 && position <= items.size()) {
            ((List<BrowserItem>) items).add(position, new BrowserItem.TitleItem(getMyPaletteTitle()));
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // Each item reports a ViewType ordinal, which lines up with the order of the factory list
        // handed to the base constructor.
        return getItem(position).getViewType();
    }

    private ListenableFuture<Boolean> loadPalettes(EyeShadowPanel.PaletteCategory category)
    {
        // The task holds the adapter only weakly, so a running load does not keep it alive.
        PaletteLoadTask task = new PaletteLoadTask(this, category);
        task.execute();
        return task.future;
    }

    private static String getString(int id)
    {
        return Globals.getAppContext().getString(id);
    }

    private static String getMyPaletteTitle()
    {
        // The title is two resource strings plus a fixed cap, such as "<my palette> (<maximum>:
        // 100)"; removeEmptyTitle matches against this same text.
        return getString(R.string.beautifier_my_palette) + " (" + getString(R.string.common_maximum) + ": 100)";
    }

    private List<BrowserItem> getMyPalettes()
    {
        // Called both on the background thread in doInBackground and on the calling thread through
        // removeEmptyTitle.
        final List<SkuUnit2.Palette> list = skuUnit.getPalettes();

        List<BrowserItem> items = new ArrayList();
        for (SkuUnit2.Palette palette : list) {
            items.add(new BrowserItem.PaletteItem(palette));
        }

        return items;
    }

    private List<BrowserItem> getPalettesByColorCount(int colorCount)
    {
        List<BrowserItem> items = new ArrayList();

        // Only SKU palettes from perfectMetadata with exactly this color count are listed.
        final List<SkuUnit2.Palette> list = skuUnit.getSkuPalettes(SkuManager3.perfectMetadata, colorCount);
        for (SkuUnit2.Palette palette : list) {
            items.add(new BrowserItem.PaletteItem(palette));
        }

        return items;
    }

    GridLayoutManager.SpanSizeLookup getSpanSizeLookup()
    {
        return spanSizeLookup;
    }

    private class BrowserSpanSizeLookup extends GridLayoutManager.SpanSizeLookup
    {
        BrowserSpanSizeLookup()
        {
            // GridLayoutManager may then reuse the span indexes it computed instead of recomputing
            // them on every layout pass.
            setSpanIndexCacheEnabled(true);
        }

        @Override
        public int getSpanSize(int position)
        {
            // An invalid position is logged and given span 1 instead of throwing during layout.
            if (!isValidPosition(position)) {
                Log.logException("PaletteBrowserAdapter", "BrowserSpanSizeLookup#getSpanSize", new Throwable("position " + position + " is invalid, item count: " + getItemCount()));
                return 1;
            }

            // Titles span 2 and palettes 1; the base BrowserItem would return 0.
            return getItem(position).getSpanSize();
        }
    }

    enum ViewType implements RecyclerAdapter.ViewTypeFactory<PaletteViewHolder>
    {
        TITLE
                {
                    @Override
                    public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        // Each factory inflates its own layout from the parent's context and
                        // ignores the inflater argument.
                        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_browser_title, parent, false);
                        return new PaletteViewHolder.TitleHolder(v);
                    }
                },

        PALETTE_SINGLE_COLOR
                {
                    @Override
                    public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_color_previewer_single_color, parent, false);
                        return new PaletteViewHolder.SingleColorHolder(v);
                    }
                },

        PALETTE_MULTI_COLOR
                {
                    @Override
                    public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_color_previewer_multi_color, parent, false);
                        return new PaletteViewHolder.MultiColorHolder(v);
                    }
                };
    }

    static class PaletteViewHolder extends ColorItemAdapter.ColorViewHolder
    {
        public PaletteViewHolder(View view)
        {
            super(view);
        }

        /**
         * The base setters do nothing, so each subclass overrides only what its layout can show
         * and ignores the rest.
         */
        public void bindDrawables(Drawable otherMode, Drawable selectedColor)
        {
        }

        public void bindColors(List<YMKPrimitiveData.ColorEntry> colors)
        {
        }

        public void setTitleColor(int titleColor)
        {
        }

        public void setTitle(String title)
        {
        }

        public void setPaletteName(String paletteName)
        {
        }

        static class TitleHolder extends PaletteViewHolder
        {
            private final TextView titleView = (TextView) findView(R.id.titleTextView);

            public TitleHolder(View view)
            {
                super(view);
            }

            @Override
            public void setTitle(String title)
            {
                if (TextUtils.isEmpty(title)) {
                    titleView.setVisibility(View.INVISIBLE);
                } else {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(title);
                }
            }

            @Override
            public void setTitleColor(int titleColor)
            {
                titleView.setTextColor(titleColor);
            }
        }

        static class ColorChooserHolder extends PaletteViewHolder
        {
            /**
             * Null until bindDrawables builds it, which is why onBindViewHolder calls that first.
             */
            ColorChooser colorChooser;
            private final TextView paletteName = (TextView) findView(R.id.colorPreviewerPaletteName);

            public ColorChooserHolder(View view)
            {
                super(view);
            }

            @Override
            public void bindColors(List<YMKPrimitiveData.ColorEntry> colors)
            {
                colorChooser.setColors(colors);
            }

            @Override
            public void setPaletteName(String paletteName)
            {
                this.paletteName.setText(paletteName);
            }
        }

        static class SingleColorHolder extends ColorChooserHolder
        {
            SingleColorHolder(View view)
            {
                super(view);
            }

            @Override
            public void bindDrawables(Drawable otherMode, Drawable selectedColor)
            {
                // A new ColorChooser is built on every bind, tied to one swatch view, and starts
                // empty until bindColors fills it.
                colorChooser = new ColorChooser.Builder(itemView)
                        .setFirstDrawable(otherMode)
                        .setSecondDrawable(selectedColor)
                        .setViewIds(ImmutableList.of(R.id.colorChooser1))
                        .setColors(Collections.emptyList())
                        .build();
            }
        }

        static class MultiColorHolder extends ColorChooserHolder
        {
            MultiColorHolder(View view)
            {
                super(view);
            }

            @Override
            public void bindDrawables(Drawable otherMode, Drawable selectedColor)
            {
                // Unlike the single-color holder, no view ids are given, so the builder works from
                // the row view alone.
                colorChooser = new ColorChooser.Builder(itemView)
                        .setFirstDrawable(otherMode)
                        .setSecondDrawable(selectedColor)
                        .setColors(Collections.emptyList())
                        .build();
            }
        }

    }

    static class BrowserItem extends ColorItemAdapter.ColorItem
    {
        public BrowserItem(SkuUnit2.Palette palette)
        {
            super(palette);
        }

        /**
         * Base defaults for an item of no particular kind: view type -1, span 0 and empty texts;
         * the subclasses override the ones they need.
         */
        public int getViewType()
        {
            return -1;
        }

        public int getSpanSize()
        {
            return 0;
        }

        public String getRowTitle()
        {
            return "";
        }

        public int getTitleColor()
        {
            return 0;
        }

        String getPaletteName()
        {
            return "";
        }

        /**
         * A heading row spanning both columns.
         */
        static class TitleItem extends BrowserItem
        {
            private final String title;

            TitleItem(String title)
            {
                super(SkuUnit2.Palette.NONE);
                this.title = title;
            }

            @Override
            public int getViewType()
            {
                return ViewType.TITLE.ordinal();
            }

            @Override
            public int getSpanSize()
            {
                return 2;
            }

            @Override
            public String getRowTitle()
            {
                return title;
            }
        }

        static class PaletteItem extends BrowserItem
        {
            PaletteItem(SkuUnit2.Palette palette)
            {
                super(palette);
            }

            @Override
            public int getViewType()
            {
                // The color count chooses the layout: 1 color gives the single-color row and 2 to
                // 5 the multi-color row. Zero or more than five colors falls to TITLE, so such a
                // palette is drawn with the title layout.
                switch (getPalette().getColors().size()) {
                case 1:
                    return ViewType.PALETTE_SINGLE_COLOR.ordinal();

                case 2:
                case 3:
                case 4:
                case 5:
                    return ViewType.PALETTE_MULTI_COLOR.ordinal();

                default:
                    return ViewType.TITLE.ordinal();
                }
            }

            @Override
            String getPaletteName()
            {
                final YMKPrimitiveData.PaletteData data = (YMKPrimitiveData.PaletteData) getPalette().getData();
                // Only downloaded palettes show a name; palettes from any other source show an
                // empty name.
                if (data.getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD) {
                    return data.getName();
                }

                return "";
            }

            @Override
            public int getSpanSize()
            {
                return 1;
            }
        }
    }

    private static final class PaletteLoadTask extends AsyncTask<Void, Void, List<BrowserItem>>
    {
        /**
         * Set to true only in deliverResult; if the adapter has been collected, the future is
         * never completed.
         */
        final SettableFuture<Boolean> future = SettableFuture.create();

        private final Reference<PaletteBrowserAdapter> adapterRef;
        private final EyeShadowPanel.PaletteCategory category;

        private PaletteLoadTask(PaletteBrowserAdapter adapter, EyeShadowPanel.PaletteCategory category)
        {
            this.adapterRef = new WeakReference(adapter);
            this.category = category;
        }

        @Override
        protected List<BrowserItem> doInBackground(Void... params)
        {
            // Runs off the UI thread; a collected adapter gives a null result instead of a list.
            final PaletteBrowserAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // A color count of zero means the user's own palettes
                return category.colorCount == 0 ? adapter.getMyPalettes() : adapter.getPalettesByColorCount(category.colorCount);
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<BrowserItem> items)
        {
            // onPostExecute runs on the UI thread, so the items are replaced there.
            deliverResult(items);
        }

        protected void deliverResult(List<BrowserItem> items)
        {
            PaletteBrowserAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }

            // A cleared weak reference stays cleared, so if the adapter is still reachable here,
            // doInBackground also saw it and items is not null.
            adapter.replaceItems(items);
            future.set(true);
        }
    }

}
