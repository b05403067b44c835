/*
 * Read-only facade over a SkuStore.Repository for looking up SKU metadata, display fields and
 * filtered SKU lists. Most getters fetch the SkuInfo for a guid and return one of its fields,
 * falling back to a default when nothing is found. Those defaults differ: null for text, template,
 * code and URL getters; "" for descriptions, subtitles, attributes and localized fields; UNDEFINED
 * for button enums; false for the boolean checks. getSkusWithFilter applies a SkuFilter to a
 * type's SKUs, and the two vendor methods reduce that list to one SkuDefaults per vendor name,
 * vendor id or type. The perfect SKU gets special handling through SkuManager3: a sentinel
 * metadata and a fixed localized style name.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.ItemSubType;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuDefaults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class SkuManager2 {
    private final SkuStore.Repository repository;

    SkuManager2(SkuStore.Repository repository) {
        // A null repository fails at construction with NullPointerException rather than on the
        // first lookup.
        this.repository = Objects.requireNonNull(repository);
    }

    public SkuMetadata getSkuMetadata(String skuGuid) {
        // Defaults ignoreCNRestrict to false.
        return getSkuMetadata(skuGuid, false);
    }

    public SkuMetadata getSkuMetadata(String skuGuid, boolean ignoreCNRestrict) {
        return repository.getSkuMetadata(skuGuid, ignoreCNRestrict);
    }

    public SkuMetadata getSkuMetadataByIds(String skuGuid, String etag, Collection<String> extraIds) {
        return repository.findSkuMetadata(skuGuid, etag, extraIds);
    }

    public SkuMetadata.Item getSkuEntry(String skuGuid, String type, boolean refresh) {
        SkuMetadata metadata = repository.getSkuMetadata(skuGuid, refresh);
        // The perfect SKU's metadata is a shared sentinel compared by identity; it has no entries
        // to search, so null is returned.
        if (metadata == SkuManager3.perfectMetadata) {
            return null;
        }

        // Returns the first item whose type equals the given type, or null when none matches.
        for (SkuMetadata.Item entryMetadata : metadata.getItems()) {
            if (entryMetadata.getType().equals(type)) {
                return entryMetadata;
            }
        }

        return null;
    }

    public SkuMetadata.SubItem getSkuSubItem(String skuGuid, String subItemId, boolean refresh) {
        SkuMetadata metadata = repository.getSkuMetadata(skuGuid, refresh);
        if (metadata == SkuManager3.perfectMetadata) {
            return null;
        }

        // The first sub-item with a matching id wins; null when none matches.
        for (SkuMetadata.SubItem subitem : metadata.getSubItems()) {
            if (subitem.getSubItemId().equals(subItemId)) {
                return subitem;
            }
        }

        return null;
    }

    public String getSkuPrimaryText(String skuGuid, boolean includeMissing) {
        // These getters return null, not "", when the SKU is not found.
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null ? skuInfo.getPrimaryText() : null;
    }

    public String getSkuSecondaryText(String skuGuid, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null ? skuInfo.getSecondaryText() : null;
    }

    public String getSkuTertiaryText(String skuGuid, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null ? skuInfo.getTertiaryText() : null;
    }


    public PanelDataCenter.XmlTemplateWrapper getSkuTemplate(String skuGuid, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null ? skuInfo.getTemplate() : null;
    }

    public String getSkuCode(String skuGuid, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null ? skuInfo.getCode() : null;
    }

    public String getSkuIconUrl(String skuGuid, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null ? skuInfo.getIconUrl() : null;
    }

    public String getSkuImageUrl(String skuGuid, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null ? skuInfo.getImageUrl() : null;
    }

    public String getSkuThumbnailUrl(String skuGuid, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null ? skuInfo.getThumbnailUrl() : null;
    }


    public PanelDataCenter.XmlTemplateWrapper getSkuCategory(String skuGuid, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null ? skuInfo.getCategory() : null;
    }

    public PanelDataCenter.XmlTemplateWrapper getSkuGroup(String skuGuid, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null ? skuInfo.getGroup() : null;
    }

    public String getSkuRawDescription(String skuGuid, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        // From here on, most text getters return "" instead of null for an unknown SKU.
        return skuInfo != null? skuInfo.getRawDescription() : "";
    }

    public String getSkuDescription(String skuGuid, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        if (skuInfo != null) {
            // A non-empty custom description overrides the regular one. For example, a custom text
            // of "" falls back to getDescription().
            return TextUtils.isEmpty(skuInfo.getCustomDescription()) ? skuInfo.getDescription() : skuInfo.getCustomDescription();
        } else {
            return "";
        }
    }

    public boolean hasSkuDescription(String skuGuid, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        // Only a non-empty custom description makes this true; a regular description alone does
        // not.
        return skuInfo != null && !TextUtils.isEmpty(skuInfo.getCustomDescription());
    }

    public String getSkuFallbackDescription(String skuGuid, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        if (skuInfo != null) {
            return TextUtils.isEmpty(skuInfo.getCustomDescription()) ? skuInfo.getFallbackDescription() : skuInfo.getCustomDescription();
        } else {
            return "";
        }
    }

    public String getSkuSubtitle(String skuGuid, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null? skuInfo.getSubtitle() : "";
    }

    public String getSkuAttribute(String skuGuid, String attr, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null? skuInfo.getAttribute(attr) : "";
    }

    public String getSkuAttributeValue(String skuGuid, String attr, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null? skuInfo.getAttributeValue(attr) : "";
    }

    public String getSkuPerfectStyleName(String skuGuid, boolean includeMissing) {
        // The perfect SKU is answered with the localized string without touching the repository.
        if (SkuManager3.isPerfectSkuId(skuGuid)) {
            return Globals.getAppContext().getString(R.string.common_perfect_style);
        }

        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null? skuInfo.getPerfectStyleName() : "";
    }

    public String getSkuPerfectStyleTitle(String skuGuid, boolean includeMissing) {
        if (SkuManager3.isPerfectSkuId(skuGuid)) {
            return Globals.getAppContext().getString(R.string.common_perfect_style);
        }

        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null? skuInfo.getPerfectStyleTitle() : "";
    }

    public  String getSkuLocalizedField(String skuGuid, String attr, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null? skuInfo.getLocalizedField(attr) : "";
    }

    public String getSkuLocalizedName(String skuGuid, String name, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null ? skuInfo.getLocalizedName(name) : "";
    }

    public String getSkuLocalizedText(String skuGuid, String text, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null ? skuInfo.getLocalizedText(text) : "";
    }

    public String getSkuButtonText(String skuGuid, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        if (skuInfo != null) {
            // The custom description also overrides the button text when it is non-empty.
            if (!TextUtils.isEmpty(skuInfo.getCustomDescription())) {
                return skuInfo.getCustomDescription();
            } else {
                return skuInfo.getButtonText();
            }
        } else {
            return "";
        }
    }

    public SkuInfo.ButtonAction getSkuButtonAction(String skuGuid, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null ? skuInfo.getButtonAction() : SkuInfo.ButtonAction.UNDEFINED;
    }

    public SkuInfo.ButtonImage getSkuButtonImage(String skuGuid, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null ? skuInfo.getButtonImage() : SkuInfo.ButtonImage.UNDEFINED;
    }

    public boolean isSkuSupported(String skuGuid, String target, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null && skuInfo.isSupported(target);
    }

    public boolean isSkuEnabled(String skuGuid, String target, boolean includeMissing) {
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, includeMissing);
        return skuInfo != null && skuInfo.isEnabled(target);
    }

    public boolean hasSku(String skuGuid, boolean includeMissing) {
        return repository.getSkuInfo(skuGuid, includeMissing) != null;
    }

    public List<SkuMetadata> getSkusWithFilter(SkuFilter filter) {
        List<SkuMetadata> result = new ArrayList<>();
        // Every filter decision below is logged through ConsultationModeUnit.log.
        final List<SkuMetadata> allSkus = repository.getSkus(filter.type, true, filter.subTypes);
        ConsultationModeUnit.log("SkuManager", "[getSkusWithFilter] all skus in type " + filter.type + " is " + Collections2.transform(allSkus, metadata -> skuNameOf(metadata)));
        ConsultationModeUnit.log("SkuManager", "[getSkusWithFilter] setting support mode " + filter.skuSupportedMode + " white list " + filter.whiteList + " includeNonDeletedSkus " + filter.includeNonDeletedSkus + " useOnlyWhiteListSkus " + filter.useOnlyWhiteListSkus);
        for (SkuMetadata skusMetadata : allSkus) {
            // Checks run in a fixed order: supported mode, then non-empty items, then collection
            // type, then the white list. A white-listed SKU can therefore still be dropped by the
            // earlier checks.
            if (!filter.skuSupportedMode.contains(SupportedMode.of(skusMetadata))) {
                ConsultationModeUnit.log("SkuManager", "[getSkusWithFilter] " + skusMetadata.getSkuName() + " is filtered by SupportedMode, its SupportedMode=" + SupportedMode.of(skusMetadata));
                continue;
            }

            if (CollectionUtils.isEmpty(skusMetadata.getItems())) {
                continue;
            } else if (!filter.includeMakeupCollections && TextUtils.equals("MAKEUP_COLLECTION", skusMetadata.getCollectionType())) {
                continue;
            }

            // White-listed skus are always included.
            if (filter.whiteList.contains(skusMetadata.getSkuName())) {
                result.add(skusMetadata);
                continue;
            }

            // Other skus are included only outside white-list-only mode and when not deleted.
            if (!filter.useOnlyWhiteListSkus && filter.includeNonDeletedSkus && !skusMetadata.isDeleted()) {
                result.add(skusMetadata);
                continue;
            }

            // Only SKUs rejected by the white-list and deletion rules reach this log; the item and
            // collection-type drops above are not logged.
            ConsultationModeUnit.log("SkuManager", "[getSkusWithFilter] " + skusMetadata.getSkuName() + " is filtered, isDeleted=" + skusMetadata.isDeleted());
        }

        ConsultationModeUnit.log("SkuManager", "[getSkusWithFilter] return skus with size " + result.size());
        return result;
    }

    private static String skuNameOf(SkuMetadata metadata) {
        // Null-safe, because it only feeds the log line.
        return metadata != null ? metadata.getSkuName() : "NullMetadata";
    }

    public List<SkuDefaults> getSkuVendors(SkuFilter filter) {
        List<SkuDefaults> vendors = new ArrayList<>();
        ConsultationModeUnit.log("SkuManager", "[getSkuVendors] filter setting " + filter);
        final List<SkuMetadata> skusWithFilter = getSkusWithFilter(filter);
        for (SkuMetadata metadata : skusWithFilter) {
            SkuDefaults vendorData = new SkuDefaults(metadata);
            boolean exists = false;
            // The scan continues past a match, but the result is the same: the first SKU seen with
            // a given name is kept and later ones are dropped.
            for (SkuDefaults existsData : vendors) {
                if (vendorData.getName().equals(existsData.getName())) {
                    exists = true;
                }
            }

            if (!exists) {
                vendors.add(vendorData);
            }
        }

        // The sort uses String.compareTo, which is case-sensitive and lexicographic, so "Zeta"
        // sorts before "alpha".
        Collections.sort(vendors, (o1, o2) -> (compareVendors(o1, o2)));
        ConsultationModeUnit.log("SkuManager", "[getSkuVendors] return with vendor size " + vendors.size());
        return vendors;
    }

    private static int compareVendors(final SkuDefaults o1, final SkuDefaults o2) {
        return o1.getName().compareTo(o2.getName());
    }

    /**
     * @return one entry per vendor id for skus that have a vendor id, followed by
     * one entry per type for the remaining skus.
     */
    public List<SkuDefaults> getSkuVendorsWithFallback(SkuFilter filter) {
        List<SkuDefaults> vendors = new ArrayList<>();
        List<SkuDefaults> fallOutVendors = new ArrayList<>();

        ConsultationModeUnit.log("SkuManager", "[getSkuVendors] filter setting " + filter);
        final List<SkuMetadata> skusWithFilter = getSkusWithFilter(filter);

        List<SkuMetadata> fallbackSkus = new ArrayList<>();
        for (SkuMetadata metadata : skusWithFilter) {
            // SKUs with a null or empty vendor id are kept aside for the per-type grouping below.
            if (TextUtils.isEmpty(metadata.getVendorId())) {
                fallbackSkus.add(metadata);
                continue;
            }

            SkuDefaults vendorData = new SkuDefaults(metadata);
            boolean exists = false;
            for (SkuDefaults existsData : vendors) {
                // Deduplicates by vendor id; the first SKU seen for each id supplies the entry.
                if (vendorData.getVendorId().equals(existsData.getVendorId())) {
                    exists = true;
                }
            }

            if (!exists) {
                vendors.add(vendorData);
            }
        }

        // Vendor-id entries come first, in filter order and unsorted, unlike getSkuVendors.
        fallOutVendors.addAll(vendors);

        vendors = new ArrayList<>();
        for (SkuMetadata metadata : fallbackSkus) {
            SkuDefaults vendorData = new SkuDefaults(metadata);
            boolean exists = false;
            for (SkuDefaults existsData : vendors) {
                // Groups the remaining SKUs by type. For example, fallback SKUs of types A, A, B
                // produce two entries, taken from the first A and the B.
                if (vendorData.getType() == existsData.getType()) {
                    exists = true;
                }
            }

            if (!exists) {
                vendors.add(vendorData);
            }
        }

        fallOutVendors.addAll(vendors);
        return fallOutVendors;
    }

    public List<SkuMetadata> getSkusByType(String type, ItemSubType... itemSubTypes) {
        // With no sub-types given, an empty list is passed.
        return repository.getSkus(type, true, Arrays.asList(itemSubTypes));
    }

    public String getSkuInfoField(String skuGuid, String name) {
        // Always looks up with includeMissing false, and returns "" when the SKU is not found.
        SkuInfo skuInfo = repository.getSkuInfo(skuGuid, false);
        return skuInfo != null ? skuInfo.getInfoField(name) : "";
    }
}
