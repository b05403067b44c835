/*
 * Pairs a customer id with the JSON read for that customer.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import org.json.JSONObject;

/** The startup config as read for one customer (luxury status check). */
public class LuxuryStatusResponse {
    private final long customerId;
    private final JSONObject json;

    public LuxuryStatusResponse(long customerId, JSONObject json) {
        this.customerId = customerId;
        // A null object is swapped for an empty one, so getJson never returns null.
        this.json = json == null ? new JSONObject() : json;
    }

    public long getCustomerId() {
        return customerId;
    }

    public JSONObject getJson() {
        return json;
    }
}
