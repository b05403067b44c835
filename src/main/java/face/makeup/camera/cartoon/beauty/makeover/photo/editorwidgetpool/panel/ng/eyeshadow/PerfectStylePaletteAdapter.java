/*
 * Lists eye shadow palettes in a RecyclerView, each row either a plain "none" row or a color
 * chooser with a favorite button. Each PaletteItem keeps its SKU palette together with a
 * ShadowPalette, a favorite flag and the favorite button's visibility. When a parent adapter is
 * given, new items copy that state from the parent item with the same palette id. The shared
 * ShadowPaletteStore supplies the chooser colors and receives commit, color-pick and favorite
 * events from the rows. Tapping an unselected row's cover selects it, and only the selected row
 * responds to color taps and enables its favorite button.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultColorAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.ColorChooser;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeshadow.ShadowPaletteStore.ShadowPalette;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collections;

final class PerfectStylePaletteAdapter extends DefaultColorAdapter<PerfectStylePaletteAdapter.PaletteItem, PerfectStylePaletteAdapter.PaletteViewHolder>
{
  private final ShadowPaletteStore paletteController;
  private final PerfectStylePaletteAdapter parentAdapter;

  PerfectStylePaletteAdapter(Activity activity, ShadowPaletteStore paletteController, PerfectStylePaletteAdapter parentAdapter)
  {
    // Every ViewType is registered, and getItemViewType returns the enum ordinal, so the order of
    // the constants is the view type numbering.
    super(activity, Arrays.asList(PerfectStylePaletteAdapter.ViewType.values()));
    this.paletteController = paletteController;
    this.parentAdapter = parentAdapter;
  }

  @Override
  public void onBindViewHolder(PerfectStylePaletteAdapter.PaletteViewHolder holder, int position)
  {
    super.onBindViewHolder(holder, position);
    // Selection comes from the adapter's selected position, because items report themselves as not
    // selectable.
    boolean selected = position == selectedPosition();
    holder.bind(this, getItem(position), selected);
  }

  @Override
  protected PerfectStylePaletteAdapter.PaletteItem createItem(SkuUnit2.Palette skuPalette)
  {
    PerfectStylePaletteAdapter parent = this.parentAdapter;
    int position;
    PerfectStylePaletteAdapter.PaletteItem parentItem;
    // take over the state of the item with the same id in the parent adapter
    if ((parent != null) && ((position = parent.findDefaultPosition(skuPalette.getId())) >= 0))
      parentItem = this.parentAdapter.getItem(position);
    else
      parentItem = null;
    // Only the NONE sentinel, compared by identity, gets the NONE row; any other palette gets a
    // chooser row.
    return new PerfectStylePaletteAdapter.PaletteItem(skuPalette, skuPalette != SkuUnit2.Palette.NONE ? PerfectStylePaletteAdapter.ViewType.PALETTE : PerfectStylePaletteAdapter.ViewType.NONE, parentItem);
  }

  @Override
  public int getItemViewType(int position)
  {
    return getItem(position).viewType.ordinal();
  }

  /**
   * Applies every item's ShadowPalette, then redraws all rows so they show the applied state.
   */
  void releaseAll()
  {
    for (PerfectStylePaletteAdapter.PaletteItem item : this.items)
      item.commitPalette();
    notifyDataSetChanged();
  }

  /**
   * Matches against the SKU palette each item was created with, through a live list view over the
   * items rather than a copy; createItem treats a negative result as no match.
   */
  int findDefaultPosition(String skuId)
  {
    return SkuUnit2.indexOfId(new AbstractList<SkuUnit2.Palette>()
    {
      @Override
      public int size()
      {
        return PerfectStylePaletteAdapter.this.getItemCount();
      }

      @Override
      public SkuUnit2.Palette get(int index)
      {
        return PerfectStylePaletteAdapter.this.getItem(index).getPalette();
      }
    }
    , skuId);
  }

  /**
   * Out-of-range positions are ignored; otherwise the item drops its custom palette, favorite flag
   * and button visibility and its row is redrawn.
   */
  void resetItem(int position)
  {
    if ((position < 0) || (position >= getItemCount()))
      return;
    getItem(position).resetToDefault();
    notifyItemChanged(position);
  }

  public int indexOfSku(String skuId)
  {
    // Unlike findDefaultPosition, this matches against the palette each item currently holds.
    return SkuUnit2.indexOfId(new AbstractList<SkuUnit2.Palette>()
    {
      @Override
      public int size()
      {
        return PerfectStylePaletteAdapter.this.getItemCount();
      }

      @Override
      public SkuUnit2.Palette get(int index)
      {
        return PerfectStylePaletteAdapter.this.getItem(index).palette.getPalette();
      }
    }
    , skuId);
  }

  abstract static class PaletteViewHolder extends ColorItemAdapter.ColorViewHolder
  {
    public PaletteViewHolder(View view)
    {
      super(view);
    }

    abstract void bind(PerfectStylePaletteAdapter adapter, PerfectStylePaletteAdapter.PaletteItem item, boolean selected);

    static final class NoneViewHolder extends PerfectStylePaletteAdapter.PaletteViewHolder
    {
      public NoneViewHolder(View view)
      {
        super(view);
      }

      @Override
      void bind(PerfectStylePaletteAdapter adapter, PerfectStylePaletteAdapter.PaletteItem item, boolean selected)
      {
        // The none row only shows its selection through the activated state.
        this.itemView.setActivated(selected);
      }
    }

    static final class PaletteChooserHolder extends PerfectStylePaletteAdapter.PaletteViewHolder
    {
      private PerfectStylePaletteAdapter adapter;
      private PerfectStylePaletteAdapter.PaletteItem item;
      private final View colorChooserCover = findView(R.id.colorChooserCover);
      private ColorChooser chooser;
      private final View favoriteButton = findView(R.id.favoriteButton);
      private boolean selected;

      public PaletteChooserHolder(View view)
      {
        super(view);
        this.colorChooserCover.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            // Taps are ignored before the first bind or while the holder has no adapter position,
            // such as during removal.
            if ((PerfectStylePaletteAdapter.PaletteViewHolder.PaletteChooserHolder.this.adapter == null) || (PerfectStylePaletteAdapter.PaletteViewHolder.PaletteChooserHolder.this.getAdapterPosition() < 0))
              return;
            int position = PerfectStylePaletteAdapter.PaletteViewHolder.PaletteChooserHolder.this.getAdapterPosition();
            // The row is marked selected first, then the adapter moves its selection here, then
            // the store commits.
            PerfectStylePaletteAdapter.PaletteViewHolder.PaletteChooserHolder.this.notifyChosen();
            PerfectStylePaletteAdapter.PaletteViewHolder.PaletteChooserHolder.this.adapter.setSelectedPosition(position);
            PerfectStylePaletteAdapter.PaletteViewHolder.PaletteChooserHolder.this.adapter.paletteController.commit();
          }
        });
        this.favoriteButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            // The activated state is flipped first, so the store and the item both see the new
            // favorite value.
            view.setActivated(!view.isActivated());
            if (PerfectStylePaletteAdapter.PaletteViewHolder.PaletteChooserHolder.this.adapter != null)
            {
              ShadowPaletteStore store = PerfectStylePaletteAdapter.PaletteViewHolder.PaletteChooserHolder.this.adapter.paletteController;
              View button = view;
              PerfectStylePaletteAdapter.PaletteItem boundItem = PerfectStylePaletteAdapter.PaletteViewHolder.PaletteChooserHolder.this.item;
              store.toggleFavorite(button, boundItem);
            }
            if (PerfectStylePaletteAdapter.PaletteViewHolder.PaletteChooserHolder.this.item != null)
              PerfectStylePaletteAdapter.PaletteViewHolder.PaletteChooserHolder.this.item.setFavorite(view.isActivated());
          }
        });
      }

      /**
       * Shows this row as chosen before the adapter moves its selection here.
       */
      private void notifyChosen()
      {
        setSelectedState(true);
      }

      /**
       * Builds the chooser once per holder; it reads the store through adapter, so bind must set
       * adapter before calling this.
       */
      private void initChooser()
      {
        if (this.chooser != null)
          return;
        ColorChooser.OnColorClickListener listener = new ColorChooser.OnColorClickListener()
        {
          @Override
          public void onColorClick(int index, boolean alreadySelected)
          {
            // Color taps do nothing unless this row is selected, attached and bound.
            if ((!PerfectStylePaletteAdapter.PaletteViewHolder.PaletteChooserHolder.this.selected) || (PerfectStylePaletteAdapter.PaletteViewHolder.PaletteChooserHolder.this.getAdapterPosition() < 0) || (PerfectStylePaletteAdapter.PaletteViewHolder.PaletteChooserHolder.this.adapter == null) || (PerfectStylePaletteAdapter.PaletteViewHolder.PaletteChooserHolder.this.item == null))
              return;
            // Tapping a color that is already selected leaves the chooser unchanged, but the store
            // is still told, with false.
            boolean newlySelected = !alreadySelected;
            if (newlySelected)
            {
              PerfectStylePaletteAdapter.PaletteViewHolder.PaletteChooserHolder.this.chooser.selectColor(index);
              PerfectStylePaletteAdapter.PaletteViewHolder.PaletteChooserHolder.this.chooser.showArrow(index);
            }
            PerfectStylePaletteAdapter.PaletteViewHolder.PaletteChooserHolder.this.adapter.paletteController.notifyColorPicked(index, newlySelected);
          }
        };
        // The colors from the store are only the initial set; updateColor replaces them with the
        // item's palette on each bind.
        this.chooser = new ColorChooser.Builder(this.itemView).setListener(listener).colors(this.adapter.paletteController.colors).setSelected(Collections.emptyList()).build();
      }

      @Override
      void bind(PerfectStylePaletteAdapter adapter, PerfectStylePaletteAdapter.PaletteItem item, boolean selected)
      {
        this.adapter = adapter;
        this.item = item;
        // The item view itself is never shown as activated; selection is shown on the cover
        // instead.
        this.itemView.setActivated(false);
        initChooser();
        setSelectedState(selected);
        updateColor();
        bindFavorite(selected);
      }

      private void setSelectedState(boolean selected)
      {
        this.selected = selected;
        this.colorChooserCover.setActivated(selected);
        // Once the row is selected, its cover no longer takes clicks.
        this.colorChooserCover.setClickable(!selected);
        this.chooser.refresh();
      }

      private void updateColor()
      {
        this.chooser.setColors(this.item.palette.getColors());
        // A negative alpha index means no color is preselected in the chooser.
        if (this.item.getAlphaIndex() >= 0)
          this.chooser.selectColor(this.item.getAlphaIndex());
      }

      private void bindFavorite(boolean selected)
      {
        // size holds a View visibility constant, not a count; the default 8 is View.GONE, so the
        // button stays hidden until setSize changes it.
        this.favoriteButton.setVisibility(this.item.size);
        this.favoriteButton.setActivated(this.item.favorite);
        // The favorite button can only be pressed on the selected row.
        this.favoriteButton.setEnabled(selected);
      }
    }
  }

  static final class PaletteItem extends ColorItemAdapter.ColorItem
  {
    private boolean favorite;
    private ShadowPalette palette;
    // visibility of the favorite button
    private int size = 8;
    private final ViewType viewType;

    public PaletteItem(SkuUnit2.Palette skuPalette, ViewType viewType, PaletteItem parentItem)
    {
      super(skuPalette);
      this.viewType = viewType;
      if (parentItem != null)
      {
        // The parent's palette is copied and applied at once, so the new item starts from the
        // state already applied in the parent.
        this.palette = new ShadowPalette(parentItem.palette);
        this.palette.apply();
        this.size = parentItem.size;
        this.favorite = parentItem.favorite;
        return;
      }
      resetToDefault();
    }

    void resetToDefault()
    {
      // The default ShadowPalette is built with the item's own SKU palette in both positions.
      this.palette = new ShadowPalette(getPalette(), getPalette());
      this.size = 8;
      this.favorite = false;
    }

    void setPalette(ShadowPalette shadowPalette)
    {
      // A null argument falls back to the shared DEFAULT instance; any other value is stored as a
      // copy.
      this.palette = shadowPalette != null ? new ShadowPalette(shadowPalette) : ShadowPalette.DEFAULT;
    }

    ShadowPalette getShadowPalette()
    {
      return this.palette;
    }

    /**
     * Returns a new ShadowPalette, so changes to the result do not reach this item.
     */
    ShadowPalette copyPalette()
    {
      return new ShadowPalette(this.palette);
    }

    void createItem(SkuUnit2.Palette chosen)
    {
      // The new palette is built from the item's SKU palette, the chosen palette and the current
      // ShadowPalette.
      this.palette = new ShadowPalette(getPalette(), chosen, this.palette);
    }

    void commitPalette()
    {
      this.palette.apply();
    }

    int getAlphaIndex()
    {
      return this.palette.alphaIndex();
    }

    void setSize(int size)
    {
      this.size = size;
    }

    void setFavorite(boolean favorite)
    {
      this.favorite = favorite;
    }

    @Override
    public boolean isSelectable()
    {
      // Returning false keeps the base adapter from selecting items; selection is tracked by
      // position alone.
      return false;
    }
  }

  static enum ViewType
  implements RecyclerAdapter.ViewTypeFactory<PerfectStylePaletteAdapter.PaletteViewHolder>
  {
    NONE
    {
      @Override
      public PerfectStylePaletteAdapter.PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
      {
        // The layout is inflated from the parent's context, and attachToRoot is false because
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);
        return new PerfectStylePaletteAdapter.PaletteViewHolder.NoneViewHolder(view);
      }
    },
    PALETTE
    {
      @Override
      public PerfectStylePaletteAdapter.PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
      {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_color_chooser_perfect_style_with_favorite, parent, false);
        return new PerfectStylePaletteAdapter.PaletteViewHolder.PaletteChooserHolder(view);
      }
    }
  }
}
