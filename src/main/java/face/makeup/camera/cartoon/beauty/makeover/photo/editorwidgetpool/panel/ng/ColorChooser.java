/*
 * Binds a row of color slot views, found by id in one root view, plus optional arrow views beside
 * them, and drives their colors, texture images, number labels, selection and arrows. The Builder
 * collects ids, drawables, text styling and initial data; build() runs the constructor, which
 * wraps each slot view in a ColorItem, hides every arrow, then applies the initial colors and, if
 * any, the initial image URLs. Selection is kept only in each slot view's activated state, so
 * select, clearSelection and getSelectedIndex all write or read View.setActivated. A tap clears
 * the selection and the arrows before the listener runs; in single-choice mode the tapped slot is
 * activated again first.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.collect.ImmutableList;
import com.makeramen.roundedimageview.RoundedImageView;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import w.RoundedColorView;
import w.StrokeTextView;

/**
 * 색상 선택 뷰
 */
public final class ColorChooser {
    /**
     * Default slot ids in display order; slots(...) also looks up each id's position here to pick
     * the arrow at the same position in ARROW_IDS.
     */
    public static final List<Integer> CHOOSER_IDS = ImmutableList.of(
            R.id.colorChooser1,
            R.id.colorChooser2,
            R.id.colorChooser3,
            R.id.colorChooser4,
            R.id.colorChooser5);

    /**
     * Default arrow ids, parallel to CHOOSER_IDS: entry i is the arrow that showArrow(i) makes
     * visible beside slot i.
     */
    public static final List<Integer> ARROW_IDS = ImmutableList.of(
            R.id.colorArrow1,
            R.id.colorArrow2,
            R.id.colorArrow3,
            R.id.colorArrow4,
            R.id.colorArrow5);

    /**
     * Root view searched for every slot and arrow id; getView and getRootView both return it.
     */
    private final View view;
    /**
     * setColors draws this into a slot's texture view when the entry is not active, and
     * activeBackground when it is.
     */
    private final Drawable normalBackground;
    private final Drawable activeBackground;
    private final BitmapTransformation bitmapTransform;
    private final int textFillColor;
    private final int textStrokeColor;
    /**
     * One item per chooser id, in id order; the list is unmodifiable, so its size is fixed at
     * construction and bounds every index used by select and setColors.
     */
    private final List<ColorItem> items;
    /**
     * Arrow views in arrow-id order; when empty, showArrow returns without showing anything.
     */
    private final List<View> arrows;
    /**
     * When true, the click handler activates the tapped slot again after clearing every slot.
     */
    private final boolean singleChoice;
    /**
     * Last non-empty list passed to setColors, kept so refresh can redraw it; it starts empty, so
     * refresh before any colors were set does nothing.
     */
    private List<? extends YMKPrimitiveData.ColorEntry> shownEntries = Collections.emptyList();

    private ColorChooser(Builder builder) {
        view = builder.view;

        textFillColor = builder.textFillColor;
        textStrokeColor = builder.textStrokeColor;
        normalBackground = builder.normalBackground;
        activeBackground = builder.activeBackground;
        bitmapTransform = builder.bitmapTransform;

        singleChoice = builder.singleChoice;
        items = createItems(builder);
        arrows = findViews(builder.arrowIds);

        // Arrows start INVISIBLE; colors are drawn next and URLs last, so a loaded image replaces
        // the background drawable that setColors put into the same texture view.
        hideArrows();
        setColors(builder.initialEntries);
        // An empty URL list is skipped because setImageUrls would otherwise hide every slot, as no
        // slot index is below a size of zero.
        if (!builder.initialUrls.isEmpty()) {
            setImageUrls(view.getContext(), builder.initialUrls);
        }
    }

