/*
 * Holds a list of brand entries behind an unmodifiable view; each entry's no-arg constructor fills
 * every field with an empty string, an empty list or false.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.VendorLabel;

import java.util.Collections;
import java.util.List;

@VendorLabel
public final class BrandListResponse extends ApiResponse {

	private final List<BrandEntry> result = Collections.emptyList();

	public List<BrandEntry> getResult() {
		// The view lets callers read the list, but any add or remove through it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableList(result);
	}

	@VendorLabel
	static public class BrandEntry {

		public final String brandId;
		public final String brandName;
		public final List<String> seevice;
		public final String description;
		public final boolean testbed;
		public final boolean production;

		public BrandEntry() {
			this.brandId = "";
			this.brandName = "";
			this.seevice = Collections.emptyList();
			this.description = "";
			this.testbed = false;
			this.production = false;
		}
	}
}
