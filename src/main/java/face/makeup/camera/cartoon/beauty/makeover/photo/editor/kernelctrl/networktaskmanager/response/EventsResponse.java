/*
 * Turns a JSON response body into a map of events keyed by event id. The constructor lets the base
 * class parse the string into the inherited status and json, then fills the map only when status
 * is OK; otherwise the map stays empty. The map is built by a separate static parse and then
 * copied in, so the final field keeps one instance.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.EventUnit;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsResponse extends BaseResponse {

    private final Map<String, EventUnit.Event> eventsByKey = new HashMap<>();

    public EventsResponse(final String jsonStr) throws IOException, JSONException {
        super(jsonStr);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }
        eventsByKey.putAll(parseEvents(json));
    }

    public Map<String, EventUnit.Event> getEvents() {
        return eventsByKey;
    }

    private static Map<String, EventUnit.Event> parseEvents(final JSONObject json) {
        final Map<String, EventUnit.Event> events = new HashMap<>();
        try {
            JSONArray eventArr = json.getJSONArray("results");
            for (int i = 0; i < eventArr.length(); ++i) {
                // Each entry of "results" must be a JSON object; a later event with the same id
                // replaces an earlier one in the map.
                final EventUnit.Event event = new EventUnit.Event((JSONObject) eventArr.get(i));
                events.put(event.getId(), event);
            }
        } catch (JSONException ex) {
            Log.e("GetEventsResponse", "parse json exception", ex);
        }

        return events;
    }

}
