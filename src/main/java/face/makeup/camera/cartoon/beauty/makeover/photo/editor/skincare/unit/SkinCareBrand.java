/*
 * Holds an immutable brand record for skin care items. A record comes either from one of two fixed
 * sentinels or from a server brand-list entry paired with its update record. Identity is the id
 * alone: equals and hashCode ignore name, description and enabled. Null names and descriptions
 * become empty strings, and a null id is rejected.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit;

import com.google.common.base.Strings;

import com.pf.common.check.ViewHelper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.BrandListResponse.BrandDetail;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.BrandListResponse.BrandEntry;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog.BrandUpdateResponse.BrandUpdate;

/** The brand of SkinCare item */
public final class SkinCareBrand {
  /**
   * Both sentinels are disabled and have empty descriptions. ALL_BRANDS reads its localized name
   * once, when this class is first loaded.
   */
  public static final SkinCareBrand NULL_BRAND = new SkinCareBrand("SKIN_CARE_NULL_BRAND_ID", "SKIN_CARE_NULL_BRAND", "", false);
  public static final SkinCareBrand ALL_BRANDS = new SkinCareBrand("SKIN_CARE_ALL_BRAND_ID", Globals.getInstance().getString(R.string.all_brands), "", false);
  private final String id;
  private final String name;
  private final String description;
  private final boolean enabled;

  /**
   * Throws if the entry has no payload, if the payload has no id, or if the payload id differs
   * from the entry's id.
   */
  static SkinCareBrand fromPayload(BrandEntry e, BrandUpdate u) {
    return new SkinCareBrand(e, u);
  }

  private SkinCareBrand(final String id, final String name, final String description, final boolean enabled) {
    this.id = ViewHelper.checkNotNull(id);
    this.name = Strings.nullToEmpty(name);
    this.description = Strings.nullToEmpty(description);
    this.enabled = enabled;
  }

  private SkinCareBrand(final BrandEntry e, final BrandUpdate u) {
    BrandDetail d = ViewHelper.checkNotNull(e.getPayload());
    this.id = ViewHelper.checkNotNull(d.getBrandId());
    // The payload id is kept only when it matches the id on the surrounding entry; otherwise the
    // whole record is refused.
    if (!this.id.equals(e.getBrandId())) {
      throw new IllegalArgumentException("Server respond wrong ID. id=" + e.getBrandId() + ", payloadId=" + this.id);
    }
    this.name = Strings.nullToEmpty(d.getBrandName());
    // The description field is filled from the payload's brand image value.
    this.description = Strings.nullToEmpty(d.getBrandImage());
    // Whether the brand is enabled comes from the update record's default flag, so u must not be
    // null.
    this.enabled = u.isDefault();
  }

  public String getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public String getDescription() {
    return this.description;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  @Override
  public int hashCode() {
    return this.id.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    // Two brands with the same id are equal even if their names or flags differ, so in a set or
    // map the second one collides with the first.
    return o instanceof SkinCareBrand && this.id.equals(((SkinCareBrand) o).id);
  }
}
