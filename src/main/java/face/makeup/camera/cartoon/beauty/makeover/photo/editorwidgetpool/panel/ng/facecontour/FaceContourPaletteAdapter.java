/*
 * Builds and binds the face-contour palette list. setItems lays out a default row first. Then, for
 * each palette, it adds a PALETTE header the first time that id appears, followed by one row that
 * is SUB_PALETTE, or NONE for Palette.NONE. onBindViewHolder names each row through SkuManager3.
 * For sub-palette rows it also draws the chosen colors through a new ColorChooser and writes an
 * accessibility description from the row's offset to its header. updateSubPalette, isModified and
 * revertColors set, test and clear per-row color overrides. listSelectedFiles turns the selected
 * row into the patterns to apply.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facecontour;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultColorAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.ColorChooser;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FaceContourPaletteAdapter extends DefaultColorAdapter<ColorItemAdapter.ColorItem, FaceContourPaletteAdapter.PaletteViewHolder> {

	/**
	 * Shared by every holder and keyed by drawable resource id. create first tries the base
	 * cache's loader, then a direct decode of the resource, and finally a 1x1 blank bitmap. Every
	 * branch returns a bitmap object, so a resource that cannot be decoded yields the blank one
	 * rather than none.
	 */
	public static final com.pf.common.cache.BitmapCache<Integer> BITMAP_CACHE = new com.pf.common.cache.BitmapCache<Integer>(64) {
		@Override
		protected Bitmap create(@NonNull final Integer resId) {
			final Bitmap bitmap = super.create(resId);
			if (Bitmaps.isValid(bitmap)) {
				return bitmap;
			}
			Bitmap someBitmap = BitmapFactory.decodeResource(Globals.getInstance().getResources(), resId);
			if (Bitmaps.isValid(someBitmap)) {
				return someBitmap;
			}
			return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
	};

	@Override
	protected ColorItemAdapter.ColorItem createItem(SkuUnit2.Palette palette) {
		// Routes the base adapter's item creation through createPaletteItem, so those items get
		// the same NONE or SUB_PALETTE typing that setItems uses.
		return createPaletteItem(palette);
	}

	public FaceContourPaletteAdapter(Activity activity) {
		// Every ViewType is registered as a factory, so the ordinals returned by getItemViewType
		// line up with these layouts.
		this(activity, Arrays.asList(ViewType.values()));
	}

	public FaceContourPaletteAdapter(Activity activity, List<? extends RecyclerAdapter.ViewTypeFactory<PaletteViewHolder>> viewTypes) {
		super(activity, viewTypes, false);
	}

	public void onBindViewHolder(PaletteViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		// isSelected compares against getCurrentPosition and only affects the name visibility
		// below; the activated state comes from isSelectedAt instead.
		final boolean isSelected = position == getCurrentPosition();
		holder.itemView.setActivated(isSelectedAt(position));

		boolean featureEnabled;
		PaletteItem item = (PaletteItem) getItem(position);
		// A palette with a description, shopping or more-info feature counts as feature-enabled.
		// When the brand preference is on, consultation mode must also be enabled.
		if(item.getPalette().hasDescription() || item.getPalette().isShoppingEnabled() || item.getPalette().isMoreInfoEnabled()){
			featureEnabled = true;
		} else{
			featureEnabled = false;
		}
		if(QuickLaunchPreferenceHelper.BrandPreference.isEnabled()){
			featureEnabled &= ConsultationModeUnit.getInstance().isEnabled();
		}
		holder.setContentDescription(getLabel(item));
		holder.setName(getName(item));
		// Runs after setName and so overrides its visibility choice. The name becomes GONE when it
		// is empty, or when this row is current and feature-enabled; for example, a selected
		// palette with shopping enabled shows no name.
		holder.setNameVisibility(TextUtils.isEmpty(getName(item)) || (isSelected && featureEnabled) ? View.GONE : View.VISIBLE);
		if (item.type == ViewType.SUB_PALETTE) {
			List<YMKPrimitiveData.ColorEntry> shownList;
			List<Integer> colorIndexList = item.getPalette().getColorIndexList();
			// Without a color index list every color entry is shown. Otherwise only the entries at
			// the listed indices are shown, in list order, and marker i is bound for each. For
			// example, indices [2, 0] show entries 2 and then 0, and the color picker cache is
			// checked for palette indices 2 and 0.
			if (CollectionUtils.isEmpty((Collection)colorIndexList)) {
				shownList = item.getColorEntries();
			} else {
				shownList = new ArrayList<>();
				for (int i = 0; i < colorIndexList.size(); i++) {
					int colorIndex = colorIndexList.get(i);
					shownList.add(item.getColorEntries().get(colorIndex));
					holder.bindMarker(i, item, colorIndex);
				}
			}
			holder.bindSubPalette(shownList);
			// In the order setItems builds, the header is added before the sub rows of its palette
			// id. If it is the earliest row with that id, position minus its index numbers the sub
			// row under it; for example, a header at 3 and this row at 4 gives 1.
			int mainPaletteIndex = indexOfPalette(item.getPalette().getId());
			final SkuUnit2.Palette palette = item.getPalette();
			final String colorDescriptions;
			colorDescriptions = SkuManager3.getInstance().getItemLongName(palette.getSkuId(), palette.getId(), SkuUnit2.isWhiteListed(palette.getSkuId()));
			// Falls back to the short item name when the long name is empty.
			String desc = TextUtils.isEmpty(colorDescriptions) ? SkuManager3.getInstance().getItemName(palette.getSkuId(), palette.getId(), SkuUnit2.isWhiteListed(palette.getSkuId())) : colorDescriptions;
			// Reads as the shown color count, then the localized sub-palette word, then the row's
			// offset from its header.
			String subPaletteIndex = shownList.size() + Globals.getInstance().getString(R.string.accessibility_sub_palette) + (position - mainPaletteIndex);
			holder.setContentDescription(desc + " " + subPaletteIndex
					+ Globals.getInstance().getString(R.string.accessibility_button));
		}
	}

	@Override
	public void setItems(final Iterable<SkuUnit2.Palette> items) {
		// Row 0 is always defaultItem. visitedMainId makes only the first palette with a given id
		// get a header. For example, palettes A, A, B give: default, A header, A sub, A sub, B
		// header, B sub.
		final List panelItems = new ArrayList<>();
		final Collection<String> visitedMainId = new ArrayList<>();
		panelItems.add(defaultItem);
		for (final SkuUnit2.Palette palette : items) {
			if (!visitedMainId.contains(palette.getId())) {
				panelItems.add(new FaceContourPaletteAdapter.PaletteItem(palette, ViewType.PALETTE));
				visitedMainId.add(palette.getId());
			}
			panelItems.add(createPaletteItem(palette));
		}

		replaceItems(panelItems);
	}

	@Override
	public int getItemViewType(final int position) {
		// describeItem here is the base class's boolean test, and rows it flags use the NONE
		// layout. Any other row takes the type stored on its PaletteItem, so such rows must hold a
		// PaletteItem.
		return describeItem(position) ? ViewType.NONE.ordinal() : ((PaletteItem) getItem(position)).type.ordinal();
	}

	@NonNull
	protected PaletteItem createPaletteItem(@NonNull SkuUnit2.Palette palette) {
		// Compares by reference, so only the Palette.NONE instance itself gets a NONE row; every
		// other palette becomes a sub-palette row.
		return palette == SkuUnit2.Palette.NONE ? new PaletteItem(palette, ViewType.NONE) : new PaletteItem(palette, ViewType.SUB_PALETTE);
	}

	@NonNull
	public static String getLabel(@NonNull final ColorItemAdapter.ColorItem item) {
		SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN.toString();
		// The name lookup is keyed by the palette's SKU id and the item's guid, with the
		// white-list flag derived from that SKU id.
		final String skuId = item.getPalette().getSkuId();
		final String typeId = item.getGuid();
		return SkuManager3.getInstance().getItemName(skuId, typeId, SkuUnit2.isWhiteListed(skuId));
	}

	@NonNull
	public static String getItemDescription(@NonNull final ColorItemAdapter.ColorItem item) {
		final String skuId = item.getPalette().getSkuId();
		return SkuManager3.getInstance().getItemLongName(skuId, item.getGuid(), SkuUnit2.isWhiteListed(skuId));
	}

	@NonNull
	public static String getName(@NonNull final ColorItemAdapter.ColorItem item) {
		SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN.toString();
		final String skuId = item.getPalette().getSkuId();
		final String typeId = item.getGuid();
		return SkuManager3.getInstance().getItemName(skuId, typeId, SkuUnit2.isWhiteListed(skuId));
	}

	/**
	 * Returns the index of the first row whose palette id equals mainPaletteId, or -1 if there is
	 * none. indexOf searches again by equals, so it returns the earliest item that is equal to the
	 * matched one.
	 */
	public int indexOfPalette(final String mainPaletteId) {
		for (ColorItemAdapter.ColorItem item : items) {
			if (item.getPalette().getId().equals(mainPaletteId)) {
				return items.indexOf(item);
			}
		}
		return -1;
	}

	/**
	 * Update the sub palette according to given mainPaletteId.
	 *
	 * @param updatedColorList the new colors of the sub palettes
	 * @param mainPaletteId the id of the main palette whose sub palettes are updated
	 */
	void updateSubPalette(List<YMKPrimitiveData.ColorEntry> updatedColorList, String mainPaletteId) {
		// Every SUB_PALETTE row with that palette id gets the same list; headers and NONE rows are
		// left untouched. A single notify after the loop covers all the changes.
		for(int i=0;i<getDataCount();i++){
			PaletteItem item = (PaletteItem) getItem(i);
			if (item.type == ViewType.SUB_PALETTE && mainPaletteId.equals(item.getPalette().getId())) {
				item.setColors(updatedColorList);
			}
		}
		notifyItemsChanged();
	}

	/**
	 * True when the row at position shows colors set on it by updateSubPalette rather than its
	 * palette's own.
	 */
	boolean isModified(int position) {
		// Compares using List equals, so an override with the same entries in the same order
		// counts as unmodified; an invalid position gives false.
		return isValidPosition(position) && !getItem(position).getColors().equals(getItem(position).getSkuItem().getColorEntries());
	}

	/**
	 * Drops the colors set on every row, so each shows its palette's own colors again.
	 */
	void revertColors() {
		for (int i = 0; i < getDataCount(); i++) {
			getItem(i).setColors(null);
		}
		notifyItemsChanged();
	}

	@Override
	public List<SkuUnit2.Pattern2> listSelectedFiles(@NonNull final SkuUnit2 panel) {
		// With nothing selected, the result is an empty list rather than the panel's patterns.
		final int currentPosition = getSelectedPosition();
		if (currentPosition == NO_POSITION) {
			return Collections.emptyList();
		}
		List<SkuUnit2.Pattern2> data = new ArrayList<>();
		// A panel whose sub types include HIGHLIGHT searches highlight patterns, and any other
		// panel searches contour ones. The combined contour-and-highlight position is added in
		// both cases, so patterns tagged for both are found either way.
		final int lookType = panel.getSubTypes().contains(ItemSubType.HIGHLIGHT) ?
				TemplateConsts.PatternPosition.HIGHLIGHT.getValue() : TemplateConsts.PatternPosition.CONTOUR.getValue();
		final int facePatternType = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
		List<Integer> positions = Arrays.asList(lookType, facePatternType);

		// Pattern guids come from the selected palette's look guid and its color indices, filtered
		// to the two positions above.
		final List<String> selectedMaterialIdList = PanelDataCenter.getPatternGuids(getItem(currentPosition).getPalette().getData().getGuid(), getItem(currentPosition).getPalette().getColorIndices(), positions, null);

		if (!CollectionUtils.isEmpty((Collection)selectedMaterialIdList)) {
			for (String materialId : selectedMaterialIdList) {
				data.add(new SkuUnit2.Pattern2(panel.getSku(), materialId));
			}
		}

		// If no pattern ids were found, the panel's own patterns are returned instead.
		return data.isEmpty() ? panel.getPatterns() : data;
	}

	/**
	 * The ordinals of these constants are the view-type ints, so their order fixes the number each
	 * layout gets.
	 */
	enum ViewType implements RecyclerAdapter.ViewTypeFactory<PaletteViewHolder> {
		NONE {
			@Override
			public PaletteViewHolder createViewHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent) {
				View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_face_contour_none, parent, false);
				return new PaletteViewHolder(rootView);
			}
		},
		PALETTE{
			@Override
			public PaletteViewHolder createViewHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent) {
				View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_face_contour, parent, false);
				return new PaletteViewHolder(rootView);
			}
		},
		SUB_PALETTE{
			@Override
			public PaletteViewHolder createViewHolder(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent) {
				View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_face_contour_sub_palette, parent, false);
				return new PaletteViewHolder(rootView);
			}
		}
	}

	public static class PaletteViewHolder extends ColorItemAdapter.ColorViewHolder {
		/**
		 * There are only two marker ids, so bindMarker accepts shown positions 0 and 1, and the
		 * one-color case hides the second marker.
		 */
		private static final List<Integer> markerIds = ImmutableList.of(R.id.colorPickerAdjustMarkerIndex1, R.id.colorPickerAdjustMarkerIndex2);

		private final TextView nameView = (TextView) findView(R.id.itemName);
		private View multiColorView = findView(R.id.paletteMultiColor);
		private ColorChooser subPalette;

		public PaletteViewHolder(@NonNull final View rootView) {
			this(rootView, true);
		}

		public PaletteViewHolder(@NonNull final View rootView, boolean managed) {
			super(rootView, managed);
		}

		/**
		 * An empty name makes the label INVISIBLE, which keeps its space; setNameVisibility may
		 * change this to GONE afterwards.
		 */
		public void setName(CharSequence name) {
			if (TextUtils.isEmpty(name)) {
				nameView.setVisibility(View.INVISIBLE);
			} else {
				nameView.setVisibility(View.VISIBLE);
				nameView.setText(name);
			}
		}

		public void setNameVisibility(int visibility) {
			if(nameView != null) {
				nameView.setVisibility(visibility);
			}
		}

		/**
		 * colorIndex is the position in the shown list and picks the marker view. index is the
		 * color's position in the palette and is used for the color picker cache lookup. The
		 * marker is visible only when that cache holds a color for this SKU, palette and index.
		 */
		private void bindMarker(final int colorIndex, @NonNull PaletteItem item, final int index) {
			findView(markerIds.get(colorIndex)).setVisibility(
					ColorPickerCache.getInstance().hasColor(item.getPalette().getSkuId(),item.getPalette().getId(), index) ?
							View.VISIBLE : View.INVISIBLE);
		}

		void bindSubPalette(@NonNull final List<YMKPrimitiveData.ColorEntry> colorList) {
			// A new ColorChooser is built on every bind, with one chooser id per shown color, so
			// colorList.size() must not exceed CHOOSER_IDS.size().
			subPalette = new ColorChooser.Builder(multiColorView)
					.setColorIds(ColorChooser.CHOOSER_IDS.subList(0, colorList.size()))
					.setExtraIds(Collections.emptyList())
					.setColorDrawable(new BitmapDrawable(Globals.getInstance().getResources(), BITMAP_CACHE.get(R.drawable.colorbtn_eyeshadow_color)))
					.setShineDrawable(new BitmapDrawable(Globals.getInstance().getResources(), BITMAP_CACHE.get(R.drawable.colorbtn_eyeshadow_color_shine)))
					.build()
					.init();

			if (multiColorView != null) {
				multiColorView.setVisibility(View.VISIBLE);
			}
			if (subPalette != null) {
				subPalette.setColors(colorList);
				// With a single color, the second chooser button and the second marker are hidden,
				// because the layout has two slots.
				if (colorList.size() == 1) {
					subPalette.getView().findViewById(R.id.colorChooser2).setVisibility(View.GONE);
					findView(markerIds.get(1)).setVisibility(View.GONE);
				}
			}
		}

		// Colors are bound through bindSubPalette.
		@Override
		public void updateChildren(List<YMKPrimitiveData.ColorInfo> colors) {
		}
	}

	/**
	 * Adds a fixed ViewType to the base color item. The adapter reads this type directly to choose
	 * the layout and to decide on sub-palette binding.
	 */
	public static final class PaletteItem extends ColorItemAdapter.ColorItem {
		private final ViewType type;

		public PaletteItem(@NonNull final SkuUnit2.Palette palette, @NonNull final ViewType type) {
			super(palette);
			this.type = type;
		}
	}
}
