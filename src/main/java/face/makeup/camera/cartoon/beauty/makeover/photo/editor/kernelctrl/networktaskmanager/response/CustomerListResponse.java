/*
 * Reads customer records (id, image URL, last-modified time) from a reply's "customerList" array
 * into a HashSet. The parsing is in the public static parseCustomers, which accepts any JSONObject
 * holding that array.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.CustomerInfo;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerListResponse extends BaseResponse {

	private final Collection<CustomerInfo> customers;
	
	public CustomerListResponse(
			String responseBody)
			throws IOException, JSONException {

		super(responseBody);
	
		this.customers = new HashSet<CustomerInfo>();
	
		// On a non-OK status the set is left empty.
		if (this.status != YMKNetworkAPI.ResponseStatus.OK) {
			return ;
		}
		
		customers.addAll(parseCustomers(this.json));
	}
	
	public static Collection<CustomerInfo> parseCustomers(JSONObject json) {
		Collection<CustomerInfo> customers = new HashSet<CustomerInfo>();

		// A JSONException, from a missing array or a missing or mistyped field, is logged and
		// stops parsing, but customers read before it are still returned. With three records and a
		// bad second one, the result holds only the first.
		try {
			JSONArray productIds = json.getJSONArray("customerList");
			for (int i = 0; i < productIds.length(); i++) {
				JSONObject jsonObject = (JSONObject) productIds.get(i);
				CustomerInfo customer = new CustomerInfo.SkuInfoBuilder()
						.setId(jsonObject.getLong("customerId"))
						.setImageUrl(jsonObject.getString("imageURL"))
						.setTimestamp(jsonObject.getLong("lastModified"))
						.build();

				customers.add(customer);
			}
		} catch (JSONException e) {
			Log.e("GetCustomerInfoByAppResponse", "parse exception", e);
		}

		return customers;
	}

	public Collection<CustomerInfo> getCustomers() {
		return customers;
	}
}
