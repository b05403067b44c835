/*
 * Logs analytics events described by a JSON string. logEvent expects a JSON array whose first
 * element is the event name and whose second is a JSON object string of string parameters; it then
 * builds a WebPageEvent and logs it. A failure at either parsing step is logged under TAG, and the
 * event is dropped.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.text.TextUtils;

import com.pf.common.utility.Log;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class WebPageEvent extends FlurryEvent {

    private static final String TAG = "YMKWebPageEvent";

    /**
     * Uses the one-argument constructor, so the event has no version; the parsed params pass
     * through addCommonParams like any other event's.
     */
    private WebPageEvent(final String pageName, final Map<String, String> params) {
        super(pageName);
        addCommonParams(params);
    }

    // Expects a JSON array: [event name, JSON object of string params].
    public static void logEvent(final String eventParams) {
        if (TextUtils.isEmpty(eventParams)) {
            Log.e(TAG, "event params is null!", new Throwable());
            return;
        }

        WebPageEvent event = null;
        try {
            JSONArray args = new JSONArray(eventParams);
            // getString throws JSONException when index 0 is missing, which the outer catch logs.
            // optString(1) gives "" when the second element is absent, so parseParams still runs.
            final String pageName = args.getString(0);
            final Map<String, String> params;
            try {
                // This separate catch handles the unchecked exception from parseParams, which the
                // JSONException handler would not catch.
                params = parseParams(args.optString(1));
            } catch (final RuntimeException e) {
                Log.e(TAG, "parse event params failed!", e);
                return;
            }

            event = new WebPageEvent(pageName, params);

            event.log();
        } catch (final JSONException e) {
            Log.e(TAG, "parse event failed!", e);
        }
    }

    /**
     * Any parse failure is rethrown unchecked, so it is never a JSONException; logEvent catches
     * it around this call.
     */
    private static Map<String, String> parseParams(final String jsonParams) {
        // The anonymous TypeToken subclass keeps the generic type, so Gson deserializes into a Map
        // of String to String.
        final Type type = new com.google.gson.reflect.TypeToken<Map<String, String>>() {
        }.getType();

        Map<String, String> map;
        try {
            map = (Map) com.pf.common.gson.GsonHolder.GSON.fromJson(jsonParams, type);
        } catch (final Throwable e) {
            throw com.pf.common.utility.Unchecked.of(e);
        }

        return map;
    }

}
