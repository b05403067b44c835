/*
 * Builds a set of customer records from the "result" array of a response, each made from its
 * customerId and iconURL strings. Parsing happens only when the inherited status is OK, and
 * createEmpty gives an instance with no customers without reading any JSON.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.CustomerInfo2;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCustomerInfoResponse extends CustomerInfoResponse {
    private final Collection<CustomerInfo2> customerInfos = new HashSet<>();

    private GetCustomerInfoResponse() {
    }

    public GetCustomerInfoResponse(final String jsonStr) throws IOException, JSONException {
        super(jsonStr);
        if (this.status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }
        customerInfos.addAll(parseCustomers(json));
    }

    private static Collection<CustomerInfo2> parseCustomers(final JSONObject json) {
        final Collection<CustomerInfo2> customers = new HashSet<>();
        // A missing key or a non-object entry throws JSONException, which ends the loop; customers
        // added before that point are kept and returned.
        try {
            JSONArray customerArr = json.getJSONArray("result");
            for (int i = 0; i < customerArr.length(); ++i) {
                   final JSONObject customer = (JSONObject) customerArr.get(i);
                   customers.add(new CustomerInfo2(customer.getString("customerId"), customer.getString("iconURL")));
            }
        } catch (JSONException ex) {
            Log.e("GetCustomerInfoResponse", "parse exception", ex);
        }

        return customers;
    }

    public Collection<CustomerInfo2> getCustomers() {
        return this.customerInfos;
    }

    /**
     * Uses the private no-argument constructor, so no JSON string is parsed and getCustomers
     * returns an empty collection.
     */
    public static GetCustomerInfoResponse createEmpty() {
        return new GetCustomerInfoResponse();
    }

}
