/*
 * Builds and logs the "YMK_Photo_Qrcode" analytics event from one Operation and one Source.
 * QrcodeEventBuilder holds the pair, and send() passes the builder to the private constructor.
 * That constructor has each enum write its own key into a fresh map, adds the version tag, passes
 * the map to addCommonParams and then calls log(). Source can also travel between screens inside
 * an Intent, using two extras that writeToIntent and fromIntent must agree on.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.content.Intent;

import com.pf.common.helper.ViewHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class YMKPhoto_QrcodeEvent extends FlurryEvent {

    private YMKPhoto_QrcodeEvent(QrcodeEventBuilder builder) {
        super("YMK_Photo_Qrcode");

        Map<String, String> map = new HashMap<>();

        // Operation writes the "operation" key and Source writes the "source" key, so neither
        // overwrites the other.
        builder.operation.fillMap(map);
        builder.source.fillMap(map);
        // The version tag is always "2" here; String.valueOf on a String literal just returns that
        // string.
        map.put("ver", String.valueOf("2"));
        addCommonParams(map);
    }

    public static final class QrcodeEventBuilder {

        private final Operation operation;
        private final Source source;

        public QrcodeEventBuilder(Operation operation, Source source) {
            this.operation = ViewHelper.checkNotNull(operation);
            this.source = ViewHelper.checkNotNull(source);
        }

        public void send() {
            new YMKPhoto_QrcodeEvent(this).log();
        }
    }

    public enum Source {
        RESULT_PAGE_QR_CODE("resultpage_qrcode"),
        RESULT_PAGE_CLICK("resultpage_qrcode_click"),
        B_A_CARD("b_a_card"), ;

        private final String name;

        Source(String name) {
            this.name = name;
        }

        public void fillMap(Map<String, String> map) {
            map.put("source", name);
        }

        /**
         * Matching is against the string label, not the constant name: "b_a_card" returns
         * B_A_CARD, while "B_A_CARD" or null matches nothing and ends in AssertionError.
         */
        public static Source fromValue(String v) {
            for (Source c : Source.values()) {
                if (c.name.equals(v)) {
                    return c;
                }
            }
            throw new AssertionError();
        }

        /**
         * Reads the source written by {@link #writeToIntent(Intent)}; returns null if the intent holds none.
         */
        public static Source fromIntent(Intent intent) {
            String sourceClassName = intent.getStringExtra("SourceClassName");
            // Objects.equals tolerates a missing "SourceClassName" extra, which gives null. If the
            // class name is present but the "Source" extra is missing or unknown, fromValue throws
            // instead.
            if (Objects.equals(Source.class.getName(), sourceClassName)) {
                return Source.fromValue(intent.getStringExtra("Source"));
            } else {
                return null;
            }
        }

        public void writeToIntent(Intent intent) {
            // Both extras are needed: fromIntent reads "Source" only after "SourceClassName"
            // matches this enum's class name.
            intent.putExtra("Source", name);
            intent.putExtra("SourceClassName", Source.class.getName());
        }
    }

    public enum Operation {
        SHOW("show");

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public void fillMap(Map<String, String> map) {
            map.put("operation", name);
        }
    }
}
