/*
 * Groups the filter GUID lists and the hidden-SKU entries into two private holders and exposes
 * their lists through getters, each returned directly without a copy.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.VendorLabel;

import java.util.Collections;
import java.util.List;

@VendorLabel
public class StoreSettingResponse extends ApiResponse {

	private final FilterSettings result;
	private final StoreSettings storeSetting;

	/**
	 * Both holders are created here, so the getters never hit a null holder; their lists start as
	 * immutable empty lists.
	 */
	public StoreSettingResponse() {
		result = new FilterSettings();
		storeSetting = new StoreSettings();
	}

	public List<String> getFilterGuids() {
		return result.filterGuids;
	}

	public List<String> getFilterHighResolutionGuids() {
		return result.filterHighResolutionGuids;
	}

	public List<SkuEntry> getHideSkus() {
		return storeSetting.hideSkus;
	}

	@VendorLabel
	static private final class FilterSettings {
		private final List<String> filterGuids = Collections.emptyList();
		private final List<String> filterHighResolutionGuids = Collections.emptyList();
	}

	@VendorLabel
	static private final class StoreSettings {
		private final List<SkuEntry> hideSkus = Collections.emptyList();
	}

	@VendorLabel
	static public final class SkuEntry {
		public final String skuGUID;
		public final List<String> items;

		/**
		 * The private constructor sets skuGUID to "" and items to an empty list, and only code
		 * inside StoreSettingResponse can call it.
		 */
		private SkuEntry() {
			this.skuGUID = "";
			this.items = Collections.emptyList();
		}
	}
}
