package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.Map;

/**
 * YMK_DB_Transaction: when a database transaction ran and how long it took (in ms).
 */
public class YMKDbTransaction extends FlurryEvent {
    public enum Source {
        ON_CREATE("on_create"),
        ON_UPGRADE("on_upgrade"),
        CONSTRUCT_DATA("construct_data"),
        ADD_DOWNLOAD_TEMPLATE("add_download_template"),
        ADD_SKU_TEMPLATE("add_sku_template"),
        GET_VALID_SKU_METADATA("get_valid_sku_metadata"),
        DELETE_ALL_SKU_METADATA("delete_all_sku_metadata"),
        DELETE_ALL_SKU_METADATA_AND_TEMPLATE("delete_all_sku_metadata_and_template"),
        UPDATE_ALL_SKU_METADATA("update_all_sku_metadata"),
        ;

        private final String name;

        Source(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Times are in ms: the start of the transaction and the moment it had begun are clock times;
     * the total and the work inside it are durations.
     */
    public YMKDbTransaction(final Source source, final String startTime, final String totalTime, final String begunTime, final String workTime) {
        super("YMK_DB_Transaction", "1");
        final Map<String, String> params = versionParams();
        params.put("source", source.getName());
        params.put("start_time", startTime);
        params.put("total_time", totalTime);
        params.put("begun_time", begunTime);
        params.put("work_time", workTime);
        addCommonParams(params);
    }
}
