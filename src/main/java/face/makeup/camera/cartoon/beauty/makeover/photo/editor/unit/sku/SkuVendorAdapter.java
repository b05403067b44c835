/*
 * Builds RecyclerView lists of SKU vendors for two screens, wrapping each SkuDefaults in a
 * VendorItem and handing the finished list to replaceItems. Ordering mostly goes through
 * sortVendors: names found in the cached product-name list come first in that list's order, and
 * the rest follow by name. Edit is a linear list with an optional Perfect entry first and a
 * separate layout for luxury vendors. Live is a paged grid that pads its last page with a hidden
 * sentinel and maps adapter positions to stored indexes through toGridPosition. Edit.luxuryIds and
 * Live's column count and default page size are static and shared by every instance.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ExclusiveModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.CustomerLogoFetcher;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ModifiedDateCacheUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ProductNameCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BaseItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The private constructor limits subclasses to the nested Edit and Live, each passing its own
 * ViewType constants as view factories.
 */
abstract class SkuVendorAdapter extends ItemListAdapter<SkuVendorAdapter.VendorItem, SkuVendorAdapter.SkuViewHolder> {
    private SkuVendorAdapter(Activity activity, final List<? extends RecyclerAdapter.ViewTypeFactory<SkuViewHolder>> viewTypes) {
        super(activity, viewTypes);
    }

    /**
     * Edit returns the stored item directly; Live maps the position through toGridPosition first.
     */
    public abstract VendorItem getVendorItem(final int position);