    /**
     * Builds one item per chooser id in order; the disabled check looks at the item just added at
     * index i, so the flag follows the id. Example: ids [a, b, c] with disabled [b] disable item 1
     * only.
     */
    private List<ColorItem> createItems(Builder builder) {
        List<ColorItem> list = new ArrayList<>();
        for (int i = 0; i < builder.chooserIds.size(); i++) {
            int id = builder.chooserIds.get(i);
            list.add(createItem(view.findViewById(id), i, builder));
            if (builder.disabledIds.contains(id)) {
                list.get(i).view.setEnabled(false);
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * A click handler is attached only when a listener was given. With numbers on, slot i is
     * labelled i + 1, so the third slot shows "3"; ColorItem ignores the text calls when the slot
     * layout has no stroke text view.
     */
    private ColorItem createItem(View itemView, final int index, final Builder builder) {
        ColorItem item = new ColorItem(itemView, builder.listener != null ? createClickListener(index, builder.listener) : null);
        if (builder.showNumbers) {
            item.setTextFillColor(textFillColor);
            item.setTextStrokeColor(textStrokeColor);
            item.setText(String.valueOf(index + 1));
            item.setTextHeightRatio(builder.textHeightRatio);
        }
        if (builder.bitmapTransform != null) {
            item.setBitmapTransform(builder.bitmapTransform);
        }
        return item;
    }

    /**
     * The tapped view's activated state is read before clearSelection wipes it, so the listener
     * learns whether that slot was already selected. Example: in single-choice mode, tapping the
     * selected slot 2 leaves slot 2 activated and calls onColorClick(2, true); without single
     * choice every slot ends up deselected.
     */
    private View.OnClickListener createClickListener(final int index, final OnColorClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean selected = view.isActivated();
                clearSelection();
                hideArrows();
                if (singleChoice) {
                    items.get(index).setSelected(true);
                }
                listener.onColorClick(index, selected);
            }
        };
    }

    /**
     * Looks up each id in the root view and keeps the results in the same order as the ids.
     */
    private List<View> findViews(Iterable<Integer> ids) {
        List<View> views = new ArrayList<>();
        for (int id : ids) {
            views.add(view.findViewById(id));
        }
        return Collections.unmodifiableList(views);
    }

    /**
     * Null or empty input returns early and leaves both the slots and shownEntries as they were.
     * Otherwise slot i takes entry i's color and a background picked by entry.isActive(); entries
     * past the slot count are ignored and slots past the entry count are hidden. Example: 5 slots
     * and 3 entries show slots 0 to 2 and set slots 3 and 4 to GONE.
     */
    public void setColors(List<? extends YMKPrimitiveData.ColorEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        shownEntries = entries;
        for (int i = 0; i < items.size(); ++i) {
            ColorItem item = items.get(i);

            if (i < entries.size()) {
                final YMKPrimitiveData.ColorEntry entry = entries.get(i);

                item.show();
                item.setColor(entry.getColor());
                item.setImageDrawable(backgroundFor(entry.isActive()));
            } else {
                item.hide();
            }
        }
    }

    public void updateColors(List<? extends YMKPrimitiveData.ColorEntry> entries) {
        setColors(entries);
    }

    /**
     * Shows the last colors given to setColors again, with their backgrounds.
     */
    public void refresh() {
        setColors(shownEntries);
    }

    /**
     * Slot i loads URL i into its texture view; a null or empty URL leaves that slot's visibility
     * and image untouched, and slots past the list size are hidden. Example: 5 slots with [u0, "",
     * u2] load slots 0 and 2, leave slot 1 as it was, and hide slots 3 and 4.
     */
    public void setImageUrls(Context context, List<String> urls) {
        for (int i = 0; i < items.size(); ++i) {
            ColorItem item = items.get(i);

            if (i < urls.size()) {
                final String url = urls.get(i);

                if (!TextUtils.isEmpty(url)) {
                    item.show();
                    item.loadImage(context, url);
                }
            } else {
                item.hide();
            }
        }
    }

    /**
     * Clears every slot, then activates one; selected must be a valid item index or List.get
     * throws. Arrows are not changed.
     */
    public void select(int selected) {
        clearSelection();
        items.get(selected).setSelected(true);
    }

    public void selectColor(int selected) {
        select(selected);
    }

    /**
     * Starts with no selection and no arrow.
     */
    public ColorChooser init() {
        reset();
        return this;
    }

    /**
     * Returns the first activated slot, or -1 when none is; after a tap outside single-choice mode
     * this is -1.
     */
    public int getSelectedIndex() {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The flag is the entry's active state: true picks activeBackground, false picks
     * normalBackground; either is null if the builder never set it.
     */
    private Drawable backgroundFor(boolean showArrow) {
        return showArrow ? activeBackground : normalBackground;
    }

    /**
     * All arrows are hidden first, so at most one is visible afterwards; when arrows exist,
     * selected must be a valid index into them.
     */
    public void showArrow(int selected) {
        hideArrows();
        if (arrows.isEmpty()) {
            return;
        }
        arrows.get(selected).setVisibility(View.VISIBLE);
    }

    public void reset() {
        clearSelection();
        hideArrows();
    }

    public void clearSelection() {
        for (ColorItem item : items) {
            item.setSelected(false);
        }
    }

    /**
     * INVISIBLE keeps each arrow's layout space, so hiding arrows does not shift the slots; hidden
     * slots use GONE instead.
     */
    private void hideArrows() {
        for (View image : arrows) {
            image.setVisibility(View.INVISIBLE);
        }
    }

    public View getView() {
        return view;
    }

    public View getRootView() {
        return view;
    }

    /**
     * index is the slot position; selected is whether that slot was activated before the tap.
     */
    public interface OnColorClickListener {
        void onColorClick(int index, boolean selected);
    }

    /**
     * isLocked is true when the tapped slot was already the selected one.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(int activeColorIndex, boolean isLocked);
    }

    /**
     * Wraps one slot view and the child views found inside it by fixed ids. Only colorView is used
     * without a null check, so a slot layout must contain it whenever setColors runs.
     */
    private static final class ColorItem {

        private final View view;
        private final RoundedColorView colorView;
        private final RoundedImageView textureView;
        private final StrokeTextView strokeText;
        private BitmapTransformation bitmapTransform;

        public ColorItem(View itemView, View.OnClickListener listener) {
            view = itemView;
            if (listener != null) {
                view.setOnClickListener(listener);
            }
            colorView = itemView.findViewById(R.id.colorView);
            textureView = itemView.findViewById(R.id.textureImageView);
            strokeText = itemView.findViewById(R.id.strokeText);
        }

        /**
         * Selection is the view's activated state, which getSelectedIndex reads back.
         */
        public void setSelected(boolean selected) {
            view.setActivated(selected);
        }

        public boolean isSelected() {
            return view.isActivated();
        }

        public void show() {
            view.setVisibility(View.VISIBLE);
        }

        /**
         * GONE takes the slot out of layout, so the remaining visible slots close up.
         */
        public void hide() {
            view.setVisibility(View.GONE);
        }

        public void setColor(int color) {
            colorView.setColor(color);
        }

        public void setImageDrawable(Drawable drawable) {
            if (textureView != null) {
                textureView.setImageDrawable(drawable);
            }
        }

        /**
         * The current drawable is captured as the placeholder before the view is cleared, so the
         * old image stays on screen until Glide cross-fades to the new one; the optional
         * transform, such as CircleCrop from setRound, is added to the same options. Without a
         * texture view nothing is loaded.
         */
        public void loadImage(Context context, String url) {
            if (textureView != null) {
                RequestOptions placeHolder =
                        new RequestOptions()
                                .placeholder(textureView.getDrawable());

                if (bitmapTransform != null) {
                    placeHolder.transform(bitmapTransform);
                }
                textureView.setImageBitmap(null);

                Glide.with(context)
                        .load(url)
                        .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                        .apply(placeHolder)
                        .into(textureView);
            }
        }

        public void setTextHeightRatio(float ratio) {
            if (strokeText != null) {
                strokeText.setTextHeightRatio(ratio);
            }
        }

        public void setTextFillColor(int color) {
            if (strokeText != null) {
                strokeText.setTextFillColor(color);
            }
        }

        public void setTextStrokeColor(int color) {
            if (strokeText != null) {
                strokeText.setTextStrokeColor(color);
            }
        }

        public void setText(String text) {
            if (strokeText != null) {
                strokeText.setText(text);
            }
        }

        public void setBitmapTransform(BitmapTransformation transform) {
            bitmapTransform = transform;
        }
    }

    /**
     * Collects settings for one chooser; most methods forward to a few setters under other names.
     * Each build() call wraps the same views again and resets their click handlers.
     */
    public static final class Builder {

        private final View view;
        private OnColorClickListener listener;
        private boolean showNumbers;
        private Drawable normalBackground;
        private Drawable activeBackground;
        private BitmapTransformation bitmapTransform;
        /**
         * Default number text colors; withDefaults writes the same values back.
         */
        private int textFillColor = Color.parseColor("#FF3A3A3A");
        private int textStrokeColor = Color.parseColor("#99FFFFFF");
        /**
         * Slot and arrow ids default to the shared parallel lists; the setters replace them with
         * immutable copies, which reject null elements.
         */
        private List<Integer> chooserIds = CHOOSER_IDS;
        private List<Integer> arrowIds = ARROW_IDS;
        /**
         * Passed unchanged to each slot's stroke text view, and only when numbers are enabled.
         */
        private float textHeightRatio = 0.4f;
        private boolean singleChoice;
        /**
         * Ids of slots to disable; an id that is not among the chooser ids has no effect.
         */
        private List<Integer> disabledIds = Collections.emptyList();
        private List<YMKPrimitiveData.ColorEntry> initialEntries = Collections.emptyList();
        private List<String> initialUrls = Collections.emptyList();

        public Builder(View view) {
            this.view = view;
        }

        public Builder setListener(OnColorClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enableNumbers() {
            this.showNumbers = true;
            return this;
        }

        public Builder setNormalBackground(Drawable normalBackground) {
            this.normalBackground = normalBackground;
            return this;
        }

        public Builder setActiveBackground(Drawable activeBackground) {
            this.activeBackground = activeBackground;
            return this;
        }

        public Builder setChooserIds(Collection<Integer> ids) {
            this.chooserIds = ImmutableList.copyOf(ids);
            return this;
        }

        public Builder setArrowIds(Collection<Integer> ids) {
            this.arrowIds = ImmutableList.copyOf(ids);
            return this;
        }

        public Builder setTextHeightRatio(float ratio) {
            this.textHeightRatio = ratio;
            return this;
        }

        public Builder setBitmapTransform(BitmapTransformation bitmapTransform) {
            this.bitmapTransform = bitmapTransform;
            return this;
        }

        public Builder setOnColorClickListener(OnColorClickListener listener) {
            return setListener(listener);
        }

        /**
         * Adapts the selected-listener to the click interface, passing the index and the
         * earlier-selection flag straight through; null clears any listener already set.
         */
        public Builder listener(final OnColorSelectedListener listener) {
            return setListener(listener == null ? null : new OnColorClickListener() {
                @Override
                public void onColorClick(int index, boolean selected) {
                    listener.onColorSelected(index, selected);
                }
            });
        }

        /**
         * The slot views, by id (see CHOOSER_IDS); the chooser has one item per id. Typed
         * Collection<?> so that an untyped empty list (Collections.emptyList()) takes the more
         * specific colours overload below, as the palette browser means it.
         */
        @SuppressWarnings("unchecked")
        public Builder setColors(Collection<?> ids) {
            return setChooserIds((Collection<Integer>) ids);
        }

        /** The colors the slots show once built, as setSelected (the palette browser passes none yet). */
        public Builder setColors(List<YMKPrimitiveData.ColorEntry> entries) {
            return setSelected(entries);
        }

        /** The slot views by id (see CHOOSER_IDS), with the arrows beside them (ARROW_IDS runs parallel). */
        public Builder slots(Collection<Integer> ids) {
            // Each id must be one of CHOOSER_IDS, since its position there picks the arrow; an
            // unknown id makes indexOf return -1 and ARROW_IDS.get throw. Example: [colorChooser2,
            // colorChooser4] gives arrows [colorArrow2, colorArrow4].
            List<Integer> arrows = new ArrayList<>();
            for (int id : ids) {
                arrows.add(ARROW_IDS.get(CHOOSER_IDS.indexOf(id)));
            }
            return setChooserIds(ids).setArrowIds(arrows);
        }

        public Builder setViewIds(Collection<Integer> ids) {
            return setChooserIds(ids);
        }

        public Builder setColorIds(Collection<Integer> ids) {
            return setChooserIds(ids);
        }

        /**
         * The arrow views beside the slots, by id.
         */
        public Builder setSecondaryColors(Collection<Integer> ids) {
            return setArrowIds(ids);
        }

        public Builder setTextures(Collection<Integer> ids) {
            return setArrowIds(ids);
        }

        public Builder setExtraIds(Collection<Integer> ids) {
            return setArrowIds(ids);
        }

        /**
         * Slots with these ids are shown disabled.
         */
        public Builder disabledSlots(Collection<Integer> ids) {
            this.disabledIds = ImmutableList.copyOf(ids);
            return this;
        }

        /**
         * The colors the slots show once built (see ColorChooser.setColors); empty keeps the
         * layout's colors.
         */
        public Builder setSelected(List<YMKPrimitiveData.ColorEntry> entries) {
            this.initialEntries = entries;
            return this;
        }

        public Builder colors(List<YMKPrimitiveData.ColorEntry> entries) {
            return setSelected(entries);
        }

        /**
         * Texture images the slots show once built (see ColorChooser.setImageUrls).
         */
        public Builder setEmptyColors(List<String> urls) {
            // Entry i is loaded into slot i; the constructor skips this step when the list is
            // empty.
            this.initialUrls = urls;
            return this;
        }

        /**
         * A tapped slot stays selected.
         */
        public Builder singleChoice() {
            this.singleChoice = true;
            return this;
        }

        public Builder enableSingleSelect() {
            return singleChoice();
        }

        public Builder normalBackground(Drawable drawable) {
            return setNormalBackground(drawable);
        }

        public Builder setFirstDrawable(Drawable drawable) {
            return setNormalBackground(drawable);
        }

        public Builder setPlainDrawable(Drawable drawable) {
            return setNormalBackground(drawable);
        }

        public Builder setColorDrawable(Drawable drawable) {
            return setNormalBackground(drawable);
        }

        public Builder colorMask(Drawable drawable) {
            return setNormalBackground(drawable);
        }

        public Builder setBackground(Drawable drawable) {
            return setNormalBackground(drawable);
        }

        public Builder shineBackground(Drawable drawable) {
            return setActiveBackground(drawable);
        }

        public Builder setShine(Drawable drawable) {
            return setActiveBackground(drawable);
        }

        public Builder setSecondDrawable(Drawable drawable) {
            return setActiveBackground(drawable);
        }

        public Builder setShineDrawable(Drawable drawable) {
            return setActiveBackground(drawable);
        }

        public Builder shineMask(Drawable drawable) {
            return setActiveBackground(drawable);
        }

        public Builder setShineBackground(Drawable drawable) {
            return setActiveBackground(drawable);
        }

        /**
         * Numbered slots in the default text colors.
         */
        public Builder useDefaultStyle() {
            return withDefaults().enableNumbers();
        }

        public Builder enableAdjustMarker() {
            return enableNumbers();
        }

        /**
         * The default text colors.
         */
        public Builder withDefaults() {
            this.textFillColor = Color.parseColor("#FF3A3A3A");
            this.textStrokeColor = Color.parseColor("#99FFFFFF");
            return this;
        }

        public Builder setRatio(float ratio) {
            return setTextHeightRatio(ratio);
        }

        public Builder setAdjustMarkerPosition(float ratio) {
            return setTextHeightRatio(ratio);
        }

        /**
         * Slot images are cropped to a circle.
         */
        public Builder setRound() {
            // A new CircleCrop on each call; it affects only images loaded from URLs, not the
            // colors or the background drawables.
            return setBitmapTransform(new CircleCrop());
        }

        public Builder setCornerTransform(BitmapTransformation transform) {
            return setBitmapTransform(transform);
        }

        /**
         * Slot backgrounds are always drawn; the swatch modes need nothing more.
         */
        public Builder enableBackground() {
            return this;
        }

        public Builder multiColorMode() {
            return this;
        }

        /**
         * All settings are read once, in the constructor; builder changes made after this do not
         * reach the built chooser.
         */
        public ColorChooser build() {
            return new ColorChooser(this);
        }
    }
}
