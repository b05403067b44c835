/*
 * Drives the hair dye colour bar: a scrollable row whose slot 0 is the existing "original" view
 * and whose later slots are two-colour choosers, one per palette, plus a hidden recycler row of
 * replacement colours. setPalettes rebuilds the slots and, once the palettes preload, fills each
 * chooser's ColorSelection. selectIndex, selectItem and selectPalette move the selected slot,
 * which is kept in selectedIndex and mirrored by each slot's activated state. Tapping a colour
 * inside a chooser opens the recycler row with that slot's colours; picking one there rewrites
 * that colour in the slot's selection, redraws its thumbnails and sends a copy to the change
 * listener. The change and switch listeners receive copies of a ColorSelection, not the slot's own
 * object.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.hairdye;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.pf.common.AppContext;
import com.pf.common.glide.transform.CornerTransformation;
import com.pf.common.rx.RxObservers;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.HairDyeCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.ColorChooser;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

final class HairDyePanel2
{
    private final EditViewActivity.Host host;
    private final View rootView;
    private final Drawable shineDrawable;
    private final Drawable plainDrawable;
    /**
     * Slot i matches child i of colorContainer: slot 0 wraps the container's first child and
     * setPalettes appends each chooser view in slot order, which scrollToChild relies on.
     */
    private final List<Slot> items = new ArrayList<>();
    private View colorWidgets;
    private HorizontalScrollView chooserScroll;
    private ViewGroup colorContainer;
    private View colorSwitchButton;
    private HairDyeColorAdapter adapter;
    private RecyclerView colorRecycler;
    /**
     * -1 means no slot is selected; 0 is the original slot, 1 and up are choosers.
     */
    private int selectedIndex = -1;
    private boolean hasAnimated;
    /**
     * The same value is used for all four sides of the chooser image corner transform.
     */
    private final float cornerRadius = 0.135F;
    private final CornerTransformation cornerTransform =
            new CornerTransformation(new RectF(cornerRadius, cornerRadius, cornerRadius, cornerRadius));
    private OnColorChangeListener changeListener;
    private OnSwitchListener switchListener;
    private OnIndexChangeListener indexChangeListener;

    HairDyePanel2(EditViewActivity.Host host, View rootView)
    {
        this.host = host;
        // The field holds the perfectStyleWidgets subview, not the view passed in, so every later
        // lookup searches that subtree.
        this.rootView = rootView.findViewById(R.id.perfectStyleWidgets);
        Resources resources = rootView.getResources();

        shineDrawable = resources.getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
        plainDrawable = resources.getDrawable(R.drawable.colorbtn_eyeshadow_color);

        // Order matters: bindColorContainer reads chooserScroll set by bindViews, and
        // setupRecycler attaches the adapter that setupAdapter creates.
        bindViews();
        bindColorContainer();
        setupAdapter();
        setupRecycler();
    }

    private View getRootView()
    {
        return rootView;
    }

    private void bindViews()
    {
        chooserScroll = getRootView().findViewById(R.id.chooserWidgets);
        colorWidgets = getRootView().findViewById(R.id.colorWidgets);
        colorSwitchButton = getRootView().findViewById(R.id.colorSwitchButton);
        colorSwitchButton.setOnClickListener(view -> HairDyePanel2.this.onSwitchClicked(view));

        View titleClose = getRootView().findViewById(R.id.colorWidgetsCloseBtn);
        titleClose.setOnClickListener(v -> HairDyePanel2.this.onCloseClicked(v));
    }

    private void onSwitchClicked(View v)
    {
        if (switchListener != null)
            switchListener.onSwitch(getSelection());
    }

    private void onCloseClicked(View v)
    {
        // Re-applying the current index deselects every slot and reselects the same one, which
        // also clears its chooser's colour highlight and scrolls it back into view.
        selectIndex(selectedIndex);
        setColorVisibility(View.INVISIBLE);
    }

    private void bindColorContainer()
    {
        // always the first child
        View child = chooserScroll.getChildAt(0);
        // A HorizontalScrollView holds one direct child; that child is the row the slot views live
        // in.
        colorContainer = (ViewGroup) child;
    }

    private void setupAdapter()
    {
        adapter = new HairDyeColorAdapter(host.getActivity(), plainDrawable, shineDrawable);
        // Only taps on COLOR items in the recycler are routed to handleColorSelected.
        adapter.setViewTypeClickListener(HairDyeColorAdapter.ViewType.COLOR.ordinal(), this::handleColorSelected);

        // The default hair dye colours are read on the database scheduler and handed to the
        // adapter on the main thread, so the recycler starts with them until a chooser colour is
        // tapped.
        Single.fromCallable(() -> loadHairDyeItems()).subscribeOn(
                DatabaseAccessor.queryScheduler)
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(RxObservers.wrap(
                HairDyePanel2.this::onItemsLoaded));
    }

    private boolean handleColorSelected(RecyclerAdapter.TriggerEvent evt)
    {
        int position = evt.getItemPosition();
        // A tap on the already selected row changes nothing and sends no notification; both paths
        // return true.
        if (position == adapter.getSelectedPosition())
        {
            return true;
        }
        adapter.setSelectedPosition(position);

        HairDyeColorAdapter.ColorItem item = adapter.getItem(position);

        // Only the entry at the slot's selected colour index is replaced; see
        // replaceSelectedColor.
        getCurrentItem().getSelection().replaceSelectedColor(item.getColor());

        updateSelectedColors();
        notifyChange();
        return true;
    }

    private void onItemsLoaded(List<YMKPrimitiveData.ColorEntry> loaded) throws Exception
    {
        adapter.setColors(loaded);
    }

    private static List<YMKPrimitiveData.ColorEntry> loadHairDyeItems()
    {
        return PanelDataCenter.getDefaultColors(BeautyMode.HAIR_DYE);
    }

    private void setupRecycler()
    {
        colorRecycler = getRootView().findViewById(R.id.colorRecyclerView);
        colorRecycler.setAdapter(adapter);
    }

    private Slot getCurrentItem()
    {
        Slot item;
        // With nothing selected, a fresh chooser is inflated on each call, so its selection starts
        // as a copy of DEFAULT and is not kept in items.
        if (selectedIndex == -1)
        {
            View v = LayoutInflater.from(getRootView().getContext())
                    .inflate(R.layout.item_palette_color_chooser_hair_dye, null);
            ColorChooser palette = createPaletteWidget(v, selectedIndex);
            item = new Slot.ChooserSlot(palette);
        }
        else
        {
            item = items.get(selectedIndex);
        }
        return item;
    }

    private void selectIndex(int index)
    {
        // Every slot is cleared first so at most one slot shows as selected.
        deselectAll();

        selectedIndex = index;

        // The index is stored even when no slot is marked, so -1 leaves the bar with no selection;
        // a non-negative index must be below items.size().
        if (items.isEmpty() || index <= -1)
            return;

        Slot slot = items.get(index);

        slot.setSelected(true);

        scrollToChild(index);
    }

    private void scrollToChild(int index)
    {
        View child = colorContainer.getChildAt(index);
        // Centres the child in the scroll view, e.g. left 300, width 100 and scroll width 400 give
        // 300 + 50 - 200 = 150.
        double offset = child.getLeft() + child.getWidth() * 0.5 - chooserScroll.getWidth() * 0.5;
        chooserScroll.smoothScrollTo((int)offset, 0);
    }

    private void deselectAll()
    {
        for (Slot s : items)
        {
            s.setSelected(false);
        }
    }

    private void setColorVisibility(int visibility)
    {
        colorWidgets.setVisibility(visibility);

        // Hiding the colour row also drops the recycler's highlighted position.
        if (visibility != View.VISIBLE)
        {
            adapter.clearSelection();
        }

        // The switch button is shown exactly when the colour row is not visible.
        setSwitchVisibility(visibility == View.VISIBLE ?  View.INVISIBLE : View.VISIBLE);
    }

    private void setSwitchVisibility(int visibility)
    {
        colorSwitchButton.setVisibility(visibility);
    }

    private void notifyChange()
    {
        // Overrides the switch button that setColorVisibility may have just shown, because the
        // original slot has nothing to switch.
        if (isOriginalSelected())
        {
            setSwitchVisibility(View.INVISIBLE);
        }

        if (changeListener == null)
            return;

        // The listener gets a copy, so changes it makes don't reach the slot's selection.
        ColorSelection selection = new ColorSelection(getCurrentItem().getSelection());
        changeListener.onChange(selection);
    }

    void setOnColorChangeListener(OnColorChangeListener listener)
    {
        changeListener = listener;
    }

    void setOnColorIndexChangeListener(OnIndexChangeListener listener)
    {
        indexChangeListener = listener;
    }

    void setOnSwitchListener(OnSwitchListener listener)
    {
        switchListener = listener;
    }

    void reset()
    {
        selectIndex(0);
        // setColorVisibility makes the switch visible, so the next line must come after it to
        // leave the switch hidden.
        setColorVisibility(View.INVISIBLE);
        setSwitchVisibility(View.INVISIBLE);
    }

    boolean isOriginalSelected()
    {
        return selectedIndex == 0;
    }

    public void show(boolean firstShow)
    {
        setRootVisibility(View.VISIBLE);
        setScrollVisibility(View.VISIBLE);

        // For a chooser slot, its colour highlight is cleared to match the colour row being hidden
        // below.
        if (selectedIndex > -1 && selectedIndex != 0)
            items.get(selectedIndex).getPalette().clearSelection();

        setColorVisibility(View.INVISIBLE);


        // The left margin is applied once, on the first show that passes firstShow; hasAnimated
        // blocks it afterwards.
        if (!hasAnimated && firstShow)
        {
            hasAnimated = true;
            int leftMargin = ResourceUtils.getDimensionPixelSize(R.dimen.t117dp);
            setScrollLeftMargin(leftMargin);
        }
    }

    private void setScrollLeftMargin(int leftMargin)
    {
        // The cast assumes chooserScroll sits in a RelativeLayout; only the left margin changes
        // and setLayoutParams makes the new margin take effect.
        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams)chooserScroll.getLayoutParams();
            lp.setMargins(leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);
        chooserScroll.setLayoutParams(lp);
    }

    public void hide()
    {
        setRootVisibility(View.INVISIBLE);
        setColorVisibility(View.INVISIBLE);

        // Needed after setColorVisibility, which shows the switch when it hides the colour row.
        setSwitchVisibility(View.INVISIBLE);
    }

    void selectItem(SkuUnit2.Palette item, boolean excludeOriginal)
    {
        // If no id matches, excludeOriginal falls back to the first chooser, slot 1, when one
        // exists. Otherwise it falls back to -1, which clears every selection. The search starts
        // at 1 because the original slot has no palette item.
        int start = excludeOriginal && items.size() > 1 ? 1 : -1;
        int index = start;
        String id = item.getId();
        // Example: with slots [original, A, B] and the id of B, the loop stops at i = 2; the id
        // must not be null since equals is called on it.
        for (int i = 1; i < items.size(); i++)
        {
            Slot slot = items.get(i);
            String itemId = slot.getSelection().getItem().getId();
            if (id.equals(itemId))
            {
                index = i;
                break;
            }
        }
        selectIndex(index);
    }

    /**
     * Selects the chooser of the palette (the first chooser when none matches). With the default
     * intensity the chooser's colours go back to the palette's own colours.
     */
    void selectPalette(SkuUnit2.Palette item, boolean applyDefaultIntensity)
    {
        selectItem(item, true);
        // The bounds skip the original slot and the -1 fallback, neither of which has palette
        // colours to restore.
        if (applyDefaultIntensity && selectedIndex > 0 && selectedIndex < items.size())
        {
            items.get(selectedIndex).getSelection().setColors(item.getColorEntries());
            // Redraws the chooser thumbnails and hides the colour row.
            refreshItem(selectedIndex);
        }
    }

    /** Enables or disables every view of the unit (a locked colour can't be changed). */
    void setEnabled(boolean enabled)
    {
        setViewEnabled(getRootView(), enabled);
    }

    private static void setViewEnabled(View view, boolean enabled)
    {
        view.setEnabled(enabled);
        // Recurses depth first, so every descendant of the root gets the same enabled state.
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                setViewEnabled(group.getChildAt(i), enabled);
        }
    }

    public void setColors(Iterable<YMKPrimitiveData.ColorEntry> colors)
    {
        // Entries are copied into the current slot's selection, and only its thumbnails are
        // redrawn; no listener is told.
        getCurrentItem().getSelection().setColors(colors);

        updateSelectedColors();
    }

    void setPalettes(List<SkuUnit2.Palette> colors, io.reactivex.functions.Action disposed)
    {
        // The copy lets the first entry be dropped without changing the caller's list.
        List<SkuUnit2.Palette> palette = new ArrayList<>(colors);

        items.clear();

        // When the first palette has an empty data id it is dropped, so it gets no chooser slot.
        if (!CollectionUtils.isEmpty(palette) && TextUtils.isEmpty(palette.get(0).getData().getId()))
            palette.remove(0);

        int numColors = palette.size();

        // Each call rebuilds items, and slot 0 always wraps the container's existing first child.
        Slot.DefaultSlot originalColor = new Slot.DefaultSlot(colorContainer.getChildAt(0));
        originalColor.view.setOnClickListener(itemClickListener);
        items.add(0, originalColor);

        LayoutInflater r = (LayoutInflater) AppContext.get()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater the bar keeps only the original slot and the old chooser views stay
        // in the container.
        if (r == null)
            return;

        int index;
        ViewGroup container = colorContainer;
        int count = container.getChildCount();

        // Keeps the original view at child 0 and removes the choosers from the previous call.
        container.removeViews(1, count-1);
        // first view is "original"
        for (index = 1; index < numColors+1; index++)
        {
            // Inflated unattached and then added, so each chooser becomes the next child and its
            // child index equals its slot index.
            View v = r.inflate(R.layout.item_palette_color_chooser_hair_dye, colorContainer, false);

            colorContainer.addView(v);

            ColorChooser p = createPaletteWidget(v, index);

            Slot.ChooserSlot slot = new Slot.ChooserSlot(p);
            slot.cover.setOnClickListener(new PositionClickListener(index));

            items.add(slot);
        }

        // Chooser selections are filled only after the palettes preload; the disposed action runs
        // on success or failure, and errors go to the shared error consumer.
        HairDyePaletteAdapter.requestPreload(palette).doFinally(disposed).subscribe(() -> updateItems(numColors, palette), RxSchedulers.ERROR_CONSUMER);
    }

    private void updateItems(int numColors, List<SkuUnit2.Palette> palette) throws Exception
    {
        // Slot i takes palette i - 1 because slot 0 is the original, e.g. palettes [P, Q] fill
        // slot 1 with P and slot 2 with Q.
        for (int index = 1; index < numColors + 1; index++)
        {
            ColorSelection cs = items.get(index).getSelection();
            cs.setItem(palette.get(index-1));
            // -1 marks that no colour of the chooser has been picked yet.
            cs.setIndex(-1);
            cs.setColors(palette.get(index - 1).getColorEntries());

            refreshItem(index);
        }
    }

    private void refreshItem(int index)
    {
        // The original slot has no chooser, so for index 0 only the colour row is hidden.
        if (index != 0)
        {
            Slot slot = items.get(index);
            slot.getPalette().clearSelection();

            refreshColors(index);
        }

        setColorVisibility(View.INVISIBLE);
    }

    private void updateSelectedColors()
    {
        ColorSelection selection = getCurrentItem().getSelection();
        List<String> colors = toColorNames(selection.getColors());
        getCurrentItem().getPalette().setImageUrls(getRootView().getContext(), colors);
    }

    private void refreshColors(int index)
    {
        ColorSelection selection = items.get(index).getSelection();
        List<String> colors = toColorNames(selection.getColors());

        ColorChooser p = items.get(index).getPalette();

        p.setImageUrls(getRootView().getContext(), colors);
    }

    private static List<String> toColorNames(Iterable<YMKPrimitiveData.ColorEntry> list)
    {
        List<String> names = new ArrayList<>();

        for (YMKPrimitiveData.ColorEntry color : list)
        {
            // Order is kept, so thumbnail i belongs to colour i of the selection.
            String name = HairDyeCache.getThumbnailPath(color.getColorCode(), color.getColorVariant());
            names.add(name);
        }

        return names;
    }


    private void setRootVisibility(int visibility)
    {
        getRootView().setVisibility(visibility);
    }

    private void setScrollVisibility(int visibility)
    {
        chooserScroll.setVisibility(visibility);
    }

    ColorSelection getSelection()
    {
        return new ColorSelection(getCurrentItem().getSelection());
    }

    private final View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // A tap on the already selected original slot is ignored, so no repeated change is
            // sent.
            if (selectedIndex != 0)
            {
                selectIndex(0);
                setColorVisibility(View.INVISIBLE);
                notifyChange();
            }
        }
    };

    private ColorChooser createPaletteWidget(View v, final int position)
    {
        ColorChooser.OnColorClickListener l = new PalettePageListener(position);

        ColorChooser.Builder b = new ColorChooser.Builder(v);
        b.setOnColorClickListener(l);
        // Each chooser shows two colours, using the first two chooser ids.
        b.setColors(ColorChooser.CHOOSER_IDS.subList(0,2));
        b.setEmptyColors(Collections.<String>emptyList());
        b.setRound();
        b.setPlainDrawable(plainDrawable).setShineDrawable(shineDrawable);
        b.setCornerTransform(cornerTransform);

        return b.build();
    }

    private final class PositionClickListener implements View.OnClickListener
    {
        private final int position;

        PositionClickListener(int position)
        {
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            // Position is the slot index fixed when the chooser was created in setPalettes.
            selectIndex(position);
            setColorVisibility(View.INVISIBLE);
            notifyChange();
        }
    }

    private final class PalettePageListener implements ColorChooser.OnColorClickListener
    {
        private final int position;

        PalettePageListener(int position)
        {
            this.position = position;
        }

        @Override
        public void onColorClick(int index, boolean fromUserAction)
        {
            // The chooser passes whether the tapped color was already selected: a tap on another
            // color selects it and shows the color row, a tap on the selected one hides the row.
            boolean show = !fromUserAction;

            // Only when the row is to be shown is the colour highlighted in the chooser; otherwise
            // the highlight is left as the chooser set it.
            if (show)
            {
                Slot slot = items.get(position);
                slot.getPalette().selectColor(index);
            }

            setColorVisibility(show ? View.VISIBLE : View.INVISIBLE);

            ColorSelection selection = items.get(position).getSelection();
            // The index must be valid for the slot's colours, since isVisible and getSelectedId
            // read colors.get(index).
            selection.setIndex(index);
            // The recycler is masked when the picked colour is not visible.
            adapter.setMaskEnabled(!selection.isVisible());
            adapter.setColors(items.get(position).getSelection().getColors());
            // Finds the recycler position of the picked colour; the position is set even when it
            // is negative.
            final int current = adapter.describeItem(
                    items.get(position).getSelection().getSelectedId());
                adapter.setSelectedPosition(current);
            if (current >= 0)
            {
                // Posted so the scroll runs after the recycler has taken the new colours.
                colorRecycler.post(() -> {
                        HairDyePanel2.PalettePageListener.this.scrollToPosition(current);
                });
            }
            // Called without a null check, so the index listener must be set before any chooser
            // colour is tapped.
            indexChangeListener.onChange(index);
        }

        private void scrollToPosition(int current)
        {
            colorRecycler.scrollToPosition(current);
        }
    }

    interface OnIndexChangeListener
    {
        void onChange(int colorIndex);
    }

    interface OnColorChangeListener
    {
        void onChange(ColorSelection selection);
    }

    interface OnSwitchListener
    {
        void onSwitch(ColorSelection selection);
    }

    /**
     * One entry of the bar: the original view or a chooser, each with its own selection state.
     */
    abstract static class Slot
    {
        abstract ColorSelection getSelection();
        abstract void setSelected(boolean selected);
        abstract ColorChooser getPalette();

        final static class DefaultSlot extends Slot
        {
            private final View view;

            DefaultSlot(View view)
            {
                this.view = view;
            }

            @Override
            ColorSelection getSelection()
            {
                // Returns the shared DEFAULT instance, not a copy.
                return ColorSelection.DEFAULT;
            }

            @Override
            void setSelected(boolean selected)
            {
                view.setActivated(selected);
            }

            @Override
            ColorChooser getPalette()
            {
                // The original slot has no chooser, which is why callers skip index 0 before using
                // the palette.
                return null;
            }
        }

        final static class ChooserSlot extends Slot
        {
            private final ColorChooser palette;
            private final ColorSelection selection;
            private final View cover;

            ChooserSlot(ColorChooser palette)
            {
                // Starts from its own copy of DEFAULT so each chooser's edits stay separate.
                selection = new ColorSelection(ColorSelection.DEFAULT);
                this.palette = palette;
                cover = palette.getView().findViewById(R.id.colorChooserCover);
            }

            @Override
            ColorSelection getSelection()
            {
                return selection;
            }

            @Override
            ColorChooser getPalette()
            {
                return palette;
            }

            @Override
            void setSelected(boolean selected)
            {
                cover.setActivated(selected);
                // While selected, the cover stops handling taps, so PositionClickListener does not
                // fire again for that slot.
                cover.setClickable(!selected);
                // Clears the chooser's colour highlight whether the slot is being selected or
                // deselected.
                palette.clearSelection();
            }
        }
    }

    /**
     * Holds a palette, an owned list of colour entry copies and the index of the picked colour,
     * with -1 meaning none.
     */
    static final class ColorSelection
    {
        private SkuUnit2.Palette item;
        private final List<YMKPrimitiveData.ColorEntry> colors = new ArrayList<>();
        private int index;
        /**
         * Built from the NONE palette with its colours and index -1.
         */
        public static final ColorSelection DEFAULT = new ColorSelection(SkuUnit2.Palette.NONE);

        private ColorSelection(SkuUnit2.Palette item)
        {
            this.item = item;
            this.index = -1;
            setColors(item.getColorEntries());
        }

        /**
         * The palette reference is shared, while the index and colour entries are copied from the
         * source.
         */
        private ColorSelection(SkuUnit2.Palette item, ColorSelection source)
        {
            this.item = item;
            this.index = source.getIndex();
            setColors(source.getColors());
        }

        private ColorSelection(ColorSelection selection)
        {
            this(selection.getItem(), selection);
        }

        private void setItem(SkuUnit2.Palette item)
        {
            this.item = item;
        }

        public SkuUnit2.Palette getItem()
        {
            return item;
        }

        /** The palette this selection was made from. */
        public SkuUnit2.Palette getPalette()
        {
            return item;
        }

        private void setIndex(int index)
        {
            this.index = index;
        }

        private int getIndex()
        {
            return index;
        }

        private void setColors(Iterable<YMKPrimitiveData.ColorEntry> source)
        {
            colors.clear();
            for (YMKPrimitiveData.ColorEntry c : source)
                colors.add(new YMKPrimitiveData.ColorEntry(c));
        }

        /**
         * Returns fresh copies so callers can't change the stored entries.
         */
        public List<YMKPrimitiveData.ColorEntry> getColors()
        {
            List<YMKPrimitiveData.ColorEntry> list = new ArrayList<>();
            for (YMKPrimitiveData.ColorEntry c : colors)
            {
                list.add(new YMKPrimitiveData.ColorEntry(c));
            }
            return list;
        }

        private boolean isVisible()
        {
            return getSelectedColor().isVisible();
        }

        /**
         * Example: colours [A, B] with index 1 and colour C become [A, C]; with index -1 no entry
         * matches and the list is copied unchanged.
         */
        private void replaceSelectedColor(YMKPrimitiveData.ColorEntry color)
        {
            Collection<YMKPrimitiveData.ColorEntry> list = new ArrayList<>();
            for (int i = 0; i < colors.size(); i++)
            {
                YMKPrimitiveData.ColorEntry c = colors.get(i);
                if (index == i)
                {
                    c = new YMKPrimitiveData.ColorEntry(color);
                }
                list.add(new YMKPrimitiveData.ColorEntry(c));
            }
            setColors(list);
        }

        private String getSelectedId()
        {
            return getSelectedColor().getColorId();
        }

        private YMKPrimitiveData.ColorEntry getSelectedColor()
        {
            // Throws when index is -1 or past the end, so callers must set an index first.
            return colors.get(index);
        }
    }
}