    /**
     * Scans items in stored order and returns the first index whose vendor name matches exactly,
     * case included, or -1 if none does.
     */
    public int indexOfVendorName(final String name) {
        for (int i = 0; i < getItemCount(); ++i) {
            if (getItem2(i).getItem().getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reorders the given collection in place, so it must support clear and addAll. Name matching
     * against the cache is case-sensitive, while the unmatched names sort ignoring case. Example:
     * with cache [B, A] and items A, c, B, b, the result is B, A, b, c.
     */
    static void sortVendors(Collection<SkuDefaults> itemList) {
        // read name array from cache
        final List<SkuDefaults> listedItems = new ArrayList<>();
        final List<SkuDefaults> unlistedItems = new ArrayList<>();
        final List<String> sortedNames = ProductNameCache.getInstance().getNames();
        for (SkuDefaults i : itemList) {
            if (sortedNames.contains(i.getName())) {
                listedItems.add(i);
            } else {
                unlistedItems.add(i);
            }
        }

        itemList.clear();
        final List<SkuDefaults> sorted = sortByExplicitOrder(listedItems, sortedNames);
        sortByName(unlistedItems);
        itemList.addAll(sorted);
        itemList.addAll(unlistedItems);
    }

    /**
     * Orders SKU entries by vendor the way sortVendors orders vendors: vendors named in the cached
     * list first, in that list's order, then the others by name ignoring case.
     */
    static void sortByVendor(List<SkuEntry> entries) {
        final List<String> sortedNames = ProductNameCache.getInstance().getNames();
        Collections.sort(entries, new Comparator<SkuEntry>() {
            @Override
            public int compare(SkuEntry entry1, SkuEntry entry2) {
                final int index1 = sortedNames.indexOf(entry1.getVendor());
                final int index2 = sortedNames.indexOf(entry2.getVendor());
                // Example with cache [X, Y]: X against Y compares indexes 0 and 1, so X first; Y
                // against Z returns -1 because only Y is listed; Z against a compares names
                // ignoring case, so a comes first.
                if (index1 >= 0 && index2 >= 0) {
                    return Integer.compare(index1, index2);
                } else if (index1 >= 0 || index2 >= 0) {
                    return index1 >= 0 ? -1 : 1;
                }
                return entry1.getVendor().compareToIgnoreCase(entry2.getVendor());
            }
        });
    }

    /**
     * Collections.sort is stable, so names that differ only in case keep their earlier relative
     * order.
     */
    private static void sortByName(List<SkuDefaults> unlistedItems) {
        Collections.sort(unlistedItems, new Comparator<SkuDefaults>() {
            @Override
            public int compare(SkuDefaults vendor1, SkuDefaults vendor2) {
                return vendor1.getName().compareToIgnoreCase(vendor2.getName());
            }
        });
    }

    /**
     * Returns a new immutable list and leaves listedItems unchanged. Ordering.explicit throws
     * IllegalArgumentException if sortedNames holds a duplicate, and comparing a name missing from
     * sortedNames throws ClassCastException; sortVendors passes only names it found in that list.
     */
    private static List<SkuDefaults> sortByExplicitOrder(List<SkuDefaults> listedItems, List<String> sortedNames) {
        return Ordering.explicit(sortedNames)
            .onResultOf(new Function<SkuDefaults, String>() {
                @Override
                public String apply(SkuDefaults vendor) {
                    return vendor.getName();
                }
            }).immutableSortedCopy(listedItems);
    }

    /**
     * The checkmark view is optional and is touched only when the layout has one; bind needs the
     * name and divider views to be present.
     */
    static class SkuViewHolder extends RecyclerAdapter.TriggerEvent {
        final TextView nameView;
        final View dividerView;
        final Typeface defaultTypeface;
        final View checkmarkView;
        SkuViewHolder(View itemView) {

            super(itemView);
            nameView = findView(R.id.skuItemVendorName);
            dividerView = findView(R.id.skuVendorItemBottomDivider);
            // Keeps the layout's own typeface so a reused holder can switch back from bold for a
            // non-luxury item.
            defaultTypeface = nameView!=null?nameView.getTypeface():null;
            checkmarkView = findView(R.id.checkmarkIcon);
        }

        void setCheckmarkVisible(final boolean visible){
            if (checkmarkView!=null) {
                checkmarkView.setVisibility(visible?View.VISIBLE:View.GONE);
            }
        }

        public void bind(VendorItem item, boolean showDivider) {
            nameView.setText(item.getItem().getName());
            nameView.setTypeface(isLuxury(item)? Typeface.DEFAULT_BOLD: defaultTypeface);
            dividerView.setVisibility(showDivider? View.VISIBLE: View.INVISIBLE);
        }

        /**
         * Bold applies only when the item is a luxury entry and the row view is activated; an
         * unactivated luxury row keeps the default typeface.
         */
        private boolean isLuxury(final VendorItem item){
            return item instanceof Edit.LuxuryItem && itemView.isActivated();
        }
    }

    /**
     * Edit marks wrapped vendors as perfect or luxury through subclasses, and Live uses one shared
     * instance as padding.
     */
    static class VendorItem extends BaseItemAdapter.BaseItem {
        private final SkuDefaults item;
        VendorItem(SkuDefaults vendor) {
            this.item = vendor;
        }
        public SkuDefaults getItem() { return item; }
    }

    /**
     * Linear vendor list whose view type comes from the item's subclass: Perfect, luxury or plain
     * vendor.
     */
    static class Edit extends SkuVendorAdapter{
        /**
         * getItemViewType returns a constant's ordinal, which equals its index in the values list
         * passed to the super constructor.
         */
        enum ViewType implements RecyclerAdapter.ViewTypeFactory<SkuViewHolder> {
            PERFECT {
                @Override
                public SkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku_vendor_perfect, parent, false);
                    return new SkuViewHolder(v);
                }
            },
            LUXURY {
                @Override
                public SkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku_vendor_luxury, parent, false);
                    return new SkuViewHolder(v);
                }
            },
            VENDOR {
                @Override
                public SkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku_vendor, parent, false);
                    return new SkuViewHolder(v);
                }
            }
        }

        @Override
        public final void onBindViewHolder(SkuViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // With 4 items, positions 0 to 2 get a divider and the last row, position 3, does not.
            holder.bind(getItem2(position), position < getItemCount() - 1);
        }

        @Override
        public VendorItem getVendorItem(int position) {
            return getItem2(position);
        }

        private static class LuxuryItem extends VendorItem {
            LuxuryItem(SkuDefaults luxury) {
                super(luxury);
            }
        }

        private static class PerfectItem extends VendorItem {
            PerfectItem(SkuDefaults perfect) {
                super(perfect);
            }
        }

        /**
         * Static, so all Edit instances share it. The constructor clears and reloads it, and it is
         * read only by the branch of buildItems that runs when the cached name list is empty.
         */
        static List<Long> luxuryIds = new ArrayList<>();

        private final String luxuryKey = "luxuryCustomerIds";

        /**
         * Appends customer ids from the cached LUXURY_STATUS JSON under luxuryCustomerIds. With no
         * cache, nothing is added. A missing key is logged, while an element that does not parse
         * as a long throws NumberFormatException out of the constructor.
         */
        private void loadLuxuryIds() {
            final JSONObject jsonObj = ModifiedDateCacheUtils.LUXURY_STATUS.getCache();
            if (jsonObj == null) {
                return;
            }

            try {
                final JSONArray jsonArr = jsonObj.getJSONArray(luxuryKey);
                if (jsonArr != null && jsonArr.length()>0) {
                    for (int i=0; i < jsonArr.length(); i++) {
                        // Going through toString lets numeric entries and numeric strings parse to
                        // the same id.
                        final String id = jsonArr.get(i).toString();
                        luxuryIds.add(Long.parseLong(id));
                    }
                }
            } catch (JSONException e) {
                Log.e("getLuxuryBrands", "error: " + e);
            }
        }

        /**
         * With no cached names, the order is Perfect, then vendors whose customer id is in
         * luxuryIds, then the rest, each group sorted by name. With cached names, the order is
         * Perfect, then all vendors in sortVendors order, each marked luxury when its name is
         * among the enabled names.
         */
        private void buildItems(Collection<SkuDefaults> itemList) {
            ArrayList<SkuDefaults> luxuryItems = new ArrayList<>();
            ArrayList<SkuDefaults> vendorItems = new ArrayList<>();

            List<VendorItem> sortItemList = new ArrayList<>();
            final List<String> allNameList = ProductNameCache.getInstance().getNames();
            final List<String> luxuryNames = ProductNameCache.getInstance().getEnabledNames();

            if (CollectionUtils.isEmpty(allNameList)) {
                // iterate item list and split all vendor brands to luxury list and vendor list
                partitionByLuxury(itemList, luxuryItems, vendorItems);

                // push perfect brand
                sortItemList.addAll(getPerfectItems());

                // insert luxury brand to header
                sortItemList.addAll(toLuxuryItems(luxuryItems));

                // push rest vendor brands next to luxury
                sortItemList.addAll(toVendorItems(vendorItems));
            } else {
                // Sorts the caller's list in place, so the list given to the constructor is
                // reordered as well.
                sortVendors(itemList);

                // push perfect brand to the front
                sortItemList.addAll(getPerfectItems());

                for (SkuDefaults item : itemList){
                    if (luxuryNames.contains(item.getName())){
                        sortItemList.add(new LuxuryItem(item));
                    } else{
                        sortItemList.add(new VendorItem(item));
                    }
                }
            }
            replaceItems(sortItemList);
        }

        /**
         * Adds each item to exactly one list: luxury if its customer id equals any id in
         * luxuryIds, vendor otherwise. The break keeps a repeated id from adding the same item
         * twice.
         */
        private static void partitionByLuxury(Iterable<SkuDefaults> itemList, List<SkuDefaults> luxuryItems, List<SkuDefaults> vendorItems) {
            for (SkuDefaults v : itemList) {
                boolean isLuxury = false;
                for (Long id : luxuryIds) {
                    if (v.getCustomerId() == id.longValue()) {
                        luxuryItems.add(v);
                        isLuxury = true;
                        break;
                    }
                }

                if (!isLuxury) {
                    vendorItems.add(v);
                }
            }

            sortByName(luxuryItems);
            sortByName(vendorItems);
        }

        /**
         * Returns zero or one Perfect entry wrapping SkuDefaults.DEFAULT. In consultation mode
         * only the perfect-brand switch decides. Outside it, Perfect is left out while exclusive
         * mode is active or video consultation is enabled.
         */
        private static Collection<VendorItem> getPerfectItems() {
            Collection<VendorItem> rtn = new ArrayList<>();
            boolean showPerfect = true;
            if (QuickLaunchPreferenceHelper.BrandPreference.isConsultationMode()) {
                if (!ConsultationModeUnit.getInstance().isPerfectBrandEnabled()) {
                    showPerfect = false;
                }
                if (showPerfect) {
                    rtn.add(new PerfectItem(SkuDefaults.DEFAULT));
                }
            } else if (!(ExclusiveModeUnit.isActive() || VideoConsultationUtility.isEnabled())) {
                rtn.add(new PerfectItem(SkuDefaults.DEFAULT));
            }
            return rtn;
        }


        private static Collection<VendorItem> toLuxuryItems(Iterable<SkuDefaults> luxuryList) {
            final Collection<VendorItem> rtn = new ArrayList<>();
            for (SkuDefaults i : luxuryList) {
                rtn.add(new LuxuryItem(i));
            }
            return rtn;
        }

        private static Collection<VendorItem> toVendorItems(Iterable<SkuDefaults> vendorList) {
            final Collection<VendorItem> rtn = new ArrayList<>();
            for (SkuDefaults i : vendorList) {
                rtn.add(new VendorItem(i));
            }
            return rtn;
        }

        @Override
        public int getItemViewType(int position) {
            VendorItem item = getItem2(position);
            if (item instanceof PerfectItem) { return ViewType.PERFECT.ordinal(); }
            if (item instanceof LuxuryItem) { return ViewType.LUXURY.ordinal(); }
            return ViewType.VENDOR.ordinal();
        }

        /**
         * Ids must be loaded before buildItems partitions by them; clearing first drops ids left
         * by an earlier instance.
         */
        public Edit(Activity activity, List<SkuDefaults> itemList) {
            super(activity, Arrays.asList(ViewType.values()));
            luxuryIds.clear();
            loadLuxuryIds();
            buildItems(itemList);
        }
    }

    /**
     * Paged grid of vendor tiles. Every position-based lookup goes through getVendorItem, because
     * stored order and adapter positions differ.
     */
    static class Live extends SkuVendorAdapter {
        /**
         * DUMMY inflates the same layout as VENDOR but hides it, so padding cells show nothing.
         */
        enum ViewType implements RecyclerAdapter.ViewTypeFactory<SkuViewHolder> {
            VENDOR {
                @Override
                public SkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    final View v = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityMode()?
                            R.layout.item_sku_vendor_live_accessibility:R.layout.item_sku_vendor_live, parent, false);
                    return new LiveViewHolder(v,parent);
                }
            },
            DUMMY {
                @Override
                public SkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View v = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityMode()?
                            R.layout.item_sku_vendor_live_accessibility:R.layout.item_sku_vendor_live, parent, false);
                    v.setVisibility(View.GONE);
                    return new LiveViewHolder(v,parent);
                }
            }
        }

        @Override
        public final void onBindViewHolder(SkuViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.bind(getVendorItem(position), false);
            // The checkmark compares the adapter position, not the mapped index, with the
            // adapter's selected position.
            holder.setCheckmarkVisible(position==getSelectedPosition());
        }

        /**
         * Shared padding item, recognised in getItemViewType by identity rather than by content.
         */
        private static final VendorItem DUMMY = new VendorItem(new SkuDefaults("" , -1L, "", ""));

        private static int computeColumnCount(){
            if (QuickLaunchPreferenceHelper.BrandPreference.isConsultationMode()){
                return ConsultationModeUnit.getInstance().getModeType() == 1?4:3;
            } else {
                return 3;
            }
        }

        /**
         * Consultation mode type 1 gives one row of four; every other case gives two rows of
         * three.
         */
        private static int computeDefaultPageSize(){
            if (QuickLaunchPreferenceHelper.BrandPreference.isConsultationMode()){
                return ConsultationModeUnit.getInstance().getModeType() == 1?4:6;
            } else {
                return 6;
            }
        }

        /**
         * Evaluated once when the class initialises, so later changes to consultation mode or mode
         * type do not reach adapters created afterwards.
         */
        private static final int columnCount = computeColumnCount();
        private static final int defaultPageSize = computeDefaultPageSize();
        private final int pageSize;

        @Override
        public int getItemViewType(int position) {
            VendorItem item = getVendorItem(position);
            if (item != DUMMY) {
                return ViewType.VENDOR.ordinal();
            } else {
                return ViewType.DUMMY.ordinal();
            }
        }

        /**
         * Returns the adapter position where the vendor is displayed, not its index in the stored
         * list.
         */
        @Override
        public int indexOfVendorName(final String name) {
            for (int i = 0; i < getItemCount(); ++i) {
                if (getVendorItem(i).getItem().getName().equals(name)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Below a full default page, the page becomes the item count rounded up to whole rows,
         * with at least one row. With 3 columns and a default of 6, 4 items give 2 rows and a page
         * of 6, 2 items give 3, 0 items give 3, and 10 items keep 6.
         */
        public Live(Activity activity, List<SkuDefaults> itemList) {
            super(activity, Arrays.asList(ViewType.values()));
            if (itemList.size() >= defaultPageSize) {
                this.pageSize = defaultPageSize;
            } else {
                this.pageSize = Math.max(columnCount * (int) Math.ceil((double) itemList.size() / columnCount), columnCount);
            }
            populate(itemList);
        }

        private void populate(List<SkuDefaults> itemList) {
            sortVendors(itemList);
            List<VendorItem> items = new ArrayList<>();
            for (SkuDefaults vendor : itemList) {
                items.add(new VendorItem(vendor));
            }

            // fill the last page with hidden dummy items
            for (int i = 0; i < (pageSize - itemList.size() % pageSize) % pageSize; i++) {
                items.add(DUMMY);
            }
            replaceItems(items);
        }

        /**
         * Reads the stored list as rows of columnCount items. Within a page, consecutive positions
         * climb each column from its last row, then move one column right. With 3 columns and a
         * page of 6, positions 0 to 5 map to indexes 3, 0, 4, 1, 5, 2; position 7 maps to 6 + 0 =
         * 6.
         */
        public int toGridPosition(int listPosition) {
            int rowCount = pageSize / columnCount;
            int indexOfPage = listPosition / pageSize;
            int remainder = listPosition % pageSize;
            return indexOfPage * pageSize
                    + columnCount * (rowCount - 1 - remainder % rowCount)
                    + remainder / rowCount;
        }

        @Override
        public VendorItem getVendorItem(int position) {
            return getItem2(toGridPosition(position));
        }

        /**
         * Exact because populate pads the list to a multiple of pageSize; for example, 12 items
         * with a page of 6 give 2 pages.
         */
        public int getPageCount() {
            return getItemCount() / pageSize;
        }

        public int getRowCount() {
            return pageSize / columnCount;
        }

        /**
         * Static, so this and getPageIndex use defaultPageSize, which differs from this adapter's
         * pageSize when fewer items than a default page were given.
         */
        public static boolean isPageStart(int position) {
            return (position % defaultPageSize) == 0;
        }

        public static int getPageIndex(int position) {
            return position / defaultPageSize;
        }

        static class LiveViewHolder extends SkuViewHolder {
            private final ImageView imageView;
            private final TextView textView;

            /**
             * Removes itself before retrying, so each registration fires at most once.
             */
            View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    applyWidth(v);
                }
            };

            /**
             * Sets the tile width to the parent's inner width divided by columnCount: 1080 wide
             * with 30 padding on each side gives 1020 / 3 = 340. A parent that has not been laid
             * out reports width 0, so the width is retried after its next layout.
             */
            void applyWidth(View v) {
                if (v.getWidth()==0) {
                    v.addOnLayoutChangeListener(layoutListener);
                    return;
                }
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) this.itemView.getLayoutParams();
                params.width = (v.getWidth()-v.getPaddingLeft()-v.getPaddingRight())/columnCount;
                this.itemView.setLayoutParams(params);
            }

            LiveViewHolder(View itemView, ViewGroup parent) {
                super(itemView);
                applyWidth(parent);
                imageView = findView(R.id.sku_vendor_image);
                textView = findView(R.id.sku_vendor_text);
            }

            private static String nullToEmpty(String s) {
                return s != null ? s : "";
            }

            /**
             * Looks only at the first two paths and returns the first one whose file exists,
             * otherwise null.
             */
            private static File pickExistingFile(String ... paths) {
                File f1 = new File(paths[0]);
                File f2 = new File(paths[1]);
                if (f1.exists()) { return f1; }
                if (f2.exists()) { return f2; }
                return null;
            }

            @Override
            public void bind(VendorItem item, boolean showDivider) {
                if (itemView != null) {
                    itemView.setContentDescription(item.getItem().getName() + Globals.getInstance().getString(R.string.accessibility_button));
                }

                // The series logo is looked up only when the item has a series id; null paths
                // become empty so File never receives null.
                final String phase2Path = !TextUtils.isEmpty(item.getItem().getSeriesId()) ? nullToEmpty(
                        CustomerLogoFetcher.getSkuSeriesImagePath(
                                CustomerLogoFetcher.SkuSeriesType.CONSULTATION,
                                item.getItem().getSeriesId(),
                                QuickLaunchPreferenceHelper.BrandPreference.getSeriesLogoOption())) : "";
                final String aipPath = nullToEmpty(
                        CustomerLogoFetcher.getImagePath(
                                CustomerLogoFetcher.Type.CONSULTATION,
                                item.getItem().getCustomerId(),
                                QuickLaunchPreferenceHelper.BrandPreference.getCustomerLogoOption()));

                // prefer the series logo, then the customer logo; show the text when neither exists
                final File src = pickExistingFile(phase2Path, aipPath);

                // Exactly one of the image and the text is visible, and INVISIBLE keeps the hidden
                // view's space in the layout.
                textView.setVisibility(src != null ? View.INVISIBLE : View.VISIBLE);
                imageView.setVisibility(src != null ? View.VISIBLE : View.INVISIBLE);
                if (src != null) {
                    BitmapLoader.load(imageView, src.getPath());
                } else {
                    textView.setText(item.getItem().getDisplayName());
                }
            }
        }
    }
}
