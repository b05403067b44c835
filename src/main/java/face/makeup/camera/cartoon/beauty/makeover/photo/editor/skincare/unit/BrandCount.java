/*
 * Tallies brands into a caller-owned map from brand id to an immutable count record, so each count
 * change puts a new record into the map in place of the old one.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit;

import java.util.Map;

public class BrandCount {

  private final String brandId;
  private final int count;

  public BrandCount(String brandId, int count) {
    this.brandId = brandId;
    this.count = count;
  }

  public String getBrandId() {
    return brandId;
  }

  public int getCount() {
    return count;
  }

  // Increments the entry keyed by the brand's id; a new entry starts at 1 with the brand's id.
  public static void countBrand(Map<String, BrandCount> brandIdCount, SkinCareBrand brand) {
    // A brand with an empty id is not counted and leaves the map unchanged.
    if (brand.getId().isEmpty()) {
      return;
    }

    String brandId = brand.getId();
    BrandCount brandCount = brandIdCount.get(brandId);

    if (brandCount != null) {
      // Records are immutable, so a record read from the map earlier keeps its old count; a count
      // of 2 becomes a new record holding 3.
      brandCount = new BrandCount(brandCount.getBrandId(), brandCount.getCount() + 1);
      brandIdCount.put(brandId, brandCount);
    }
    else {
      brandIdCount.put(brandId, new BrandCount(brandId, 1));
    }

  }
}
